/*
 * Writes, deletes and repositions OutcomeDefinition rows in gradebook_main. Each public operation
 * has two forms. The form without a Connection wraps the work in AccessController.doPrivileged and
 * a DatabaseTransaction whose callback calls the Connection form, and the Connection form runs the
 * actual queries. A null Connection sends the call back to the no-Connection form. After a persist
 * or delete, the course's outcome-definition weights are recomputed on the same connection.
 * Checked exceptions raised inside the privileged block come back wrapped in
 * PrivilegedActionException and are unwrapped to their declared types.
 */
package blackboard.persist.gradebook.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeEventManager;
import blackboard.platform.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

@Deprecated
public class OutcomeDefinitionDbPersisterImpl extends NewBaseDbPersister<OutcomeDefinition> implements
    OutcomeDefinitionDbPersister
{

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // Permissions are prepared under the name OutcomeDefinition, and only after the base class has
    // been initialised.
    initPermissions("OutcomeDefinition");
  }

  @Override
  public void persist(final OutcomeDefinition outcomeDefinition) throws ValidationException, PersistenceException
  {
    try
    {
      // Permission checks made during the database work stop at this class's protection domain
      // instead of walking the whole caller stack.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        @SuppressWarnings("synthetic-access")
        public Object run() throws ValidationException, PersistenceException
        {
          // performTransaction supplies the connection that is handed to the Connection overload,
          // so the write and the weight recomputation share one transaction.
          _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction(
              "OutcomeDefinitionDbPersisterImpl.persist")
          {

            @Override
            @SuppressWarnings("synthetic-access")
            public void run(Connection con) throws PersistenceException, ValidationException
            {
              // The outer instance is named explicitly to reach this class's two-argument persist
              // from inside the anonymous transaction class.
              OutcomeDefinitionDbPersisterImpl.this.persist(outcomeDefinition, con);
            }
          });
          // PrivilegedExceptionAction<Object> requires a return value, and nothing reads it.
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // doPrivileged wraps any checked exception from run. The cause is rethrown as its own type
      // so callers see the declared ValidationException or PersistenceException.
      Throwable rootCause = e.getCause();
      if (rootCause instanceof ValidationException)
      {
        throw (ValidationException) rootCause;
      }
      if (rootCause instanceof PersistenceException)
      {
        throw (PersistenceException) rootCause;
      }
      // Any other checked cause is wrapped in a new PersistenceException, because the method
      // declares only the two types above.
      throw new PersistenceException(e.getCause());
    }
  }

  @Override
  public void persist(OutcomeDefinition outcomeDefinition, Connection con) throws ValidationException,
      PersistenceException
  {
    // A null connection starts over through persist(outcomeDefinition), which opens a transaction
    // and comes back here with a real connection.
    if (con == null)
    {
      persist(outcomeDefinition);
    }
    else
    {
      // persist
      super.doPersist(OutcomeDefinitionDbMap.MAP, outcomeDefinition, con);

      // recalculate weights of the course's OutcomeDefinitions.
      Id courseId = outcomeDefinition.getCourseId();
      // This runs after doPersist on the same connection, so the recomputation sees the new or
      // changed row.
      OutcomeDefinitionCategoryWeightUpdater.recomputeOutcomeDefinitionWeights(courseId, _pm, con);
    }
  }

  @Override
  public void deleteById(final Id id) throws KeyNotFoundException, PersistenceException
  {
    // On this path the permission is checked twice: here, and again in deleteById(id, con) once
    // the transaction calls it.
    SecurityUtil.checkPermission(_deletePermission);
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        @SuppressWarnings("synthetic-access")
        public Object run() throws KeyNotFoundException, PersistenceException
        {
          try
          {
            _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction(
                "OutcomeDefinitionDbPersisterImpl.deleteById")
            {
              @Override
              @SuppressWarnings("synthetic-access")
              public void run(Connection con) throws PersistenceException
              {
                OutcomeDefinitionDbPersisterImpl.this.deleteById(id, con);
              }
            });
          }
          catch (ValidationException e)
          {
            // performTransaction can throw ValidationException, but this run method does not
            // declare it, so it is rethrown as a PersistenceException.
            throw new PersistenceException(e);
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      Throwable rootCause = e.getCause();
      // The unwrapping matches persist, except that KeyNotFoundException is kept as its own type
      // in place of ValidationException.
      if (rootCause instanceof KeyNotFoundException)
      {
        throw (KeyNotFoundException) rootCause;
      }
      if (rootCause instanceof PersistenceException)
      {
        throw (PersistenceException) rootCause;
      }
      throw new PersistenceException(e.getCause());
    }
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    if (con == null)
    {
      // A null connection goes back through deleteById(id), which opens a transaction and
      // re-enters here.
      deleteById(id);
    }
    else
    {
      // The permission is checked here for callers that pass a connection; the no-connection
      // overload checks it against the caller before entering doPrivileged.
      SecurityUtil.checkPermission(_deletePermission);
      // The row is loaded before the delete because its course id is needed afterwards for the
      // weight recomputation.
      OutcomeDefinitionDbLoader odLoader = (OutcomeDefinitionDbLoader) _pm.getLoader("OutcomeDefinitionDbLoader");
      OutcomeDefinition outcomeDefinition = odLoader.loadById(id, con);
      Id courseId = outcomeDefinition.getCourseId();

      try
      {
        // The GradableItem id reuses the same external key string under the GradableItem data
        // type. For example, an id whose external string is _12_1 gives a GradableItem id with
        // that same string.
        Id gradableItemId = Id.generateId(GradableItem.DATA_TYPE, id.toExternalString());
        // The removal event is registered before the delete runs, while the GradableItem row can
        // still be loaded.
        GradeEventManager.Factory.getInstance().registerGradeColumnRemoved(GradableItemDAO.get().loadById(gradableItemId));
      }
      catch (Exception e)
      {
        // failures to announce the removed column are ignored; the row is deleted regardless
      }

      // The delete query is built from the name gradebook_main_rm and the id, and it runs on the
      // caller's connection.
      DeleteByIdQuery query = new DeleteByIdQuery("gradebook_main_rm", id);
      super.runQuery(query, con);

      // recalculate weights of the course's OutcomeDefinitions.
      OutcomeDefinitionCategoryWeightUpdater.recomputeOutcomeDefinitionWeights(courseId, _pm, con);
    }
  }

  @Override
  public void reposition(final Id id, final int newPosition) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // The wrapping mirrors deleteById: a ValidationException from the transaction becomes a
      // PersistenceException, and KeyNotFoundException or PersistenceException is rethrown
      // unwrapped.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        @SuppressWarnings("synthetic-access")
        public Object run() throws KeyNotFoundException, PersistenceException
        {
          try
          {
            _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction(
                "OutcomeDefinitionDbPersisterImpl.reposition")
            {
              @Override
              @SuppressWarnings("synthetic-access")
              public void run(Connection con) throws PersistenceException
              {
                OutcomeDefinitionDbPersisterImpl.this.reposition(id, newPosition, con);
              }
            });
          }
          catch (ValidationException e)
          {
            throw new PersistenceException(e);
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      Throwable rootCause = e.getCause();
      if (rootCause instanceof KeyNotFoundException)
      {
        throw (KeyNotFoundException) rootCause;
      }
      if (rootCause instanceof PersistenceException)
      {
        throw (PersistenceException) rootCause;
      }
      throw new PersistenceException(e.getCause());
    }
  }

  @Override
  public void reposition(Id id, int newPosition, Connection con) throws KeyNotFoundException, PersistenceException
  {
    if (con == null)
    {
      // A null connection goes back through reposition(id, newPosition) to obtain a transaction.
      reposition(id, newPosition);
    }
    else
    {
      // reposition the gradebook_main table row
      RepositionOutcomeDefinitionQuery query = new RepositionOutcomeDefinitionQuery(id, newPosition);
      // The stored procedure performs the move. Unlike persist and delete, no weight recomputation
      // follows it.
      runQuery(query, con);
    }
  }

  /**
   * Inner class that defines the query to reposition one row in the gradebook_main table by calling a proc.
   */
  private static class RepositionOutcomeDefinitionQuery extends StoredProcedureQuery
  {
    /**
     * The constructor registers these parameter names in order, and getColumnPosition maps each
     * name back to its slot when marshallParams binds values.
     */
    private static final String OUTCOME_DEFINITION_ID_PARAMETER = "gradebook_main_pk1";
    private static final String NEW_POSITION_PARAMETER = "new_position";

    private final Id _outcomeDefinitionId;
    private final int _newPosition;

    public RepositionOutcomeDefinitionQuery(Id outcomeDefinitionId, int newPosition)
    {
      // The procedure is reposition_gradebook_main, and its parameters are added id first, new
      // position second.
      super("reposition_gradebook_main");

      addInputParameter(OUTCOME_DEFINITION_ID_PARAMETER);
      addInputParameter(NEW_POSITION_PARAMETER);

      _outcomeDefinitionId = outcomeDefinitionId;
      _newPosition = newPosition;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // The id is bound through Bb5Util at its slot, and newPosition goes unchanged to the next
      // slot; for example, 3 is passed as the integer 3.
      Bb5Util.setId(stmt, getColumnPosition(OUTCOME_DEFINITION_ID_PARAMETER), _outcomeDefinitionId);
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }
  }

}
