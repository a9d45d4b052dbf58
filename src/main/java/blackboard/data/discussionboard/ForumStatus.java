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
   * The counts and enabled flag of a forum for a user (loadForumsWithStatus) and the dashboard figures
   * (get_forum_dashboard, get_forum_count_by_userid) are kept only under names set here.
   */
  public ForumStatus()
  {
    _bbAttributes.setInteger( "TotalCount", 0 );
    _bbAttributes.setInteger( "TotalParticipant", 0 );
    _bbAttributes.setInteger( "ReadCount", 0 );
    _bbAttributes.setInteger( "UnreadRepliesToMeCount", 0 );
    // IsEnabled is kept as a string flag and starts at "N".
    _bbAttributes.setString( "IsEnabled", "N" );
    // The post figures start null, not 0 like the counts, so readers must allow for a missing
    // value.
    _bbAttributes.setString( "avg_post_position", null );
    _bbAttributes.setString( "avg_post_size", null );
    _bbAttributes.setString( "min_post_size", null );
    _bbAttributes.setString( "max_post_size", null );
    _bbAttributes.setInteger( "forum_count", 0 );
    _bbAttributes.setInteger( "msg_count", 0 );
  }

  /**
   * Sets the grade of the current user in the forum, as the forum list shows it.
   */
  public void setGrade( String grade )
  {
    // Grade is not set in the constructor, so it exists only after setGrade has run.
    _bbAttributes.setString( "Grade", grade );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
