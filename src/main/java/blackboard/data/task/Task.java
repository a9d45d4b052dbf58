/*
 * A task is a persistent BbObject whose values all live in the inherited attribute map under
 * string keys, and each getter and setter reads or writes one key. The constructor seeds every key
 * first, with unset ids, the default type, priority and status, no due date or title and an empty
 * description, so reads on a new task find a value. Type says whether the task belongs to a
 * course, a group or one person, and the status kept here is the TaskProgress one.
 */
package blackboard.data.task;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.data.task.TaskProgress.Status;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * A task of a course, of a course group, or of one user.
 */
public class Task extends BbObject
{
  private static final long serialVersionUID = 1L;
  /**
   * Returned by getDataType for every task.
   */
  public static final DataType DATA_TYPE = new DataType( Task.class );

  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final Type COURSE = new Type( "COURSE" );
    public static final Type PERSONAL = new Type( "PERSONAL" );
    public static final Type GROUP = new Type( "GROUP" );
    /**
     * PERSONAL is the default, so a task made with the constructor is personal until setType is
     * called.
     */
    public static final Type DEFAULT = (Type) defineDefault( PERSONAL );

    private Type( String name )
    {
      super( name );
    }
  }

  public static final class Priority extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final Priority LOW = new Priority( "LOW" );
    public static final Priority NORMAL = new Priority( "NORMAL" );
    public static final Priority HIGH = new Priority( "HIGH" );
    /**
     * NORMAL is the default priority for a new task.
     */
    public static final Priority DEFAULT = (Priority) defineDefault( NORMAL );

    private Priority( String name )
    {
      super( name );
    }
  }

  public Task()
  {
    _bbAttributes.setId( "CreatorUserId", Id.UNSET_ID );
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    // Attribute keys differ in case (groupId and status against CourseId and Type); each getter
    // and setter must use exactly the spelling seeded here.
    _bbAttributes.setId( "groupId", Id.UNSET_ID );
    _bbAttributes.setId( "updatedUserId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "Type", Type.DEFAULT );
    _bbAttributes.setBbEnum( "Priority", Priority.DEFAULT );
    // Starts at TaskProgress.Status.DEFAULT, which is NOT_STARTED.
    _bbAttributes.setBbEnum( "status", Status.DEFAULT );
    // Due date and title start as null; unlike the ids, title and description, the due date is
    // read without a getSafe method.
    _bbAttributes.setCalendar( "DueDate", null );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setFormattedText( "Description", new FormattedText() );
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

  public Id getGroupId()
  {
    return _bbAttributes.getSafeId( "groupId" );
  }

  public void setGroupId( Id groupId )
  {
    _bbAttributes.setId( "groupId", groupId );
  }

  public Type getType()
  {
    return (Type) _bbAttributes.getBbEnum( "Type" );
  }

  public void setType( Type type )
  {
    _bbAttributes.setBbEnum( "Type", type );
  }

  public Priority getPriority()
  {
    return (Priority) _bbAttributes.getBbEnum( "Priority" );
  }

  public void setPriority( Priority priority )
  {
    _bbAttributes.setBbEnum( "Priority", priority );
  }

  /**
   * @return the status of a group task (course and personal tasks keep theirs per user)
   */
  public Status getStatus()
  {
    // The cast holds because the constructor stores a TaskProgress.Status under this key.
    return (Status) _bbAttributes.getBbEnum( "status" );
  }

  public Calendar getDueDate()
  {
    return _bbAttributes.getCalendar( "DueDate" );
  }

  public void setDueDate( Calendar dueDate )
  {
    _bbAttributes.setCalendar( "DueDate", dueDate );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public FormattedText getDescription()
  {
    return _bbAttributes.getSafeFormattedText( "Description" );
  }

  public void setDescription( FormattedText description )
  {
    _bbAttributes.setFormattedText( "Description", description );
  }
}
