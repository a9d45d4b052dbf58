package blackboard.platform.workctx;

import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Names the table of users' memberships in work contexts, and its user and work context
 * attributes, for queries limited to the work contexts a user belongs to.
 */
public interface WorkContextMembershipConfiguration
{
  public DbObjectMap getWorkContextMembershipDbMap();

  /**
   * Attribute names within the membership map, used to match the user and the work context.
   */
  public String getMembershipDefUserIdValue();

  public String getMembershipDefWorkContextIdValue();
}
