/*
 * Declares lookups of entitlements by course role, system role, uid, type and role together,
 * plug-in, and entitlement type, plus refreshCache to clear whatever the implementation has
 * cached. Only the plug-in and entitlement-type lookups declare checked persistence exceptions.
 */
package blackboard.platform.security.persist;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SystemRole;

/**
 * Loads entitlements, alone or as granted to a role.
 */
public interface EntitlementDbLoader extends Loader
{
  String TYPE = "EntitlementDbLoader";
  DbLoaderFactory<EntitlementDbLoader> Default = DbLoaderFactory.newInstance(EntitlementDbLoader.class, TYPE);

  void refreshCache();

  Entitlements loadByCourseRole(CourseMembership.Role courseRole);

  Entitlements loadBySystemRole(User.SystemRole systemRole);

  /**
   * The two system-role overloads accept either a User.SystemRole or a loaded SystemRole data
   * object.
   */
  Entitlements loadBySystemRole(SystemRole role);

  Entitlement loadByEntitlementUid(String uid);

  Entitlements loadByTypeAndRole(String type, String role);

  Entitlements loadByTypeAndRole(String type, Id roleId);

  Entitlements loadByPlugInId(Id plugInId) throws KeyNotFoundException, PersistenceException;

  Entitlements loadByEntitlementType(Entitlement.Type type) throws KeyNotFoundException, PersistenceException;
}
