/*
 * Database access for CourseTerm rows, which link a course to a term. Each get() builds a new DAO,
 * but all of them share the CourseTermCache singleton, so cached links outlive any one instance.
 * Lookups filter on the CourseTermDef property names. loadByCourse reads the cache before querying
 * and fills it afterward, while the list, delete and user queries go straight to the database. The
 * two user queries run named external SQL instead of built criteria.
 */
package blackboard.platform.term.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.CountResultHandler;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.term.CourseTerm;

import java.util.List;

public class CourseTermDAO extends SimpleCachedDAO<CourseTerm>
{
  private CourseTermDAO()
  {
    super(CourseTerm.class, CourseTermCache.getInstance());

    getDAOSupport().setPermissionTarget("CourseTerm");
  }

  public static CourseTermDAO get()
  {
    return new CourseTermDAO();
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(CourseTerm.class);
  }

  public CourseTerm loadByCourseAndTerm(Id courseId, Id termId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Both criteria go into the same Criteria, so a row must match the course and the term.
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());

    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();

    c.add(cb.equal(CourseTermDef.COURSE_ID, courseId));
    c.add(cb.equal(CourseTermDef.TERM_ID, termId));

    return getDAOSupport().load(q);
  }

  public CourseTerm loadByCourse(Id courseId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Only course-id lookups use the secondary cache key; the cast relies on the constructor
    // passing a CourseTermCache.
    CourseTerm ct = ((CourseTermCache)_cache).getByCourseId(courseId);

    if (null == ct)
    {
      SimpleSelectQuery q = new SimpleSelectQuery(getMap());

      Criteria c = q.getCriteria();
      CriterionBuilder cb = c.createBuilder();

      c.add(cb.equal(CourseTermDef.COURSE_ID, courseId));

      // TermManagerImpl.loadTermByCourseId wraps this call and cleans up duplicate rows when it
      // catches an IllegalArgumentException about multiple results.
      ct = getDAOSupport().load(q);

      if (null != ct)
      {
        _cache.put(ct);
      }
    }
    return ct;
  }

  public List<CourseTerm> loadByCourseIds(List<Id> courseIds) throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());

    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();

    // One IN clause covers all given ids, and a course with no row adds nothing to the list.
    c.add(QueryUtil.buildInClause(cb, CourseTermDef.COURSE_ID, courseIds));

    return getDAOSupport().loadList(q);
  }

  public void deleteByCourse(Id courseId)
  {
    SimpleDeleteQuery q = new SimpleDeleteQuery(getMap());
    q.addWhere(CourseTermDef.COURSE_ID, courseId);

    // Runs a direct delete, and TermManagerImpl flushes the whole CourseTermCache after calling
    // this.
    getDAOSupport().execute(q);
  }

  public List<CourseTerm> loadByUserId(Id userId) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("core/term/term.load_course_terms_for_user");
    query.setValue("users_pk1", userId);
    query.addMap(getMap());
    query.run();
    return query.getResults();
  }

  public Integer loadCountByTermAndUser(Id userId, Id termId) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance()
      .loadSelect("core/term/term.load_course_terms_with_user_and_term");
    query.setValue("users_pk1", userId);
    query.setValue("term_pk1", termId);
    // The count handler makes getResult return one Integer instead of mapped objects, so no map is
    // added.
    query.setResultHandler(new CountResultHandler());
    query.run();
    return (Integer) query.getResult();
  }
}
