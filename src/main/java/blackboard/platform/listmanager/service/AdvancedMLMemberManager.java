package blackboard.platform.listmanager.service;

import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.AdvancedListDefinition;

/**
 * Member manager of advanced lists, whose members are chosen by criteria.
 */
public interface AdvancedMLMemberManager extends MaterializedListMemberManager
{
  /**
   * @return the number of members the list's criteria select now.
   */
  Integer countMembers(AdvancedListDefinition list, DeployableInstrument.DuplicationTolerance scrubbingLevel,
      DeployableInstrument.DeploymentOptions[] deploymentOptions) throws PersistenceException;
}
