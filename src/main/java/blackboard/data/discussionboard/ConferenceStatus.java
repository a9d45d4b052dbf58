package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Forum, participant and message counts of a conference, read by the get_forum_count_by_courseid procedure; ConferenceStatusDbMap names its attributes.
 */
public class ConferenceStatus extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType( ConferenceStatus.class );

  /**
   * The counts of a conference (get_forum_count_by_courseid) are kept only under names set here.
   */
  public ConferenceStatus()
  {
    // Each count starts at 0, not null, so a status the procedure did not fill reads as zero
    // counts.
    _bbAttributes.setInteger( "FORUM_COUNT", 0 );
    _bbAttributes.setInteger( "PARTICIPANT_COUNT", 0 );
    _bbAttributes.setInteger( "MSG_COUNT", 0 );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
