package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.TabGroupInstRoles;
import blackboard.persist.Id;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches course navigation applications (course tool settings) by id and by course and
 * application, and the institution roles of tab groups.
 */
public final class NavigationCache
{
  /**
   * Created eagerly; every caller shares this one instance.
   */
  private static final NavigationCache INSTANCE = new NavigationCache();

  /**
   * _byId and _byCourseAndApp hold the same objects and are kept in step only by the put and flush
   * methods below. ConcurrentHashMap rejects null keys and values.
   */
  private final Map<String, CourseNavigationApplication> _byId = new ConcurrentHashMap<String, CourseNavigationApplication>();
  private final Map<String, CourseNavigationApplication> _byCourseAndApp = new ConcurrentHashMap<String, CourseNavigationApplication>();
  /**
   * Keyed by the tab group id's external string. This map is never touched by the course
   * application flushes.
   */
  private final Map<String, List<TabGroupInstRoles>> _instRoles = new ConcurrentHashMap<String, List<TabGroupInstRoles>>();

  private NavigationCache()
  {
  }

  public static NavigationCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param loaded true when the object was just read from the database; false when it was just
   *          saved, in which case entries stored under its old course or application go first
   */
  public void putCourseNavAppInCache(CourseNavigationApplication app, boolean loaded)
  {
    String id = app.getId().toExternalString();
    // When the object was just saved, its course or application may have changed. Dropping the old
    // entry first removes the key it was stored under before, so no stale course-and-application
    // key is left behind.
    if (!loaded)
    {
      flushCourseNavAppById(id);
    }
    _byId.put(id, app);
    // Key format, for example: course "c1" and application "tool" give "c1|tool".
    _byCourseAndApp.put(key(app.getCourseId().toExternalString(), app.getApplication()), app);
  }

  public CourseNavigationApplication getCourseNavAppById(String id)
  {
    return _byId.get(id);
  }

  public CourseNavigationApplication getCourseNavAppByCourseIdAndApp(String courseId, String application)
  {
    return _byCourseAndApp.get(key(courseId, application));
  }

  public void flushCourseNavAppById(String id)
  {
    CourseNavigationApplication app = _byId.remove(id);
    if (app != null)
    {
      // Removes one entry holding that object, found by value, so the second map stays in step
      // with _byId.
      _byCourseAndApp.values().remove(app);
    }
  }

  public void flushCourseNavAppsByCourseId(Id courseId)
  {
    // The trailing "|" keeps course "c1" from matching keys of course "c10", such as "c10|tool".
    String prefix = courseId.toExternalString() + "|";
    // ConcurrentHashMap iterators do not throw ConcurrentModificationException, and it.remove
    // removes the entry from the map itself.
    for (Iterator<Map.Entry<String, CourseNavigationApplication>> it = _byCourseAndApp.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry<String, CourseNavigationApplication> e = it.next();
      if (e.getKey().startsWith(prefix))
      {
        // The matching _byId entry is dropped too, so neither map keeps the flushed object.
        _byId.remove(e.getValue().getId().toExternalString());
        it.remove();
      }
    }
  }

  public void flushAllCourseNavApps()
  {
    _byId.clear();
    _byCourseAndApp.clear();
  }

  /**
   * Navigation items are read through the loaders uncached; tool changes drop the course
   * applications that refer to them.
   */
  public void flushAllCourseNavItems()
  {
    flushAllCourseNavApps();
  }

  /**
   * @return the cached roles of the tab group, or null when they are not cached
   */
  public List<TabGroupInstRoles> getInstRolesByTabGroupId(Id tabGroupId)
  {
    // A cached empty list is returned as is, so only null means "not cached".
    return _instRoles.get(tabGroupId.toExternalString());
  }

  public void putInstRolesInCache(Id tabGroupId, List<TabGroupInstRoles> roles)
  {
    // roles must not be null, or ConcurrentHashMap throws NullPointerException.
    _instRoles.put(tabGroupId.toExternalString(), roles);
  }

  public void flushInstRolesByTabGroupId(Id tabGroupId)
  {
    _instRoles.remove(tabGroupId.toExternalString());
  }

  private static String key(String courseId, String application)
  {
    return courseId + "|" + application;
  }
}
