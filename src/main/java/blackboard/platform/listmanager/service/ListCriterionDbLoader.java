/*
 * Read contract for the criteria of one list definition, with a Default helper that returns the
 * implementation registered under TYPE. AdvancedListDefinition uses it to load its criteria on
 * first use.
 */
package blackboard.platform.listmanager.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.listmanager.ListCriterion;

import java.sql.Connection;
import java.util.List;

public interface ListCriterionDbLoader extends Loader
{
  public static final String TYPE = "ListCriterionDbLoader";

  /**
   * Declares no checked exception; only getInstance can throw PersistenceException, which
   * AdvancedListDefinition wraps.
   */
  List<ListCriterion> loadByListDefinitionId(Id id, Connection conn);

  public static final class Default
  {
    public static ListCriterionDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ListCriterionDbLoader) pm.getLoader(TYPE);
    }
  }
}
