/*
 * Stores each user's view of a course conversation as a Java properties file named
 * "<conversationId>.metadata" in that user's message box "conversation" folder, and rebuilds
 * conversation content by scanning message header files named
 * "<conversationId>_<messageId>.header" across the box's folders. The public getters read a value
 * cached in a ConversationDataHolder first, then the metadata file, and rescan the messages when
 * the file lacks the key. Creating a conversation or adding a reply writes the sender's sent copy
 * and metadata, delivers to the other inboxes, then creates or updates each recipient's metadata.
 * Counter and date changes go through updateMetadata, which holds a lock keyed by a hash of the
 * file's absolute path while it reads and rewrites the file.
 */
package blackboard.data.message.persistence.impl.flatfile;

import blackboard.base.FormattedText;
import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.course.Course;
import blackboard.data.message.Conversation;
import blackboard.data.message.ConversationDataHolder;
import blackboard.data.message.ConversationUtil;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.MessagingUtil;
import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;
import blackboard.util.singleton.Singleton;
import blackboard.util.singleton.SingletonManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;

public class FlatFileConversationPersistence implements ConversationPersistence
{
  /**
   * Name of the folder in each message box that holds the metadata files. When a box lacks this
   * folder, a MessageFolder with this name is built on demand.
   */
  public static final String CONVERSATION_DIR_NAME = "conversation";
  /**
   * Keys used in each metadata file. createNewMetadataFile stores dates as epoch milliseconds,
   * counts as decimal integers, flags as "true" or "false", participants as user names joined with
   * "/", and the creator as a user name.
   */
  public static final String DATE_CREATED = "DateCreated";
  public static final String DATE_UPDATED = "DateUpdated";
  public static final String PARTICIPANTS = "Participants";
  public static final String TOTAL_COUNT = "TotalCount";
  public static final String UNREAD_COUNT = "UnreadCount";
  public static final String IS_BROADCAST = "isBroadcast";
  public static final String CAN_BE_REPLIED_TO = "canBeRepliedTo";
  public static final String CREATOR = "creator";
  public static final DataType DATA_TYPE = new DataType(Conversation.class);
  /**
   * Works with LOCK_SLEEP_MS. obtainLock retries at most 1000 times with a 10 ms sleep before each
   * retry, so it waits about ten seconds before it gives up with an IOException.
   */
  private static final transient int LOCK_ATTEMPTS = 1000;
  private static final transient int LOCK_SLEEP_MS = 10;
  /**
   * Parses a single message header file into a Message. Every folder scan in this class uses it.
   */
  private FlatFileCourseMessagePersistence _courseMessagePersistence = new FlatFileCourseMessagePersistence();


  /**
   * Scans disk only when the holder's map is null or empty. A conversation with no messages is
   * therefore rescanned on every call. With an empty id, whatever the holder already has (possibly
   * null) is returned unchanged.
   */
  @Override
  public Map<String, Message> loadMessagesByConversation(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (MapUtils.isEmpty(dataHolder.getMessages()))
      generateMessagesMap(dataHolder);
    return dataHolder.getMessages();
  }

  /**
   * Replaces the holder's message map with a new one, then hands every message of this
   * conversation in every folder of the holder's box to
   * ConversationUtil.populateConversationDataHolderFromMessage. The lazy getters fall back to this
   * scan when a metadata key is missing. With an empty id, the holder is left untouched.
   */
  private void generateMessagesMap(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (StringUtil.notEmpty(dataHolder.getId()))
    {
      dataHolder.setMessages(new HashMap<String, Message>());
      MessageBox mb = getMessageBox(dataHolder);
      for (MessageFolder folder : mb.getFoldersList())
        loadConversationByFolder(dataHolder, folder, dataHolder.getId());
    }
  }

  /**
   * A message that fails to load is logged and skipped, so one unreadable header does not stop the
   * rest of the folder from loading.
   */
  private void loadConversationByFolder(ConversationDataHolder dataHolder, MessageFolder folder, String conversationId)
  {
    for (Map.Entry<String, File> entry : getConversationFilesInFolder(folder, conversationId).entrySet())
    {
      try
      {
        File file = entry.getValue();
        String messageId = entry.getKey();
        Message message = _courseMessagePersistence.loadMessage (folder, messageId, conversationId, file);

        ConversationUtil.populateConversationDataHolderFromMessage (dataHolder, message);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Corrupt header", e);
      }
    }
  }
 

  /**
   * Lists the box's conversation folder and turns each ".metadata" file into a Conversation keyed
   * by the file name before the suffix, for example "c1.metadata" gives id "c1". Conversations
   * reporting isEmpty() are left out. A ValidationException aborts the whole load, while any other
   * per-file failure is only logged.
   */
  @Override
  public Map<String, Conversation> loadAllConversationsForMessageBox(MessageBox messageBox) throws MessageLoadingException,
    ValidationException
  {
    Map<String, Conversation> conversationIdToConversationLookupMap = new HashMap<String, Conversation>();
    MessageFolder conversationDir = messageBox.getFolder(CONVERSATION_DIR_NAME);
    if (null == conversationDir)
      conversationDir = new MessageFolder(messageBox, CONVERSATION_DIR_NAME, CONVERSATION_DIR_NAME,
        new FlatFileCourseMessageFolderPersistence());  
    if (null != conversationDir)
    {
      File messageDir = (File)conversationDir.getFolderImpl();
      File[] files = messageDir.listFiles();
      for (File file : files)
      {
        // The extension is compared with its leading dot, the same way
        // getConversationFilesInFolder matches ".header".
        if (".metadata".equals(FileUtil.getFileExtension(file)))
        {
          try
          {
            String filename = file.getName();
            String conversationId = filename.substring(0,
              filename.indexOf(".metadata"));
            // A file named exactly ".metadata" yields an empty id and is skipped.
            if (StringUtil.notEmpty(conversationId))
            {
              Conversation conversation = new Conversation(messageBox, conversationId);
              if (!conversation.isEmpty())
                conversationIdToConversationLookupMap.put(conversationId, conversation);
            }
          }
          catch (ValidationException e)
          {
            throw e;
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logError("Corrupt conversation metadata", e);
          }
        }
      }
    }
    return conversationIdToConversationLookupMap;
  }

