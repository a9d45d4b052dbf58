package blackboard.platform.listmanager;

import blackboard.persist.Id;

/**
 * A member of a {@link MaterializedList}.
 */
public interface MaterializedListMember
{
  /**
   * The id of the materialized list the member belongs to.
   */
  Id getMLId();
}
