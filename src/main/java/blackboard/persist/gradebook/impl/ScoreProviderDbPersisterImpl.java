/*
 * Saves and deletes ScoreProvider records through the ScoreProviderDbMap mapping. Every write
 * first checks a permission object named for ScoreProvider, "persist" for saves and "delete" for
 * deletes. The overloads without a Connection pass null to the two-argument forms, so each check
 * and database call is written only once.
 */
package blackboard.persist.gradebook.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.ScoreProvider;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.ScoreProviderDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

public class ScoreProviderDbPersisterImpl extends NewBaseDbPersister<ScoreProvider> implements ScoreProviderDbPersister
{
  /**
   * Both permission objects are built once per persister instance and reused on every call rather
   * than rebuilt for each write.
   */
  private final PersistPermission _persistPermission = new PersistPermission("ScoreProvider", "persist");
  private final PersistPermission _deletePermission = new PersistPermission("ScoreProvider", "delete");
  
  public ScoreProviderDbPersisterImpl()
  {

  }

  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }

  public void persist(ScoreProvider scoreProvider) throws ValidationException, PersistenceException
  {
    persist(scoreProvider, null);
  }

  public void persist(ScoreProvider scoreProvider, Connection con)
      throws ValidationException, PersistenceException
  {
    // The permission check comes before doPersist, so it is reached before any database work is
    // started.
    SecurityUtil.checkPermission(_persistPermission);
    super.doPersist(ScoreProviderDbMap.MAP, scoreProvider, con);
  }

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    // Deletion runs a delete procedure query built from the same mapping, with the record's id
    // bound to the parameter named "id".
    DeleteProcedureQuery query = new DeleteProcedureQuery(ScoreProviderDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }
}