  /**
   * Order matters here. The fresh UUID is stamped on the message before anything is written, then
   * come the sender's sent copy, the creator's metadata, delivery to the other inboxes and finally
   * the recipients' metadata. If delivery fails, only the creator's metadata file is deleted
   * before the exception is rethrown.
   */
  @Override
  public Conversation createConversation(Message initialMessage, boolean canBeRepliedTo, boolean isBroadcastToAllCourseMembers,
      boolean ignoreSenderCourseMembership) throws MessagePersistingException, MessageLoadingException, ValidationException,
      PersistenceException
  {
    String conversationId = UuidFactory.createUuid();
    initialMessage.setConversationId(conversationId);
    initialMessage.sendToSenderSentBox();
    // Recipients alone drive the per-recipient metadata loop. The "/" delimiter is the same one
    // used for the Participants property.
    List<User> participants = initialMessage.getToListWithDelimiter("/");
    List<User> allParticipants = Lists.newArrayList(participants);
    // The full list of recipients plus sender is written as Participants into every participant's
    // metadata file, including the creator's.
    allParticipants.add(initialMessage.getFrom());
    Conversation conversation = createConversationMetadataForCreator(initialMessage, canBeRepliedTo,
      isBroadcastToAllCourseMembers, ignoreSenderCourseMembership, allParticipants);
    try
    {
      initialMessage.sendToOthersInbox();
    }
    catch (MessagePersistingException e)
    {
      deleteConversationMetadata(conversation.getConversationDataHolder());
      throw e;
    }
    createConversationMetadataForOtherParticipants(initialMessage, participants, canBeRepliedTo, isBroadcastToAllCourseMembers,
      allParticipants, initialMessage.getFrom());
    return conversation;
  }

  /**
   * Opens the conversation in a box built for the sender in the message's course, passing
   * ignoreCourseMembership to both the box and the Conversation, and writes metadata with
   * UnreadCount 0. Returns null without writing when the message has no conversation id or no
   * sender.
   */
  private Conversation createConversationMetadataForCreator(Message message, boolean canBeRepliedTo, boolean isBroadcast,
      boolean ignoreCourseMembership, List<User> allParticipants) throws MessageLoadingException, ValidationException
  {
    String conversationId = message.getConversationId();
    User creator = message.getFrom();
    Conversation conversation = null;
    if (StringUtil.notEmpty(conversationId) && null != creator)
    {
      conversation = new Conversation(MessageBox.initMessageBox(creator,
        message.getBox().getCourse(), ignoreCourseMembership), conversationId, ignoreCourseMembership);
      createNewMetadataFile(conversation.getConversationDataHolder(), message, allParticipants,
        canBeRepliedTo, isBroadcast, true, message.getFrom());
    }
    return conversation;
  }

  /**
   * Writes a fresh metadata file into each listed user's own box for the message's course, with
   * UnreadCount 1. Unlike saveConversationMetadataForOtherParticipants, this method does not check
   * enrollment or exclude anyone.
   */
  private void createConversationMetadataForOtherParticipants(Message message, List<User> newParticipants,
      boolean canBeRepliedTo, boolean isBroadcast, List<User> allParticipants, User creator)
    throws MessageLoadingException, ValidationException
  {
    String conversationId = message.getConversationId();
    if (StringUtil.notEmpty(conversationId) && CollectionUtils.notEmpty(newParticipants))
    {
      MessageBox mb = message.getBox();
      Course course = mb.getCourse();
      for (User participant : newParticipants)
      {
        Conversation conversation = new Conversation(MessageBox.initMessageBox(participant, course), conversationId);
        createNewMetadataFile(conversation.getConversationDataHolder(), message, allParticipants, canBeRepliedTo, 
          isBroadcast, false, creator);
      }
    }
  }

  /**
   * Creates the file if needed, then overwrites it with a complete property set. Both dates come
   * from the message's creation time, TotalCount is 1, and UnreadCount is 0 for the sender and 1
   * for a recipient. Any failure, including a null creator, is wrapped in MessageLoadingException.
   */
  private void createNewMetadataFile(ConversationDataHolder dataHolder, Message message, List<User> participantsList,
      boolean canBeRepliedTo, boolean isBroadcast, boolean isSender, User creator) throws MessageLoadingException
  {
    try
    {
      File metadataFile = getConversationMetadataFile(dataHolder, true);
      if (FileUtil.exists(metadataFile))
      {
        Properties p = new Properties();
        p.setProperty(DATE_CREATED, String.valueOf(message.getDateCreated().getTime()));
        p.setProperty(DATE_UPDATED, String.valueOf(message.getDateCreated().getTime()));
        p.setProperty(PARTICIPANTS, MessagingUtil.getUserNamesString(participantsList, "/"));
        p.setProperty(TOTAL_COUNT, Integer.toString(1));
        if (!isSender)
          p.setProperty(UNREAD_COUNT, Integer.toString(1));
        else
          p.setProperty(UNREAD_COUNT, Integer.toString(0));
        p.setProperty(IS_BROADCAST, Boolean.toString(isBroadcast));
        p.setProperty(CAN_BE_REPLIED_TO, Boolean.toString(canBeRepliedTo));
        p.setProperty(CREATOR, creator.getUserName());
        FileUtil.writePropertyFile(metadataFile, p);
      }
    }
    catch (Exception e)
    {
      throw new MessageLoadingException("Failed to create conversation metadata!", e);
    }
  }

  /**
   * Resolves "<id>.metadata" inside the conversation folder of the holder's box, building that
   * folder when it is missing. Returns null when the id is empty or when SecurityUtil's path
   * traversal check flags it. An IOException from file creation becomes a MessageLoadingException
   * without its cause.
   */
  private File getConversationMetadataFile(ConversationDataHolder dataHolder, boolean createIfNotExist)
    throws MessageLoadingException
  {
    File metadataFile = null;
    try
    {
      if (StringUtil.notEmpty(dataHolder.getId()) && !SecurityUtil.checkForPathTraversalAttack(dataHolder.getId()))
      {
        MessageBox mb = getMessageBox(dataHolder);
        MessageFolder conversationFolder = mb.getFolder(CONVERSATION_DIR_NAME);
        if (null == conversationFolder)
          conversationFolder = new MessageFolder(mb, CONVERSATION_DIR_NAME, CONVERSATION_DIR_NAME, 
            new FlatFileCourseMessageFolderPersistence());
        File dir = (File)conversationFolder.getFolderImpl();
        metadataFile = new File(dir, dataHolder.getId() + ".metadata");
        if (createIfNotExist)
          FileUtil.createNewFile(metadataFile, true);
      }
    }
    catch (IOException e)
    {
      throw new MessageLoadingException(" Failed to load the conversation metadata file.");
    }
    return metadataFile;
  }

