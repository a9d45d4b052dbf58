/*
 * Links one task to one user and records that user's status, keeping the ids and status in the
 * inherited attribute map; a new record has unset ids and NOT_STARTED.
 */
package blackboard.data.task;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * How far one user has got with a course or personal task (a row of tasks_users).
 */
public class TaskProgress extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType( TaskProgress.class );

  /**
   * The status of a task; its stored code is the first letter of its name.
   */
  public static final class Status extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    /**
     * The first argument is the enum name handed to BbEnum; the second is the readable label
     * returned by getName, e.g. "In Progress" for IN_PROGRESS.
     */
    public static final Status NOT_STARTED = new Status( "NOT_STARTED", "Not Started" );
    public static final Status IN_PROGRESS = new Status( "IN_PROGRESS", "In Progress" );
    public static final Status COMPLETED = new Status( "COMPLETED", "Completed" );
    public static final Status DEFAULT = (Status) defineDefault( NOT_STARTED );

    private final String _name;

    private Status( String fieldName, String name )
    {
      super( fieldName );
      _name = name;
    }

    /**
     * Returns the label, not the BbEnum name given to the constructor.
     */
    public String getName()
    {
      return _name;
    }
  }

  public TaskProgress()
  {
    _bbAttributes.setId( "TaskId", Id.UNSET_ID );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "Status", Status.DEFAULT );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getTaskId()
  {
    return _bbAttributes.getSafeId( "TaskId" );
  }

  public void setTaskId( Id taskId )
  {
    _bbAttributes.setId( "TaskId", taskId );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "UserId", userId );
  }

  public Status getStatus()
  {
    // The cast holds while only Status values are stored under "Status", as the constructor and
    // setStatus do.
    return (Status) _bbAttributes.getBbEnum( "Status" );
  }

  public void setStatus( Status status )
  {
    _bbAttributes.setBbEnum( "Status", status );
  }
}
