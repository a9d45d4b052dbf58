/*
 * Models one course message that lives in a message box, keeping all of its state in a
 * CourseMessageDataHolder. The holder stores both resolved objects (users, body, attachment) and
 * their string forms, and the getters fill in the objects from the strings on first read. Loading,
 * saving, moving, deleting, the read flag and body loading go through a CourseMessagePersistence
 * strategy taken from the box or folder. Static factories build new messages, replies, reply-alls
 * and forwards from an existing message. sendToSenderSentBox and sendToList deliver a message by
 * saving a fresh copy into each target folder through sendToUser, and inbox copies raise a sent
 * event.
 */
package blackboard.data.message;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Message extends BbObject 
{
  /**
   * Shared type descriptor returned by getDataType for every instance.
   */
  public static final DataType DATA_TYPE = new DataType(Message.class);

  private static final long serialVersionUID = -5003550464995691775L;

  /**
   * Box this message belongs to; send methods read its owner as sender and sendToList reads its
   * course.
   */
  private MessageBox _box;
  /**
   * Holds every persisted field. setPersistedMessage can replace it while the box and strategy
   * stay unchanged.
   */
  private CourseMessageDataHolder _persistedMessage;
  /**
   * Taken from the box at construction and used for all storage work on this message.
   */
  private CourseMessagePersistence _persistStrategy;
  
  /**
   * Cap handed to MessagingUtil.getUsersString when building the recipient display string.
   */
  private static final int MAX_RECIPIENT_LIST_LENGTH = 100;

  /**
   * Builds the display string once and caches it in the holder. If the To list cannot be loaded,
   * "..." is cached instead, so later calls return it without retrying.
   */
  public String getRecipientNames() 
  {
    if (null == _persistedMessage.getStrRecipientNames())
    {
      try 
      {
        _persistedMessage.setStrRecipientNames(
          MessagingUtil.getUsersString(getToList(), 
                                       MAX_RECIPIENT_LIST_LENGTH, 
                                       "; "));
      } catch (MessageLoadingException e) {
        _persistedMessage.setStrRecipientNames("...");
      }
    }
    
    return _persistedMessage.getStrRecipientNames();
  }

  public CourseMessageDataHolder getPersistedMessage() 
  {
    return _persistedMessage;
  }

  /**
   * Each entry carries its stored string, which toString returns and fromString matches against.
   */
  public enum MessageType
  {
    SYSTEM("SYSTEM"),
    NORMAL("NORMAL"),
    NOT_SUPPORTED("MESSAGETYPE_NOT_SUPPORTED");

    private final String _type;

    MessageType(String type)
    {
      _type = type; 
    }
    
    /**
     * Given a String, returns the corresponding MessageType entry.
     *
     * @param target    String representation of an entry from this enum
     * @return MessageType enum entry or NOT_SUPPORTED if none match
     */
    public static MessageType fromString(String target)
    {
      // A null target throws NullPointerException here. Matching is exact and case-sensitive after
      // trimming: " NORMAL " gives NORMAL, while "normal" falls through to NOT_SUPPORTED.
      target = target.trim();
      
      for (MessageType messageType : MessageType.values())
      {
        if (messageType.toString().equals(target))
        {
          return messageType;
        }
      }

      return NOT_SUPPORTED;
    }
    
    @Override
    public String toString()
    {
      return _type;
    }
  }

  /**
   * Parent id is set to null, marking a message that is not a reply. Sender and folder are left
   * unset; the createMessage factories fill them in.
   */
  public Message(MessageBox box) 
  {
    _persistStrategy = box.getNewCourseMessagePersistenceInstance();
    _persistedMessage = new CourseMessageDataHolder();
    _persistedMessage.setParentId(null);
    _box = box;
  }

  /**
   * New outgoing message: the sender is the box owner and it is placed in the sent folder. Type
   * stays null, so getType reports NORMAL.
   */
  public static Message createMessage(MessageBox box)
  {
    Message message = new Message(box);
    message.setFrom(box.getOwner());
    message.getPersistedMessage().setFolder(box.getSentFolder());

    return message;
  }

  /**
   * Same as the one-argument factory, but also records the given type.
   */
  public static Message createMessage(MessageBox box, MessageType type)
  {
    Message message = new Message(box);
    message.setFrom(box.getOwner());
    message.getPersistedMessage().setFolder(box.getSentFolder());
    message.getPersistedMessage().setType(type);

    return message;
  }

  /**
   * A null singleMessageId asks the strategy for every message in the folder.
   */
  static Map<String, Message> loadMessages(MessageFolder folder)
  {
    return folder.getNewCourseMessagePersistenceInstance().loadMessages(folder, null);
  }

  static Map<String, Message> loadMessages(MessageFolder folder, String singleMessageId)
  {
    return folder.getNewCourseMessagePersistenceInstance().loadMessages(folder, singleMessageId);
  }

  static Map<String, Message> loadMessages(MessageFolder folder,
                                           int numOfMsgsToReturn,
                                           int numOfToList,
                                           int numOfCcList,
                                           int numOfBccList,
                                           boolean orderDescending)
  {
    return folder.getNewCourseMessagePersistenceInstance().loadMessages(folder,
                                                                        numOfMsgsToReturn,
                                                                        numOfToList,
                                                                        numOfCcList,
                                                                        numOfBccList,
                                                                        orderDescending);
  }

  static Message loadMessage(MessageFolder folder, String messageId, String conversationId)
    throws MessageLoadingException
  {
    return folder.getNewCourseMessagePersistenceInstance().loadMessage(folder, messageId, conversationId);
  }

  /**
   * Loads the message and rewrites its body as: localized header, line break, sent-on label, the
   * loaded message's creation date, line break, then the original text if it is non-empty. HTML
   * bodies get "<br>" before the platform end-of-line so the break renders. The parent id becomes
   * the loaded message's id, which sendToUser later copies onto each delivered copy. Any failure
   * is wrapped in MessageLoadingException.
   */
  private static Message loadExisting(MessageFolder folder, String id) throws MessageLoadingException
  {
    try
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");

      Message reply = Message.loadMessage(folder, id, null);
      String orig = reply.getBody().getText();
      FormattedText.Type type = reply.getBody().getType();
      String lineBreak = PlatformUtil.EOL();

      if(FormattedText.Type.HTML == type)
      {
        lineBreak = "<br>"+ lineBreak;
      }

      String newBody = bundle.getString("message.orriginal.message") + lineBreak
        + bundle.getString("message.sent.on")
        + reply.getFormattedDateCreatedString() + lineBreak;

      if(StringUtil.notEmpty(orig))
      {
        newBody += orig;
      }

      // Going through setBody runs the combined text, including the original body, through
      // XSSUtil.filter.
      reply.setBody(new FormattedText( newBody, type ));
      reply.getPersistedMessage().setParentId(reply.getMessageId());

      return reply;
    }
    catch(Exception e)
    {
      throw new MessageLoadingException("Could not load message.", e);
    }
  }

  /**
   * The original sender must be read before setFrom replaces it with the folder owner, because it
   * becomes the only To recipient. Cc and Bcc are cleared and the subject gets the reply prefix.
   */
  public static Message createReply(MessageFolder folder, String id) throws MessageLoadingException
  {
    try
    {
      Message reply = loadExisting(folder, id);

      User origSender = reply.getFrom();
      User newSender = folder.getMessageBox().getOwner();

      reply.setFrom(newSender);

      List<User> toList = new ArrayList<User>();
      toList.add(origSender);

      reply.setToList(toList);
      reply.setCcList(null);
      reply.setBccList(null);
      reply.setSubject(getReplySubject(reply.getSubject()));

      return reply;
    }
    catch(Exception e)
    {
      throw new MessageLoadingException("Could not load reply message.", e);
    }
  }

  /**
   * Keeps the original To and Cc lists, adds the original sender to To, and makes the folder owner
   * the sender. Only Bcc is cleared.
   */
  public static Message createReplyAll(MessageFolder folder, String id) throws MessageLoadingException
  {
    try
    {
      Message reply = loadExisting(folder, id);
      // This is the list held in the holder, so adding the sender and removing duplicates below
      // change the reply's To list in place.
      List<User> toList = reply.getToList();

      User origSender = reply.getFrom();

      if( origSender != null )
      {
        toList.add(origSender);
      }

      User newSender = folder.getMessageBox().getOwner();

      reply.setFrom(newSender);

      // Groups To entries by user Id to find users listed more than once.
      HashMap<Id, List<User> > dups = new HashMap<Id, List<User> >();

      Id currentId = null;

      for(User currentUser : toList)
      {
        currentId = currentUser.getId();
        if(dups.containsKey(currentId))
        {
          dups.get(currentId).add(currentUser);
        }
        else
        {
          List<User> sameUsers = new ArrayList<User>();
          sameUsers.add(currentUser);
          dups.put(currentId, sameUsers);
        }
      }

      // For any Id seen more than once, every entry equal to one of the group is removed and the
      // group's first entry is appended. Example: To [A, B, A] plus sender C is [A, B, A, C].
      // Group A has two entries, so the result is [B, C, A], and order changes for the
      // deduplicated user.
      for(List<User> dupesList : dups.values())
      {
        if( dupesList != null
            && !dupesList.isEmpty()
            && dupesList.size() > 1)
        {
          toList.removeAll(dupesList);
          toList.add(dupesList.get(0));
        }
      }

      reply.setBccList(null);
      reply.setSubject(getReplySubject(reply.getSubject()));

      return reply;
    }
    catch(Exception e)
    {
      throw new MessageLoadingException("Could not load reply all message.", e);
    }
  }

  /**
   * A forward keeps the rewritten body but clears To, Cc and Bcc. The folder owner becomes the
   * sender and the subject gets the forward prefix.
   */
  public static Message createForward(MessageFolder folder, String id) throws MessageLoadingException
  {
    try
    {
      Message fwd = loadExisting(folder, id);
      List<User> toList = new ArrayList<User>();
      toList.add(fwd.getFrom());

      User newSender = folder.getMessageBox().getOwner();

      fwd.setFrom(newSender);
      fwd.setToList(null);
      fwd.setCcList(null);
      fwd.setBccList(null);
      fwd.setSubject(getForwardSubject(fwd.getSubject()));

      return fwd;
    }
    catch(Exception e)
    {
      throw new MessageLoadingException("Could not load forwarded message.", e);
    }
  }

  public Date getDateCreated() {
    return _persistedMessage.getDateCreated();
  }

  public void setDateCreated(Date aDate) {
     _persistedMessage.setDateCreated(aDate);
  }

  public String getSubject() {
    return _persistedMessage.getSubject();
  }

  /**
   * The subject is stored after XSSUtil.filter. Use setUnfilteredSubject to store text exactly as
   * given.
   */
  public void setSubject(String subject)
  {
    _persistedMessage.setSubject(XSSUtil.filter(subject));
  }

  public void setUnfilteredSubject(String subject)
  {
    // sendToUser uses this setter so a copy keeps the already stored subject unchanged.
    _persistedMessage.setSubject(subject);
  }

  /**
   * A null body triggers the strategy's loadBodyIfNull, which is expected to fill the holder. The
   * holder's value is returned either way.
   */
  public FormattedText getBody() throws MessageLoadingException
  {
    if(_persistedMessage.getBody() == null)
    {
      _persistStrategy.loadBodyIfNull(this);
    }

    return _persistedMessage.getBody();
  }

  /**
   * Filters the text and keeps the format type. A null body is stored as null, so the next getBody
   * call tries to load it again.
   */
  public void setBody(FormattedText body) {
    if(body != null)
    {
      body = new FormattedText(XSSUtil.filter(body.getText()),body.getType());
    }
    _persistedMessage.setBody(body);
  }

  public MessageBox getBox() {
    return _box;
  }

  public void setBox(MessageBox box) {
    _box = box;
  }

  public MessageFolder getFolder() {
    return _persistedMessage.getFolder();
  }

  public void setFolder(MessageFolder folder) {
    _persistedMessage.setFolder(folder);
  }

  /**
   * The sender is resolved lazily by looking up the stored user name.
   */
  public User getFrom()
  {
    try
    {
      if (_persistedMessage.getFrom() == null)
      {
        _persistedMessage.setFrom(
            UserDbLoader.Default.getInstance().loadByUserName(
                _persistedMessage.getStrFrom()
            )
        );
      }
      
      return _persistedMessage.getFrom();
    }
    catch (Exception knfe)
    {
      // A sender that cannot be loaded is shown as a placeholder "unknown" user.
      BundleManager bundleMgr = BundleManagerFactory.getInstance();
      BbResourceBundle bundle = bundleMgr.getBundle("messaging");
      User unknownUser = new User();
      unknownUser.setFamilyName(bundle.getString("message.error.user.unknown"));
      return unknownUser;
    }
  }

  /**
   * Keeps the sender object and the stored user name in step. A null user throws
   * NullPointerException.
   */
  public void setFrom(User from)
  {
    _persistedMessage.setFrom(from);
    _persistedMessage.setStrFrom(from.getUserName());
  }

  public void setPersistedMessage(CourseMessageDataHolder persistedMessage)
  {
    _persistedMessage = persistedMessage;
  }

  /**
   * Parses the stored To string on first call and caches the list; exceptions are wrapped.
   */
  public List<User> getToList() throws MessageLoadingException
  {
    try
    {
      List<User> to = _persistedMessage.getTo();

      if (to == null)
      {
        // An empty list is stored first, so a blank To string yields an empty list rather than
        // null.
        _persistedMessage.setTo(new ArrayList<User>());
        String strTo = _persistedMessage.getStrTo();
        if (StringUtil.notEmpty(strTo))
        {
          _persistedMessage.setTo(MessagingUtil.getUserListFromString(strTo));
        }
      }

      return _persistedMessage.getTo();
    }
    catch(Exception e)
    {
      throw new MessageLoadingException("Could not load To list.", e);
    }
  }

  /**
   * Same lazy parse as getToList, but with the given delimiter. If the list is already cached, the
   * delimiter has no effect and no reparse happens.
   */
  public List<User> getToListWithDelimiter(String delimiter) throws MessageLoadingException
  {
    try
    {
      List<User> to = _persistedMessage.getTo();

      if (to == null)
      {
        _persistedMessage.setTo(new ArrayList<User>());
        String strTo = _persistedMessage.getStrTo();
        if (StringUtil.notEmpty(strTo))
        {
          _persistedMessage.setTo(MessagingUtil.getUserListFromString(strTo, delimiter));
        }
      }

      return _persistedMessage.getTo();
    }
    catch(Exception e)
    {
      throw new MessageLoadingException("Could not load To list.", e);
    }
  }

  /**
   * Stores the list and its joined user-name string together, so the object and string forms stay
   * consistent.
   */
  public void setToList(List<User> users) {
    _persistedMessage.setTo(users);
    _persistedMessage.setStrTo(MessagingUtil.getUserNamesString(users));
  }

  /**
   * Recipient totals are stored separately; they are not derived from the lists and must be set
   * explicitly.
   */
  public void setTotalNumOfTo(int userCount)
  {
    _persistedMessage.setTotalNumOfTo(userCount);
  }
  public int getTotalNumOfTo()
  {
    return _persistedMessage.getTotalNumOfTo();
  }
  public void setTotalNumOfCc(int userCount)
  {
    _persistedMessage.setTotalNumOfCc(userCount);
  }
  public int getTotalNumOfCc()
  {
    return _persistedMessage.getTotalNumOfCc();
  }
  public void setTotalNumOfBcc(int userCount)
  {
    _persistedMessage.setTotalNumOfBcc(userCount);
  }
  public int getTotalNumOfBcc()
  {
    return _persistedMessage.getTotalNumOfBcc();
  }

  /**
   * Joins names with the given delimiter; sendToUser uses "/" for conversation messages.
   */
  public void setToListWithDelimiter(List<User> users, String delimiter) {
    _persistedMessage.setTo(users);
    _persistedMessage.setStrTo(MessagingUtil.getUserNamesString(users, delimiter));
  }

  /**
   * Same lazy parse-and-cache pattern as getToList, for Cc.
   */
  public List<User> getCcList() throws MessageLoadingException {
    try
    {
      List<User> cc = _persistedMessage.getCc();

      if (cc == null)
      {
        _persistedMessage.setCc(new ArrayList<User>());
        String strCc = _persistedMessage.getStrCc();
        if (StringUtil.notEmpty(strCc)) {
          _persistedMessage.setCc(MessagingUtil.getUserListFromString(strCc));
        }
      }
      return _persistedMessage.getCc();
    }
    catch(Exception e)
    {
      throw new MessageLoadingException("Could not load Cc list.", e);
    }
  }

  public void setCcList(List<User> users) {
    _persistedMessage.setCc(users);
    _persistedMessage.setStrCc(MessagingUtil.getUserNamesString(users));
  }

  /**
   * Same lazy parse-and-cache pattern as getToList, for Bcc.
   */
  public List<User> getBccList() throws MessageLoadingException
  {
    try
    {
      List<User> bcc = _persistedMessage.getBcc();

      if (bcc == null)
      {
        _persistedMessage.setBcc(new ArrayList<User>());

        String strBcc = _persistedMessage.getStrBcc();

        if (StringUtil.notEmpty(strBcc))
        {
          _persistedMessage.setBcc(MessagingUtil.getUserListFromString(strBcc));
        }
      }

      return _persistedMessage.getBcc();
    }
    catch(Exception e)
    {
      throw new MessageLoadingException("Could not load Bcc list.", e);
    }
  }

  public void setBccList(List<User> users) {
    _persistedMessage.setBcc(users);
    _persistedMessage.setStrBcc(MessagingUtil.getUserNamesString(users));
  }

  public String getMessageId() {
    return _persistedMessage.getMessageId();
  }

  public void setMessageId(String messageId) {
    _persistedMessage.setMessageId(messageId);
  }

  public void setConversationId(String conversationId)
  {
    _persistedMessage.setConversationId(conversationId);
  }
  public String getConversationId()
  {
    return _persistedMessage.getConversationId();
  }

  public String getAttachmentId()
  {
    return _persistedMessage.getAttachmentId();
  }
  public void setAttachmentId(String attachmentId) {
    _persistedMessage.setAttachmentId(attachmentId);
  }

  public String getAttachmentName()
  {
    return _persistedMessage.getAttachmentName();
  }
  public void setAttachmentName(String attachmentName) {
    // The name is filtered through the two-argument XSSUtil.filter before being stored.
    _persistedMessage.setAttachmentName(XSSUtil.filter(attachmentName, true));
  }

  /**
   * Loads the attachment only when an attachment id exists and nothing is cached yet. With no id,
   * it returns whatever the holder holds.
   */
  public MessageAttachment getAttachment() throws MessageLoadingException
  {
    if (StringUtil.notEmpty(_persistedMessage.getAttachmentId()) &&
        _persistedMessage.getAttachment() == null) {
      _persistedMessage.setAttachment(MessageAttachment.loadAttachment(this));
    }
    return _persistedMessage.getAttachment();
  }
  /**
   * Sets the object, its id and its filtered file name together. A null attachment throws
   * NullPointerException.
   */
  public void setAttachment(MessageAttachment attachment) {
    _persistedMessage.setAttachment(attachment);
    _persistedMessage.setAttachmentId(attachment.getId());
    setAttachmentName(attachment.getAttachmentFileName());
  }
  /**
   * Presence is decided by a non-empty attachment id alone, without loading the attachment.
   */
  public boolean getHasAttachment() {
    return (StringUtil.notEmpty(_persistedMessage.getAttachmentId()));
  }

  public boolean getHasBeenRead()
  {
    return _persistedMessage.isHasBeenRead();
  }
  public void setHasBeenRead(boolean bool) {
    _persistedMessage.setHasBeenRead(bool);
  }

  /**
   * see {@link #setHasBeenRead(boolean)}, except this one delegates to the
   * persistence strategy.
   *
   * @param bool the {@code hasBeenRead} state to set
   * @param update true to denote the message should be updated in the DB
   *
   * @throws MessagePersistingException
   * @throws MessageLoadingException
   * @throws ValidationException
   */
  public void setHasBeenRead(boolean bool, boolean update)
    throws MessagePersistingException, MessageLoadingException, ValidationException
  {
    _persistStrategy.setHasBeenRead(this, bool, update);
  }


  public void setType(MessageType type)
  {
    _persistedMessage.setType(type);
  }

  /**
   * A null stored type is reported as NORMAL, which covers messages built without a type.
   */
  public MessageType getType()
  {
    if (null == _persistedMessage.getType())
    {
      return MessageType.NORMAL;
    }
    else
    {
      return _persistedMessage.getType();
    }
  }

  /**
   * Stamps the creation date only if none is set, and always resets the sender to the box owner
   * before handing off to the strategy. Any failure becomes MessagePersistingException.
   */
  public void send() throws MessagePersistingException {
    try {
      if (null == this.getDateCreated())
      {
        this.setDateCreated(new Date());
      }
      this.setFrom(_box.getOwner());
      _persistStrategy.processSendMessage(this);
    } catch (Exception e) {
      throw new MessagePersistingException("Could not send message.", e);
    }
  }