  /**
   * Deletes the file without taking the updateMetadata lock.
   */
  private void deleteConversationMetadata(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    if (FileUtil.exists(metadataFile))
      FileUtil.delete(metadataFile);
  }

  /**
   * Always opens the box with the flat-file persistence factory. The scans in this class cast each
   * folder's getFolderImpl() to File.
   */
  private MessageBox getMessageBox(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    return MessageBox.initMessageBox(dataHolder.getUser(), dataHolder.getCourse(), dataHolder.isIgnoreCourseMembership(),
      new FlatFilePersistenceFactory());
  }

  /**
   * Deletes every message currently in the conversation through deleteMessage, so the holder's
   * counters are adjusted once per message.
   */
  @Override
  public void deleteConversation(Conversation conversation) throws KeyNotFoundException, MessageLoadingException
  {
    Map<String, Message> messages = conversation.getMessages();
    ConversationDataHolder conversationDataHolder = conversation.getConversationDataHolder();
    for (Message message : messages.values())
      deleteMessage(conversationDataHolder, message);
  }

  /**
   * After deleting a message, a read message lowers only TotalCount, while an unread one lowers
   * both counts. For example, Total 3 and Unread 1 minus one unread message gives 2 and 0. If any
   * step throws, including the delete itself, the error is not propagated: the metadata file is
   * rebuilt from a full scan instead.
   */
  public void deleteMessage(ConversationDataHolder dataHolder, Message message) throws MessageLoadingException
  {
    try
    {
      message.delete();
      if (message.getHasBeenRead())
        decreaseTotalCount(dataHolder);
      else
        decreaseTotalAndUnreadCount(dataHolder);

    }
    catch (Exception e)
    {
      deleteConversationMetadata(dataHolder);
      createConversationMetadata(dataHolder);
    }
  }

  /**
   * Creates the file if needed and fills it from conversationProperties, which rescans the
   * messages. conversationProperties writes no creator key, so getCreator on such a file falls
   * back to the participants.
   */
  private void createConversationMetadata(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    try
    {
      File metadataFile = getConversationMetadataFile(dataHolder, true);
      if (FileUtil.exists(metadataFile))
      {
        Properties headerProps = conversationProperties(dataHolder);
        FileUtil.writePropertyFile(metadataFile, headerProps);
      }
    }
    catch (Exception e)
    {
      throw new MessageLoadingException("Failed to create conversation metadata!", e);
    }
  }

  /**
   * Lowers TotalCount by one under the file lock and copies the new value into the holder. When
   * the file is missing, the result map is empty and the holder keeps its old value.
   */
  private void decreaseTotalCount(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    Map<String, Object> changes = new HashMap<String, Object>();
    changes.put(TOTAL_COUNT, -1);
    Map<String, Object> newValues = updateMetadata(dataHolder, changes);
    Integer newValue = (Integer)newValues.get(TOTAL_COUNT);
    if (null != newValue)
      dataHolder.setTotalCount(newValue);
  }

  /**
   * Same pattern as decreaseTotalCount, but applied to UnreadCount.
   */
  public void decrementUnreadCount(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    Map<String, Object> changes = new HashMap<String, Object>();
    changes.put(UNREAD_COUNT, -1);
    Map<String, Object> newValues = updateMetadata(dataHolder, changes);
    Integer newValue = (Integer)newValues.get(UNREAD_COUNT);
    if (null != newValue)
      dataHolder.setUnreadCount(newValue);
  }

  /**
   * Both changes go through one updateMetadata call, so they are applied under a single hold of
   * the lock.
   */
  private void decreaseTotalAndUnreadCount(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    Map<String, Object> changes = new HashMap<String, Object>();
    changes.put(UNREAD_COUNT, -1);
    changes.put(TOTAL_COUNT, -1);
    Map<String, Object> newValues = updateMetadata(dataHolder, changes);
    Integer newValue = (Integer)newValues.get(UNREAD_COUNT);
    if (null != newValue)
      dataHolder.setUnreadCount(newValue);
    newValue = (Integer)newValues.get(TOTAL_COUNT);
    if (null != newValue)
      dataHolder.setTotalCount(newValue);
  }

  /**
   * Holds the lock while it loads, changes and rewrites the file. An Integer change is added to
   * the stored number under the same key, so TotalCount "4" with -1 becomes "3". A Date change
   * always sets DateUpdated, whatever its key. Any other value is cast to String and stored as
   * Participants. Returns each key's new value, or an empty map when the file does not exist.
   */
  private Map<String, Object> updateMetadata(ConversationDataHolder dataHolder, Map<String, Object> changes)
    throws MessageLoadingException
  {
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    Map<String, Object> results = new HashMap<String, Object>();
    if (FileUtil.exists(metadataFile))
    {
      Singleton lock = null;
      try
      {
        lock = obtainLock(metadataFile);
        Properties header = FileUtil.loadPropertiesFromFile(metadataFile);
        for (Map.Entry<String, Object> entry : changes.entrySet())
        {
          String propertyName = entry.getKey();
          Object value = entry.getValue();
          Object newValue;
          if (value instanceof Integer)
          {
            // A missing or non-numeric stored count makes Integer.valueOf throw
            // NumberFormatException. It passes through the generic catch unchanged, after the lock
            // has been released.
            newValue = Integer.valueOf(header.getProperty(propertyName)) + (Integer)value;
            header.setProperty(propertyName, newValue.toString());
          }
          else if (value instanceof Date)
          {
            newValue = value;
            header.setProperty(DATE_UPDATED, String.valueOf(((Date)newValue).getTime()));
          }
          else
          {
            newValue = value;
            header.setProperty(PARTICIPANTS, (String)newValue);
            FileUtil.writePropertyFile(metadataFile, header);
          }
          // The file is rewritten after each change rather than once at the end. Results are keyed
          // by the change's own key, so a Date change under DATE_UPDATED is returned as a Date.
          FileUtil.writePropertyFile(metadataFile, header);
          results.put(propertyName, newValue);
        }
      }
      catch (IOException | InitializationException e)
      {
        throw new MessageLoadingException("File operation on conversation metadata failed.");
      }
      catch (Exception e)
      {
        throw e;
      }
      finally
      {
        // lock is still null if obtainLock threw, and releaseLock ignores null.
        releaseLock(lock);
      }
    }
    return results;
  }

