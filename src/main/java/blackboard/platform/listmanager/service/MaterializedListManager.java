/*
 * Front for materialized lists: it loads them by id, name or parent definition, saves and deletes
 * them, checks their dependencies and counts recipients. Methods take the caller's connection
 * where they touch one, and none declares a checked exception except getNumberOfRecipients.
 */
package blackboard.platform.listmanager.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.MaterializedListMemberCount;

import java.sql.Connection;
import java.util.List;

/**
 * Service for materialized lists; failures come back as {@link ListManagementException}.
 */
public interface MaterializedListManager
{
  /**
   * What still uses a materialized list, and so keeps it from being deleted.
   */
  enum MLDependencyType
  {
    /**
     * NONE means nothing found holds the list; the other two values name the kind of use that
     * does.
     */
    NONE, DEPLOYMENT, RESPONSE
  }

  MaterializedList loadById(Id id, Connection conn);

  void deleteById(Id id, Connection conn);

  void persist(MaterializedList materializedList, Connection conn);

  /**
   * Overload without the withRecipientCount flag; the other form lets callers choose whether
   * recipient counts come back.
   */
  List<MaterializedList> loadByListDefinitionId(Id id, MaterializedListSearch search, Connection conn);

  List<MaterializedList> loadByListDefinitionId(Id id, MaterializedListSearch search, boolean withRecipientCount, Connection conn);

  MaterializedList loadByName(Id listDefinitionId, String name, boolean withRecipientCount, Connection conn);

  MLDependencyType checkDependencies(Id mLId, Connection con);

  List<MaterializedListMemberCount> getNumberOfRecipients(List<Id> mLIdList,
      DeployableInstrument.DuplicationTolerance scrubbingLevel,
      DeployableInstrument.DeploymentOptions[] deploymentOptions) throws PersistenceException;
}
