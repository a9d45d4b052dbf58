/*
 * Constants holding the property names of Group's fields, each matching a Group accessor:
 * "courseId" matches getCourseId. The chat room name remains, although Group's chat room getter
 * always returns false.
 */
package blackboard.data.course;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface GroupDef extends BbObjectDef 
{

  public static String COURSE_ID = "courseId";
  public static String TITLE = "title";
  public static String DESCRIPTION = "description";
  public static String IS_AVAILABLE = "isAvailable";
  public static String IS_DISCUSSION_BOARD_AVAILABLE = "isDiscussionBoardAvailable";
  public static String IS_CHAT_ROOM_AVAILABLE = "isChatRoomAvailable";
  public static String IS_EMAIL_AVAILABLE = "isEmailAvailable";
  public static String IS_TRANSFER_AREA_AVAILABLE = "isTransferAreaAvailable";
  public static String BATCH_UID = "batchUid";
  public static String UUID = "uuid";

}
