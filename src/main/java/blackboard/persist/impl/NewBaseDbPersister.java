package blackboard.persist.impl;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

/**
 * Base persister for entities of the given type, choosing between insert and update
 * and checking the configured permissions.
 */
public abstract class NewBaseDbPersister<E> extends AbstractBaseDbPersister
{
  public NewBaseDbPersister()
  {
    super();
  }

  public NewBaseDbPersister(boolean useInsertProcedure)
  {
    super(useInsertProcedure);
  }

  public void doPersist(DbObjectMap map, E target, Connection con) throws ValidationException, PersistenceException
  {
    // Assume that all BbObjects require validation prior to persist.
    if (target instanceof BbObject)
    {
      ((BbObject) target).validate();
    }

    // Insert versus update is decided by PersistUtil, and each path checks only its own permission
    // when one is set.
    if (PersistUtil.willRequireInsert(_pm.getContainer(), target, map))
    {
      if (_createPermission != null)
      {
        SecurityUtil.checkPermission(_createPermission);
      }

      doInsert(map, target, con);

      // After an insert the target must hold a valid id; otherwise the insert counts as failed
      // even though the query ran.
      if (!_pm.getContainer().isValidId((Id) map.getTargetValue(target, "id")))
      {
        String errorMsg = buildString("db.persist.err.id.unset");
        throw new PersistenceException(errorMsg);
      }
    }
    else
    {
      if (_modifyPermission != null)
      {
        SecurityUtil.checkPermission(_modifyPermission);
      }
      doUpdate(map, target, con);
    }
  }

  protected void doInsert(DbObjectMap map, E target, Connection con) throws KeyNotFoundException, PersistenceException
  {
    Query query;

    if (_useInsertProcedure)
    {
      query = new InsertProcedureQuery(map, target);
    }
    else
    {
      query = new InsertQuery(map, target);
    }

    runQuery(query, con);
  }

  /**
   * Executes the {@link UpdateQuery} method. Subclasses may override to add special
   * update executions.
   *
   * @exception KeyNotFoundException
   * @exception PersistenceException
   */
  protected void doUpdate(DbObjectMap map, E target, Connection con) throws KeyNotFoundException, PersistenceException
  {
    UpdateQuery query = new UpdateQuery(map, target);

    runQuery(query, con);
  }
}
