/*
 * Keeps a course's collaboration session as named attributes in the inherited set, with defaults
 * from the constructor. The names CourseId, Title, IsAvailable, StartDate and EndDate are the
 * property names that CollabSessionDbMap maps to columns and CollabSessionDbLoaderImpl filters and
 * sorts on, so they must stay in step.
 */
package blackboard.collab.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * A collaboration (chat or virtual classroom) session of a course.
 */
public class CollabSession extends BbObject
{
  private static final long serialVersionUID = 1L;
  /**
   * Used by the id mapping in CollabSessionDbMap and returned by getDataType.
   */
  public static final DataType DATA_TYPE = new DataType( CollabSession.class );

  public CollabSession()
  {
    // A new session belongs to no course (unset id) and starts available, with no title or dates.
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setBoolean( "IsAvailable", true );
    _bbAttributes.setCalendar( "StartDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id courseId )
  {
    _bbAttributes.setId( "CourseId", courseId );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }

  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar( "StartDate" );
  }

  public void setStartDate( Calendar startDate )
  {
    _bbAttributes.setCalendar( "StartDate", startDate );
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar( "EndDate" );
  }

  public void setEndDate( Calendar endDate )
  {
    _bbAttributes.setCalendar( "EndDate", endDate );
  }
}
