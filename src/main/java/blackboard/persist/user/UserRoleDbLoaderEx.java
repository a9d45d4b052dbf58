/*
 * Adds a lookup of a user role by user id and portal role id that ignores row status, with and
 * without a Connection. It also exposes a DbLoaderFactory under the UserRoleDbLoader key.
 */
package blackboard.persist.user;

import blackboard.data.user.UserRole;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

public abstract interface UserRoleDbLoaderEx extends UserRoleDbLoader
{
  /**
   * Because a field obscures a type of the same name, UserRoleDbLoaderEx.Default resolves to this
   * factory rather than the inherited nested class.
   */
  public static final DbLoaderFactory<UserRoleDbLoaderEx> Default = DbLoaderFactory.newInstance(UserRoleDbLoaderEx.class, "UserRoleDbLoader");

  public abstract UserRole loadByUserIdAndPortalRoleIdIgnoreRowStatus(Id userId, Id portalRoleId)
    throws KeyNotFoundException, PersistenceException;

  public abstract UserRole loadByUserIdAndPortalRoleIdIgnoreRowStatus(Id userId, Id portalRoleId, Connection con)
    throws KeyNotFoundException, PersistenceException;
}
