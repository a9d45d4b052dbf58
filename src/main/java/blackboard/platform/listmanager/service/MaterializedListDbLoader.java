/*
 * Reads materialized lists on a caller-supplied connection: by id, by parent definition with an
 * optional search, or by name within a definition. It can also count recipients or report what
 * depends on a list. Default.getInstance fetches the implementation registered under TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.MaterializedListMemberCount;

import java.sql.Connection;
import java.util.List;

public interface MaterializedListDbLoader extends Loader
{
  public static final String TYPE = "MaterializedListDbLoader";

  MaterializedList loadById(Id id, Connection con) throws PersistenceException;

  List<MaterializedList> loadByListDefinitionId(Id id, MaterializedListSearch search, boolean withRecipientCount, Connection conn)
      throws PersistenceException;

  MaterializedList loadByName(Id listDefinitionId, String name, boolean withRecipientCount, Connection conn)
      throws PersistenceException;

  /**
   * Unlike the other reads, takes no connection.
   */
  List<MaterializedListMemberCount> getNumberOfRecipients(List<Id> mLIdList,
      DeployableInstrument.DuplicationTolerance scrubbingLevel,
      DeployableInstrument.DeploymentOptions[] deploymentOptions) throws PersistenceException;

  /**
   * Returns which kind of dependency, if any, still holds on the list, as a
   * MaterializedListManager.MLDependencyType.
   */
  MaterializedListManager.MLDependencyType checkDependencies(Id mLId, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static MaterializedListDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Repeats the lookup on every call, and the cast throws ClassCastException if another kind
      // of loader is registered.
      return (MaterializedListDbLoader) pm.getLoader(TYPE);
    }
  }
}
