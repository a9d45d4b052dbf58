/*
 * Front for list definitions and their criteria. It loads, searches, copies and deletes
 * definitions, saves advanced and e-mail lists together with their work-context changes, and saves
 * or deletes single criteria. Methods take the caller's connection, and none declares a checked
 * exception except getNumberOfRecipients.
 */
package blackboard.platform.listmanager.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.AdvancedListDefinition;
import blackboard.platform.listmanager.EMailList;
import blackboard.platform.listmanager.ListCriterion;
import blackboard.platform.listmanager.ListDefinition;
import blackboard.platform.listmanager.ListDefinitionMemberCount;
import blackboard.platform.listmanager.service.impl.ListDefinitionSearch;
import blackboard.platform.workctx.WorkContextInfo;

import java.sql.Connection;
import java.util.List;

/**
 * Service for list definitions and their criteria; failures come back as
 * {@link ListManagementException}.
 */
public interface ListDefinitionManager
{
  ListDefinition loadById(Id id, Connection conn);

  List<ListDefinition> loadAll(Connection conn);

  List<ListDefinition> loadBySearch(ListDefinitionSearch search, Connection conn);

  void deleteById(Id id, Connection conn);

  ListDefinition copy(Id id, Connection conn);

  void addWorkContextMapping(Id listDefinitionId, List<Id> workContextIds, Connection conn);

  void removeWorkContextMapping(Id listDefinitionId, List<Id> workContextIds, Connection conn);

  List<WorkContextInfo> loadAssociatedWorkContexts(Id listDefinitionId, Connection conn);

  /**
   * Takes the work-context ids to drop and to add as two lists beside the definition, so one call
   * can save the list and change its mappings; the flag tells whether the recipient type changed.
   */
  void persistAdvancedList(AdvancedListDefinition advancedList, List<Id> workContextsToRemove, List<Id> workContextsToAdd,
      boolean hasRecipientTypeChanged, Connection conn);

  void persistEmailList(EMailList eMailList, List<Id> workContextsToRemove, List<Id> workContextsToAdd, Connection conn);

  /**
   * The criterion's values arrive as a separate string array rather than on the criterion itself.
   */
  void persistCriterion(ListCriterion criterion, String[] criterionValues, Connection con);

  void deleteCriterion(Id listDefId, Id criterionId, Connection con);

  List<ListDefinitionMemberCount> getNumberOfRecipients(List<Id> lDIdList,
      DeployableInstrument.DuplicationTolerance scrubbingLevel,
      DeployableInstrument.DeploymentOptions[] deploymentOptions) throws PersistenceException;
}
