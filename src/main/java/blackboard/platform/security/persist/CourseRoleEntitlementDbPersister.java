/*
 * Declares how a grant linking a course role to an entitlement is saved or deleted. The overloads
 * that take a Connection let the call run on a connection the caller already holds.
 */
package blackboard.platform.security.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.security.RoleEntitlement;

import java.sql.Connection;

/**
 * Saves and deletes course role entitlement grants.
 */
public interface CourseRoleEntitlementDbPersister extends Persister
{
  String TYPE = "CourseRoleEntitlementDbPersister";
  /**
   * Callers get the implementation from this factory rather than constructing it; TYPE is the key
   * passed along with the interface class.
   */
  DbPersisterFactory<CourseRoleEntitlementDbPersister> Default = DbPersisterFactory.newInstance(CourseRoleEntitlementDbPersister.class, TYPE);

  void persist(RoleEntitlement target) throws ValidationException, PersistenceException;

  void persist(RoleEntitlement target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
