package blackboard.data.coursemap.impl;

import blackboard.collab.data.CollabSession;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.blog.Blog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to contain the data needed to make course map calculations
 */
public class CourseMapData
{
  public CourseMapData(Course course)
  {
    _course = course;
    // Concurrency level 1 expects one writer at a time while many threads read; the 0.9 load
    // factor lets 16 slots hold about 14 entries before resizing.
    _contentMap = new ConcurrentHashMap<Id, Content>(16, 0.9f, 1);
    _staffInfoMap = new ConcurrentHashMap<Id, StaffInfo>();
    _userContentStatusMap = new ConcurrentHashMap<Id, Map<Id, ContentStatus>>(16, 0.9f, 1);
  }

  /**
   * Adds content to the content map.
   * 
   * @param c The content to add.
   */
  public void addContent(Content c)
  {
    // A later content with the same ID replaces the earlier one; a null content or content ID
    // throws NullPointerException, since ConcurrentHashMap rejects null keys and values.
    _contentMap.put(c.getId(), c);
  }

  /**
   * Get Content with a given ID from the content map.
   * 
   * @param contentId The ID of the content to get.
   * @return The content with the given ID from the content map.
   */
  public Content getContent(Id contentId)
  {
    // The guard is required because ConcurrentHashMap.get throws on a null key; null yields null
    // instead.
    if (contentId == null)
    {
      return null;
    }
    return _contentMap.get(contentId);
  }

  /**
   * @return The content map.
   */
  public Map<Id, Content> getContentMap()
  {
    // The live concurrent map is returned, so callers can add or remove entries in the cached data
    // directly.
    return _contentMap;
  }

  /**
   * Verifies that the content with a given ID is available to the given user.
   * 
   * @param contentId The ID of the content we want to check.
   * @param userId The ID of the user that we want to check the availability for.
   * @return Returns true if the content is available to the user.
   */
  public boolean isContentAvailable(Id contentId, Id userId)
  {
    // A user with no stored status map passes null for that map to MapItemUtil.
    return MapItemUtil.isContentAvailable(contentId, _contentMap, getUserContentStatusMap(userId));
  }

  /**
   * Returns a map of {@link Id} of the {@link Content} to the given user's {@link ContentStatus} in
   * a given course.
   * 
   * @param userId The ID of the user.
   * @return A map of {@link Id} to the given user's {@link ContentStatus} in a given course.
   */
  public Map<Id, ContentStatus> getUserContentStatusMap(Id userId)
  {
    if (userId == null)
    {
      return null;
    }
    return _userContentStatusMap.get(userId);
  }

  /**
   * Adds a map of content statuses to the user content status map for a given user.
   * 
   * @param userId The ID of the user to add the content status map for.
   * @param contentStatus A map of {@link Id} of the {@link Content} to the given user's
   *          {@link ContentStatus} in a given course.
   */
  public void setUserContentStatusMap(Id userId, Map<Id, ContentStatus> contentStatus)
  {
    if (userId == null)
    {
      return;
    }
    if (contentStatus != null)
    {
      // The caller's map is stored as given, so later changes to it show up in this cache entry.
      _userContentStatusMap.put(userId, contentStatus);
    }
    else
    {
      // Passing null for the map removes the user's entry, so later lookups treat that user as
      // having no statuses.
      _userContentStatusMap.remove(userId);
    }
  }

  /**
   * Gets the content status of a given user for a given content.
   * 
   * @param contentId The ID of the content.
   * @param userId The ID of the user.
   * @return The content status of a given user for a given content.
   */
  public ContentStatus getContentStatus(Id contentId, Id userId)
  {
    ContentStatus result = null;

    Map<Id, ContentStatus> userStatusMap = getUserContentStatusMap(userId);
    if (userStatusMap != null)
    {
      result = userStatusMap.get(contentId);
    }

    // A missing status yields a fresh ContentStatus carrying only the content ID, so callers never
    // get null back, even when the user or content is unknown.
    if (result == null)
    {
      result = new ContentStatus();
      result.setContentId(contentId);
    }

    return result;
  }

  /**
   * Adds staff info to the staff info map.
   * 
   * @param staffInfo The staff info to add.
   */
  public void addStaffInfo(StaffInfo staffInfo)
  {
    // Same rules as addContent: a null staff info or ID throws, and a duplicate ID replaces the
    // earlier entry.
    _staffInfoMap.put(staffInfo.getId(), staffInfo);
  }

