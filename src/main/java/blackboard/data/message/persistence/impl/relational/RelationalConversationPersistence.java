/*
 * Loads, creates and deletes course conversations and their messages through the conversation
 * metadata and course message DAOs, turning stored rows into Conversation and Message objects tied
 * to a MessageBox. A ConversationDataHolder acts as a per-conversation cache:
 * initializeConversationDataHolder sets reply and broadcast flags from metadata and fills
 * messages, and loadMessagesByConversation fills them when the cached map is null or empty. Counts
 * and participants are computed lazily from the cached messages and stored back in the holder;
 * addReply later adjusts them step by step instead of recomputing. Most readers expect the
 * holder's message map to be filled first, and creation and deletion each run inside a single
 * database transaction.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.base.FormattedText;
import blackboard.base.GenericFieldComparator;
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
import blackboard.data.message.dao.ConversationMetadataDAO;
import blackboard.data.message.dao.CourseMessageDAO;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.message.persistence.KeyNotFoundRuntimeException;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

/**
 * Holds no fields, so all per-conversation state lives in the Conversation and
 * ConversationDataHolder objects passed in.
 */
public class RelationalConversationPersistence implements ConversationPersistence {
  /**
   * Builds one Conversation per metadata row for the box owner in the box's course, keyed by the
   * conversation id's external string; only the broadcast and reply flags are copied, and no
   * messages are loaded here. A ValidationException passes through unchanged, while any other
   * failure is wrapped in MessageLoadingException.
   */
  @Override
  public Map<String, Conversation> loadAllConversationsForMessageBox(MessageBox messageBox) throws MessageLoadingException, ValidationException {
    try {
      // create a ConversationLookup
      Map<String, Conversation> conversationIdToConversationLookupMap = new HashMap<String, Conversation>();
      // assign the course and user ids locally
      Id courseId = messageBox.getCourse().getId();
      Id ownerUserId = messageBox.getOwner().getId();
      List<ConversationMetadata> conversationMetadatasList = ConversationMetadataDAO.get().loadConversationsByCourseAndUser(courseId, ownerUserId);
      // remove duplicates
      Set<ConversationMetadata> conversationMetdatasSet = new HashSet<ConversationMetadata>(conversationMetadatasList);
      for (ConversationMetadata conversationMetadata : conversationMetdatasSet) {
        String conversationIdStr = conversationMetadata.getId().toExternalString();
        // The external string is both the map key and the conversation id, and the Id object is
        // also set so either form can be read later.
        Conversation conversation = new Conversation(messageBox, conversationIdStr);
        conversation.setIsBroadcast(conversationMetadata.isBroadcast());
        conversation.setCanBeRepliedTo(conversationMetadata.isReply());
        conversation.setId(conversationMetadata.getId());
        conversationIdToConversationLookupMap.put(conversationIdStr, conversation);
      }
      return conversationIdToConversationLookupMap;
    }
    catch (ValidationException ve) {
      throw ve;
    }
    catch (Exception e) {
      throw new MessageLoadingException(e);
    }
  }

  /**
   * Loads every conversation message of the owner in the course in one query and groups them by
   * conversation external id. For example, three messages, two from one conversation and one from
   * another, give a map with two keys whose lists hold two and one messages.
   */
  private Map<String, List<CourseMessage>> makeConversationIdToCourseMessagesLookup(Id courseId, Id ownerUserId) {
    List<CourseMessage> conversationMessages = loadConversationMessages(courseId, ownerUserId);
    Map<String, List<CourseMessage>> conversationIdToCourseMessageMap = conversationMessages.stream()
        .collect(Collectors.groupingBy(w -> w.getConversationMetadataId().toExternalString()));

    return conversationIdToCourseMessageMap;
  }