  /**
   * Rescans the messages into the holder first, then reads every value through the public getters.
   * Those getters prefer what the holder now caches over what the file holds. No creator key is
   * produced.
   */
  private Properties conversationProperties(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    Properties p = new Properties();
    generateMessagesMap(dataHolder);
    p.setProperty(DATE_CREATED, String.valueOf(getDateCreated(dataHolder).getTime()));
    p.setProperty(DATE_UPDATED, String.valueOf(getDateUpdated(dataHolder).getTime()));
    List<User> participantsList = Lists.newArrayList(getParticipants(dataHolder));
    p.setProperty(PARTICIPANTS, MessagingUtil.getUserNamesString(participantsList, "/"));
    p.setProperty(TOTAL_COUNT, getTotalCount(dataHolder).toString());
    p.setProperty(UNREAD_COUNT, getUnreadCount(dataHolder).toString());
    p.setProperty(IS_BROADCAST, Boolean.toString(isBroadcast(dataHolder)));
    p.setProperty(CAN_BE_REPLIED_TO, Boolean.toString(allowsReplies(dataHolder)));
    return p;
  }

  /**
   * Reloads the file on every call without taking the lock. Returns null when the file or the key
   * is absent.
   */
  private String getProperty(ConversationDataHolder dataHolder, String propertyName) throws MessageLoadingException
  {
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    String value = null;
    if (FileUtil.exists(metadataFile))
    {
      try
      {
        Properties header = FileUtil.loadPropertiesFromFile(metadataFile);
        value = header.getProperty(propertyName);
      }
      catch (InitializationException e)
      {
        throw new MessageLoadingException("Failed to load properties from file.");
      }
    }
    return value;
  }

  /**
   * The lock key is SecurityUtil's hash of the absolute path, so every caller touching the same
   * file contends for the same SingletonManager entry. An interrupt during the sleep is turned
   * into an IOException.
   */
  private Singleton obtainLock(File file) throws IOException
  {
    String uniqueId = SecurityUtil.getHashValue(file.getAbsolutePath());
    // Interning makes equal keys built by different calls the same String instance.
    uniqueId = uniqueId.intern();
    int attempts = 0;
    // Poll until the lock keyed by the file's path hash is granted
    Singleton lock = SingletonManager.getInstance(uniqueId);
    // Each retry asks SingletonManager again rather than rechecking the old instance. A lock
    // granted on the first request skips the loop entirely.
    while (!lock.isLockGranted() && attempts < LOCK_ATTEMPTS)
    {
      attempts++;
      try
      {
        Thread.sleep(LOCK_SLEEP_MS);
        lock = SingletonManager.getInstance(uniqueId);
      }
      catch (InterruptedException ie)
      {
        throw new IOException("Failed to get lock", ie);
      }
    }
    if (!lock.isLockGranted())
    {
      throw new IOException("Failed to get the lock of the metadata file.");
    }
    return lock;
  }

  /**
   * Closes the lock and removes its lock file. It is safe to call with null, which is the value
   * left when obtainLock failed.
   */
  private void releaseLock(Singleton lock)
  {
    if (lock != null)
    {
      lock.close();
      lock.removeLockFile();
    }
  }

  /**
   * Maps message id to header file for files named "<conversationId>_<messageId>.header". For
   * example, "c1_m7.header" with id "c1" gives the entry "m7". A name that splits on "_" into
   * anything other than two parts, such as "c1_m_7.header", is ignored. Returns an empty map for a
   * null folder, an empty id, or a null or empty directory listing.
   */
  private Map<String, File> getConversationFilesInFolder(MessageFolder folder, String conversationId)
  {
    Map<String, File> fileMap = new HashMap<String, File>();
    if (null != folder && StringUtil.notEmpty(conversationId))
    {
      File messageDir = (File)folder.getFolderImpl();
      File[] files = messageDir.listFiles();
      if (!ArrayUtils.isEmpty(files))
      {
        for (File file : files)
        {
          if (".header".equals(FileUtil.getFileExtension(file)))
          {
            try
            {
              String filename = file.getName();
              String filenameWithoutSuffix = filename.substring(0,
                filename.indexOf(".header"));
              String[] ids = filenameWithoutSuffix.split("_");
              if ((2 == ids.length) && conversationId.equals(ids[0]))
                fileMap.put(ids[1], file);
            }
            catch (Exception e)
            {
              LogServiceFactory.getInstance().logError("Corrupt header", e);
            }
          }
        }
      }
    }
    return fileMap;
  }

  /**
   * Collects the senders of every message in the conversation across all folders. The holder's
   * message map is reset to null here but not filled, so a later loadMessagesByConversation
   * rescans.
   */
  @Override
  public Set<User> findParticipantsThatAddedToTheConversation(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    Set<User> users = Sets.newHashSet();
    if (StringUtil.notEmpty(dataHolder.getId()))
    {
      dataHolder.setMessages(null);
      MessageBox mb = getMessageBox(dataHolder);
      for (MessageFolder folder : mb.getFoldersList())
        loadParticipantsByFolderSendMessageOnly(folder, dataHolder.getId(), users);
    }
    return users;
  }

  /**
   * Load failures are not caught here, unlike in loadConversationByFolder, so one unreadable
   * header ends the whole participant search. Each sender is added to the set once, as judged by
   * User equality.
   */
  private void loadParticipantsByFolderSendMessageOnly(MessageFolder folder, String conversationId, Set<User> users)
      throws MessageLoadingException
  {
    for (Map.Entry<String, File> entry : getConversationFilesInFolder(folder, conversationId).entrySet())
    {
      File file = entry.getValue();
      String messageId = entry.getKey();
      Message message = _courseMessagePersistence.loadMessage(folder, messageId, conversationId, file);
      users.add(message.getFrom());
    }
  }

  /**
   * When the holder has a message map, even an empty one, only that map is consulted and disk is
   * never searched. A null map triggers a folder-by-folder search. A miss in either case becomes
   * KeyNotFoundException.
   */
  @Override
  public Message loadMessageByMessageId(ConversationDataHolder dataHolder, String messageId) throws KeyNotFoundException,
      MessageLoadingException
  {
    Message msg = (null == dataHolder.getMessages()) ? findMessage(dataHolder, messageId) : dataHolder.getMessages()
        .get(messageId);
    if (null != msg)
      return msg;
    else
      throw new KeyNotFoundException("Message with the specified id can't be found!");
  }

