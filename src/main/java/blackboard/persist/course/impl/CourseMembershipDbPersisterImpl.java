package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.coursemap.CourseMapManager;
import blackboard.platform.coursemap.CourseMapManagerFactory;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;

/**
 * An implementation of {@link CourseMembershipDbPersister}.
 *
 * @see blackboard.persist.course.CourseMembershipDbPersister
 */
public class CourseMembershipDbPersisterImpl extends NewBaseDbPersister<CourseMembership> implements CourseMembershipDbPersister
{
  /**
   * {@inheritDoc}
   * 
   * @throws PersistenceException
   *           if an unexpected error occurs during persistence
   * @throws ValidationException
   *           if the course membership does not validate
   */
  public void persist(final CourseMembership target) throws ValidationException, PersistenceException
  {
    // A null connection is passed down so the DAO can choose its own connection.
    persist(target, null);
  }

  /**
   * {@inheritDoc}
   * 
   * @throws PersistenceException
   *           if an unexpected error occurs during persistence
   * @throws ValidationException
   *           if the course membership does not validate
   */
  public void persist(final CourseMembership target, final Connection con) throws ValidationException, PersistenceException
  {
    try
    {
      // The course map cache is invalidated only after a successful persist; if the DAO throws,
      // the cache is left untouched.
      CourseMembershipDAO.get().withConnection(con).persist(target);
      final CourseMapManager cmm = CourseMapManagerFactory.getInstance();
      cmm.invalidateCache(target.getCourseId());
    }
    catch(PersistenceRuntimeException e)
    {
      // Unwraps the runtime wrapper so callers get the checked ValidationException declared here,
      // and any other failure becomes a PersistenceException.
      if(e.getIsValidationException())
      {
        throw (ValidationException)e.getCause();
      }

      throw new PersistenceException(e);
    }
  }

  /**
   * Persists only the last access date of the target course membership.
   * 
   * @param target
   *          the course membership to persist
   * @throws ValidationException
   *           if the course membership does not validate
   * @throws PersistenceException
   *           if any other unexpected error occurred during persistence
   */
  public void persistLastAccess(final CourseMembership target) throws ValidationException, PersistenceException
  {
    try
    {
      // Unlike persist, this call does not invalidate the course map cache.
      CourseMembershipDAO.get().persistLastAccess(target);
    }
    catch(PersistenceRuntimeException e)
    {
      if(e.getIsValidationException())
      {
        throw (ValidationException)e.getCause();
      }

      throw new PersistenceException(e);
    }
  }

  /**
   * Persists a batch of course memberships whose LastAccessDate fields should be set to the current system time.
   * 
   * @param courseMembershipIds
   *          a collection of persistent ids of the course memberships to set the last access dates on
   * @throws ValidationException
   *           if any id is not a valid persistent id
   * @throws PersistenceException
   *           if any unexpected database error occurs
   */
  public void persistLastAccessBatch(final Collection<Id> courseMembershipIds) throws ValidationException, PersistenceException
  {
    // A single Calendar is taken once, so every membership in the batch gets the same access time.
    Calendar currentTime = Calendar.getInstance();
    persistLastAccessBatch(courseMembershipIds, currentTime);
  }