  /**
   * Fills the holder's messages only when its map is null or empty, so a filled map is returned
   * without any database access. All of the owner's conversation messages in the course are loaded
   * and only the list for this holder's id is used. If that list is absent or empty, the holder is
   * left untouched and its previous value, possibly null, is returned.
   */
  @Override
  public Map<String, Message> loadMessagesByConversation(ConversationDataHolder dataHolder) throws MessageLoadingException {

    // Box is built from the holder's user and course so each converted message gets a folder from
    // that user's box.
    MessageBox box = MessageBox.initMessageBox(dataHolder.getUser(), dataHolder.getCourse());
    if (MapUtils.isEmpty(dataHolder.getMessages())) {

      try {
        CourseMessageFolder sentFolder = InboxAndSentFolderLookup.getSentFolder();

        Map<String, List<CourseMessage>> conversationIdToCourseMessagesLookup = makeConversationIdToCourseMessagesLookup(box.getCourse().getId(), box.getOwner().getId());
        Map<String, Message> messageIdToMessageLookup = new HashMap<>();

        List<CourseMessage> messages = conversationIdToCourseMessagesLookup.get(dataHolder.getId());
        if (messages != null && messages.size() > 0) {
          for (CourseMessage m : messages) {
            // A stored message whose participant folder is the system sent folder goes into the
            // box's sent folder; every other message goes into the inbox folder.
            MessageFolder messageFolder = (sentFolder.getId().equals(m.getParticipantFolderId()) ? box.getSentFolder() : box.getInboxFolder());
            Message courseMessage = CourseMessage.toMessage(box, messageFolder, m);
            messageIdToMessageLookup.put(m.getId().toExternalString(), courseMessage);

          }
          dataHolder.setMessages(messageIdToMessageLookup);
        }
      }
      catch (KeyNotFoundException e) {
        // we are fine with no messages.
        dataHolder.setMessages(new HashMap<>());
      }
      catch (Exception e) {
        LogServiceFactory.getInstance().logError("Failed to load messages by conversation", e);
        throw new MessageLoadingException(e);
      }
    }
    // Returns the holder's own map, so later changes to it, as in addReply, are seen by callers
    // that kept this reference.
    return dataHolder.getMessages();
  }

  private List<CourseMessage> loadConversationMessages(Id courseId, Id ownerUserId) {
    List<CourseMessage> conversationMessages = CourseMessageDAO.get().loadConversationMessages(courseId, ownerUserId);

    return conversationMessages;
  }

  /**
   * Narrows the load to one conversation; populateConversation uses this form rather than the
   * grouped per-course load.
   */
  public List<CourseMessage> loadConversationMessages(Id courseId, Id ownerUserId, Id conversationId) {
    List<CourseMessage> conversationMessages = CourseMessageDAO.get().loadConversationMessages(courseId, ownerUserId, conversationId);

    return conversationMessages;
  }

  /**
   * Creates the conversation in one transaction: metadata is persisted first because its generated
   * id must be stamped on the initial message before that message is saved. Any failure inside the
   * transaction is rethrown as PersistenceException; the outer catch logs and rethrows whatever
   * reaches it.
   */
  @Override
  public Conversation createConversation(final Message initialMessage, final boolean canBeRepliedTo, final boolean isBroadcastToAllCourseMembers, final boolean ignoreSenderCourseMembership)
      throws MessagePersistingException, MessageLoadingException, PersistenceException, ValidationException {
    try {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();

      DatabaseTransaction transaction = new DatabaseTransaction("RelationalConversationPersistence.createConversation") {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException {
          try {
            ConversationMetadata metaData = new ConversationMetadata();
            metaData.setBroadcast(isBroadcastToAllCourseMembers);
            metaData.setReply(canBeRepliedTo);
            metaData.setCourseId(initialMessage.getBox().getCourse().getId());
            ConversationMetadataDAO.get().persist(metaData);

            // The metadata id exists only after persist, which is why the message is saved after
            // this point.
            String conversationId = metaData.getId().getExternalString();
            initialMessage.setConversationId(conversationId);

            RelationalCourseMessagePersistence cmp = new RelationalCourseMessagePersistence();

            cmp.save(initialMessage);

            // The returned conversation is built over the sender's box, not the initial message's
            // box, and the membership flag is passed to both the box and the conversation.
            Conversation conversation = new Conversation(MessageBox.initMessageBox(initialMessage.getFrom(), initialMessage.getBox().getCourse(), ignoreSenderCourseMembership),
                conversationId, ignoreSenderCourseMembership);

            conversation.setCanBeRepliedTo(metaData.isReply());
            conversation.setIsBroadcast(metaData.isBroadcast());

            _result = conversation;
          }
          catch (Exception e) {
            throw new PersistenceException(e);
          }
        }
      };
      connMgr.performTransaction(transaction);
      // The result is handed out through the transaction object, set in run as _result.
      return (Conversation) transaction.getResult();
    }
    catch (Exception e) {
      LogServiceFactory.getInstance().logError("Failed to create conversation", e);
      throw e;
    }

  }

