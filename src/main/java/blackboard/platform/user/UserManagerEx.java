/*
 * Contract only: every method declares PersistenceException, and no behaviour is fixed here beyond
 * the signatures.
 */
package blackboard.platform.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserSearch;

import java.util.List;

/**
 * Internal user operations beyond {@link UserManager}: saving with roles, unrestricted search and
 * row-status-free loading and removal.
 */
public interface UserManagerEx extends UserManager
{
  public List<User> removeUsers(List<Id> listToRemove, boolean ignoreRowStatus) throws PersistenceException;

  public User loadUserByUserIdIgnoreRowStatus(Id userId) throws PersistenceException;

  /**
   * The only method that also declares ValidationException; it returns the saved user's Id.
   */
  public Id saveUser(User user, String[] portalRoles, String[] systemRoles, boolean isInsert) throws PersistenceException, ValidationException;

  public List<User> executeSearch(UserSearch userSearch) throws PersistenceException;

  /**
   * Returns an int count for the same kind of UserSearch that executeSearch runs.
   */
  public int executeSearchCount(UserSearch userSearch) throws PersistenceException;
}
