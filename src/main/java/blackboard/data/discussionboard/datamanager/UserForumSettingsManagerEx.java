/*
 * Extends the public settings contract with an update that reports its outcome as a Status,
 * query-driven and count loads, and a lookup of the forums blocked for an owner.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.util.lang.Prerelease;

import java.util.Collection;
import java.util.List;

@Prerelease
public interface UserForumSettingsManagerEx extends UserForumSettingsManager
{

  /**
   * Returns a Status so the caller learns whether the call resulted in an update, an insert or
   * neither.
   */
  public Status update(Id forumId, Id userId, UserForumSettings.ForumRole forumRole) throws PersistenceException,
      ValidationException;

  
  /**
   * The values list the stored strings in the same order as the constants Update, Insert and None.
   */
  @EnumValueMapping(values ={"UPDATE", "INSERT", "NONE"})
  public static enum Status {
    Update, Insert, None;
  }
  
  /**
   * Loads the UserForumSettings matching the given query.
   */
  public List<UserForumSettings> loadUserForumSettingsBySelectQuery(final SelectQuery selectQuery)
    throws PersistenceException, ValidationException;
  
  public Long loadCountOfUserForumSettingsByForum(Id forumId) throws PersistenceException, ValidationException;
  
  /**
   * Returns the ids of the forums that are blocked for the given owner.
   */
  public Collection<Id> getBlockedForums(Id ownerId);
  
}