  /**
   * Stops loading once a message is found, although the remaining folders are still iterated.
   */
  private Message findMessage(ConversationDataHolder dataHolder, String messageId) throws MessageLoadingException
  {
    Message msg = null;
    MessageBox mb = getMessageBox(dataHolder);
    for (MessageFolder folder : mb.getFoldersList())
    {
      if (null == msg)
        msg = findMessageByFolder(dataHolder.getId(), folder, messageId);
    }
    return msg;
  }

  /**
   * Returns null both when the id is not in this folder and when loading fails. Failures are
   * logged.
   */
  private Message findMessageByFolder(String conversationId, MessageFolder folder, String messageId)
  {
    Message message = null;
    Map<String, File> fileMap = getConversationFilesInFolder(folder, conversationId);
    File file = fileMap.get(messageId);
    if (null != file)
    {
      try
      {
        message = _courseMessagePersistence.loadMessage(folder, messageId, conversationId, file);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Corrupt header", e);
      }
    }
    return message;
  }

  /**
   * The lazy pattern shared by the getters below: use the holder's cached value, else parse the
   * metadata key, else rescan the messages. If the rescan sets nothing, the result is null.
   */
  @Override
  public Date getDateCreated(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (null == dataHolder.getDateCreated())
    {
      String fromMetadata = getProperty(dataHolder, DATE_CREATED);
      setDateCreatedByMetaData(dataHolder, fromMetadata);
    }
    return dataHolder.getDateCreated();
  }

  /**
   * Same lazy pattern as getDateCreated, applied to the DateUpdated key.
   */
  @Override
  public Date getDateUpdated(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (null == dataHolder.getDateUpdated())
    {
      String fromMetadata = getProperty(dataHolder, DATE_UPDATED);
      setDateUpdateByMetaData(dataHolder, fromMetadata);
    }
    return dataHolder.getDateUpdated();
  }

  /**
   * The cached Boolean is unboxed on return. A missing key is derived from the participants, as in
   * setIsBroadcastByMetadata.
   */
  @Override
  public boolean isBroadcast(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (null == dataHolder.getIsBroadcast())
    {
      String fromMetadata = getProperty(dataHolder, IS_BROADCAST);
      setIsBroadcastByMetadata(dataHolder, fromMetadata);
    }
    return dataHolder.getIsBroadcast();
  }

  /**
   * Same lazy pattern, with a rescan when the UnreadCount key is missing.
   */
  @Override
  public Integer getUnreadCount(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (null == dataHolder.getUnreadCount())
    {
      String fromMetadata = getProperty(dataHolder, UNREAD_COUNT);
      setUnReadCountByMetadata(dataHolder, fromMetadata);
    }
    return dataHolder.getUnreadCount();
  }

  /**
   * The only getter that parses inline. A non-numeric TotalCount throws NumberFormatException
   * rather than MessageLoadingException.
   */
  @Override
  public Integer getTotalCount(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (null == dataHolder.getTotalCount())
    {
      String fromMetadata = getProperty(dataHolder, TOTAL_COUNT);
      if (StringUtil.isEmpty(fromMetadata))
        generateMessagesMap(dataHolder);
      else
        dataHolder.setTotalCount(Integer.valueOf(fromMetadata));
    }
    return dataHolder.getTotalCount();
  }

  /**
   * With no creator key, the creator becomes the first participant in the set's iteration order. A
   * stored user name that no longer resolves yields ConversationUtil's unknown user.
   */
  @Override
  public User getCreator(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (null == dataHolder.getCreator())
    {
      String fromMetadata = getProperty(dataHolder, CREATOR);
      setCreatorByMetaData(dataHolder, fromMetadata);
    }
    return dataHolder.getCreator();
  }

  /**
   * A missing CAN_BE_REPLIED_TO key counts as true, so older files allow replies.
   */
  @Override
  public boolean allowsReplies(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (null == dataHolder.getCanBeRepliedTo())
    {
      String fromMetadata = getProperty(dataHolder, CAN_BE_REPLIED_TO);
      setCanBeRepliedToByMetaData(dataHolder, fromMetadata);
    }
    return dataHolder.getCanBeRepliedTo();
  }

  /**
   * Sends a SYSTEM message announcing the added users through addReply, which also creates
   * metadata for them. It then rewrites Participants in the current user's file and in the file of
   * every other participant whose course enrollment is available. Any failure in that last loop
   * becomes a ValidationException.
   */
  @Override
  public void addParticipants(Conversation conversation, List<User> addedUsers, boolean isBroadcast)
    throws MessageLoadingException, MessagePersistingException, ValidationException
  {
    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
    if (!CollectionUtils.isEmpty(addedUsers))
    {
      sendAddUserMessageToConversation(conversation, addedUsers, dataHolder.getUser(), isBroadcast);
      List<User> allParticipants = Lists.newArrayList(getParticipants(dataHolder));
      addParticipantsToConversationMetadata(conversation, allParticipants, isBroadcast);
      for (User participant : getParticipants(dataHolder))
      {
        try
        {
          // The current user's file was already rewritten just above, so that user is skipped here
          // by id.
          if (!participant.getId().equals(dataHolder.getUser().getId())
              && CourseMembershipDbLoader.Default.getInstance().isCourseUserEnrollmentAvailable(dataHolder.getCourse().getId(),
                participant.getId()))
            addParticipantsToConversationMetadataForOtherParticipants(dataHolder, participant, allParticipants, isBroadcast);
        }
        catch (Exception e)
        {
      	  throw new ValidationException ("Could not save conversation metadata for users in the list", e); 
        }
      }
    }
  }

  /**
   * Opens the same conversation id in the given user's own box for the course, then applies the
   * same Participants rewrite.
   */
  private void addParticipantsToConversationMetadataForOtherParticipants(ConversationDataHolder dataHolder, User user,
      List<User> allParticipants, boolean isBroadcast) throws MessageLoadingException, ValidationException
  {
    MessageBox mb = MessageBox.initMessageBox(user, dataHolder.getCourse());
    Conversation conversation = new Conversation(mb, dataHolder.getId());
    addParticipantsToConversationMetadata(conversation, allParticipants, isBroadcast);
  }

