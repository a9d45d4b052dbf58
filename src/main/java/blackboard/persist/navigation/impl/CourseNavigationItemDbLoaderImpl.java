/*
 * Finds one course's navigation-item setting for one internal handle, matching both values in a
 * single select on the course navigation item map.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;

import java.util.List;

public class CourseNavigationItemDbLoaderImpl extends NewBaseDbLoader<CourseNavigationItem> implements CourseNavigationItemDbLoader
{
  @Override
  public CourseNavigationItem loadByCourseIdAndInternalHandle(Id courseId, String internalHandle) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationItemDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("InternalHandle", internalHandle);
    List<CourseNavigationItem> items = loadList(query, null);
    // Returns null instead of throwing when no row matches; if several match, the first of the
    // unordered list is returned.
    return items.isEmpty() ? null : items.get(0);
  }
}
