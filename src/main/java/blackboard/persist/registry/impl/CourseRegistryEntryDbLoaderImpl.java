/*
 * Reads CourseRegistryEntry rows by building a SimpleSelectQuery over
 * CourseRegistryEntryDbMap.MAP, adding filters by the map's property names, and handing it to the
 * inherited loadObject for one entry or loadList for several. Each lookup without a Connection
 * argument forwards to its twin with null, so both forms run the same query. The Registry methods
 * wrap the loaded list in a new Registry, giving callers the entries of one course, or of all of a
 * user's courses, as one set.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.CourseRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

/**
 * Loads course_registry rows through CourseRegistryEntryDbMap.MAP.
 */
public class CourseRegistryEntryDbLoaderImpl extends NewBaseDbLoader<CourseRegistryEntry> implements CourseRegistryEntryDbLoader
{
  public final CourseRegistryEntry loadById(final Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public final CourseRegistryEntry loadById(final Id id, final Connection con) throws KeyNotFoundException,
    PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    // Filters on the map's id property, which is mapped to the pk1 column.
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public final CourseRegistryEntry loadByKeyAndCourseId(final String key, final Id courseId)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByKeyAndCourseId(key, courseId, null);
  }

  public final CourseRegistryEntry loadByKeyAndCourseId(final String key, final Id courseId, final Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    // These strings must match the property names registered in CourseRegistryEntryDbMap: Key is
    // mapped to registry_key and CourseId to crsmain_pk1.
    query.addWhere("Key", key);
    query.addWhere("CourseId", courseId);
    return super.loadObject(query, con);
  }

  public final List<CourseRegistryEntry> loadByKeysAndCourseId(final String[] keys, final Id courseId)
    throws PersistenceException
  {
    return loadByKeysAndCourseId(keys, courseId, null);
  }

  public final List<CourseRegistryEntry> loadByKeysAndCourseId(final String[] keys, final Id courseId,
                                                               final Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    Criteria criteria = query.getCriteria();
    // Builds an IN list over the given keys plus an equality on the course, so one query returns
    // every matching key of that course; keys with no row are just absent from the result.
    criteria.add(criteria.in("Key", (Object[]) keys));
    criteria.add(criteria.equal("CourseId", courseId));
    return super.loadList(query, con);
  }

  public final List<CourseRegistryEntry> loadByKey(final String key) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    query.addWhere("Key", key);
    // There is no connection overload, so null is passed; with no course filter, every entry with
    // this key in any course is returned.
    return super.loadList(query, null);
  }

  public final Registry loadRegistryByCourseId(final Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadRegistryByCourseId(courseId, null);
  }

  public final Registry loadRegistryByCourseId(final Id courseId, final Connection con) throws KeyNotFoundException,
    PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    query.addWhere("CourseId", courseId);
    return new Registry(super.loadList(query, con));
  }

  public final Registry loadRegistryByCourseIdAndKeyPattern(final Id courseId, final String keyPattern)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addLikeWhere("Key", keyPattern);
    return new Registry(super.loadList(query, null));
  }

  /**
   * The entries matching the key pattern of the courses the user is enrolled in.
   */
  public final Registry loadRegistryByUserIdAndKeyPattern(final Id userId, final String keyPattern,
                                                          final Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP, "cr");
    // The subquery reads course memberships under the alias cu and yields their CourseId where
    // UserId is the given user; the outer query, aliased cr, keeps entries whose CourseId falls in
    // that set.
    DbObjectMapSubquery courses = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cu", "CourseId");
    courses.getCriteria().add(courses.getCriteria().equal("UserId", userId));
    Criteria criteria = query.getCriteria();
    // The single array element is the subquery itself, not a list of ids, so the course set is
    // worked out inside the same query.
    criteria.add(criteria.in("CourseId", new Object[] { courses }));
    criteria.add(criteria.like("Key", keyPattern, false));
    return new Registry(super.loadList(query, con));
  }
}
