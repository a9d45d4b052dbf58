/*
 * Declares reads of system roles: a single row by Id, by identifier string or by User.SystemRole,
 * and a list of the roles flagged removable.
 */
package blackboard.platform.security.persist;

import blackboard.data.user.User;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.SystemRole;

import java.util.List;

/**
 * Loads the system (institution-wide) roles of table system_roles.
 */
public interface SystemRoleDbLoader extends Loader
{
  String TYPE = "SystemRoleDbLoader";
  DbLoaderFactory<SystemRoleDbLoader> Default = DbLoaderFactory.newInstance(SystemRoleDbLoader.class, TYPE);

  SystemRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

  SystemRole loadByIdentifier(String identifier) throws KeyNotFoundException, PersistenceException;

  SystemRole loadBySystemRole(User.SystemRole role) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the single-row lookups, this list lookup declares only PersistenceException.
   */
  List<SystemRole> loadRemovable() throws PersistenceException;
}
