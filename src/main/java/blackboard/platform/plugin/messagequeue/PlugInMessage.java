package blackboard.platform.plugin.messagequeue;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.util.StringUtil;

import java.io.File;

/**
 * Wrapper class to create a {@link MessageQueueMessage} specific for plug-ins.
 */
public class PlugInMessage
{

  public static final String USER_ID = "user-id";

  public static final String PLUGINS_DEPENDENCY_GRAPH = "plugins-dependency-graph";

  public static final String UPLOAD_BUILDING_BLOCK_SCENARIO = "upload-building-block";

  public static final String SHARED_DIR_PATH = "shared-dir-path";

  public static final String UPLOAD_FILE_PATH = "upload-file-path";

  private final MessageQueueMessage _message;

  public PlugInMessage(Id userId, String pluginsDependencyJSON, String uploadPluginFilePath)
  {
    // Every value is stored in the queue message, so parseMessage can rebuild an equal wrapper on
    // another node.
    _message = new MessageQueueMessage();

    // insert a user Id
    _message.set(USER_ID, userId.toExternalString());

    // insert dependency graph
    _message.set(PLUGINS_DEPENDENCY_GRAPH, pluginsDependencyJSON);

    if (StringUtil.notEmpty(uploadPluginFilePath))
    {
      _message.set(UPLOAD_BUILDING_BLOCK_SCENARIO, Boolean.TRUE);
      // The sender's shared content dir is recorded so a receiving node can remap the upload path
      // onto its own mount.
      _message.set(SHARED_DIR_PATH, ConfigurationServiceFactory.getInstance().getSharedContentDir()
          .getAbsolutePath());
      _message.set(UPLOAD_FILE_PATH, uploadPluginFilePath);
    }
    else
    {
      // The flag is always set, so isUploadBuildingBlockScenario never returns null for messages
      // built here.
      _message.set(UPLOAD_BUILDING_BLOCK_SCENARIO, Boolean.FALSE);
    }
  }

  /**
   * Used only by parseMessage, which wraps a received message without checking it; call validate
   * before use.
   */
  private PlugInMessage(MessageQueueMessage message)
  {
    _message = message;
  }

  public static PlugInMessage parseMessage(MessageQueueMessage message)
  {
    return new PlugInMessage(message);
  }

  public MessageQueueMessage getMessageQueueMessage()
  {
    return _message;
  }

  public Id getUserId()
  {
    // Null when the value is missing or cannot be turned into a user Id.
    return getId(USER_ID, User.DATA_TYPE);
  }

  public String getPluginsDependencyGraph()
  {
    return (String) _message.get(PLUGINS_DEPENDENCY_GRAPH);
  }

  public Boolean isUploadBuildingBlockScenario()
  {
    return (Boolean) _message.get(UPLOAD_BUILDING_BLOCK_SCENARIO);
  }

  public String getSharedDirPath()
  {
    return (String) _message.get(SHARED_DIR_PATH);
  }

  public String getUploadPluginFilePath()
  {
    return (String) _message.get(UPLOAD_FILE_PATH);
  }

  private Id getId(String messageKey, DataType dataType)
  {
    String id = (String) _message.get(messageKey);
    if (StringUtil.notEmpty(id))
    {
      try
      {
        // A string that cannot form an Id of this type gives null instead of an exception.
        return Id.generateId(dataType, id);
      }
      catch (PersistenceException e)
      {
        return null;
      }
    }

    return null;
  }

  public void validate() throws ValidationException
  {
    // A null or unparseable user Id fails this check.
    if (!Id.isValidPkId(getUserId()))
      throw new ValidationException("Cannot install building block with invalid userId");

    if (StringUtil.isEmpty(getPluginsDependencyGraph()))
      throw new ValidationException("Cannot perform queued plugin installtion without dependency graph");

    // Unboxed directly, so a message without this key would throw a NullPointerException here.
    if (isUploadBuildingBlockScenario())
    {
      File initiatorUploadPluginFile = new File(getUploadPluginFilePath());

      // Upload Building Block scenario:
      // Validate if upload plug-in path is still accessible from Executor node.
      // If upload plug-in path is not accessible through any of the mounts from Executor node,
      // an exception will be thrown.

      if (!initiatorUploadPluginFile.isFile() || !initiatorUploadPluginFile.canRead())
      {
        // Check if upload plug-in path is accessible through the shared content dir on the Executor node,
        // in case the Initiator node's shared dir is mounted at a different path.
        String executorSharedDirPath = ConfigurationServiceFactory.getInstance().getSharedContentDir()
            .getAbsolutePath();
        // Swaps the sender's shared dir prefix for this node's one, for example
        // /mnt/a/uploads/b.war becomes /mnt/b/uploads/b.war when the dirs are /mnt/a and /mnt/b.
        String executorUploadPluginFilePath = StringUtil.replace(getUploadPluginFilePath(), getSharedDirPath(),
            executorSharedDirPath);

        File executorUploadPluginFile = new File(executorUploadPluginFilePath);
        if (!executorUploadPluginFile.isFile() || !executorUploadPluginFile.canRead())
          throw new ValidationException(
              "Upload Plugin File path cannot be NULL and should be readable for Upload Building Block scenario");

        // if upload plug-in path is present on Executor node, update the upload file path in the message
        _message.set(UPLOAD_FILE_PATH, executorUploadPluginFile.getAbsolutePath());
      }
    }
  }
}