  /**
   * Posts only when there are users to announce or the change is a broadcast, and only when
   * ConversationUtil returns a body. Recipients are every known participant except the message's
   * sender, and the message goes through addReply. A conversation that disallows replies therefore
   * rejects the announcement too.
   */
  private void sendAddUserMessageToConversation(Conversation conversation, List<User> users, User sender, boolean isBroadcast)
    throws MessageLoadingException, MessagePersistingException, ValidationException
  {
    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
    if (CollectionUtils.notEmpty(users) || isBroadcast)
    {
      MessageBox mb = conversation.getMessageBox();
      Message message = Message.createMessage(mb, Message.MessageType.SYSTEM);
      FormattedText body = ConversationUtil.getAddParticipantsSystemMessageText(users, sender, isBroadcast);
      if (null != body)
      {
        message.setBody(body);
        List<User> toList = Lists.newArrayList(getParticipants(dataHolder));
        // Relies on User equality to drop the sender from the recipient list.
        toList.remove(message.getFrom());
        message.setToListWithDelimiter(toList, "/");
        message.setConversationId(dataHolder.getId());
        addReply(conversation, message, users, isBroadcast);
      }
    }
  }

  /**
   * Rejects replies when the conversation disallows them. Otherwise the sender's copy and metadata
   * are written first; if delivery to others fails, the sender's metadata file is deleted when this
   * reply created it, and the error rethrown. New participants get fresh metadata, while existing recipients have their
   * counts bumped.
   */
  @Override
  public void addReply(Conversation conversation, Message message, List<User> newParticipants, boolean isBroadcast)
    throws MessagePersistingException, MessageLoadingException, ValidationException
  {
    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
    if (!allowsReplies(dataHolder))
    {
      ValidationException ve = new ValidationException();
      ve.addWarning(new ValidationWarning("This conversation can not be replied to."));
      throw ve;
    }
    if (null != message)
    {
      message.sendToSenderSentBox();
      // Checked before the sender's metadata is saved, because saving creates the file when it is
      // missing. Rollback must delete only a file this reply created.
      boolean hadMetadata = ifConversationMetadataExists(dataHolder);
      // Passes increaseUnreadCount false for the sender, so the sender's TotalCount rises but
      // UnreadCount does not.
      saveConversationMetadataForSender(message, true);
      try
      {
        message.sendToOthersInbox();
      }
      catch (MessagePersistingException e)
      {
        if (!hadMetadata)
          deleteConversationMetadata(conversation.getConversationDataHolder());
        throw e;
      }
      // New participants are excluded from the update pass because they just received fresh
      // metadata with counts of 1. Bumping them as well would count this reply twice.
      List<User> excludedUsers = Lists.newArrayList(message.getFrom());
      if (CollectionUtils.notEmpty(newParticipants))
      {
        // Everyone on the reply's "/" recipient list plus its sender becomes Participants for the
        // new users. The creator is carried over from the current metadata.
        List<User> allParticipants = Lists.newArrayList(message.getToListWithDelimiter("/"));
        allParticipants.add(message.getFrom());
        createConversationMetadataForOtherParticipants(message, newParticipants, true, isBroadcast, allParticipants,
          getCreator(dataHolder));
        excludedUsers.addAll(newParticipants);
      }
      saveConversationMetadataForOtherParticipants(message, message.getConversationId(), true, excludedUsers);
    }
  }

  /**
   * Updates every recipient except the box owner and the excluded users, and only those whose
   * course enrollment is available. Each one gets its own box and a new persistence instance. An
   * existing file has TotalCount and UnreadCount raised by one, and a missing one is built from a
   * scan. The first failure aborts the remaining recipients with a ValidationException.
   */
  private static void saveConversationMetadataForOtherParticipants(Message message, String conversationId,
      boolean canBeRepliedTo, List<User> excludeUsers) throws MessageLoadingException, ValidationException
  {
    Conversation conversation = null;
    if (StringUtil.notEmpty(conversationId))
    {
      MessageBox mb = message.getBox();
      Course course = mb.getCourse();
      List<User> participants = Lists.newArrayList(message.getToListWithDelimiter("/"));
      participants.remove(mb.getOwner());
      if (CollectionUtils.notEmpty(excludeUsers))
        participants.removeAll(excludeUsers);
      if (CollectionUtils.notEmpty(participants))
      {
        try
        {
          for (User participant : participants)
          {
            if (CourseMembershipDbLoader.Default.getInstance().isCourseUserEnrollmentAvailable(course.getId(),
              participant.getId()))
            {
              conversation = new Conversation(MessageBox.initMessageBox(participant, course), conversationId);
              conversation.setCanBeRepliedTo(canBeRepliedTo);
              new FlatFileConversationPersistence().saveConversationMetadata(conversation.getConversationDataHolder(),
                true, message);
            }
          }
        }
        catch (Exception e)
        {
          throw new ValidationException ("Could not save conversation metadata for users in the list", e); 
        }
      }
    }
  }

  /**
   * Works in the message's own box and does not raise UnreadCount. Returns null, writing nothing,
   * when the message has no conversation id.
   */
  private static Conversation saveConversationMetadataForSender(Message message, boolean canBeRepliedTo)
    throws MessageLoadingException, ValidationException
  {
    Conversation conversation = null;
    String conversationId = message.getConversationId();
    if (StringUtil.notEmpty(conversationId))
    {
      conversation = new Conversation(message.getBox(), conversationId);
      conversation.setCanBeRepliedTo(canBeRepliedTo);
      new FlatFileConversationPersistence().saveConversationMetadata(conversation.getConversationDataHolder(), false, message);
    }
    return conversation;
  }

  /**
   * Ensures a metadata file exists, rebuilding it from a scan when missing, then overwrites
   * Participants under the lock. The broadcast flag is only ever set to true here, never cleared.
   * If the file still cannot be resolved, for example for an empty id, the method returns without
   * error.
   */
  private void addParticipantsToConversationMetadata(Conversation conversation, List<User> users, boolean isBroadcast)
      throws MessageLoadingException
  {
    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    if (!FileUtil.exists(metadataFile))
    {
      createConversationMetadata(dataHolder);
      metadataFile = getConversationMetadataFile(dataHolder, false);
    }
    if (!FileUtil.exists(metadataFile))
      return;
    Singleton lock = null;
    try
    {
      lock = obtainLock(metadataFile);
      Properties header = FileUtil.loadPropertiesFromFile(metadataFile);
      header.setProperty(PARTICIPANTS, MessagingUtil.getUserNamesString(users, "/"));
      if (isBroadcast)
        header.setProperty(IS_BROADCAST, "true");
      FileUtil.writePropertyFile(metadataFile, header);
    }
    catch (InitializationException | IOException e)
    {
      throw new MessageLoadingException("Failed to update the conversation metadata file.");
    }
    finally
    {
      releaseLock(lock);
    }
  }

