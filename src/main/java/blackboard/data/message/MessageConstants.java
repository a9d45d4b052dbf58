/*
 * Shared name constants for the messaging code, such as the users directory that starts each
 * message box path.
 */
package blackboard.data.message;

public class MessageConstants
{
  /**
   * Also the name of the resource bundle that messaging loads its labels and error strings from.
   */
  public static final String MESSAGE_DIR = "messaging";
  public static final String USERS_DIR = "users";
  public static final String ATTACHMENT_DIR = "attachments";
  public static final String FOLDER_PROPERTIES_FILE = "folderList.properties";
  public static final String NAV_ITEM_MESSAGES = "messages";

}
