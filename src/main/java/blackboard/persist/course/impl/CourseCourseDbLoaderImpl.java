/*
 * Implements the cross-listing lookups as SimpleSelectQuery filters on CourseCourseDbMap.MAP, by
 * parent course or by child course. Both lookups pass a null connection to loadList.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.CourseCourse;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class CourseCourseDbLoaderImpl extends NewBaseDbLoader<CourseCourse> implements CourseCourseDbLoader
{
  @Override
  public List<CourseCourse> loadByParentId(Id parentCourseId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCourseDbMap.MAP);
    query.addWhere("ParentCourseId", parentCourseId);
    return loadList(query, null);
  }

  @Override
  public CourseCourse loadParent(Id childCourseId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCourseDbMap.MAP);
    query.addWhere("ChildCourseId", childCourseId);
    List<CourseCourse> list = loadList(query, null);
    // If several rows match the child, only the first is returned. If none matches, the result is
    // null rather than an exception.
    return list.isEmpty() ? null : list.get(0);
  }
}
