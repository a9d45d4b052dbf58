package blackboard.data.discussionboard;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * The container of a course's, a group's or the system's forums. A conference with a group id
 * belongs to that group, one with only a course id to the course, and one with neither to the
 * system.
 */
@PublicAPI
public class Conference extends BbObject implements Positionable
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType( Conference.class );

  /**
   * What a conference belongs to.
   */
  public enum Type
  {
    COURSE, GROUP, SYSTEM
  }

  public Conference()
  {
    // Both ids start unset, so a new conference is of type SYSTEM until a course or group id is
    // set.
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "GroupId", Id.UNSET_ID );
    // A new conference is available and starts at position -1.
    _bbAttributes.setBoolean( "IsAvailable", true );
    _bbAttributes.setInteger( "Position", -1 );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "Area", null );
    _bbAttributes.setObject( "Icon", null );
    // Description starts as an empty FormattedText rather than null.
    _bbAttributes.setFormattedText( "Description", new FormattedText() );
    // Status stays null until a status query fills it, and Owner until initConferenceOwner runs.
    _bbAttributes.setBbObject( "Status", null );
    _bbAttributes.setObject( "Owner", null );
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

  public Id getGroupId()
  {
    return _bbAttributes.getId( "GroupId" );
  }

  public void setGroupId( Id groupId )
  {
    _bbAttributes.setId( "GroupId", groupId );
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }

  @Override
  public int getPosition()
  {
    return _bbAttributes.getSafeInteger( "Position" );
  }

  @Override
  public void setPosition( int position )
  {
    _bbAttributes.setInteger( "Position", position );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public String getArea()
  {
    return _bbAttributes.getSafeString( "Area" );
  }

  public void setArea( String area )
  {
    _bbAttributes.setString( "Area", area );
  }

  public BbFile getIcon()
  {
    return (BbFile) _bbAttributes.getObject( "Icon" );
  }

  public void setIcon( BbFile icon )
  {
    _bbAttributes.setObject( "Icon", icon );
  }

  public FormattedText getDescription()
  {
    return _bbAttributes.getSafeFormattedText( "Description" );
  }

  public void setDescription( FormattedText description )
  {
    _bbAttributes.setFormattedText( "Description", description );
  }

  /**
   * @return the counts a status query filled in, or null
   */
  public ConferenceStatus getStatus()
  {
    return (ConferenceStatus) _bbAttributes.getBbObject( "Status" );
  }

  public void setStatus( ConferenceStatus status )
  {
    _bbAttributes.setBbObject( "Status", status );
  }

  /**
   * @return GROUP when a group is set, COURSE when only a course is set, SYSTEM otherwise
   */
  public Type getType()
  {
    // The group is checked first, so a conference with both a group id and a course id is a GROUP
    // conference.
    if ( Id.isValid( getGroupId() ) )
    {
      return Type.GROUP;
    }
    return Id.isValid( getCourseId() ) ? Type.COURSE : Type.SYSTEM;
  }

  public ConferenceOwner.OwnerType getOwnerType()
  {
    switch ( getType() )
    {
      case GROUP:
        return ConferenceOwner.OwnerType.GROUP;
      case COURSE:
        return ConferenceOwner.OwnerType.COURSE;
      // Only SYSTEM reaches here, since getType has just three values.
      default:
        return ConferenceOwner.OwnerType.SYSTEM;
    }
  }

  /**
   * @return the owner that initConferenceOwner set, or null before it ran
   */
  @Deprecated
  public ConferenceOwner getOwner()
  {
    return (ConferenceOwner) _bbAttributes.getObject( "Owner" );
  }

  /**
   * Sets the owner from the ids loaded: the group, the course or the system.
   */
  @Deprecated
  public void initConferenceOwner()
  {
    ConferenceOwner.OwnerType type = getOwnerType();
    // A system owner gets Id.UNSET_ID, as it has neither a group id nor a course id.
    Id ownerId = ConferenceOwner.OwnerType.GROUP.equals( type ) ? getGroupId()
                                                               : ConferenceOwner.OwnerType.COURSE.equals( type ) ? getCourseId()
                                                                                                                : Id.UNSET_ID;
    // Builds a new owner from the ids as they are now; later changes to the ids show only after
    // this runs again.
    _bbAttributes.setObject( "Owner", new ConferenceOwner( ownerId, type ) );
  }
}