  /**
   * Deletes every message in the conversation's map, then the metadata, in one transaction. Any
   * failure is logged and rethrown as MessageLoadingException, so a failed deletion reaches the
   * caller.
   */
  @Override
  public void deleteConversation(final Conversation conversation) throws KeyNotFoundException, MessageLoadingException {
    try {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();

      DatabaseTransaction transaction = new DatabaseTransaction("RelationalConversationPersistence.deleteConversation") {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException {
          try {
            Map<String, Message> messages = conversation.getMessages();

            RelationalCourseMessagePersistence persistence = new RelationalCourseMessagePersistence();

            for (Message message : messages.values()) {
              // When the box owner sent the message, a copy sits in both the inbox and the sent
              // folder, so it is deleted once per folder by switching the folder before each
              // delete.
              if (message.getBox().getOwner().equals(message.getFrom())) {
                message.setFolder(message.getBox().getInboxFolder());
                persistence.delete(message);

                message.setFolder(message.getBox().getSentFolder());
                persistence.delete(message);
              }
              else {
                persistence.delete(message);
              }
            }
          }
          catch (Exception e) {
            throw new PersistenceRuntimeException("Failed to delete course conversation message", e);
          }

          // delete the metadata.
          ConversationMetadataDAO.get().deleteConversationIfHasNoMessages(Id.generateId(ConversationMetadata.DATA_TYPE, conversation.getConversationId()));
        }

      };
      connMgr.performTransaction(transaction);
    }
    catch (Exception e) {
      // Failures are logged and rethrown, so callers can tell that the deletion did not
      // happen.
      LogServiceFactory.getInstance().logError("Failed to delete conversation", e);
      throw new MessageLoadingException(e);
    }
  }

  /**
   * Collects the senders of the cached messages; the set keeps one entry per distinct user by User
   * equality. The holder's message map is expected to be filled.
   */
  @Override
  public Set<User> findParticipantsThatAddedToTheConversation(ConversationDataHolder dataHolder) throws MessageLoadingException {
    Set<User> userSet = new HashSet<>();

    for (Message message : dataHolder.getMessages().values()) {
      userSet.add(message.getFrom());
    }
    return userSet;
  }

  /**
   * Checks the holder's cache first and falls back to a database load keyed by the request
   * context's user. A message that does not belong to this conversation is reported as not found,
   * and a fallback load is converted but not added to the cache.
   */
  @Override
  public Message loadMessageByMessageId(ConversationDataHolder dataHolder, String messageId) throws KeyNotFoundException, MessageLoadingException {
    try {
      Message message = null;
      Map<String, Message> messageMap = dataHolder.getMessages();
      if (messageMap != null) {
        message = messageMap.get(messageId);
      }
      if (message == null) {
        User user = ContextManagerFactory.getInstance().getContext().getUser();
        Course course = ContextManagerFactory.getInstance().getContext().getCourse();
        MessageBox messageBox = MessageBox.initMessageBox(user, course);
        // Uses the context user's inbox folder for the lookup, while the conversion below uses the
        // holder's user and course.
        CourseMessage mess = CourseMessageDAO.get().loadByUserIdAndByMessageId(user.getId(), Id.generateId(CourseMessage.DATA_TYPE, messageId), messageBox.getInboxFolder());
        // A message with no conversation, or one from another conversation, is rejected so an id
        // cannot be read through the wrong conversation.
        if (mess.getConversationMetadataId() == null || !mess.getConversationMetadataId().toExternalString().equals(dataHolder.getId())) {
          throw new KeyNotFoundException("Message conversationId did not match:  ConversationId was " + dataHolder.getId() + " messageId was " + messageId);
        }

        MessageBox box = MessageBox.initMessageBox(dataHolder.getUser(), dataHolder.getCourse());
        CourseMessageFolder sentFolder = InboxAndSentFolderLookup.getSentFolder();
        MessageFolder messageFolder = (sentFolder.getId().equals(mess.getParticipantFolderId()) ? box.getSentFolder() : box.getInboxFolder());
        message = CourseMessage.toMessage(box, messageFolder, mess);
      }
      return message;
    }
    catch (KeyNotFoundException knfe) {
      // Not-found cases leave as the unchecked KeyNotFoundRuntimeException carrying the requested
      // id; other persistence failures become MessageLoadingException.
      throw new KeyNotFoundRuntimeException(messageId, "Message Id not found: " + messageId, knfe);
    }
    catch (PersistenceException e) {
      throw new MessageLoadingException(e);
    }
  }

