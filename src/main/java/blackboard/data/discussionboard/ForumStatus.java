package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Per-user statistics of a forum (counts, post sizes) that the dashboard procedures return; ForumStatusDbMap names its attributes.
 */
public class ForumStatus extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType( ForumStatus.class );

  /**
   * Sets the grade of the current user in the forum, as the forum list shows it.
   */
  public void setGrade( String grade )
  {
    _bbAttributes.setString( "Grade", grade );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
