package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Unread discussion messages of a user in a course group, as the unread count queries return them; GroupDiscussionBoardUnreadCountDbMap names its attributes.
 */
public class GroupDiscussionBoardUnreadCount extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType( GroupDiscussionBoardUnreadCount.class );

  /**
   * No constructor sets attributes here, so none of them has a default value.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