  /**
   * Gets the staff info for the map that has the given ID.
   * 
   * @param staffInfoId The ID of the staff info we want to get.
   * @return The staff info for a given ID.
   */
  public StaffInfo getStaffInfo(Id staffInfoId)
  {
    if (staffInfoId == null)
    {
      return null;
    }
    return _staffInfoMap.get(staffInfoId);
  }

  /**
   * @return The staff info map.
   */
  public Map<Id, StaffInfo> getStaffInfoMap()
  {
    return _staffInfoMap;
  }

  /**
   * Verifies that the staff info with a given ID is available.
   * 
   * @param staffInfoId The ID of the staff info.
   * @return Return true if the staff info is available.
   */
  public boolean isStaffInfoAvailable(Id staffInfoId)
  {
    boolean result = false;
    try
    {
      // A PersistenceException is swallowed, so any lookup failure reports the staff info as not
      // available.
      result = MapItemUtil.isStaffInfoAvailable(getStaffInfo(staffInfoId), _staffInfoMap);
    }
    catch (PersistenceException e)
    {
      // suppressed
    }
    return result;
  }

  /**
   * @return True if the content map and staff info map contains information for the entire map.
   */
  public boolean isContainsEntireMap()
  {
    return _containsEntireMap;
  }

  /**
   * @param containsEntireMap The boolean value indicating if the content map and staff info map
   *          contains information for the entire map.
   */
  public void setContainsEntireMap(boolean containsEntireMap)
  {
    this._containsEntireMap = containsEntireMap;
  }

  /**
   * @return True if the course view type is module page.
   */
  public boolean isModulePageEnabled()
  {
    return _isModulePageEnabled;
  }

  /**
   * @param isModulePageEnabled The boolean value indicating if the course view type is module page.
   */
  public void setModulePageEnabled(boolean isModulePageEnabled)
  {
    this._isModulePageEnabled = isModulePageEnabled;
  }

  /**
   * @return The course.
   */
  public Course getCourse()
  {
    return _course;
  }

  /**
   * @return The root staff info.
   */
  public StaffInfo getRootStaffInfo()
  {
    return _rootStaffInfo;
  }

  /**
   * Sets the root staff info. Also add the root staff info to the map.
   * 
   * @param rootStaffInfo The root staff info to be set.
   */
  public void setRootStaffInfo(StaffInfo rootStaffInfo)
  {
    this._rootStaffInfo = rootStaffInfo;
    // The root must also be in the map so lookups by ID find it; a null root throws
    // NullPointerException here after the field is already set.
    addStaffInfo(rootStaffInfo);
  }

  /**
   * @return The list of course TOCs.
   */
  public List<CourseToc> getCourseTocs()
  {
    return _courseTocs;
  }

  /**
   * @param courseTocs The list of course TOCs to be set.
   */
  public void setCourseTocs(List<CourseToc> courseTocs)
  {
    this._courseTocs = courseTocs;
  }

  /**
   * @return The list of forums.
   */
  public List<Forum> getForums()
  {
    return _forums;
  }

  /**
   * @param forums The list of forums to be set.
   */
  public void setForums(List<Forum> forums)
  {
    this._forums = forums;
  }

  /**
   * @return The list of collaboration sessions.
   */
  public List<CollabSession> getCollabSessions()
  {
    return _collabSessions;
  }

  /**
   * @param collabSessions The list of collaboration sessions to be set.
   */
  public void setCollabSessions(List<CollabSession> collabSessions)
  {
    this._collabSessions = collabSessions;
  }

  /**
   * @return The list of groups.
   */
  public List<Group> getGroups()
  {
    return _groups;
  }

  /**
   * @param groups The list of groups to be set.
   */
  public void setGroups(List<Group> groups)
  {
    this._groups = groups;
  }

  /**
   * @return List of all blogs.
   */
  public List<Blog> getBlogs()
  {
    return _blogs;
  }

  /**
   * Set list of all blogs.
   * 
   * @param blogs List of all blogs.
   */
  public void setBlogs(List<Blog> blogs)
  {
    this._blogs = blogs;
  }

  private final Course _course;

  /**
   * Plain field with no volatile, so a change made by one thread is not guaranteed visible to
   * others reading the cached instance.
   */
  private boolean _containsEntireMap;
  private boolean _isModulePageEnabled;

  private final Map<Id, Content> _contentMap;
  private final Map<Id, StaffInfo> _staffInfoMap;
  private StaffInfo _rootStaffInfo;

  private List<CourseToc> _courseTocs;
  private List<Forum> _forums;
  private List<CollabSession> _collabSessions;
  private List<Group> _groups;
  private List<Blog> _blogs;

  private final Map<Id, Map<Id, ContentStatus>> _userContentStatusMap;
}
