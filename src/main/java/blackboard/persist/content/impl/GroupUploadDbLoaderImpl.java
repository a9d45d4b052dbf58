/*
 * Lists the group uploads of a course; the upload row has no course column, so it is joined to the
 * group table through its GroupId and filtered on the group's course.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.GroupUpload;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.GroupUploadDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.course.impl.GroupDbMap;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

public class GroupUploadDbLoaderImpl extends NewBaseDbLoader<GroupUpload> implements GroupUploadDbLoader
{
  @Override
  public List<GroupUpload> loadByCourseId(Id courseId) throws PersistenceException
  {
    // Passes a null connection.
    return loadByCourseId(courseId, null);
  }

  @Override
  public List<GroupUpload> loadByCourseId(Id courseId, Connection con) throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(GroupUploadDbMap.MAP, "gu");
    query.setSingleObject(true);
    // Joins g.id to gu.GroupId; uploads whose group has no matching row are dropped by the inner
    // join.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupDbMap.MAP, "g", "id", "GroupId", false);
    Criteria criteria = query.getCriteria();
    // The course filter is on the group alias, not the upload alias.
    criteria.add(criteria.createBuilder("g").equal("courseId", courseId));
    return loadList(query, con);
  }
}