/**
 * This functions will send the message to the sender's Sent Box only. It doesn't send the message to Other User's Inbox.
 * You must call sendToOthersInbox() for sending the message to Other User's Inbox.
 */

  public void sendToSenderSentBox() throws MessagePersistingException
  {
    try
    {
      if (null == this.getDateCreated())
      {
        this.setDateCreated(new Date());
      }

      this.setFrom(_box.getOwner());
      // The sent copy keeps this message's id and is marked read. The Sent folder type means no
      // sent event fires.
      this.sendToUser(MessageBox.FolderType.Sent, this.getBox().getSentFolder(),
                      this.getMessageId(), true);
    }
    catch (Exception e) 
    {
      throw new MessagePersistingException("Could not send message.", e);
    }
  }

 /**
  * This functions will send the message to the all User's Inbox.
  */

  public void sendToOthersInbox() throws MessagePersistingException
  {
    try
    {
      if (null == this.getDateCreated())
      {
        this.setDateCreated(new Date());
      }

      this.setFrom(_box.getOwner());
      // Recipients are parsed with "/" only if the To list is not already cached.
      this.sendToList(this.getToListWithDelimiter("/"));
    }
    catch (Exception e) 
    {
      throw new MessagePersistingException("Could not send message.", e);
    }
  }

  /**
   * Persists through the strategy; sendToUser calls it on each new copy.
   */
  private void save() throws MessagePersistingException
  {
    _persistStrategy.save(this);
  }

  /**
   * Does nothing for a null or empty list. Each user whose enrollment in the box's course is
   * available gets a copy, unread and with the same message id, in their own inbox. Users without
   * that enrollment are skipped silently.
   */
  public void sendToList(List<User> users) throws MessagePersistingException
  {
    try 
    {
      if ((null != users) && (users.size() > 0)) 
      {  
        Course course = this.getBox().getCourse();
        MessageBox userBox = null;
        MessageFolder userInboxFolder = null;

        for (User user : users) 
        {
          if (CourseMembershipDbLoader.Default.getInstance().isCourseUserEnrollmentAvailable(course.getId(), user.getId()))
          {
            // A box is initialized per recipient for the sender's course, so each copy lands in
            // that user's own inbox.
            userBox = MessageBox.initMessageBox(user, course);
            userInboxFolder = userBox.getInboxFolder();
            this.sendToUser(MessageBox.FolderType.Inbox, userInboxFolder,
                            this.getMessageId(), false);
          }
        }
      }
    } catch (Exception e) {
      // A failure for one user stops delivery to the users after it.
      throw new MessagePersistingException("Could not send message to user list.", e);
    }
  }

  public void move(MessageFolder currentFolder, MessageFolder targetFolder) throws MessagePersistingException
  {
    _persistStrategy.move(this, currentFolder, targetFolder);
  }

  /**
   * The deleted event fires only after the strategy delete returns; if delete throws, no event is
   * raised.
   */
  public void delete() throws MessagePersistingException
  {
    _persistStrategy.delete(this);
    CourseMessageEventManager.Factory.getInstance().handleMessageDeleted(this);
  }

  public String getFormattedDateCreatedString()
  {
    return MessagingUtil.formatDate(this.getDateCreated());
  }
  
  /**
   * Builds a new Message in the target folder's box and copies parent id, date, read flag,
   * subject, sender, recipients, body, conversation id and attachment. It then saves the copy, and
   * raises a sent event only for Inbox targets.
   */
  public void sendToUser(MessageBox.FolderType targetFolderType, MessageFolder targetFolder, String messageId, boolean hasBeenRead) 
    throws MessageLoadingException, MessagePersistingException
  {
    Message newMessage = new Message(targetFolder.getMessageBox());
    newMessage.setFolder(targetFolder);
    newMessage.getPersistedMessage().setParentId(this.getPersistedMessage().getParentId());

    // An empty id leaves the copy's id unset.
    if(StringUtil.notEmpty(messageId))
    {
      newMessage.setMessageId(messageId);
    }

    newMessage.setDateCreated(this.getDateCreated());

    newMessage.setHasBeenRead(hasBeenRead);
    newMessage.setUnfilteredSubject(this.getSubject());
    newMessage.setFrom(this.getFrom());

    // Without a conversation id, To is parsed and joined with the default delimiter. With one, "/"
    // is used and the type is copied too; otherwise the copy's type stays null and reads as
    // NORMAL.
    if (null == this._persistedMessage.getConversationId())
    {
      newMessage.setToList(this.getToList());
    }
    else
    {
      newMessage.setToListWithDelimiter(this.getToListWithDelimiter("/"), "/");
      newMessage.setType(this.getType());
    }

    newMessage.setCcList(this.getCcList());
    newMessage.setBccList(this.getBccList());
    // The body passes through setBody, so the copy's text is filtered again.
    newMessage.setBody(this.getBody());
    newMessage.setConversationId(this.getConversationId());

    MessageAttachment att = this.getAttachment();

    if (att != null)
    {
      // The attachment copies itself onto the new message before the save below.
      att.copyTo(newMessage);
    }

    newMessage.save();

    if (targetFolderType == MessageBox.FolderType.Inbox) 
    {
      CourseMessageEventManager.Factory.getInstance().handleMessageSent(newMessage);
    }
  }
  
  @Override
  public String toString()
  {
    // Entries are separated by an HTML line break.
    StringBuilder sb = new StringBuilder();
    
    sb.append("_box = ");
    sb.append(_box.toString());
    sb.append("<br>");
    sb.append("_persistedMessage = ");
    sb.append(_persistedMessage.toString());

    return sb.toString();
  }

  /**
   * The localized prefix is concatenated with no existing-prefix check, so replying to a reply
   * adds it again. A null subject is appended as the text "null".
   */
  private static String getReplySubject(String subject)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");

    return bundle.getString("message.re") + subject;
  }

  /**
   * Same concatenation as getReplySubject, using the forward prefix.
   */
  private static String getForwardSubject(String subject)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
    return bundle.getString("message.fwd") + subject;
  }

  @Override
  public DataType getDataType() {
    return DATA_TYPE;
  }
}
