/*
 * Runs as a queued background task that applies tool availability changes to course tool settings,
 * either across the whole system or under one institutional hierarchy node. createTask packs a
 * node id string and a list of SimpleToolSettings into a serialized argument map on a new
 * QueueTask. When the queue later calls execute, processUpdate reads that map back, chooses the
 * system-wide or node-scoped update by whether the node id is empty, and builds an HTML completion
 * message. A failure in the update is logged and returned as an embedded-bundle error string,
 * while failures looking up node or tool names only change the message text.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.ToolSettingsManager.SimpleToolSettings;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.data.QueueTask.Status;
import blackboard.util.BundleUtil;
import blackboard.util.ObjectSerializer;
import blackboard.util.StringUtil;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolSettingsUpdateOperation extends BaseQueuedOperation
{

  /**
   * Written into each task by createTask and returned by getTypeCode, so stored tasks and this
   * operation share the same type string.
   */
  public static final String TYPE_CODE = "update_tool_settings";

  
  /**
   * Keys of the serialized argument map; createTask writes them and processUpdate reads them, so
   * both sides must use the same names.
   */
  private static final String NODE_ID = "nodeId";
  private static final String SIMPLE_TOOL_SETTINGS = "simpleToolSettings";
  private static final String BUNDLE = "tool_links";
  /**
   * Builds pipe-separated embedded-bundle strings of bundle name, key and optional argument, e.g.
   * "tool_links|manage.tool_available.queue.operation.errors|" followed by the exception message.
   */
  private static final Joiner EBS_JOINER = Joiner.on("|");
  private static final Joiner CS_JOINER = Joiner.on(", ");
  
  /**
   * Create an update tool settings queue task object.
   * 
   * @param nodeIdStr node id as a string
   * @param toolsToUpdateAvailabilityInCourses tools whose availability is updated in courses
   * @return the queue task
   */
  public static QueueTask createTask(String nodeIdStr, List<SimpleToolSettings> toolsToUpdateAvailabilityInCourses)
      throws PersistenceException
  {
    QueueTask task = new QueueTask();
    // The title is resolved through LocalizationUtil when the task is created, not when it runs.
    String ebsFmtStr = EBS_JOINER.join(BUNDLE, "manage.tool_available.queue.operation.title");
    String formattedTitle = LocalizationUtil.getEmbeddedBundleString(ebsFmtStr);
    task.setTitle(formattedTitle);
    task.setType(TYPE_CODE);
    // Reads the user from the current context, so createTask needs a context with a user to be set
    // up.
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
   
    Map<String, Object> argMap = new HashMap<String, Object>();
    argMap.put(NODE_ID, nodeIdStr);
    argMap.put(SIMPLE_TOOL_SETTINGS, toolsToUpdateAvailabilityInCourses);
    // The node id and the list travel together inside one serialized string; processUpdate gets
    // back whatever deserialization yields.
    task.setArguments(ObjectSerializer.serializeObject(argMap));
    return task;
  }

  @Override
  public String execute()
  {
    try
    {
      // Status becomes COMPLETE only after both the update and the message building have finished
      // without throwing.
      String completionMsg = processUpdate();
      setStatus(Status.COMPLETE);
      return completionMsg;
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(BUNDLE);
      String errorMsgKey = "manage.tool_available.queue.operation.errors";
      // The log gets the resolved bundle text, while the returned value keeps the unresolved key
      // form with the exception message appended.
      LogServiceFactory.getInstance().logError(bundle.getString(errorMsgKey), e);
      setStatus(Status.COMPLETE_ERRORS);
      return EBS_JOINER.join(BUNDLE, errorMsgKey, e.getMessage());
    }
  }

  
  /**
   * Process update
   * 
   * @return completion message
   */
  @SuppressWarnings("unchecked")
  private String processUpdate() throws PersistenceException, ToolSettingsException
  {
    // getArguments turns a failed deserialization into an empty map, and then both lookups below
    // return null.
    Map<String, ?> argMap = getArguments(_task.getArguments());
    String nodeIdStr = (String) argMap.get(NODE_ID);
    List<SimpleToolSettings> tools = (List<SimpleToolSettings>) argMap.get(SIMPLE_TOOL_SETTINGS);
    ToolSettingsManager appSettingsManager = ToolSettingsManagerFactory.getInstance();
    // An empty node id means the update applies system-wide; otherwise it is scoped to the node.
    if (StringUtil.isEmpty(nodeIdStr))
    {
      appSettingsManager.updateCourseToolSettingsAvailability(tools);
    }
    else
    {
      // Turns the stored string back into an Id of the hierarchy node data type.
      Id nodeId =  Id.generateId(NodeInternal.DATA_TYPE, nodeIdStr);
      appSettingsManager.updateCourseToolSettingsAvailability(nodeId, tools);
    }
    // The message is built after the update, so tool labels are read from the settings as they are
    // after the update.
    return completionMsg(nodeIdStr, tools);
  }
  

 /**
  * Build the completion message
  */
  private String completionMsg(String nodeIdStr, List<SimpleToolSettings> tools)
  {
   StringBuilder sb = new StringBuilder();
   // Uses the same emptiness test as processUpdate, so the message wording matches the update
   // branch that ran.
   if (StringUtil.isEmpty(nodeIdStr))
   {
     sb.append("The following tool settings were updated in all courses and or organizations, where applicable, in the system:<br>");
   }
   else
   {
     String nodeName = "";
     try
     {
       // Loads the node again only for its name; a missing node or a persistence error becomes a
       // placeholder instead of failing the task.
       Id nodeId =  Id.generateId(NodeInternal.DATA_TYPE, nodeIdStr);
       Node node = NodeManagerFactory.getHierarchyManager().loadNodeById(nodeId);
       nodeName = node.getName();
     }
     catch (KeyNotFoundException knfe)
     {
       nodeName = "<i>NODE_NO_LONGER_EXISTS</i>";
     }
     catch (PersistenceException pe)
     {
       LogServiceFactory.getInstance().logError("Error while trying to load a node in the institutional hierarchy. ", pe);
       nodeName = "<i>ERROR_LOADING_NODE_NAME</i>";
     }
     sb.append("The following tool settings were updated in all courses and or organizations, where applicable, that are primarily associated to institutional hierarchy node, ");
     sb.append(String.format("'%s' (node id %s), and its descendants", nodeName, nodeIdStr));
     sb.append(":<br>");
   }
   
   // Each tool gives one line such as "Tool Name: Blogs (blogs), Availability: On, Tool type: T",
   // joined with CS_JOINER.
   String toolNameFmt = "Tool Name: %s (%s)";
   String availabilityFmt = "Availability: %s";
   String toolTypeFmt = "Tool type: %s";
   ToolSettingsManager toolSettingsMgr = ToolSettingsManagerFactory.getInstance();
   List<String> toolListing = Lists.newArrayList();
   for (SimpleToolSettings tool : tools)
   {
     String toolLabel = "";
     try
     {
       // Any exception here is logged and replaced by a placeholder label, so one tool that cannot
       // be loaded does not stop the listing.
       ToolSettings toolSettings = toolSettingsMgr.loadToolSettings(tool.getType(), tool.getToolIdentifier());
       toolLabel = toolSettings.getApplicationLabel();
     }
     catch (Exception e)
     {
       LogServiceFactory.getInstance().logError("Error while trying to load a tool setting. ", e);
       toolLabel = "<i>ERROR_LOADING_TOOL_NAME</i>";
     }
     
     String toolName = String.format(toolNameFmt, toolLabel, tool.getToolIdentifier());
     String availability = String.format(availabilityFmt, (tool.isAvailable()? "On" : "Off"));
     String toolType = String.format(toolTypeFmt, tool.getType());
     
     toolListing.add(CS_JOINER.join(toolName, availability, toolType));
   }
   
   // Natural string order; since every line begins with "Tool Name: " and the label, lines sort by
   // label, then by identifier.
   Collections.sort(toolListing, Ordering.natural());
   for (String toolStr : toolListing)
   {
     sb.append(toolStr);
     sb.append("<br>");
   }
   
   return sb.toString();
  }


  /**
   * Swallows any deserialization error and falls back to an empty map, so callers see missing keys
   * rather than an exception.
   */
  private Map<String, ?> getArguments(String args)
  {
    Map<String, ?> argMap = null;
    
    try
    {
      argMap = (Map<String, ?>) ObjectSerializer.deSerializeObject(args);
    }
    catch (Exception e)
    {
      argMap = new HashMap<String, Object>();
    }

    return argMap;
  }

  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  /**
   * Get display name for the operation.
   */
  @Override
  public String getDisplayName()
  {
    // Reads from the same "tool_links" bundle that BUNDLE names.
    return BundleUtil.getMessage("tool_links", "manage.tool_available.queue.operation.type");
  }


  @Override
  public boolean isVisible()
  {
    return true;
  }

}
