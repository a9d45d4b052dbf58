/*
 * Declares saving and deleting course roles, each in a form that takes a JDBC connection from the
 * caller and a form that does not. Callers obtain the implementation through the shared Default
 * factory, which is keyed by this interface's class and TYPE.
 */
package blackboard.platform.security.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.security.CourseRole;

import java.sql.Connection;

/**
 * Saves and deletes course roles.
 */
public interface CourseRoleDbPersister extends Persister
{
  String TYPE = "CourseRoleDbPersister";
  DbPersisterFactory<CourseRoleDbPersister> Default = DbPersisterFactory.newInstance(CourseRoleDbPersister.class, TYPE);

  /**
   * The overloads without a Connection leave obtaining a connection to the implementation.
   */
  void persist(CourseRole target) throws ValidationException, PersistenceException;

  void persist(CourseRole target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
