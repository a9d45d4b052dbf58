/*
 * Reads list definition records on a caller-supplied connection: one by id, all of them, or those
 * matching a ListDefinitionSearch. It also loads the work contexts a definition is mapped to and
 * counts recipients for several definitions. Default.getInstance fetches the implementation
 * registered under TYPE from the database persistence manager.
 */
package blackboard.platform.listmanager.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.ListDefinitionMemberCount;
import blackboard.platform.listmanager.service.impl.ListDefRecord;
import blackboard.platform.listmanager.service.impl.ListDefinitionSearch;
import blackboard.platform.workctx.WorkContextInfo;

import java.sql.Connection;
import java.util.List;

public interface ListDefRecordDbLoader extends Loader
{
  public static final String TYPE = "ListDefRecordDbLoader";

  ListDefRecord loadById(Id id, Connection con) throws PersistenceException;

  List<ListDefRecord> loadAll(Connection con) throws PersistenceException;

  List<ListDefRecord> loadBySearch(ListDefinitionSearch search, Connection con) throws PersistenceException;

  List<WorkContextInfo> loadAssociatedWorkContexts(Id listDefinitionId, Connection con) throws PersistenceException;

  /**
   * Counts recipients for a batch of definition ids in one call and, unlike the other methods,
   * takes no connection.
   */
  List<ListDefinitionMemberCount> getNumberOfRecipients(List<Id> lDIdList,
      DeployableInstrument.DuplicationTolerance scrubbingLevel,
      DeployableInstrument.DeploymentOptions[] deploymentOptions) throws PersistenceException;

  public static final class Default
  {
    public static ListDefRecordDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Each call repeats the lookup, and the cast throws ClassCastException if the registered
      // loader is of another type.
      return (ListDefRecordDbLoader) pm.getLoader(TYPE);
    }
  }
}
