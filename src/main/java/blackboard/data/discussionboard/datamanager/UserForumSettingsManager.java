/*
 * Declares the public contract for storing and reading per-user forum settings, either one user's
 * settings in a forum or all settings of a forum, plus a String-keyed map of ForumRole values for
 * a forum.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.util.List;
import java.util.Map;

/**
 * Saves and loads UserForumSettings.
 */
@PublicAPI
@Prerelease
public interface UserForumSettingsManager
{
  public void save(UserForumSettings uis) throws PersistenceException, ValidationException;
  
  /**
   * Overload that takes a second UserForumSettings alongside the first in one call.
   */
  public void save(UserForumSettings uis, UserForumSettings otherUserIs) throws PersistenceException, ValidationException;

  public List<UserForumSettings> loadAllByForumId(Id forumId) throws PersistenceException;
  
  public Map<String, UserForumSettings.ForumRole> loadForumRoleHashByForumId(Id forumId) throws PersistenceException;

  /**
   * Declares KeyNotFoundException besides PersistenceException, unlike the other loads in this
   * interface.
   */
  public UserForumSettings loadByForumAndUserId(Id forumId, Id userId) throws KeyNotFoundException,
      PersistenceException;

}
