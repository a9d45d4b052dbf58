/*
 * Keeps a calendar entry's creator and course ids, owner kind, title, location, formatted
 * description and start and end dates in the attribute map inherited from BbObject, each under a
 * fixed attribute name. The constructor seeds every name, so a read always finds a value: ids
 * start as Id.UNSET_ID, Type as PERSONAL, title and location as null, the description as a new
 * FormattedText, and both dates as null. Ids, strings and text are read through the getSafe
 * accessors, while dates come back exactly as stored. Two static helpers build list filters that
 * compare the result of getType or getCourseId for equality.
 */
package blackboard.data.calendar;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.util.Calendar;

/**
 * An entry in a user's, a course's or the institution's calendar.
 */
@PublicAPI
public class CalendarEntry extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType( CalendarEntry.class );

  /**
   * Whose calendar the entry is in.
   */
  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final Type PERSONAL = new Type( "PERSONAL" );
    public static final Type COURSE = new Type( "COURSE" );
    public static final Type INSTITUTION = new Type( "INSTITUTION" );
    /**
     * defineDefault registers PERSONAL as this enum's default, and the constructor below seeds new
     * entries with it.
     */
    public static final Type DEFAULT = (Type) defineDefault( PERSONAL );

    /**
     * The constructor is private, so code outside this class cannot create kinds beyond the three
     * named constants.
     */
    private Type( String name )
    {
      super( name );
    }
  }

  public CalendarEntry()
  {
    // Seeding each name here lets the getters run before any setter. A course entry needs both
    // setType(COURSE) and setCourseId, because neither setter changes the other attribute.
    _bbAttributes.setId( "CreatorUserId", Id.UNSET_ID );
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "Type", Type.DEFAULT );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "Location", null );
    _bbAttributes.setFormattedText( "Description", new FormattedText() );
    _bbAttributes.setCalendar( "StartDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCreatorUserId()
  {
    return _bbAttributes.getSafeId( "CreatorUserId" );
  }

  public void setCreatorUserId( Id creatorUserId )
  {
    _bbAttributes.setId( "CreatorUserId", creatorUserId );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id courseId )
  {
    _bbAttributes.setId( "CourseId", courseId );
  }

  public Type getType()
  {
    return (Type) _bbAttributes.getBbEnum( "Type" );
  }

  public void setType( Type type )
  {
    _bbAttributes.setBbEnum( "Type", type );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public String getLocation()
  {
    return _bbAttributes.getSafeString( "Location" );
  }

  public void setLocation( String location )
  {
    _bbAttributes.setString( "Location", location );
  }

  public FormattedText getDescription()
  {
    return _bbAttributes.getSafeFormattedText( "Description" );
  }

  public void setDescription( FormattedText description )
  {
    _bbAttributes.setFormattedText( "Description", description );
  }

  public Calendar getStartDate()
  {
    // Unlike the id and text getters this uses plain getCalendar, so an entry whose start or end
    // was never set returns null.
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

  /**
   * @return a filter that keeps the entries of the given type
   */
  public static ListFilter createTypeFilter( Type type )
  {
    // The getter is named by a string, so renaming getType means updating this string too; the
    // compiler would not catch the mismatch.
    return new GenericFieldFilter( "getType", CalendarEntry.class, type, ListFilter.Comparison.EQUALS );
  }

  /**
   * @return a filter that keeps the entries of the given course
   */
  public static ListFilter createCourseIdFilter( Id courseId )
  {
    // Like createTypeFilter, it names the getter by a string that must stay in step with
    // getCourseId.
    return new GenericFieldFilter( "getCourseId", CalendarEntry.class, courseId, ListFilter.Comparison.EQUALS );
  }
}
