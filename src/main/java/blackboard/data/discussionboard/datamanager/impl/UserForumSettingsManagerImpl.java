/*
 * Stores and reads per-user forum settings, mostly by handing calls to the settings loaders and
 * persister. Saving with a previous copy fires a subscribe or unsubscribe forum event when the
 * subscribed indicator changes. update inserts a settings row or changes the forum role on an
 * existing one, and it reports what it did as a Status.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.data.discussionboard.datamanager.UserForumSettingsManagerEx;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserForumSettingsDbLoader;
import blackboard.persist.discussionboard.UserForumSettingsDbLoaderEx;
import blackboard.persist.discussionboard.UserForumSettingsDbPersister;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserForumSettingsManagerImpl implements UserForumSettingsManagerEx
{
  public UserForumSettingsManagerImpl()
  {
  }

  /**
   * Persists only; this overload fires no subscription events.
   */
  @Override
  public void save(UserForumSettings ufs) throws PersistenceException, ValidationException
  {
    UserForumSettingsDbPersister.Default.getInstance().persist(ufs);
  }
  
  @Override
  public void save(UserForumSettings newUfs, UserForumSettings oldUfs) throws PersistenceException, ValidationException
  {
    // The new settings are persisted before any event fires. No event fires when oldUfs is null or
    // the indicator is unchanged. The course id comes from the current request context.
    save(newUfs);
    
    if (oldUfs != null && !newUfs.getSubscribedInd().equals(oldUfs.getSubscribedInd()))
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      
      Forum forum = ForumManagerImpl.getInstance().loadById(newUfs.getForumId());
      
      // the subscribed indicator changed, so fire the matching subscription event
      if("Y".equals(newUfs.getSubscribedInd()))
      {
        ForumEventManager.Factory.getInstance().processForumSubscribed(newUfs.getUserId(), ctx.getCourseId(), forum);
      }
      else
      {
        ForumEventManager.Factory.getInstance().processForumUnsubscribed(newUfs.getUserId(), ctx.getCourseId(), forum);
      }
    }
  }
  
  @Override
  public List<UserForumSettings> loadAllByForumId(Id forum_id) throws PersistenceException
  {
    return UserForumSettingsDbLoader.Default.getInstance().loadByForumId(forum_id);
  }
  
  @Override
  public Map<String, UserForumSettings.ForumRole> loadForumRoleHashByForumId(Id forum_id) throws PersistenceException
  {
    Map<String, UserForumSettings.ForumRole> map = new HashMap<String, UserForumSettings.ForumRole>();
    List<UserForumSettings> list = loadAllByForumId(forum_id);
    for (UserForumSettings ufs : list)
    {
      // Keyed by user name, so if two settings rows share a user name, the later one in the list
      // wins.
      map.put(ufs.getUser().getUserName(), ufs.getForumRole());
    }
    return map;
  }
  
  @Override
  public UserForumSettings loadByForumAndUserId(Id forum_id, Id user_id) throws KeyNotFoundException, PersistenceException
  {
    return UserForumSettingsDbLoader.Default.getInstance().loadByForumIdAndUserId(forum_id, user_id);
  }
  
  @Override
  public UserForumSettingsManagerEx.Status update(Id user_id, Id forum_id, UserForumSettings.ForumRole newForumRole) throws PersistenceException, ValidationException
  {
    // Starts as Update. It becomes Insert when no row exists and None when the stored role already
    // equals the new one. For example, an existing MANAGER role updated to MANAGER returns None
    // and writes nothing.
    UserForumSettingsManagerEx.Status stat = UserForumSettingsManagerEx.Status.Update;
    
    UserForumSettingsManagerImpl ufsMgrImpl = new UserForumSettingsManagerImpl();
    UserForumSettings ufs;
    try {
      ufs = ufsMgrImpl.loadByForumAndUserId(forum_id, user_id);
    } catch (KeyNotFoundException e)
    {
      // A fresh settings object gets only user, forum and role set before it is saved below.
      ufs = new UserForumSettings();
      stat = UserForumSettingsManagerEx.Status.Insert;
    }
    if (!stat.equals(UserForumSettingsManagerEx.Status.Insert))
    {
      UserForumSettings.ForumRole oldRole = ufs.getForumRole();
      if (oldRole.equals(newForumRole))
      {
        stat = UserForumSettingsManagerEx.Status.None;
      }
    }
    if (stat.equals(UserForumSettingsManagerEx.Status.Insert) || stat.equals(UserForumSettingsManagerEx.Status.Update))
    {
      ufs.setUserId(user_id);
      ufs.setForumId(forum_id);
      ufs.setForumRole(newForumRole);
      ufsMgrImpl.save(ufs);
    }
    return stat;
  }

  @Override
  public Collection<Id> getBlockedForums(Id user_id)
  {
    Collection<Id> forumIds = null;
    try
    {
      forumIds = UserForumSettingsDbLoader.Default.getInstance().loadBlockedForumIdsByUserId(user_id);
    }
    catch (PersistenceException e)
    {
      // On failure the error is logged and null is returned, so callers must handle null rather
      // than an empty collection.
      LogServiceFactory.getInstance().logError("Failed to load blocked forum ids", e);
    }
    return forumIds;
  }

  @Override
  public List<UserForumSettings> loadUserForumSettingsBySelectQuery(SelectQuery query) throws PersistenceException, ValidationException
  {
    return UserForumSettingsDbLoaderEx.Default.getInstance().loadBySelectQuery(query);
  }

  @Override
  public Long loadCountOfUserForumSettingsByForum(Id forumId) throws PersistenceException, ValidationException
  {
    return UserForumSettingsDbLoader.Default.getInstance().loadCountByForum(forumId);
  }
}
