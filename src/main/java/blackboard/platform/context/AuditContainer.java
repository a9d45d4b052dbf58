package blackboard.platform.context;

import blackboard.persist.Id;

/**
 * A request's Audit Container contains the authenticated user's Id along with their IP Address.
 */
public interface AuditContainer
{
  /**
   * Returns the Id of the logged in user, returns <code>User.ANONYMOUS_ID</code> if there is
   * no current user logged in.
   * @return Id of the logged in user.
   */
  Id getModifierId();

  /**
   * Returns the IP Address of the connection attempt.
   * @return The IP Address of a connection attempt.
   */
  String getModifierIPAddress();
}
