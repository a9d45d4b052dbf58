/*
 * Exposes GroupMembershipDAO lookups through the GroupMembershipDbLoader interface, which declares
 * checked persistence exceptions. Each load hands its work to the DAO and passes any
 * PersistenceRuntimeException to convertToCheckedPE. The overloads without a Connection call the
 * Connection overloads with null. Only loadByGroupAndUserId goes through CoreCache, and
 * refreshCache clears the entries filed under this loader's name.
 */
package blackboard.persist.course.impl;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;

import java.sql.Connection;
import java.util.List;

public class GroupMembershipDbLoaderImpl extends NewBaseDbLoader<GroupMembership> implements GroupMembershipDbLoader
{
  @Override
  public GroupMembership loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection; the DAO call below takes no connection.
    return loadById(id, null);
  }

  @Override
  public GroupMembership loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    GroupMembership member = null;
    try
    {
      member = GroupMembershipDAO.get().loadById(id);
    }
    catch (PersistenceRuntimeException pre)
    {
      // Runtime persistence failures are handed to convertToCheckedPE, which matches the checked
      // exceptions this method declares.
      pre.convertToCheckedPE();
    }
    return member;
  }

  @Override
  public BbList<GroupMembership> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  @Override
  public BbList<GroupMembership> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    BbList<GroupMembership> members = null;
    try
    {
      // The DAO's list is wrapped in a new BbList to fit the interface's return type.
      members = new BbList<GroupMembership>(GroupMembershipDAO.get().loadByCourseId(courseId));
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }
    return members;
  }

  @Override
  public BbList<GroupMembership> loadByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException
  {
    return loadByGroupId(groupId, null);
  }

  @Override
  public BbList<GroupMembership> loadByGroupId(Id groupId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    BbList<GroupMembership> members = null;
    try
    {
      members = new BbList<GroupMembership>(GroupMembershipDAO.get().loadByGroupId(groupId));
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }
    return members;
  }

  @Override
  public GroupMembership loadByGroupAndUserId(Id groupId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByGroupAndUserId(groupId, userId, null);
  }

  @Override
  public GroupMembership loadByGroupAndUserId(Id groupId, Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    GroupMembership member = null;

    // The key is made from the loader name, method name, group id and user id, so each group and
    // user pair has its own entry.
    CacheKey ck = new CacheKey("GroupMembershipDbLoader", "loadByGroupAndUserId");
    ck.addParameter(groupId);
    ck.addParameter(userId);

    CoreCache cache = CoreCache.getInstance();
    // A null from getValue counts as a miss, so a stored null leads to a new DAO load.
    member = (GroupMembership)cache.getValue(ck);
    if (member != null)
    {
      return member;
    }

    try
    {
      member = GroupMembershipDAO.get().loadByGroupAndUserId(groupId, userId);
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }

    // Put the GroupMembership object on the cache after loading it, even if the object was not found.
    cache.addEntry(ck, member);

    return member;
  }

  @Override
  public void refreshCache()
  {
    // Drops every CoreCache entry whose key was built with the loader name
    // "GroupMembershipDbLoader", which covers all entries from loadByGroupAndUserId.
    FilterCacheByLoader filter = new FilterCacheByLoader("GroupMembershipDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  /**
   * @return String cache file name
   */
  @Override
  public String getCacheFileName()
  {
    return "group_users.db";
  }

  @Override
  public List<GroupMembership> loadByGroupAndRole(Id groupId, CourseMembership.Role role) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByGroupAndRole(groupId, role, null);
  }

  @Override
  public List<GroupMembership> loadByGroupAndRole(Id groupId, CourseMembership.Role role, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    List<GroupMembership> members = null;

    try
    {
      // Not cached, unlike loadByGroupAndUserId; each call runs the role query again.
      members = GroupMembershipDAO.get().loadByGroupAndRole(groupId, role);
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }

    return members;
  }

}
