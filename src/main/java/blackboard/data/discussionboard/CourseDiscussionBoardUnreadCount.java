package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Unread discussion messages of a user in a course, as the unread count queries return them; CourseDiscussionBoardUnreadCountDBMap names its attributes.
 */
public class CourseDiscussionBoardUnreadCount extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType( CourseDiscussionBoardUnreadCount.class );

  /**
   * No constructor sets attributes here, unlike ConferenceStatus, so none of them has a default
   * value.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