  /**
   * Uses the cached set only when it is non-empty. Otherwise it parses the "/"-joined user names
   * from the metadata, so "u1/u2" gives two users and a repeated name collapses into one. A
   * missing key triggers a rescan.
   */
  @Override
  public Set<User> getParticipants(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
    if (CollectionUtils.isEmpty(dataHolder.getParticipants()))
    {
      String fromMetadata = getProperty(dataHolder, PARTICIPANTS);
      if (StringUtil.isEmpty(fromMetadata))
        generateMessagesMap(dataHolder);
      else
      {
        try
        {
          List<User> participantsList = MessagingUtil.getUserListFromString(fromMetadata, "/");
          dataHolder.setParticipants(Sets.newHashSet(participantsList));
        }
        catch (PersistenceException e)
        {
          throw new MessageLoadingException("Failed to load participants of course conversation!", e);
        }
      }
    }
    return dataHolder.getParticipants();
  }

  /**
   * An existing file gets DateUpdated set to the message's creation time and TotalCount raised by
   * one, plus UnreadCount when requested, all under the lock. A missing file is built from a scan.
   * If anything fails, the file is deleted and rebuilt, and only an error during that rebuild
   * reaches the caller.
   */
  private void saveConversationMetadata(ConversationDataHolder dataHolder, boolean increaseUnreadCount, Message message)
      throws MessageLoadingException
  {
    try
    {      
        if (ifConversationMetadataExists(dataHolder))
        {
          Map<String, Object> changes = new HashMap<String, Object>();
          changes.put(DATE_UPDATED, message.getDateCreated());
          changes.put(TOTAL_COUNT, 1);
          if (increaseUnreadCount)
            changes.put(UNREAD_COUNT, 1);
          updateMetadata(dataHolder, changes);
        }
        else
        {
          createConversationMetadata(dataHolder);
        }
    }
    catch (Exception e)
    {
      deleteConversationMetadata(dataHolder);
      createConversationMetadata(dataHolder);
    }
  } 
    
  /**
   * Checks for the file without creating it.
   */
  public boolean ifConversationMetadataExists(ConversationDataHolder dataHolder) throws MessageLoadingException
  {
     File metadataFile = getConversationMetadataFile(dataHolder, false);
     return FileUtil.exists(metadataFile);
  }
  
  /**
   * Takes the newest candidate from each folder and keeps the one with the latest creation date.
   * Folders with no candidate are skipped, and null means none was found anywhere.
   */
  @Override
  public Message loadLastMessage(ConversationDataHolder dataHolder, boolean excludeSysMsg) throws MessageLoadingException
  {
    MessageBox mb = getMessageBox(dataHolder);    
    Message latest = null;
    for (MessageFolder folder : mb.getFoldersList())
    { 
      Message latestMessageInFolder = loadLatestMessageByFolder(folder, dataHolder.getId(), excludeSysMsg);
      if (null != latestMessageInFolder)
      {
        // The first candidate seeds latest. A later folder replaces it only when strictly newer,
        // so on equal dates the earlier folder wins.
        if (null == latest)
          latest = latestMessageInFolder;
        if (latestMessageInFolder.getDateCreated().after(latest.getDateCreated()))
          latest = latestMessageInFolder;
      }
    }
    return latest;
  }

  /**
   * First reads every matching header's "Date" property as a long. A file that cannot be read
   * throws MessageLoadingException, and a missing Date throws NumberFormatException. Each round
   * then picks the entry with the largest date not above sysMsgLastModified. When the pick is a
   * SYSTEM message that must be excluded, the cap drops to its date and the entry is removed
   * before retrying.
   */
  private Message loadLatestMessageByFolder(MessageFolder folder, String conversationId, boolean excludeSysMsg) throws MessageLoadingException
  {
    Message latestMessage = null;
    long lastModified = Long.MIN_VALUE;
    File latestMessageFile = null;
    String latestMessageId = null;
    long sysMsgLastModified = Long.MAX_VALUE;
    
    boolean found = false;
    // A view over a fresh HashMap, so removing through its iterator below only removes from this
    // local map.
    Set<Map.Entry<String,File>> fileMap = getConversationFilesInFolder (folder, conversationId).entrySet();
    HashMap<String,Long> createdDate = new HashMap<String,Long>();
    if (CollectionUtils.isEmpty(fileMap))
    {
      return null;
    }
    
    int maxCount = fileMap.size();
    int count = 0;
    
    for(Map.Entry<String,File> entry : fileMap)
    {      
      File file = entry.getValue();      
      String messageId = entry.getKey(); 
      
      Properties prop = new Properties();
      try
      {   
        FileInputStream in = new FileInputStream(file.getPath());
        prop.load(in);
        long fileModified;
          fileModified = Long.parseLong(prop.getProperty("Date"));
        createdDate.put(messageId, fileModified);
        in.close();
      }
      catch (IOException e)
      {
        throw new MessageLoadingException ("Fail to load date property in message file.", e);
      }
    }

    // Bounds the rounds by the number of files. Every round that does not finish removes one
    // system entry, so the loop cannot spin forever. For example, with dates 30 (system), 20 and
    // 10: round one picks 30, removes it and caps at 30, and round two picks 20.
    while (!found && count++ < maxCount)
    {
      for(Map.Entry<String,File> entry : fileMap)
      {       
        File file = entry.getValue();
        String messageId = entry.getKey();           
        
        long fileModified = createdDate.get(messageId);
        // Uses > so the first of several equal dates in iteration order wins. Uses <= so a user
        // message sharing a skipped system message's date can still be chosen.
        if (fileModified > lastModified && fileModified <= sysMsgLastModified)
        {
          latestMessageFile = file;
          latestMessageId = messageId;
          lastModified = fileModified;          
        }
      }
      
      // A skipped system file is cleared below, so if the set is exhausted without a candidate
      // nothing is loaded and null is returned when excludeSysMsg is true.
      if (null != latestMessageFile)
      {
        latestMessage = _courseMessagePersistence.loadMessage(folder, latestMessageId, conversationId, latestMessageFile);
        if (latestMessage.getType().equals(Message.MessageType.SYSTEM) && excludeSysMsg)
        {
          sysMsgLastModified = lastModified;
          lastModified = Long.MIN_VALUE;
          latestMessageFile = null;
          latestMessage = null;
          Iterator<Map.Entry<String, File>> it = fileMap.iterator();
          while (it.hasNext())
          {
            Map.Entry<String, File> element = it.next();
            if (element.getKey().equals(latestMessageId))
            {
              it.remove();
            }
          }
        }
        else
          found = true;
      }      
    }
    
    return latestMessage;
  }
  