  /**
   * Plain reads of values already cached in the holder; nothing is loaded here.
   */
  @Override
  public Date getDateCreated(ConversationDataHolder dataHolder) throws MessageLoadingException {
    return dataHolder.getDateCreated();
  }

  @Override
  public Date getDateUpdated(ConversationDataHolder dataHolder) throws MessageLoadingException {
    return dataHolder.getDateUpdated();
  }

  @Override
  public boolean isBroadcast(ConversationDataHolder dataHolder) throws MessageLoadingException {
    return dataHolder.getIsBroadcast();
  }

  @Override
  public User getCreator(ConversationDataHolder dataHolder) throws MessageLoadingException {
    return dataHolder.getCreator();
  }

  /**
   * Reads the reply flag that addReply checks before accepting a message.
   */
  @Override
  public boolean allowsReplies(ConversationDataHolder dataHolder) throws MessageLoadingException {
    return dataHolder.getCanBeRepliedTo();
  }

  /**
   * Computes participants once, when the cached set is null or empty: the creator, or the unknown
   * user when the creator is missing or has no valid primary key, plus every recipient of every
   * cached message. A sender who never appears as a recipient is not added unless it is the
   * creator.
   */
  @Override
  public Set<User> getParticipants(ConversationDataHolder dataHolder) throws MessageLoadingException {
    if (CollectionUtils.isEmpty(dataHolder.getParticipants())) {
      dataHolder.setParticipants(new HashSet<>());

      // Add the creator, or the unknown user if the creator has been deleted.
      if (dataHolder.getCreator() != null && PkId.isValidPkId(dataHolder.getCreator().getId())) {
        dataHolder.getParticipants().add(dataHolder.getCreator());
      }
      else {
        dataHolder.getParticipants().add(ConversationUtil.getUnknownUser());
      }

      for (Message message : dataHolder.getMessages().values()) {
        dataHolder.getParticipants().addAll(message.getToList());
      }
    }
    return dataHolder.getParticipants();
  }

  /**
   * Does work only when the holder's messages are null; if the conversation has no messages, the
   * map stays null and ConversationUtil is not called.
   */
  private void populateConversation(ConversationDataHolder dataHolder) throws MessageLoadingException {
    if (dataHolder.getMessages() == null) {
      try {

        List<CourseMessage> courseMessages = loadConversationMessages(dataHolder.getCourse().getId(), dataHolder.getUser().getId(),
            Id.toId(ConversationMetadata.DATA_TYPE, dataHolder.getId()));

        if (courseMessages != null && courseMessages.size() > 0) {
          MessageBox box = MessageBox.initMessageBox(dataHolder.getUser(), dataHolder.getCourse());
          ConversationUtil.populateConversationDataHolder(box, dataHolder, courseMessages);
        }

      }
      catch (Exception e) {
        LogServiceFactory.getInstance().logError("Failed to populate conversations", e);
        throw new MessageLoadingException(e);
      }

    }

  }

  /**
   * Posts a system message announcing the added users, addressed to the current participants other
   * than the sender, through addReply. Nothing happens when the user list is empty or when
   * ConversationUtil returns no body text.
   */
  @Override
  public void addParticipants(Conversation conversation, List<User> addedUsers, boolean isBroadcast)
      throws MessageLoadingException, MessagePersistingException, ValidationException {
    if (CollectionUtils.isEmpty(addedUsers)) {
      return;
    }

    if (CollectionUtils.notEmpty(addedUsers) || isBroadcast) {
      ConversationDataHolder dataHolder = conversation.getConversationDataHolder();

      // make system message with participant names
      Message message = Message.createMessage(conversation.getMessageBox(), Message.MessageType.SYSTEM);

      FormattedText body = ConversationUtil.getAddParticipantsSystemMessageText(addedUsers, dataHolder.getUser(), isBroadcast);

      if (null != body) {
        message.setBody(body);
        // May compute and cache the participant set as a side effect.
        List<User> toList = Lists.newArrayList(getParticipants(dataHolder));
        toList.remove(message.getFrom());
        message.setToListWithDelimiter(toList, "/");
        message.setConversationId(dataHolder.getId());

        // Goes through addReply, so a conversation that does not allow replies rejects the
        // announcement with a ValidationException.
        addReply(conversation, message, addedUsers, isBroadcast);
      }
    }

  }

