/*
 * Stores each course message as a ".header" properties file plus an optional ".body" text file in
 * its folder's directory, named "<conversationId>_<messageId>" or just "<messageId>" when there is
 * no conversation. Loading lists the header files, splits their names on "_" to recover the ids
 * and builds messages from the header properties; loadBodyIfNull reads bodies lazily. save writes
 * the header, then the body; move acts on both files, and delete also removes the attachment.
 * setHasBeenRead rewrites the header only when the Read value changes and, for a conversation
 * message going from unread to read, lowers the conversation's unread count.
 */
package blackboard.data.message.persistence.impl.flatfile;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.message.Conversation;
import blackboard.data.message.CourseMessageDataHolder;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.MessagingUtil;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.BbFileEncoding;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class FlatFileCourseMessagePersistence
  implements CourseMessagePersistence
{
  private static final String READ_FLAG = "Read";

  @Override
  public Map<String, Message> loadMessages(MessageFolder folder, String singleMessageId)
  {
    // A limit of -1 means no limit, and false keeps the order in which the directory lists its
    // files.
    return loadMessages(folder, singleMessageId, -1, false);
  }

  private Map<String, Message> loadMessages(MessageFolder folder, String singleMessageId, int numOfMsgsToReturn, boolean orderDescending)
  {
    // LinkedHashMap keeps insertion order, so a newest-first sort reaches the caller intact.
    Map<String, Message> messages = new LinkedHashMap<>();
    if (folder != null)
    {
      File messageDir = (File)folder.getFolderImpl();
      File[] files = messageDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".header"));

      if (orderDescending) {
    	  // Sorted newest first by file modification time.
    	  Arrays.sort(files, getLastModifiedFileComparator());
      }
      for (File file : files)
      {
    	// The limit is checked before each file, so at most numOfMsgsToReturn entries are
    	// returned; files skipped for not matching singleMessageId do not count toward it.
    	if ((numOfMsgsToReturn > 0) && (messages.size() >= numOfMsgsToReturn))
			return messages;
        try
        {
          String filename = file.getName();
          String filenameWithoutSuffix = filename.substring(0, filename.indexOf(".header"));
          // For example "c1_m7.header" gives conversation c1 and message m7; a name with no "_" or
          // with more than one is used whole as a message id with no conversation.
          String[] ids = filenameWithoutSuffix.split("_");
          if (ids.length == 2)
          {
            String conversationId = ids[0];
            String messageId = ids[1];
            if ((null != singleMessageId) && (!singleMessageId.equals(messageId))) {
              continue;
            }
            Message message = loadMessage(folder, messageId, conversationId, file);
            messages.put(messageId, message); 
          }
          else
          {
        	  if ((null != singleMessageId) && (!singleMessageId.equals(filenameWithoutSuffix))) {
                  continue;
                }
        	  Message message = loadMessage(folder, filenameWithoutSuffix, null, file);
              messages.put(filenameWithoutSuffix, message);
          }
        }
        catch (Exception e)
        {
          // A header that fails to load is logged at debug level and skipped, so one bad file does
          // not stop the listing.
          LogServiceFactory.getInstance().logDebug("Corrupt header", e);
        }
      }
      return messages;
    }
    return messages;
  }

  @Override
  public Message loadMessage(MessageFolder folder, String messageId, String conversationId)
    throws MessageLoadingException
  {
    File messageDir = (File)folder.getFolderImpl();
    // Rejects ids that could reach outside the folder directory.
    if (SecurityUtil.checkForPathTraversalAttack(messageId)) {
      return null;
    }
    // The conversation id is checked only when one is given, because an empty one is not used in
    // the file name.
    if (StringUtil.notEmpty(conversationId) && SecurityUtil.checkForPathTraversalAttack(conversationId)) {
      return null;
    }
    File headerFile;
    // This naming matches getHeadFile, so headers written by save are found here.
    if (StringUtil.isEmpty(conversationId))
      headerFile = new File(messageDir, messageId + ".header");
    else
      headerFile = new File(messageDir, conversationId + "_" + messageId + ".header");

    return loadMessage(folder, messageId, conversationId, headerFile);
  }

  public Message loadMessage(MessageFolder folder, String messageId, String conversationId, File headerFile)
    throws MessageLoadingException
  {
    try
    {
      // Address, subject and attachment keys default to "" when absent; Read, parentId and format
      // stay null, and Boolean.valueOf(null) yields false, so a header without Read loads as
      // unread.
      Properties header = FileUtil.loadPropertiesFromFile(headerFile);
      Message message = new Message(folder.getMessageBox());
      CourseMessageDataHolder persistedMessage = message.getPersistedMessage();
      persistedMessage.setMessageId(messageId);
      persistedMessage.setFolder(folder);
      persistedMessage.setStrFrom(header.getProperty("From", ""));
      persistedMessage.setAttachmentName(header.getProperty("AttachmentName", ""));
      persistedMessage.setAttachmentId(header.getProperty("AttachmentId", ""));
      persistedMessage.setStrTo(header.getProperty("To", ""));
      persistedMessage.setStrCc(header.getProperty("Cc", ""));
      persistedMessage.setStrBcc(header.getProperty("Bcc", ""));
      persistedMessage.setSubject(header.getProperty("Subject", ""));
      persistedMessage.setHasBeenRead(Boolean.valueOf(header.getProperty("Read")));
      persistedMessage.setParentId(header.getProperty("parentId"));
      persistedMessage.setStrFormat(header.getProperty("format"));
      persistedMessage.setConversationId(conversationId);

      String propDate = header.getProperty("Date");
      // headerProperties writes Date as epoch milliseconds; the helper accepts that or a date
      // string.
      persistedMessage.setDateCreated(MessagingUtil.getDateFromStringOrLongString(propDate));

      persistedMessage.setStrRecipientNames(null);
      String type = header.getProperty("Type");
      // Without a Type entry the message keeps its default type.
      if (StringUtil.notEmpty(type))
      {
        persistedMessage.setType(Message.MessageType.fromString(type));
      }
      message.setPersistedMessage(persistedMessage);
      return message;
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
      throw new MessageLoadingException(bundle.getString("message.error.message.load"), e);
    }
  }

  @Override
  public Map<String, Message> loadMessages(MessageFolder folder, int numOfMsgsToReturn, int numOfToList, int numOfCcList, 
		  int numOfBccList, boolean orderDescending)
  {
    // Only the count limit and order are passed on; the recipient counts are not used by this
    // store, and a null message id loads all headers.
    return loadMessages(folder, null, numOfMsgsToReturn, orderDescending);
  }

  @Override
  public void setHasBeenRead(Message message, boolean read, boolean update)
    throws ValidationException, MessagePersistingException, MessageLoadingException
  {
    // The conversation counter is lowered only on an unread-to-read change that is also persisted,
    // and only for messages with a conversation id.
    boolean updateConversationMetadata = false;
    if ((!message.getHasBeenRead()) && (read) && (update)) {
      if (null != message.getConversationId()) {
        updateConversationMetadata = true;
      }
    }
    message.setHasBeenRead(read);
    if (update) {
      // The header is written before the conversation counter is touched, so a header write
      // failure leaves the counter unchanged.
      updateHeaderReadFlag(message);
    }
    if (updateConversationMetadata)
    {
      Conversation conversation = new Conversation(message.getBox(), message.getConversationId());

      FlatFileConversationPersistence ffcpp = new FlatFileConversationPersistence();
      ffcpp.decrementUnreadCount(conversation.getConversationDataHolder());
    }
  }

  @Override
  public void save(Message message)
    throws MessagePersistingException
  {
    try
    {
      // Header first, then body; a message with empty body text gets no body file.
      createHeader(message);
      saveBody(message);
    }
    catch (Exception e) {
      throw new MessagePersistingException("Could not save message.", e);
    }
  }

  @Override
  public void move(Message message, MessageFolder currentFolder, MessageFolder targetFolder)
    throws MessagePersistingException
  {
    try
    {
      // Files are moved while message.getFolder() still names the old folder, because getHeadFile
      // and getBodyFile locate the files through it; the in-memory folder and box are switched
      // only after both moves succeed.
      moveHead(message, targetFolder);
      moveBody(message, targetFolder);
      message.getFolder().getMessageList().remove(message);
      message.setFolder(targetFolder);
      message.setBox(targetFolder.getMessageBox());
    } catch (Exception e) {
      throw new MessagePersistingException("Could not move message.", e);
    }
  }

  @Override
  public void delete(Message message)
    throws MessagePersistingException
  {
    try
    {
      // Head, body, then attachment; the first failure stops the remaining steps.
      deleteHead(message);
      deleteBody(message);
      deleteAttachment(message);
    }
    catch (Exception e) {
      throw new MessagePersistingException("Could not delete message.", e);
    }
  }

  @Override
  public FormattedText loadBodyIfNull(Message message)
    throws MessageLoadingException
  {
    CourseMessageDataHolder persistedMessage = message.getPersistedMessage();
    // The body is read at most once; an empty FormattedText is set first, so a missing or empty
    // file, or a failed read, leaves an empty body instead of null.
    if (!persistedMessage.hasBody())
    {
      message.getPersistedMessage().setBody(new FormattedText());
      try
      {
        String contents = "";
        String conversationId = message.getConversationId();
        File dir = (File)message.getFolder().getFolderImpl();
        File bodyFile = null;
        if (StringUtil.isEmpty(conversationId))
          bodyFile = new File(dir, message.getMessageId() + ".body");
        else {
          bodyFile = new File(dir, conversationId + "_" + message.getMessageId() + ".body");
        }
        if ((bodyFile != null) && (bodyFile.exists())) {
          contents = FileUtil.readStringFromFile(bodyFile);
        }
        if (StringUtil.notEmpty(contents))
        {
          // The format comes from the header's "format" entry and falls back to DEFAULT when
          // absent.
          FormattedText.Type ftType = FormattedText.Type.DEFAULT;
          String strFormat = persistedMessage.getStrFormat();
          if (StringUtil.notEmpty(strFormat))
          {
            ftType = FormattedText.Type.fromExternalString(strFormat);
          }
          message.getPersistedMessage().setBody(new FormattedText(contents, ftType));
        }
      } catch (Exception e) {
        throw new MessageLoadingException("Could not load message body.", e);
      }
    }
    return message.getBody();
  }

  private void deleteAttachment(Message message)
    throws MessagePersistingException
  {
    try
    {
      MessageAttachment attachment = message.getAttachment();
      if (attachment != null) {
        attachment.delete();
      }
    }
    catch (Exception e) {
      throw new MessagePersistingException("Could not delete message attachment.", e);
    }
  }

  private void updateHeaderReadFlag(Message message)
    throws MessagePersistingException
  {
    try
    {
      File headerFile = getHeadFile(message);

      Properties currentHeader = null;
      // Compared as the strings "true" or "false", matching what headerProperties writes.
      String newIsReadAsString = Boolean.toString(message.getHasBeenRead());
      boolean shouldUpdateHeaderFlag = false;

      boolean fileExists = FileUtil.exists(headerFile);

      if (fileExists)
      {
        currentHeader = FileUtil.loadPropertiesFromFile(headerFile);
        if (!StringUtil.isEqual(currentHeader.getProperty("Read"), newIsReadAsString))
        {
          shouldUpdateHeaderFlag = true;
        }
      }
      else
      {
        // With no header on disk, a full header is built from the message so the write below
        // creates it.
        currentHeader = headerProperties(message);
        shouldUpdateHeaderFlag = true;
      }
      if (shouldUpdateHeaderFlag)
      {
        currentHeader.setProperty("Read", newIsReadAsString);
        FileUtil.createNewFile(headerFile, true);
        FileUtil.writePropertyFile(headerFile, currentHeader);
      }
    }
    catch (Exception e)
    {
      throw new MessagePersistingException("Could not change message flag to new value of: " + message.getHasBeenRead(), e);
    }
  }

  private void createHeader(Message message)
    throws MessagePersistingException
  {
    try
    {
      Properties headerProps = headerProperties(message);
      File headerFile = getHeadFile(message);
      FileUtil.createNewFile(headerFile, true);
      FileUtil.writePropertyFile(headerFile, headerProps);
    } catch (Exception e) {
      throw new MessagePersistingException("Could not save message.", e);
    }
  }

  private void saveBody(Message message)
    throws MessagePersistingException
  {
    try
    {
      FormattedText bft = message.getBody();
      if (bft != null)
      {
        String body = bft.getText();
        // Empty text writes no file; loadBodyIfNull then gives an empty body.
        if (StringUtil.notEmpty(body))
        {
          File dir = (File)message.getFolder().getFolderImpl();
          String conversationId = message.getConversationId();
          File bodyFile;
          if (StringUtil.isEmpty(conversationId))
            bodyFile = new File(dir, message.getMessageId() + ".body");
          else
            bodyFile = new File(dir, conversationId + "_" + message.getMessageId() + ".body");
          FileUtil.createNewFile(bodyFile, true);
          OutputStream out = new BufferedOutputStream(new FileOutputStream(bodyFile));
          // A UTF-8 file marker goes ahead of the UTF-8 encoded text.
          FileUtil.addFileMarker(out, BbFileEncoding.Utf8);
          out.write(body.getBytes("UTF-8"));
          out.close();
        }
      }
    } catch (Exception e) {
      throw new MessagePersistingException("Could not save message.", e);
    }
  }

  private Properties headerProperties(Message message)
    throws MessageLoadingException
  {
    Properties p = new Properties();
    // Date is stored as the creation time in epoch milliseconds.
    p.setProperty("Date", String.valueOf(message.getDateCreated().getTime()));
    
    // Do not set the From value if the sender's user name is not available.
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("messaging");
    String unknownUserName = bundle.getString("message.error.user.unknown");

    // From is left out when the user name is empty or equals the localized unknown-user text, so
    // such a message loads with From as "".
    String fromUserName = message.getFrom().getUserName();
    
    if (!StringUtil.isEmpty(fromUserName) && !fromUserName.equals(unknownUserName)) {
    	p.setProperty("From", fromUserName);
    }

    String subject = message.getSubject();
    if (null == subject)
      subject = "";
    p.setProperty("Subject", StringUtil.notEmpty(message.getSubject()) ? message.getSubject() : "");
    // Conversation messages store To as a "/"-delimited list, which processSendMessage also uses
    // for them.
    if (null != message.getConversationId())
      p.setProperty("To", MessagingUtil.getUserNamesString(message.getToListWithDelimiter("/"), "/")); 
    else {
      p.setProperty("To", MessagingUtil.getUserNamesString(message.getToList()));
    }
    p.setProperty("Cc", MessagingUtil.getUserNamesString(message.getCcList()));
    p.setProperty("Bcc", MessagingUtil.getUserNamesString(message.getBccList()));
    // This changes the message itself: a null parentId or conversation id becomes "", which
    // getHeadFile and getBodyFile treat the same as no conversation.
    if (message.getPersistedMessage().getParentId() == null) {
      message.getPersistedMessage().setParentId("");
    }
    p.setProperty("parentId", message.getPersistedMessage().getParentId());

    if (message.getConversationId() == null) {
      message.setConversationId("");
    }
    p.setProperty("conversationId", message.getConversationId());

    FormattedText b = message.getBody();
    if (b != null)
    {
      String format = b.getType().toExternalString();
      p.setProperty("format", format);
    }

    // Attachment keys are written only for messages with an attachment, so loading leaves them "".
    if (message.getHasAttachment())
    {
      p.setProperty("AttachmentId", message.getAttachmentId());
      p.setProperty("AttachmentName", message.getAttachmentName());
    }

    if (message.getHasBeenRead())
      p.setProperty("Read", "true");
    else {
      p.setProperty("Read", "false");
    }
    // Type is written with toString and read back with MessageType.fromString.
    p.setProperty("Type", message.getType().toString());
    return p;
  }

  /**
   * Shared naming rule for header files; getBodyFile uses the same rule with ".body".
   */
  public File getHeadFile(Message message)
  {
    File dir = (File)message.getFolder().getFolderImpl();
    if (StringUtil.isEmpty(message.getConversationId()))
      return new File(dir, message.getMessageId() + ".header");
    return new File(dir, message.getConversationId() + "_" + message.getMessageId() + ".header");
  }

  private File getBodyFile(Message message)
  {
    File dir = (File)message.getFolder().getFolderImpl();
    if (StringUtil.isEmpty(message.getConversationId()))
      return new File(dir, message.getMessageId() + ".body");
    return new File(dir, message.getConversationId() + "_" + message.getMessageId() + ".body");
  }

  private void moveBody(Message message, MessageFolder folder)
    throws MessagePersistingException
  {
    try
    {
      File bodyFile = getBodyFile(message);
      // The body file is optional, but moveHead moves the header without checking that it exists.
      if (bodyFile.exists()) {
        File dir = (File)folder.getFolderImpl();
        FileUtil.moveFile(bodyFile, dir);
      }
    } catch (Exception e) {
      throw new MessagePersistingException("Could not recycle message body.", e);
    }
  }

  private void moveHead(Message message, MessageFolder folder)
    throws MessagePersistingException
  {
    try
    {
      File headerFile = getHeadFile(message);
      FileUtil.moveFile(headerFile, (File)folder.getFolderImpl());
    }
    catch (Exception e) {
      throw new MessagePersistingException("Could not recycle message body.", e);
    }
  }

  private void deleteHead(Message message)
    throws MessagePersistingException
  {
    try
    {
      File headerFile = getHeadFile(message);
      if ((headerFile != null) && (headerFile.exists())) {
        FileUtil.recycle(headerFile);
      }
    }
    catch (Exception e) {
      throw new MessagePersistingException("Could not delete message head.", e);
    }
  }

  private void deleteBody(Message message)
    throws MessagePersistingException
  {
    try
    {
      File bodyFile = getBodyFile(message);
      if ((bodyFile != null) && (bodyFile.exists())) {
        FileUtil.recycle(bodyFile);
      }
    }
    catch (Exception e) {
      throw new MessagePersistingException("Could not recycle message body.", e);
    }
  }

  private Comparator<File> getLastModifiedFileComparator()
  {
    // Negating lastModified sorts newest first; files with equal times keep their listed order,
    // since Arrays.sort on objects is stable.
    return Comparator.comparingLong(f -> -f.lastModified());
  }

  @Override
  public void processSendMessage(Message message)
    throws MessagePersistingException, MessageLoadingException
  {
    // Conversation messages deliver to the "/"-delimited To list, matching how headerProperties
    // saves it.
    if (null == message.getPersistedMessage().getConversationId())
      message.sendToList(message.getToList());
    else
      message.sendToList(message.getToListWithDelimiter("/"));
    message.sendToList(message.getCcList());
    message.sendToList(message.getBccList());
    // After To, Cc and Bcc, the sender's own copy goes to the Sent folder.
    message.sendToUser(MessageBox.FolderType.Sent, message.getBox().getSentFolder(), message.getMessageId(), true);
  }
}