  /**
   * Looks only in the inbox. It keeps unread, non-SYSTEM messages created strictly after
   * afterDate, in HashMap iteration order rather than date order.
   */
  @Override
  public List<Message> loadUnreadMessagesAfterDate(ConversationDataHolder dataHolder, Date afterDate)
    throws MessageLoadingException
  {
    List<Message> messages = Lists.newArrayList();
    MessageBox mb = getMessageBox(dataHolder);
    MessageFolder inbox = mb.getInboxFolder();
    for (Map.Entry<String, File> entry : getConversationFilesInFolder(inbox, dataHolder.getId()).entrySet())
    {
      File file = entry.getValue();
      String messageId = entry.getKey();

      Message message = _courseMessagePersistence.loadMessage(inbox, messageId, dataHolder.getId(), file);
      if (!message.getHasBeenRead() && message.getDateCreated().after(afterDate)
          && message.getType() != Message.MessageType.SYSTEM)
      {
        messages.add(message);
      }
    }
    return messages;
  }
  
  /**
   * Loads the file once and overwrites the creator, both dates, the reply flag, the unread count
   * and the broadcast flag, even when the holder already had them. TotalCount and Participants
   * stay lazy. Each missing key takes the same fallback its lazy getter uses. The method does
   * nothing when the file is missing.
   */
  @Override
  public void initializeConversationDataHolder(ConversationDataHolder dataHolder) throws MessageLoadingException
  {    
    File metadataFile = getConversationMetadataFile(dataHolder, false);
    
    if (FileUtil.exists(metadataFile))
    {
      try
      {
        Properties header = FileUtil.loadPropertiesFromFile(metadataFile);
        String creatorMetadata = header.getProperty(CREATOR);
        setCreatorByMetaData(dataHolder, creatorMetadata);
        
        String dateCreatedMetadata = header.getProperty(DATE_CREATED);
        setDateCreatedByMetaData(dataHolder, dateCreatedMetadata);
        
        String dateUpdateMetadata =  header.getProperty(DATE_UPDATED);
        setDateUpdateByMetaData(dataHolder, dateUpdateMetadata);
        
        String canBeRepliedTo =  header.getProperty(CAN_BE_REPLIED_TO);
        setCanBeRepliedToByMetaData(dataHolder, canBeRepliedTo);
        
        String unreadCountMetadata =  header.getProperty(UNREAD_COUNT);
        setUnReadCountByMetadata(dataHolder, unreadCountMetadata);
        
        String isBroadcastMetadata =  header.getProperty(IS_BROADCAST);
        setIsBroadcastByMetadata(dataHolder, isBroadcastMetadata);
      }
      catch (InitializationException e)
      {
        throw new MessageLoadingException("Failed to load properties from file.");
      }

    }
        
  }
  
  /**
   * An empty value picks the first participant, if there is one. Otherwise the user name is loaded
   * regardless of row status, a missing user becomes the unknown user, and any other failure is
   * wrapped.
   */
  private void setCreatorByMetaData (ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException
  {
    if (StringUtil.isEmpty(fromMetadata))
    {
      Set<User> participants = getParticipants(dataHolder);
      if (!CollectionUtils.isEmpty(participants))
      {
        List<User> participantsList = Lists.newArrayList(participants);
        dataHolder.setCreator(participantsList.get(0));
      }
    }
    else
    {
      try
      {
        dataHolder.setCreator(UserDbLoaderEx.Default_2.getInstance().loadByUserNameIgnoreRowStatus(fromMetadata, null));
      }
      catch (KeyNotFoundException e)
      {
        dataHolder.setCreator(ConversationUtil.getUnknownUser());
      }
      catch (Exception e)
      {
        throw new MessageLoadingException("Failed to load user from db", e);
      }
    }    
  }
  
  /**
   * An empty value triggers a rescan. Otherwise the stored text, which this class writes as epoch
   * milliseconds, goes to MessagingUtil for parsing.
   */
  private void setDateCreatedByMetaData (ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException
  {
    if (StringUtil.isEmpty(fromMetadata))
    {
      generateMessagesMap(dataHolder);
    }
    else
    {
      dataHolder.setDateCreated(MessagingUtil.getDateFromStringOrLongString(fromMetadata));
    }    
  }
  
  /**
   * Same fallback rule as setDateCreatedByMetaData, applied to DateUpdated.
   */
  private void setDateUpdateByMetaData (ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException
  {
    if (StringUtil.isEmpty(fromMetadata))
    {
      generateMessagesMap(dataHolder);
    }
    else
    {
      dataHolder.setDateUpdated(MessagingUtil.getDateFromStringOrLongString(fromMetadata));
    }
  }
  
  /**
   * Defaults to true when the key is absent.
   */
  private void setCanBeRepliedToByMetaData (ConversationDataHolder dataHolder, String fromMetadata)
  {
    if (StringUtil.isEmpty(fromMetadata))
    {
      dataHolder.setCanBeRepliedTo(true);
    }
    else
    {
      dataHolder.setCanBeRepliedTo(Boolean.valueOf(fromMetadata));
    }
  }
  
  /**
   * A non-numeric value throws NumberFormatException from Integer.valueOf.
   */
  private void setUnReadCountByMetadata (ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException
  {
    if (StringUtil.isEmpty(fromMetadata))
    {
      generateMessagesMap(dataHolder);
    }
    else
    {
      dataHolder.setUnreadCount(Integer.valueOf(fromMetadata));
    }
  }
  
  /**
   * Without a stored flag, the value is computed by ConversationUtil.validateIfIsBroadcast from
   * the current participants, which may itself read the metadata or trigger a rescan.
   */
  private void setIsBroadcastByMetadata (ConversationDataHolder dataHolder, String fromMetadata) throws MessageLoadingException
  {
    if (StringUtil.isEmpty(fromMetadata))
    {
      dataHolder.setIsBroadcast (ConversationUtil.validateIfIsBroadcast(dataHolder, getParticipants(dataHolder)));
    }
    else
    {
      dataHolder.setIsBroadcast(Boolean.valueOf(fromMetadata));
    }
    
  }

}
