/*
 * Saves, deletes and reorders discussion-board conferences in the database, using the
 * property-to-column bindings in ConferenceDbMap.MAP. Each public operation without a Connection
 * argument forwards to its Connection overload with null. Each persist or delete overload checks
 * the matching PersistPermission before it hands a query to the base persister. The deletes differ
 * only in the map property they filter on: id, CourseId or GroupId. Repositioning without a
 * connection opens a privileged database transaction and re-enters the Connection overload inside
 * it, which runs the reposition_conference_main stored procedure, while group names are updated
 * through a named external modification query rather than the map.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Conference;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class is the database implementation for the persistence of a 
 * conference.
 */
public class ConferenceDbPersisterImpl extends NewBaseDbPersister<Conference> implements ConferenceDbPersister
{
  /* (non-Javadoc)
   * @see blackboard.persist.BaseDbPersister#init(blackboard.persist.BbPersistenceManager, blackboard.base.AppVersion)
   */
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    // Only delegates to the base persister; there is no conference-specific setup.
    super.init(pm, appVersion);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#persist(blackboard.data.discussionboard.Conference)
   */
  @Override
  @SuppressWarnings("deprecation")
  public void persist(Conference conf) throws ValidationException,
                                              PersistenceException
  {
    // Forwards with a null connection; the permission check happens in the Connection overload, so
    // this path is checked as well.
    persist(conf, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#persist(blackboard.data.discussionboard.Conference,java.sql.Connection)
   */
  @Override
  public void persist(Conference conf, Connection conn)
      throws ValidationException, PersistenceException
  {
    // Throws before any database work if the caller lacks the conference persist permission.
    SecurityUtil.checkPermission(_persistPermission);
    // The base persister writes conf's properties as bound in ConferenceDbMap.MAP, using conn.
    super.doPersist(ConferenceDbMap.MAP, conf, conn);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  @SuppressWarnings("deprecation")
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#deleteById(blackboard.persist.Id,java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException,
                                                       PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    // The delete query is built from the same map, and its single parameter names the map property
    // whose value selects the rows to remove.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ConferenceDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  /**
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#deleteByOwnerId(blackboard.persist.Id)
   * @deprecated {@link #deleteByCourseId(Id)} or {@link #deleteByGroupId(Id)}
   */
  @Override
  @Deprecated
  public void deleteByOwnerId(Id ownerId) throws KeyNotFoundException,
                                                 PersistenceException
  {
    deleteByOwnerId(ownerId, null);
  }

  /**
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#deleteByOwnerId(blackboard.persist.Id,java.sql.Connection)
   * @deprecated {@link #deleteByCourseId(Id, Connection)} or {@link #deleteByGroupId(Id, Connection)}
   */
  @Override
  @Deprecated
  public void deleteByOwnerId(Id ownerId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // The owner may be a course or a group; its data type tells which key the conferences are
    // deleted under.
    if (ownerId != null && Group.DATA_TYPE.equals(ownerId.getDataType()))
      deleteByGroupId(ownerId, con);
    else
      deleteByCourseId(ownerId, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#deleteByCourseId(blackboard.persist.Id)
   */
  @Override
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException,
                                           PersistenceException
  {
    deleteByCourseId(courseId, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#deleteByCourseId(blackboard.persist.Id,java.sql.Connection)
   */
  @Override
  public void deleteByCourseId(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(ConferenceDbMap.MAP);
    // Selects conferences by their CourseId property, rather than by the single conference key
    // that deleteById uses.
    query.addParameter("CourseId", courseId);
    super.runQuery(query, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#deleteByGroupId(blackboard.persist.Id)
   */
  @Override
  public void deleteByGroupId(Id groupId) throws KeyNotFoundException,
                                           PersistenceException
  {
    deleteByGroupId(groupId, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#deleteByGroupId(blackboard.persist.Id,java.sql.Connection)
   */
  @Override
  public void deleteByGroupId(Id groupId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(ConferenceDbMap.MAP);
    // Same delete query as above, this time keyed by the GroupId property.
    query.addParameter("GroupId", groupId);
    super.runQuery(query, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#reposition(blackboard.persist.Id, int)
   */
  @Override
  public void reposition(final Id confId, final int newPosition)
    throws KeyNotFoundException, PersistenceException
  {
    try {
      // doPrivileged runs the transaction with this code's own permissions, and any checked
      // exception thrown inside comes back wrapped in PrivilegedActionException, which is
      // unwrapped below.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        public Object run() throws KeyNotFoundException, PersistenceException {
          try {
            // performTransaction hands a Connection to the DatabaseTransaction, and re-entering
            // the three-argument overload with it takes the stored-procedure branch, so the move
            // runs inside that transaction.
            _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction("ConferenceDbPersisterImpl.reposition") {
              @Override
              public void run(Connection con) throws PersistenceException {
                ConferenceDbPersisterImpl.this.reposition(confId, newPosition, con);
              }
            });
          } catch (ValidationException e) {
            // performTransaction can throw ValidationException, which this method does not
            // declare, so it is wrapped in a PersistenceException.
            throw new PersistenceException(e);
          }
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      // KeyNotFoundException is tested first so that it is rethrown with its own type; any cause
      // that is neither of the two declared types is wrapped in a PersistenceException.
      Throwable rootCause = e.getCause();
      if(rootCause instanceof KeyNotFoundException)
        throw (KeyNotFoundException)rootCause;
      else if(rootCause instanceof PersistenceException)
        throw (PersistenceException)rootCause;
      else
      {
        throw new PersistenceException(e.getCause());
      }
    }
  }
  
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#reposition(blackboard.persist.Id, int, java.sql.Connection)
   */
  @Override
  public void reposition(Id confId, int newPosition, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // A null connection means the caller has no transaction, so the two-argument form opens one;
    // otherwise the procedure runs on the connection that was given.
    if (con == null)
      reposition(confId, newPosition);
    else {
      RepositionConferenceQuery query = new RepositionConferenceQuery(confId, newPosition);
      runQuery(query, con);
    }
  }
  
  /**
   * Wraps a single call of the reposition_conference_main stored procedure, binding the conference
   * key and the target position.
   */
  private static class RepositionConferenceQuery extends StoredProcedureQuery
  {
    private static final String CONFERENCE_ID_PARAMETER = "confmain_pk1";
    private static final String NEW_POSITION_PARAMETER = "new_position";
    
    private final Id _confId;
    private final int _newPosition;
    
    public RepositionConferenceQuery(Id confId, int newPosition)
    {
      super("reposition_conference_main");
      // Parameters are registered in this order, and marshallParams finds each one by name through
      // getColumnPosition, so the names used here and there must match.
      addInputParameter(CONFERENCE_ID_PARAMETER);
      addInputParameter(NEW_POSITION_PARAMETER);
      _confId = confId;
      _newPosition = newPosition;
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.StoredProcedureQuery#marshallParams(java.sql.CallableStatement)
     */
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Bb5Util binds the Id and DbUtil binds the int, each at the position registered in the
      // constructor.
      Bb5Util.setId(stmt, getColumnPosition(CONFERENCE_ID_PARAMETER), _confId);
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }
  }


  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceDbPersister#syncGroupName(blackboard.persist.Id, java.lang.String)
   */
  @Override
  public void syncGroupName(Id groupId, String groupName)
      throws PersistenceException
  {
    // The SQL lives in the external query stored under this path, not in ConferenceDbMap, and the
    // named values groupId and groupName set below must match the names that query expects.
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("discussionboard/conference/update_group_name");
    query.setValue("groupId", groupId);
    query.setValue("groupName", new StringWrapper(groupName, true));
    
    // Runs through the persistence manager without a caller connection and without a permission
    // check, unlike persist and the deletes.
    _pm.runDbQuery(query);
  }

  /**
   * Checked by the Connection form of persist, which both persist overloads reach.
   */
  private final PersistPermission _persistPermission = new PersistPermission("Conference", "persist");

  /**
   * Checked by deleteById, deleteByCourseId and deleteByGroupId in their Connection forms;
   * deleteByOwnerId reaches it through the last two.
   */
  private final PersistPermission _deletePermission = new PersistPermission("Conference", "delete");
  }
