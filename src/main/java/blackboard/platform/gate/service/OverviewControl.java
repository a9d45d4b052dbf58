package blackboard.platform.gate.service;

import blackboard.persist.Id;
import blackboard.platform.gate.OverviewModule;

import java.util.Collection;

/**
 * Read-only access to the overview modules, looked up per user.
 */
public interface OverviewControl {


    /**
     * Gets the overview modules for a given user id
     * @param userId
     * @return the collection of overview modules
     */
    Collection<OverviewModule> getOverviewModules(Id userId);


}
