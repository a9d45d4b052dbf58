/*
 * Read contract for the values of one list criterion. Its Default helper fetches the
 * implementation registered under TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.listmanager.CriterionValue;

import java.sql.Connection;
import java.util.List;

public interface CriterionValueDbLoader extends Loader
{
  /**
   * Key under which the database persistence manager registers the implementation; Default passes
   * it to getLoader.
   */
  public static final String TYPE = "CriterionValueDbLoader";

  List<CriterionValue> loadByListCriterionId(Id id, Connection conn);

  public static final class Default
  {
    public static CriterionValueDbLoader getInstance() throws PersistenceException
    {
      // Nothing is cached here: each call goes back to the persistence service for its database
      // manager.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (CriterionValueDbLoader) pm.getLoader(TYPE);
    }
  }
}
