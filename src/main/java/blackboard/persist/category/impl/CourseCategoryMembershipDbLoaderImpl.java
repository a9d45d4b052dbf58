/*
 * Loads course category memberships from gateway_course_categories using the column map in
 * CourseCategoryMembershipDbMap. Each lookup has two public overloads. The one without a
 * Connection passes null to the one that builds the query, so callers with an open connection can
 * share it. Lookups by id, by course and category, and by batch UID return one record; lookup by
 * course returns a list.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.CourseCategoryUID;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CourseCategoryMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

public class CourseCategoryMembershipDbLoaderImpl extends NewBaseDbLoader<BbCourseCategoryMembership> implements CourseCategoryMembershipDbLoader
{
  @Override
  public BbCourseCategoryMembership loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public BbCourseCategoryMembership loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryMembershipDbMap.MAP);
    // The property names given to addWhere must match mapping names in
    // CourseCategoryMembershipDbMap; here id maps to column pk1.
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  @Override
  public List<BbCourseCategoryMembership> loadByCourseId(Id crsId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(crsId, null);
  }

  public List<BbCourseCategoryMembership> loadByCourseId(Id crsId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryMembershipDbMap.MAP);
    // Uses loadList, so a course in several categories yields one entry per membership.
    query.addWhere("CourseId", crsId);
    return super.loadList(query, con);

  }

  @Override
  public BbCourseCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseAndCategory(courseId, categoryId, null);
  }

  public BbCourseCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId, Connection conn) throws KeyNotFoundException,
  PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryMembershipDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Both conditions go on the same query, so only the membership for that exact course and
    // category pair matches.
    query.addWhere("CategoryId", categoryId);
    return super.loadObject(query, conn);
  }

  @Override
  public BbCourseCategoryMembership loadByBatchUID(String batchUID, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseCategoryMembershipDbMap.MAP, "m");
    query.setSingleObject(true);
    // Inner join to the UID mapping under alias ccmuid, linking its courseCategoryMembershipId to
    // the membership id, so memberships without a UID row cannot match.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseCategoryUID.class), "ccmuid", "courseCategoryMembershipId",
        "id", false);
    Criteria c = query.getCriteria();
    // The builder is scoped to alias ccmuid, so batchUID is read from the joined UID table, not
    // the membership map.
    c.add(c.createBuilder("ccmuid").equal("batchUID", batchUID));
    return super.loadObject(query, con);
  }

  @Override
  public BbCourseCategoryMembership loadByBatchUID(String batchUID)
  throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUID(batchUID, null);
  }
}