  /**
   * Computes the unread count once and caches it; afterwards addReply keeps it current. For
   * example, three cached messages with one unread give 1. System messages are counted too.
   */
  @Override
  public Integer getUnreadCount(ConversationDataHolder dataHolder) throws MessageLoadingException {
    if (null == dataHolder.getUnreadCount()) {
      Map<String, Message> messages = loadMessagesByConversation(dataHolder);
      int count = 0;
      if (messages != null) {
        for (Message message : messages.values()) {
          if (!message.getHasBeenRead()) {
            count++;
          }
        }
      }
      dataHolder.setUnreadCount(count);
    }
    return dataHolder.getUnreadCount();
  }

  /**
   * Caches the size of the message map, or 0 when loadMessagesByConversation returns null.
   */
  @Override
  public Integer getTotalCount(ConversationDataHolder dataHolder) throws MessageLoadingException {
    if (null == dataHolder.getTotalCount()) {
      Map<String, Message> messages = loadMessagesByConversation(dataHolder);
      int count = 0;
      if (messages != null) {
        count = messages.size();
      }
      dataHolder.setTotalCount(count);
    }
    return dataHolder.getTotalCount();
  }

  /**
   * Rejects the reply when the conversation does not allow replies, then sends and caches the
   * message and updates counts, date and participants. The broadcast flag can only be raised here,
   * never cleared.
   */
  @Override
  public void addReply(Conversation conversation, Message message, List<User> newParticipants, boolean isBroadcast)
      throws MessagePersistingException, MessageLoadingException, ValidationException {
    ConversationDataHolder dataHolder = conversation.getConversationDataHolder();

    if (!allowsReplies(dataHolder)) {
      ValidationException ve = new ValidationException();
      ve.addWarning(new ValidationWarning("This conversation can not be replied to."));
      throw ve;
    }

    // then delegate to the message send functionality
    if (null != message) {
      if (message.getDateCreated() == null) {
        message.setDateCreated(new Date());
      }

      // Associate the added users with the message, persist the message, and set the returned message ID in the DTO
      if (CollectionUtils.notEmpty(newParticipants)) {
        List<User> toList = message.getToList();
        if (toList == null) {
          toList = new ArrayList<>();
        }
        // Merging through a set removes duplicates but drops order: recipients A and B plus new
        // users B and C give A, B and C in any order.
        Set<User> existingUsers = new HashSet<>(toList);
        existingUsers.addAll(newParticipants);
        message.setToList(new ArrayList<>(existingUsers));
      }

      // delegate to the message send method
      RelationalCourseMessagePersistence persistence = new RelationalCourseMessagePersistence();

      persistence.processSendMessage(message);

      // Stored after sending so the key is the id set by the send; the holder's message map must
      // not be null.
      dataHolder.getMessages().put(message.getMessageId(), message);
      updateDataHolderToReflectMessageAdded(message, newParticipants, dataHolder);
    }

    // Conversation gets set to broadcast if requested and it isn't broadcast already
    if (isBroadcast && !dataHolder.getIsBroadcast()) {
      // Persisted in the metadata first, then mirrored in the holder so later checks skip this
      // step.
      ConversationMetadataDAO.get().setConversationToBroadcast(Id.toId(ConversationMetadata.DATA_TYPE, conversation.getConversationDataHolder().getId()));
      dataHolder.setIsBroadcast(true);
    }

  }

