package blackboard.platform.listmanager.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.MaterializedListMember;

import java.util.List;

/**
 * Holds the members of the materialized lists of one list type; the type key of a list names the
 * extension that implements it.
 */
public interface MaterializedListMemberManager
{
  /**
   * The list is identified only by matListId. The duplication tolerance and deployment options are
   * passed to the list type's implementation.
   */
  List<MaterializedListMember> getMembers(Id matListId, DeployableInstrument.DuplicationTolerance scrubbingLevel,
      DeployableInstrument.DeploymentOptions[] deploymentOptions) throws PersistenceException;
}
