package blackboard.data.message.migration;

import blackboard.data.message.CourseMessageDataHolder;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagingUtil;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessageFolderPersistence;
import blackboard.data.message.persistence.impl.relational.RelationalPersistenceFactory;
import blackboard.data.user.User;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a course message bean stored in flat file format to POJO format.
 * @noinstantiate
 */
public class FlatFileToRelationalMessagePojoConverter {

  /**
   * @param userLookup Lookup of the users referenced by the message.
   * @param message Represents a Pojo Object conversion: Flat File to Relational format
   * @throws MessageLoadingException
   */
  public static void convertFlatFileMessageToRelationalFormat(UserLookup userLookup,
      Message message) throws MessageLoadingException
  {
    //force load the lazy loaded fields
    message.getBody();
    // Reading the body and sender here forces the lazily loaded fields to be filled while the flat
    // file persistence is still attached, before the folder and box are switched to relational
    // ones below.
    message.getFrom();

    //add the attachment pojo if there is one
    MessageAttachment ma = new FlatFileCourseMessageAttachmentPersistence().loadAttachment(message);
    // A message without a flat file attachment keeps whatever attachment it already had; null is
    // never set.
    if (ma != null)
      message.setAttachment(ma);

    //FIXME This methos is updating all 3 list to, cc and bcc, is this neccesary
    //convert the receipients saving to the data holder
    CourseMessageDataHolder dataHolder = message.getPersistedMessage();
    //lookup up by user names convert the receipient list to a one that contains user ids
    convertReceipientLists(userLookup, dataHolder, StringUtil.notEmpty(message.getConversationId()));

    //convert the folder data object from a flat file style one to a new relational one
    MessageFolder convertedFolder = toRelationalMessageFolder(message.getFolder());
    // The folder must be set on the data holder before the box is taken from it, since the message
    // box comes from the converted folder.
    dataHolder.setFolder(convertedFolder);
    message.setBox(convertedFolder.getMessageBox());

    //store the updated data holder on the message
    message.setPersistedMessage(dataHolder);
  }

  /**
   * Rewrites the to, cc and bcc strings in place from user names to external user id strings. A
   * list that is empty, or whose names all fail to resolve, becomes null.
   */
  private static void convertReceipientLists(UserLookup userLookup,
      CourseMessageDataHolder dataHolder, boolean isConversationMessage)
  {
    // Conversation messages store recipients separated by "/", plain course messages by ";". The
    // output is always ";" separated.
    String delim = isConversationMessage ? "/" : ";";

    List<String> toList =MessagingUtil.getUserNameListFromString(dataHolder.getStrTo(), delim);
    String  strToUpdated = formatReceipientListFromFlatFileToRelationalStyle(userLookup, toList);
    dataHolder.setStrTo(strToUpdated);

    List<String> ccList =MessagingUtil.getUserNameListFromString(dataHolder.getStrCc(), delim);
    String  strCcUpdated = formatReceipientListFromFlatFileToRelationalStyle(userLookup, ccList);
    dataHolder.setStrCc(strCcUpdated);

    List<String> bccList =MessagingUtil.getUserNameListFromString(dataHolder.getStrBcc(), delim);
    String  strBccUpdated = formatReceipientListFromFlatFileToRelationalStyle(userLookup, bccList);
    dataHolder.setStrBcc(strBccUpdated);
  }

  /**
   * Names not present in the lookup are silently dropped, so a list of "a;b;c" where only "b"
   * resolves yields just b's external id.
   */
  private static String formatReceipientListFromFlatFileToRelationalStyle(UserLookup userLookup, List<String> receipientList) {
    String returnValue = null;
    if (CollectionUtils.notEmpty(receipientList)) {
      List<String> userNameSemiColonDelimittedString = new ArrayList<String>();
      for (String userName : receipientList) {
        User user = userLookup.lookupUserByUserName(userName);
        if (user != null)
          userNameSemiColonDelimittedString.add(user.getId().toExternalString());
      }

      //now rejoin
      if (CollectionUtils.notEmpty(userNameSemiColonDelimittedString)) {
        returnValue = StringUtil.join(userNameSemiColonDelimittedString, ";");
      }
    }
    // Null, not an empty string, signals that no recipient could be converted.
    return returnValue;
  }


  /**
   * Converts the flatFileMsgBox to the new relational message box format
   *
   * @param flatFileMsgBox
   * @return MessageBox the relational styled message box
   */
  public static MessageBox toRelationalMessageBox(MessageBox flatFileMsgBox) {
    // Only the owner and course carry over. Folders of the flat file box are not copied, and the
    // new box uses relational persistence.
    return new MessageBox(flatFileMsgBox.getOwner(), flatFileMsgBox.getCourse(), new RelationalPersistenceFactory());
  }

  /**
   * Converts the flat file data message folder to the new relational message folder format
   *
   * @param flatFileMessageFolder flat file data message folder
   * @return MessageFolder relational message folder
   */
  public static MessageFolder toRelationalMessageFolder(MessageFolder flatFileMessageFolder) {

    // Labels for the prescribed folders are localised from the "messaging" bundle.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");

    //convert the flat file message box to the relational one
    MessageBox relationalBox = toRelationalMessageBox(flatFileMessageFolder.getMessageBox());

    //add the prescribed folders to the relational message box
    MessageFolder inbox = new MessageFolder(relationalBox, MessageBox.FolderType.Inbox.getDirectoryName(), bundle.getString("message.inbox"), new RelationalCourseMessageFolderPersistence());
    // Inbox and sent are always set on the new box, even when the source folder is a personal one,
    // so the box has its prescribed folders.
    relationalBox.setInboxFolder(inbox);

    MessageFolder sent = new MessageFolder(relationalBox, MessageBox.FolderType.Sent.getDirectoryName(), bundle.getString("message.sent"), new RelationalCourseMessageFolderPersistence());
    relationalBox.setSentFolder(sent);

    //create the relational folder from the flat file folder's name and label
    MessageFolder relationalMessageFolder = new MessageFolder(relationalBox, flatFileMessageFolder.getName(), flatFileMessageFolder.getLabel(), new RelationalCourseMessageFolderPersistence());

    // The returned folder shares the relational box but is not registered on it as inbox or sent,
    // even when its name matches one of them.
    return relationalMessageFolder;
  }
}