  /**
   * Applies one added message to the cached totals without reloading: a null count is taken as
   * zero, so it becomes 1. For example, unread 2 and total 5 become 3 and 6 for an unread message,
   * while a read message changes only the total to 6.
   */
  private void updateDataHolderToReflectMessageAdded(Message newlyAddedMessage, List<User> newParticipants, ConversationDataHolder dataHolder) {
    if (!newlyAddedMessage.getHasBeenRead()) {
      if (dataHolder.getUnreadCount() == null) {
        dataHolder.setUnreadCount(1);
      }
      else {
        dataHolder.setUnreadCount(dataHolder.getUnreadCount().intValue() + 1);
      }
    }

    if (dataHolder.getTotalCount() == null) {
      dataHolder.setTotalCount(1);
    }
    else {
      dataHolder.setTotalCount(dataHolder.getTotalCount().intValue() + 1);
    }

    // The conversation's update date becomes the message's creation date, which addReply sets to
    // the current time when none is given.
    dataHolder.setDateUpdated(newlyAddedMessage.getDateCreated());

    if (CollectionUtils.notEmpty(newParticipants)) {
      if (dataHolder.getParticipants() == null) {
        dataHolder.setParticipants(new HashSet<>());
      }
      dataHolder.getParticipants().addAll(newParticipants);
    }
  }

  /**
   * Sorts a copy of the cached messages with GenericFieldComparator on getDateCreated and returns
   * the first one in that order that passes the filter. Returns null when there are no messages,
   * or when system messages are excluded and every message is a system message.
   */
  @Override
  public Message loadLastMessage(ConversationDataHolder dataHolder, boolean excludeSystemMessage) throws MessageLoadingException {
    ArrayList<Message> messages = new ArrayList<>(dataHolder.getMessages().values());
    GenericFieldComparator<Message> comparator = new GenericFieldComparator<>(false, "getDateCreated", Message.class);
    Collections.sort(messages, comparator);

    Message lastMessage = null;
    for (Message message : messages) {
      if (!excludeSystemMessage || (excludeSystemMessage && !message.getType().equals(Message.MessageType.SYSTEM))) {
        lastMessage = message;
        break;
      }
    }
    return lastMessage;
  }

  /**
   * Keeps unread, non-system messages created strictly after the given date, so one created
   * exactly at afterDate is left out. Order follows the map's iteration order.
   */
  @Override
  public List<Message> loadUnreadMessagesAfterDate(ConversationDataHolder dataHolder, Date afterDate) throws MessageLoadingException {
    List<Message> messagesAfterDate = new ArrayList<>();

    List<Message> mesagesList = new ArrayList<>(dataHolder.getMessages().values());
    // Get all the unread messages
    for (Message message : mesagesList) {
      if (!message.getHasBeenRead() && message.getDateCreated().after(afterDate) && !message.getType().equals(Message.MessageType.SYSTEM)) {
        messagesAfterDate.add(message);
      }
    }
    return messagesAfterDate;
  }

  /**
   * Does nothing when the holder has no id. A malformed id, or one with no metadata row, becomes
   * KeyNotFoundRuntimeException; otherwise the flags come from the metadata and the messages are
   * filled if still null. Any other failure becomes PersistenceRuntimeException.
   */
  @Override
  public void initializeConversationDataHolder(ConversationDataHolder conversationDataHolder) throws MessageLoadingException {
    try {
      if (StringUtil.notEmpty(conversationDataHolder.getId())) {

        Id conversationId = null;
        try {
          conversationId = Id.generateId(ConversationMetadata.DATA_TYPE, conversationDataHolder.getId());
        }
        catch (PersistenceException e) {
          throw new KeyNotFoundRuntimeException(conversationDataHolder.getId(), "Bad key" + conversationDataHolder.getId(), e);
        }
        // An id that parses but is not a valid primary key is skipped silently, leaving the holder
        // unchanged.
        if (PkId.isValid(conversationId)) {
          ConversationMetadata meta = ConversationMetadataDAO.get().loadById(conversationId);

          conversationDataHolder.setCanBeRepliedTo(meta.isReply());
          conversationDataHolder.setIsBroadcast(meta.isBroadcast());

          populateConversation(conversationDataHolder);
        }

      }
    }
    catch (KeyNotFoundException knfe) {
      throw new KeyNotFoundRuntimeException(conversationDataHolder.getId(), "Record not found for key" + conversationDataHolder.getId(), knfe);
    }
    catch (KeyNotFoundRuntimeException invalidKeyException) {
      // Rethrown unchanged so the general catch below does not wrap it again.
      throw invalidKeyException;
    }
    catch (Exception e) {
      throw new PersistenceRuntimeException(e);
    }

  }
}