  /**
   * Persists a batch of course memberships whose LastAccessDate fields should be set the given date.
   * 
   * @param courseMembershipIds
   *          a collection of persistent ids of the course memberships to set the last access date on
   * @param accessTime
   *          the date and time of the last access
   * @throws ValidationException
   *           if any id is not a valid persistent id
   * @throws PersistenceException
   *           if any unexpected database error occurs
   */
  public void persistLastAccessBatch(final Collection<Id> courseMembershipIds, final Calendar accessTime) throws ValidationException,
      PersistenceException
  {
    try
    {
      // The empty and null collection cases are left to the DAO.
      CourseMembershipDAO.get().persistLastAccessBatch(courseMembershipIds, accessTime);
    }
    catch(PersistenceRuntimeException e)
    {
      if(e.getIsValidationException())
      {
        throw (ValidationException)e.getCause();
      }

      throw new PersistenceException(e);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @throws PersistenceException
   *           if an unexpected error occurs during persistence
   * @throws KeyNotFoundException
   *           if a course membership with the given id does not exist
   */
  public void deleteById(final Id id) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // The two-argument overload already converts runtime failures, so this catch only sees
      // exceptions raised outside that call.
      deleteById(id, null);
    }
    catch(PersistenceRuntimeException e)
    {
      // Only KeyNotFoundException is unwrapped here; every other cause, validation included,
      // surfaces as a PersistenceException.
      if(e.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)e.getCause();
      }

      throw new PersistenceException(e);
    }
  }

  /** @see blackboard.persist.course.CourseMembershipDbPersister#deleteById(blackboard.persist.Id,java.sql.Connection) */
  public void deleteById(final Id id, final Connection con) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      CourseMembershipDAO.get().withConnection(con).deleteById(id);
    }
    catch(PersistenceRuntimeException e)
    {
      if(e.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)e.getCause();
      }

      throw new PersistenceException(e);
    }
  }

  /** @see blackboard.persist.course.CourseMembershipDbPersister#deleteByCourseId(blackboard.persist.Id) */
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    // Null lets the DAO obtain its own connection.
    deleteByCourseId(courseId, null);
  }

  /** @see blackboard.persist.course.CourseMembershipDbPersister#deleteByCourseId(blackboard.persist.Id,java.sql.Connection) */
  public void deleteByCourseId(Id courseId, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      CourseMembershipDAO.get().withConnection(connection).deleteByCourseId(courseId);
    }
    catch(PersistenceRuntimeException e)
    {
      if(e.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)e.getCause();
      }

      throw new PersistenceException(e);
    }
  }

  @Override
  public void deleteByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException
  {
    deleteByBatchUID(batchUID, null);
  }

  @Override
  public void deleteByBatchUID(String batchUID, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Removes the membership rows that match the given batch UID.
      CourseMembershipDAO.get().withConnection(connection).deleteByBatchUID(batchUID);
    }
    catch(PersistenceRuntimeException pre)
    {
      if(pre.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)pre.getCause();
      }

      throw new PersistenceException(pre);
    }
  }

  /**
   * Deletes the course membership for the given course id and user id.
   *
   * @param courseId
   *          the id of the course to delete the membership from
   * @param userId
   *          the id of the user to delete from the course
   * @throws KeyNotFoundException
   *           if the course or user does not exist
   * @throws PersistenceException
   *           if an unexpected error occurred during persistence
   */
  public void deleteByCourseIdAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseIdAndUserId(courseId, userId, null);
  }

  /**
   * Deletes the course membership for the given course id and user id.
   *
   * @param courseId
   *          the id of the course to delete the membership from
   * @param userId
   *          the id of the user to delete from the course
   * @param connection
   *          the connection to use or null
   * @throws KeyNotFoundException
   *           if the course or user does not exist
   * @throws PersistenceException
   *           if an unexpected error occurred during persistence
   */
  public void deleteByCourseIdAndUserId(Id courseId, Id userId, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      CourseMembershipDAO.get().withConnection(connection).deleteByCourseIdAndUserId(courseId, userId);
    }
    catch(PersistenceRuntimeException e)
    {
      if(e.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)e.getCause();
      }

      throw new PersistenceException(e);
    }
  }

  /**
   * Calls the reposition_course_memberships stored procedure with a membership pk and its new
   * display position.
   */
  private static class RepositionCourseMembershipQuery extends StoredProcedureQuery
  {
    private static final String COURSE_MEMBERSHIP_ID = "course_users_pk1";
    private static final String NEW_POSITION_PARAMETER = "new_position";
    private final Id _membershipId;
    private final int _newPosition;

    public RepositionCourseMembershipQuery(Id membershipId, int newPosition)
    {
      super("reposition_course_memberships");
      // Parameters are registered in this order, and marshallParams fills them through
      // getColumnPosition by the same names.
      addInputParameter(COURSE_MEMBERSHIP_ID);
      addInputParameter(NEW_POSITION_PARAMETER);

      _membershipId = membershipId;
      _newPosition = newPosition;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException, PersistenceException
    {
      Bb5Util.setId(stmt, getColumnPosition(COURSE_MEMBERSHIP_ID), _membershipId);
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }
  }

  @Override
  public void reposition(final Id courseMembershipId, final int newPosition) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Runs with this code's own privileges, so the stored procedure call is not limited by the
      // permissions of whatever called this method.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws KeyNotFoundException, PersistenceException
        {
          try
          {
            // Wraps the call in a transaction and passes it a connection, so the overload below
            // takes its non-null branch and cannot loop back here.
            _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction("CourseMembershipDbPersisterImpl.reposition")
            {
              @Override
              public void run(Connection con) throws PersistenceException
              {
                reposition(courseMembershipId, newPosition, con);
              }
            });
          }
          catch(ValidationException e)
          {
            // A validation failure in the transaction is reported as a PersistenceException,
            // because this method does not declare ValidationException.
            throw new PersistenceException(e);
          }
          return null;
        }
      });
    }
    catch(PrivilegedActionException e)
    {
      // doPrivileged wraps checked exceptions; the cause is rethrown as the declared type when it
      // matches, and wrapped in a PersistenceException otherwise.
      Throwable rootCause = e.getCause();

      if(rootCause instanceof KeyNotFoundException)
        throw (KeyNotFoundException)rootCause;

      if(rootCause instanceof PersistenceException)
        throw (PersistenceException)rootCause;

      throw new PersistenceException(e.getCause());
    }
  }

  @Override
  public void reposition(final Id courseMembershipId, final int newPosition, final Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // A null connection starts a new privileged transaction through the two-argument overload; a
    // given connection runs the procedure on it directly.
    if(con == null)
    {
      reposition(courseMembershipId, newPosition);
    }
    else
    {
      RepositionCourseMembershipQuery query = new RepositionCourseMembershipQuery(courseMembershipId, newPosition);

      runQuery(query, con);
    }
  }
}
