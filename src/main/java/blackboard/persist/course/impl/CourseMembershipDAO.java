/*
 * Reads, writes and deletes course membership rows. Reads come from criteria-built select and join
 * queries, from named external queries under one prefix, or from raw JDBC, and return
 * CourseMembership objects with the user and batch UID optionally attached by row transformers.
 * One shared instance comes from get(). Besides SimpleDAO's default DAOSupport it holds three
 * more, for the with-user, with-user-and-batch-UID and with-batch-UID load shapes. Several
 * user-based loads pass their lists through setColorIndexIfRequired, which may write new
 * color_index values back and reorders the list by that index. persist runs the insert or update,
 * batch UID replacement and master-record sync in one database transaction, then notifies
 * registered persist listeners.
 */
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.CourseMembershipCount;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.course.CourseMembership.RoleBucket;
import blackboard.data.course.CourseMembershipPersistListener;
import blackboard.data.course.CourseMembershipUID;
import blackboard.data.course.CourseUtil;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbTypeDML;
import blackboard.db.DbUtil;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.SearchOperator;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.persist.user.UserSearch.SearchKey;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.context.AuditContainer;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Reference;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.CourseRole.Ident;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.impl.CourseRoleDAO;
import blackboard.platform.security.persist.impl.CourseRoleDbMap;
import blackboard.platform.security.persist.impl.CourseRoleEntitlementDbMap;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.FluentIterable;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Plain membership loads, persist, deletes and cache evictions go through SimpleDAO's
 * getDAOSupport(). The three extra DAOSupport fields serve only the external queries whose rows
 * also carry a user, a batch UID or both.
 */
public class CourseMembershipDAO
    extends SimpleDAO<CourseMembership>
{
  /**
   * User columns kept by USER_MAP. Only loadActiveInstructorsByUser reads through that map, so its
   * users carry just the id and these name parts, and FamilyName is what InstructorNameComparator
   * sorts them by.
   */
  private static final String[] USER_FIELDS = { "id", "FamilyName", "GivenName",
                                                "Title", "MiddleName", "OtherName",
                                                "Suffix" };
  private static final DbObjectMap USER_MAP = new FilteredDbObjectMap(UserDbMap.MAP, USER_FIELDS);
  /**
   * Membership columns kept by COURSE_MEM_MAP, enough for loadActiveInstructorsByUser to group
   * users by CourseId. Other membership fields are not read from the row by that method.
   */
  private static final String[] COURSE_MEM_FIELDS = { "id", "UserId",
                                                      "CourseId",
                                                      "DataSourceId",
                                                      "Role" };
  private static final DbObjectMap COURSE_MEM_MAP = new FilteredDbObjectMap(CourseMembershipDbMap.MAP,
                                                                            COURSE_MEM_FIELDS);

  /**
   * Every external query name used here is appended to this prefix before ExternalQueryFactory
   * loads it, so "load.by.id.heavy" is looked up as
   * "coursemembership/coursemembership/load.by.id.heavy".
   */
  private static final String QUERY_PREFIX = "coursemembership/coursemembership/";
  /**
   * Sentinel row status accepted by loadByCourseAndUserIdWithUser and
   * loadByCourseUserStatusAvailable. Passing it drops the row status condition instead of matching
   * a status of -1.
   */
  public static final int IGNORE_ROW_STATUS = -1;

  /**
   * Each row comes in the order the maps were added in withUserQuery: the membership first, then
   * the user. The user is set on the membership and only the membership is returned.
   */
  private static final class CourseMembershipAndUserTransformer
      implements RowTransformer
  {
    public Object transformRow(List pRow)
    {
      CourseMembership membership = (CourseMembership) pRow.get(0);
      User user = (User) pRow.get(1);
      membership.setUser(user);
      return membership;
    }
  }

  /**
   * Row order follows withUserAndBatchUidQuery: membership, user, then batch UID record. The UID
   * record may be null, in which case the membership's batch UID is left as it was.
   */
  private static final class CourseMembershipAndUserAndBatchUidTransformer
      implements RowTransformer
  {
    public Object transformRow(List pRow)
    {
      CourseMembership membership = (CourseMembership) pRow.get(0);
      User user = (User) pRow.get(1);
      CourseMembershipUID membershipUid = (CourseMembershipUID) pRow.get(2);

      membership.setUser(user);
      if (null != membershipUid)
      {
        membership.setBatchUID(membershipUid.getBatchUID());
      }
      return membership;
    }
  }

  /**
   * Row order follows withBatchUidQuery: membership, then batch UID record. A null UID record
   * leaves the batch UID untouched, so memberships without one still come back.
   */
  private static final class CourseMembershipAndBatchUidTransformer
      implements RowTransformer
  {
    public Object transformRow(List pRow)
    {
      CourseMembership membership = (CourseMembership) pRow.get(0);
      CourseMembershipUID membershipUid = (CourseMembershipUID) pRow.get(1);

      if (null != membershipUid)
      {
        membership.setBatchUID(membershipUid.getBatchUID());
      }
      return membership;
    }
  }

  /**
   * Guava's Suppliers.memoize builds the DAO on the first get() and hands back that same instance
   * on every later call. Creation is lazy and happens only once, even under concurrent first
   * calls.
   */
  private static final Supplier<CourseMembershipDAO> DAO_SUPPLIER = Suppliers.memoize(new Supplier<CourseMembershipDAO>()
  {
    @Override
    public CourseMembershipDAO get()
    {
      return new CourseMembershipDAO();
    }
  });

  /**
   * Returns the shared memoized instance. The public constructor still allows separate instances,
   * each with its own DAOSupport objects.
   */
  public static CourseMembershipDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  /**
   * Instance field initializers, including _uidDAO and the permission objects declared at the end
   * of the class, run after super(...) and before the rest of this body. The three named
   * DAOSupport instances are built here, so they exist before any load method can run.
   */
  public CourseMembershipDAO()
  {
    super(CourseMembership.class, CourseMembershipDbMap.MAP, Optional.<String> absent());
    this.getDAOSupport().associateQueryCache(CourseRoleDAO.get());
    _courseMembershipWithUserDaoSupport = new DAOSupport<CourseMembership>(CourseMembership.class,
                                                                          CourseMembershipDbMap.MAP,
                                                                          Optional.of("withUser"));
    _courseMembershipWithUserAndBatchUidDaoSupport = new DAOSupport<CourseMembership>(CourseMembership.class,
                                                                                     CourseMembershipDbMap.MAP,
                                                                                     Optional.of("withUserAndBatchUid"));
    _courseMembershipWithBatchUidDaoSupport = new DAOSupport<CourseMembership>(CourseMembership.class,
                                                                              CourseMembershipDbMap.MAP,
                                                                              Optional.of("withBatchUid"));
  }

  /**
   * Load a list of course memberships and the corresponding users for the provided course membership ids.
   * 
   * @param pIds
   *          A list of course membership ids
   * @return A list of course memberships with user info loaded. The order
   * is not guaranteed to be the same as the input.
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadWithUserByIds(List<Id> pIds)
      throws PersistenceRuntimeException
  {
    // short circuit if there is no ids
    if (pIds.size() == 0)
    {
      return Collections.emptyList();
    }
    // An inner join is used, so a membership whose user row has no match is left out. The result
    // can therefore be shorter than pIds as well as in a different order.
    String aliasCourseMembership = "csm";
    String aliasUser = "usr";
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, aliasCourseMembership);
    query.addJoin(SimpleJoinQuery.JoinType.Inner, UserDbMap.MAP, aliasUser, "id",
                  "UserId", true);
    Criteria criteria = query.getCriteria();
    // The ids are handed to the IN criterion as an object array; the cast keeps them as separate
    // parameters rather than one array argument.
    criteria.add(criteria.createBuilder(aliasCourseMembership).in("id",
                                                                  (Object[]) pIds.toArray(new Id[0])));
    DbBbObjectMapUnmarshaller unmarshaller = new DbBbObjectMapUnmarshaller(CourseMembershipDbMap.MAP,
                                                                           aliasCourseMembership);
    // The nested mapping fills each membership's "User" property from the columns under the "usr"
    // alias, so the user is attached while the row is unmarshalled.
    unmarshaller.addNestedMapping("User", UserDbMap.MAP, aliasUser);
    query.setUnmarshaller(unmarshaller);
    return this.getDAOSupport().loadList(query);
  }

  /**
   * Load a list of course memberships by ids, courseIds, userIds and roles.
   * 
   * @param pCourseUserIds
   * @param pCourseIds
   * @param pUserIds
   * @param pRoles
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(List<Id> pCourseUserIds, List<Id> pCourseIds,
                                                                          List<Id> pUserIds, List<Role> pRoles)
      throws PersistenceRuntimeException
  {
    //check if any of the parameters exceed the per list size limit
    DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
    // Largest IN list the default database type accepts. A list longer than this must be split
    // before the helper puts it in a single IN clause.
    int batchSize = dml.getDefaultInExpressionParameterLimit();

    List<List<Id>> subLists = null;
    boolean hasCourseUserIdsList = false;
    // Course user ids are checked first. When both lists exceed the limit, only the course user id
    // list is split and pUserIds travels whole into each call.
    if (pCourseUserIds != null && pCourseUserIds.size() > batchSize)
    {
      subLists = CollectionUtils.splitListIntoGroups(pCourseUserIds, batchSize);
      hasCourseUserIdsList = true;
    }
    else if (pUserIds != null && pUserIds.size() > batchSize)
    {
      // hasCourseUserIdsList stays false here, so the loop below substitutes the sublists for
      // pUserIds instead of pCourseUserIds.
      subLists = CollectionUtils.splitListIntoGroups(pUserIds, batchSize);
    }
    else
    {
      // only one list at a time is split into batches
      return loadByIdsAndCourseIdsAndUserIdsAndRoleIdsForUnderLimitLists(pCourseUserIds, pCourseIds, pUserIds, pRoles);
    }

    // Results from each batch are appended in batch order. Each batch has already been through
    // setColorIndexIfRequired, so it is sorted by color index within itself but not across
    // batches.
    List<CourseMembership> results = new ArrayList<CourseMembership>();
    if (CollectionUtils.notEmpty(subLists))
    {
      for (List<Id> subList : subLists)
      {
        if (hasCourseUserIdsList)
        {
          results.addAll(loadByIdsAndCourseIdsAndUserIdsAndRoleIdsForUnderLimitLists(subList, pCourseIds, pUserIds,
                                                                                     pRoles));
        }
        else
        {
          results.addAll(loadByIdsAndCourseIdsAndUserIdsAndRoleIdsForUnderLimitLists(pCourseUserIds, pCourseIds, subList,
                                                                                     pRoles));
        }
      }
    }
    return results;
  }

  /**
   * Builds one select whose criteria are ANDed together. Course user ids take precedence over user
   * ids: when both are given, only the id filter is applied. Course ids and roles are added
   * independently of those two.
   */
  private List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIdsForUnderLimitLists(List<Id> pCourseUserIds,
                                                                                             List<Id> pCourseIds,
                                                                                             List<Id> pUserIds,
                                                                                             List<Role> pRoles)
  {
    List<CourseMembership> results = new ArrayList<CourseMembership>();
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP, "cm");

    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder("cm");
    // Stays false when every filter list is null or empty. The method then returns an empty list
    // instead of running a select with no criteria, which would read every membership row.
    boolean runQuery = false;
    if (pCourseUserIds != null && !pCourseUserIds.isEmpty())
    {
      criteria.add(builder.in("id", pCourseUserIds.toArray()));
      runQuery = true;
    }
    else if (pUserIds != null && !pUserIds.isEmpty())
    {
      criteria.add(builder.in("UserId", pUserIds.toArray()));
      runQuery = true;
    }

    if (pCourseIds != null && !pCourseIds.isEmpty())
    {
      criteria.add(builder.in("CourseId", pCourseIds.toArray()));
      runQuery = true;
    }
    if (pRoles != null && !pRoles.isEmpty())
    {
      criteria.add(builder.in("Role", CourseMembership.getRoleIdentifers(pRoles).toArray()));
      runQuery = true;
    }
    if (runQuery)
    {
      // The loaded list goes through setColorIndexIfRequired, so memberships with a -1 or repeated
      // color index may get new values written to course_users. The list comes back ordered by
      // color index.
      results = loadListAndSetColorIndexIfRequired(this.getDAOSupport(), query);
    }

    return results;
  }

  /**
   * Same as a load by id but also requires RowStatus 0, the valid status. A membership with any
   * other status raises KeyNotFoundException from the load.
   */
  public CourseMembership loadByIdWithValidRowStatus(Id id)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("id", id);
    query.addWhere("RowStatus", 0);
    query.setCacheable(true);
    return this.getDAOSupport().load(query);
  }

  /**
   * Loads a course membership by id.
   * 
   * If optional parameter withUser is set to true, the user associated with this course membership will be loaded as
   * well. Accessing getUser() will not cause an extra query to be run on the persister.
   * 
   * If optional parameter withBatchUid is set to true, the batch UID associated with this course membership will be
   * loaded as well. Accessing getBatchUID() will not cause an extra query to be run on the persister.
   * 
   * @param pId
   *          The id of the course membership to load. Must not be null.
   * @param pWithUser
   *          If true, will load the user as well as the course membership.
   * @param pWithBatchUid
   *          If true, will load the batch UID as well as the course membership.
   * @return Course membership with this id.
   */
  public CourseMembership loadById(Id pId, boolean pWithUser, boolean pWithBatchUid)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Chooses among four query shapes. User and batch UID use the heavy batch UID external query,
    // user alone uses the heavy query, batch UID alone uses the batch UID query, and neither falls
    // back to SimpleDAO's loadById. Each shape loads through its matching DAOSupport.
    if (pWithUser)
    {
      if (pWithBatchUid)
      {
        ExternalSelectQuery query = withUserAndBatchUidQuery("load.by.id.heavy.with.batchuid");
        query.setValue("id", pId);
        return _courseMembershipWithUserAndBatchUidDaoSupport.load(query);
      }
      else
      {
        ExternalSelectQuery query = withUserQuery("load.by.id.heavy");
        query.setValue("id", pId);
        return _courseMembershipWithUserDaoSupport.load(query);
      }
    }

    if (pWithBatchUid)
    {
      ExternalSelectQuery query = withBatchUidQuery("load.by.id.with.batchuid");
      query.setValue("id", pId);
      return _courseMembershipWithBatchUidDaoSupport.load(query);
    }

    return loadById(pId);
  }

  /**
   * Both branches pass through setColorIndexIfRequired, so the final order is by color index, not
   * by the EnrollmentDate ordering the light query asks for. The heavy branch leaves the
   * availability and disabled-course filters to the external query, through its template
   * variables.
   */
  public List<CourseMembership> loadByUserId(Id pUserId, boolean pWithUser, boolean pOnlyAvailable,
                                             boolean pExcludeDisabledCourses)
      throws PersistenceRuntimeException
  {
    if (pWithUser)
    {
      ExternalSelectQuery query = withUserQuery("load.by.userid.heavy");
      query.setValue("userId", pUserId);
      query.setVariable("onlyAvailable", pOnlyAvailable);
      query.setVariable("excludeDisabledCourses", pExcludeDisabledCourses);
      return loadListAndSetColorIndexIfRequired(this._courseMembershipWithUserDaoSupport, query);
    }
    else
    {
      // Single-object mode keeps only the membership columns in the result even when the course
      // table is joined below.
      SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "m");
      query.setSingleObject(true);

      CriterionBuilder builder = query.getCriteria().createBuilder("m");
      query.getCriteria().add(builder.equal("UserId", pUserId));
      query.getCriteria().add(builder.equal("RowStatus", Integer.valueOf(0)));
      if (pOnlyAvailable)
      {
        query.getCriteria().add(builder.equal("IsAvailable", Boolean.TRUE));
      }
      // The course join is added only for this filter. Without it the query touches course_users
      // alone and ignores the course's row status.
      if (pExcludeDisabledCourses)
      {
        query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseDbMap.MAP, "c", "id",
                      "CourseId", false);
        CriterionBuilder courseBuilder = query.getCriteria().createBuilder("c");
        query.getCriteria().add(courseBuilder.equal("RowStatus", Integer.valueOf(0)));
      }
      OrderBy order = query.getOrderBy();
      order.add(order.ascending("EnrollmentDate"));
      query.setCacheable(true);
      return loadListAndSetColorIndexIfRequired(this.getDAOSupport(), query);
    }
  }

  /**
   * Returns membership ids, not course ids, taken from loadByUserId without the user. That call
   * keeps only memberships with RowStatus 0 and can write color indexes as a side effect.
   */
  public List<Id> loadIdsByUserId(final Id userId, final boolean onlyAvailable, final boolean excludeDisabledCourses)
      throws PersistenceRuntimeException
  {
    return FluentIterable.from(loadByUserId(userId, false, onlyAvailable, excludeDisabledCourses))
        .transform(new Function<CourseMembership, Id>()
        {
          @Override
          public Id apply(CourseMembership membership)
          {
            return membership.getId();
          }
        })
        .toList();
  }

  /**
   * A more efficient version of loadByUserId that uses only the field we're interested in.
   * 
   * Note that the returned ids are the ids of the courses, not the members
   * 
   * @param pUserId
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<Id> loadCourseIdsByUser(Id pUserId)
      throws PersistenceRuntimeException
  {
    // The query object filters each course by duration in Java before adding its id, so the result
    // can be shorter than the user's membership count.
    LoadCourseIdsByUserQuery query = new LoadCourseIdsByUserQuery(pUserId);
    // The DAOSupport list is untyped at this point. The double cast is needed because
    // LoadCourseIdsByUserQuery adds Id values as its results.
    return (List<Id>) (List) this.getDAOSupport().loadList(query);
  }

  /**
   * Same as the one-argument form, except that pExcludeHidden set to true also drops memberships
   * whose user_has_hidden_ind is 'N'-negated, that is, keeps only rows where that indicator is 'N'
   * or null.
   */
  public List<Id> loadCourseIdsByUser(Id pUserId, Boolean pExcludeHidden)
      throws PersistenceRuntimeException
  {
    LoadCourseIdsByUserQuery query = new LoadCourseIdsByUserQuery(pUserId, pExcludeHidden);
    return (List<Id>) (List) this.getDAOSupport().loadList(query);
  }

  /**
   * A variant of loadByUserId which is more inclusive of matching roles, and filters
   * by service level.
   * 
   * @param pUserId
   * @param pServiceLevel
   * @param pRoles
   * @param pVerifyCourse
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadByUserIdAndRoles(Id pUserId, Course.ServiceLevel pServiceLevel,
                                                     List<Role> pRoles, boolean pVerifyCourse)
      throws PersistenceRuntimeException
  {
    // Always requires an available membership with RowStatus 0 and always joins the course. A null
    // pRoles means no role filter. pVerifyCourse adds the course RowStatus 0 check, and a null
    // pServiceLevel skips the service level filter.
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "m");
    query.setSingleObject(true);

    CriterionBuilder builder = query.getCriteria().createBuilder("m");
    if (pRoles != null)
    {
      query.getCriteria().add(builder.in("Role", CourseMembership.getRoleIdentifers(pRoles).toArray()));
    }
    query.getCriteria().add(builder.equal("UserId", pUserId));
    query.getCriteria().add(builder.equal("IsAvailable", Boolean.TRUE));
    query.getCriteria().add(builder.equal("RowStatus", Integer.valueOf(0)));

    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseDbMap.MAP, "c", "id",
                  "CourseId", false);
    CriterionBuilder courseBuilder = query.getCriteria().createBuilder("c");
    if (pVerifyCourse)
    {
      query.getCriteria().add(courseBuilder.equal("RowStatus", Integer.valueOf(0)));
    }
    if (pServiceLevel != null)
    {
      query.getCriteria().add(courseBuilder.equal("ServiceLevelType", pServiceLevel));
    }

    query.setCacheable(true);
    return loadListAndSetColorIndexIfRequired(this.getDAOSupport(), query);
  }

  /**
   * Loads a course membership by batch UID.
   * 
   * @param pBatchUID
   *          The batch UID of the course membership to load. Must not be null or empty.
   * @return Course membership with this batch UID.
   */
  public CourseMembership loadByBatchUID(String pBatchUID)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "m");
    query.setSingleObject(true); // only select m.* columns

    // The inner join matches memberships to their batch UID record by id. A membership with no UID
    // record, or whose UID differs, cannot match and load raises KeyNotFoundException.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseMembershipUID.class), "cmuid",
                  "courseMembershipId", "id", false);
    Criteria c = query.getCriteria();
    c.add(c.createBuilder("cmuid").equal("batchUID", pBatchUID));

    query.setCacheable(true);
    return this.getDAOSupport().load(query);
  }

  /**
   * Loads all course membership records for this course.
   * 
   * Optionally will select users as well.
   * 
   * @param pCourseId
   *          The id of the course for which to load memberships. Must not be null.
   * @param pWithUser
   *          If true, will load the user objects for each membership record.
   * @param pWithBatchUid
   *          If true, will load the batch UID for each membership record.
   * @return List of course membership records in this course.
   */
  public List<CourseMembership> loadByCourseId(Id pCourseId, boolean pWithUser, boolean pWithBatchUid)
      throws PersistenceRuntimeException
  {
    // Fixed defaults for this overload: only RowStatus 0 memberships, no user-status filter, no
    // availability or instructor filter, and no user search. With pWithUser false these settle on
    // the light query shapes in the full overload.
    boolean pActiveMembershipsOnly = true;
    boolean pActiveUsersOnly = false;
    SearchKey pUserSearchKey = null;
    SearchOperator pUserSearchOp = null;
    String pUserSearchText = null;
    return loadByCourseId(pCourseId, pWithUser, pWithBatchUid,
                          pActiveMembershipsOnly, pActiveUsersOnly, null, null,
                          pUserSearchKey, pUserSearchOp, pUserSearchText);
  }

  /**
   * Load actAsInstructor flag membership list 
   * 
   * @param pCourseId
   * @param pWithUser
   * @param pWithBatchUid
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadByCourseIdAndInstructorFlag(Id pCourseId, boolean pWithUser, boolean pWithBatchUid)
      throws PersistenceRuntimeException
  {
    boolean pActiveMembershipsOnly = true;
    boolean pActiveUsersOnly = false;
    // Passing true selects memberships whose course role is marked act-as-instructor. Without the
    // user or batch UID, that becomes the course role join in the full overload.
    boolean actAsInstructor = true;
    SearchKey pUserSearchKey = null;
    SearchOperator pUserSearchOp = null;
    String pUserSearchText = null;
    return loadByCourseId(pCourseId, pWithUser, pWithBatchUid,
                          pActiveMembershipsOnly, pActiveUsersOnly, null, actAsInstructor,
                          pUserSearchKey, pUserSearchOp, pUserSearchText);
  }

  /**
   * Load course membership that meet the specified filters.
   * 
   * @param pCourseId
   * @param pWithUser
   * @param pWithBatchUid
   * @param pActiveMembershipsOnly
   * @param pActiveUsersOnly
   * @param pUserSearchKey -
   *          search field
   * @param pUserSearchOp
   * @param pUserSearchText
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadByCourseId(Id pCourseId, boolean pWithUser, boolean pWithBatchUid,
                                               boolean pActiveMembershipsOnly, boolean pActiveUsersOnly,
                                               Boolean pMembershipsAvailable,
                                               Boolean pActAsInstructor,
                                               SearchKey pUserSearchKey, SearchOperator pUserSearchOp,
                                               String pUserSearchText)
      throws PersistenceRuntimeException
  {
    // A null role list adds no role condition, so the trailing false for pExcludeRoles has no
    // effect here.
    List<Role> pRoles = null;
    return loadByCourseId(pCourseId, pWithUser, pWithBatchUid,
                          pActiveMembershipsOnly, pActiveUsersOnly,
                          pMembershipsAvailable, pActAsInstructor,
                          pUserSearchKey, pUserSearchOp, pUserSearchText, pRoles, false);
  }

  /**
   * Load course membership filtered by specified role bucket
   * 
   * @param pCourseId
   * @param pWithUser
   * @param pWithBatchUid
   * @param pActiveMembershipsOnly
   * @param pActiveUsersOnly
   * @param pUserSearchKey
   * @param pUserSearchOp
   * @param pUserSearchText
   * @param roleBucket
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadByCourseId(Id pCourseId, boolean pWithUser, boolean pWithBatchUid,
                                               boolean pActiveMembershipsOnly, boolean pActiveUsersOnly,
                                               SearchKey pUserSearchKey, SearchOperator pUserSearchOp,
                                               String pUserSearchText,
                                               RoleBucket roleBucket)
      throws PersistenceRuntimeException
  {

    Boolean pActAsInstructor = null;
    boolean excludeRoles = false; //false to select role, true to exclude role 
    List<Role> pRoles = null;
    if (roleBucket != null)
    {
      // Bucket mapping: TEACHING keeps act-as-instructor roles of any kind; SUPPORTING keeps
      // non-instructor roles other than student and guest; TAKING keeps non-instructor students;
      // VISITING keeps non-instructor guests. A null or unlisted bucket applies neither filter.
      switch (roleBucket)
      {
        case TEACHING:
          pActAsInstructor = true;
          break;
        case SUPPORTING:
          pActAsInstructor = false;
          pRoles = new ArrayList<Role>();
          pRoles.add(CourseMembership.Role.STUDENT);
          pRoles.add(CourseMembership.Role.GUEST);
          excludeRoles = true;
          break;
        case TAKING:
          pActAsInstructor = false;
          pRoles = new ArrayList<Role>();
          pRoles.add(CourseMembership.Role.STUDENT);
          break;
        case VISITING:
          pActAsInstructor = false;
          pRoles = new ArrayList<Role>();
          pRoles.add(CourseMembership.Role.GUEST);
          break;
        default:
      }
    }
    return loadByCourseId(pCourseId, pWithUser, pWithBatchUid,
                          pActiveMembershipsOnly, pActiveUsersOnly, null,
                          pActAsInstructor,
                          pUserSearchKey, pUserSearchOp, pUserSearchText, pRoles, excludeRoles);
  }

  /**
   * Load course membership that meet the specified filters, selecting or excluding the given roles.
   * 
   * @param pCourseId
   * @param pWithUser
   * @param pWithBatchUid
   * @param pActiveMembershipsOnly
   * @param pActiveUsersOnly
   * @param pMembershipsAvailable
   * @param pActAsInstructor
   * @param pUserSearchKey
   * @param pUserSearchOp
   * @param pUserSearchText
   * @param pRoles
   * @param pExcludeRoles
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadByCourseId(Id pCourseId, boolean pWithUser, boolean pWithBatchUid,
                                               boolean pActiveMembershipsOnly, boolean pActiveUsersOnly,
                                               Boolean pMembershipsAvailable,
                                               Boolean pActAsInstructor,
                                               SearchKey pUserSearchKey, SearchOperator pUserSearchOp,
                                               String pUserSearchText, List<Role> pRoles, boolean pExcludeRoles)
      throws PersistenceRuntimeException
  {
    // Both values are SQL fragments or null. A null user search criteria is one of the conditions
    // that lets the method skip the users table altogether.
    String userSearchCriteria = getUserSearchCriteria(pUserSearchKey, pUserSearchOp, pUserSearchText);
    String rolesSearchCriteria = getRolesSearchCriteria(pRoles, pExcludeRoles);
    // Light path: nothing about the user is needed. The batch UID external query is used when
    // requested; otherwise a course role join when the instructor flag is set; otherwise a plain
    // select ordered by EnrollmentDate. Any user need sends the call to the heavy external queries
    // below.
    if (!pWithUser && !pActiveUsersOnly && null == userSearchCriteria)
    {
      if (pWithBatchUid)
      {
        ExternalSelectQuery query = withBatchUidQuery("load.by.courseid.with.batchuid");
        setVariablesForExternalQuery(query, pCourseId, pActiveMembershipsOnly, pMembershipsAvailable,
                                     pActAsInstructor, rolesSearchCriteria);
        return _courseMembershipWithBatchUidDaoSupport.loadList(query);
      }
      if (null != pActAsInstructor)
      {
        SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu");
        SimpleJoinQuery.Join crJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseRoleDbMap.MAP, "cr",
                                                    "Identifier", "Role", false);
        crJoin.getCriteria().add(crJoin.getCriteria().equal("IsActAsInstructor", pActAsInstructor));
        addQueryCriteria(query, pCourseId, pActiveMembershipsOnly, pRoles, pExcludeRoles);
        query.setSingleObject(true);
        query.setCacheable(true);
        return this.getDAOSupport().loadList(query);
      }
      SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
      addQueryCriteria(query, pCourseId, pActiveMembershipsOnly, pRoles, pExcludeRoles);
      query.addOrderBy("EnrollmentDate");
      query.setCacheable(true);
      return this.getDAOSupport().loadList(query);
    }
    // Heavy path: the user is joined, so active-user and user-search fragments are passed as
    // template variables alongside the course, role and availability ones.
    if (pWithBatchUid)
    {
      ExternalSelectQuery query = withUserAndBatchUidQuery("load.by.courseid.heavy.with.batchuid");
      setVariablesForExternalQuery(query, pCourseId, pActiveMembershipsOnly, pActiveUsersOnly, pMembershipsAvailable,
                                   pActAsInstructor, userSearchCriteria, rolesSearchCriteria);
      return _courseMembershipWithUserAndBatchUidDaoSupport.loadList(query);
    }
    ExternalSelectQuery query = withUserQuery("load.by.courseid.heavy");
    setVariablesForExternalQuery(query, pCourseId, pActiveMembershipsOnly, pActiveUsersOnly, pMembershipsAvailable,
                                 pActAsInstructor, userSearchCriteria, rolesSearchCriteria);
    return _courseMembershipWithUserDaoSupport.loadList(query);
  }

  /**
   * Shared by the light criteria paths. The builder has no alias, so it applies to the query's
   * main membership table. pExcludeRoles turns the role IN condition into NOT IN, and a null or
   * empty role list adds no role condition in either mode.
   */
  private void addQueryCriteria(SelectQuery pQuery, Id pCourseId, boolean pActiveMembershipsOnly, List<Role> pRoles,
                                boolean pExcludeRoles)
  {
    CriterionBuilder criterionBuilder = pQuery.getCriteria().createBuilder();
    pQuery.getCriteria().add(criterionBuilder.equal("CourseId", pCourseId));
    if (pActiveMembershipsOnly)
    {
      pQuery.getCriteria().add(criterionBuilder.equal("RowStatus", Integer.valueOf(0)));
    }
    if (null != pRoles && pRoles.size() > 0)
    {
      if (pExcludeRoles)
      {
        pQuery.getCriteria().add(criterionBuilder.not(criterionBuilder.in("Role",
                                                                          CourseMembership.getRoleIdentifers(pRoles)
                                                                              .toArray())));
      }
      else
      {
        pQuery.getCriteria().add(criterionBuilder.in("Role", CourseMembership.getRoleIdentifers(pRoles).toArray()));
      }
    }
  }

  /**
   * Sets the course id and the template switches. Each optional filter is switched on with an
   * "activate" variable only when its value is non-null, so an absent filter leaves the external
   * query without that condition.
   */
  private void setVariablesForExternalQuery(ExternalSelectQuery pQuery, Id pCourseId, boolean pActiveMembershipsOnly,
                                            Boolean pMembershipsAvailable, Boolean pActAsInstructor,
                                            String pRolesSearchCriteria)
  {
    pQuery.setValue("courseId", pCourseId);
    pQuery.setVariable("activeMembershipsOnly", pActiveMembershipsOnly);
    if (null != pRolesSearchCriteria)
    {
      pQuery.setVariable("activateRolesSearch", true);
      pQuery.setVariable("rolesSearchCriteria", pRolesSearchCriteria);
    }
    if (null != pMembershipsAvailable)
    {
      pQuery.setVariable("activateMembershipAvailableSearch", true);
      pQuery.setVariable("availableSearchCriteria", getAvailableSearchCriteria(pMembershipsAvailable));
    }
    if (null != pActAsInstructor)
    {
      pQuery.setVariable("activateActAsInstructor", true);
      pQuery.setVariable("actAsInstructor", getActAsIntructorSearchCriteria(pActAsInstructor));
    }
  }

  /**
   * Adds the user-related variables on top of the course-level ones. This form is used only with
   * the heavy queries that join the users table.
   */
  private void setVariablesForExternalQuery(ExternalSelectQuery pQuery, Id pCourseId, boolean pActiveMembershipsOnly,
                                            boolean pActiveUsersOnly, Boolean pMembershipsAvailable,
                                            Boolean pActAsInstructor, String pUserSearchCriteria,
                                            String pRolesSearchCriteria)
  {
    setVariablesForExternalQuery(pQuery, pCourseId, pActiveMembershipsOnly, pMembershipsAvailable, pActAsInstructor,
                                 pRolesSearchCriteria);
    pQuery.setVariable("activeUsersOnly", pActiveUsersOnly);
    if (null != pUserSearchCriteria)
    {
      pQuery.setVariable("activateUserSearch", true);
      pQuery.setVariable("userSearchCriteria", pUserSearchCriteria);
    }
  }

  /**
   * Method to get SQL for the user search, or null if no search applies
   * 
   * @param pUserSearchKey
   * @param pUserSearchOp
   * @param pUserSearchText
   * @return
   */
  private String getUserSearchCriteria(SearchKey pUserSearchKey, SearchOperator pUserSearchOp, String pUserSearchText)
  {
    // The search runs only with a key, an operator from the default search-bar set, and either
    // text or an operator that needs none. For NotBlank, for example, a null text still passes.
    boolean activateUserSearch = (null != pUserSearchKey) && (SearchOperator.getDefaultSearchBarOperators().contains(pUserSearchOp)) && ((null != pUserSearchText) || (!pUserSearchOp.requiresInput()));
    String sqlUserSearchKey = "";
    String sqlUserSearchOp = "";
    // Null or empty text becomes "", so concatenation below never produces the literal "null".
    String sqlUserSearchText = StringUtil.isEmpty(pUserSearchText) ? "" : pUserSearchText;
    String userSearchCriteria = null;
    // The key switch maps each search key to the users column it compares. Any key not listed
    // turns the search off and the method returns null.
    if (activateUserSearch)
    {
      switch (pUserSearchKey)
      {
        case GivenName:
          sqlUserSearchKey = "firstname";
          break;
        case FamilyName:
          sqlUserSearchKey = "lastname";
          break;
        case UserName:
          sqlUserSearchKey = "user_id";
          break;
        case Email:
          sqlUserSearchKey = "email";
          break;
        case OtherName:
          sqlUserSearchKey = "othername";
          break;
        case MiddleName:
          sqlUserSearchKey = "middlename";
          break;
        case Title:
          sqlUserSearchKey = "title";
          break;
        case Suffix:
          sqlUserSearchKey = "suffix";
          break;
        default:
          activateUserSearch = false;
      }
    }
    if (activateUserSearch)
    {
      switch (pUserSearchOp)
      {
        // Contains wraps the text in % on both sides and StartsWith appends one %. Equals compares
        // the text as given. Any operator not listed turns the search off.
        case Contains:
          sqlUserSearchOp = "like";
          sqlUserSearchText = "%" + sqlUserSearchText + "%";
          break;
        case Equals:
          sqlUserSearchOp = "=";
          break;
        case StartsWith:
          sqlUserSearchOp = "like";
          sqlUserSearchText = sqlUserSearchText + "%";
          break;
        // NotBlank ignores the text and compares against a single space with !=.
        case NotBlank:
          sqlUserSearchOp = "!=";
          sqlUserSearchText = " ";
          break;
        default:
          activateUserSearch = false;
      }
    }
    // Both sides are upper-cased, so matching ignores case. Example: FamilyName, StartsWith and
    // "o'neil" give upper(u.lastname) like 'O''NEIL%'.
    if (activateUserSearch)
    {
      // quotes are doubled since the text is placed inside a SQL string literal
      userSearchCriteria = "upper(u." + sqlUserSearchKey + ") " + sqlUserSearchOp + " '"
                           + sqlUserSearchText.toUpperCase().replace("'", "''") + "'";
    }
    return userSearchCriteria;
  }

  /**
   * 
   * Method to get SQL for checking role
   * 
   * @param pRoles
   * @param pExcludeRoles
   * @return
   */
  private String getRolesSearchCriteria(List<Role> pRoles, boolean pExcludeRoles)
  {
    // Returns null for a null or empty list, which leaves the role search switched off in
    // setVariablesForExternalQuery.
    String rolesSearchCriteria = null;

    if (CollectionUtils.notEmpty(pRoles))
    {
      // Builds a parenthesized chain from each role's identifier. With two roles A and B, select
      // mode gives " (role = 'A' or role = 'B' ) " and exclude mode gives " (role != 'A' and role
      // != 'B' ) ".
      StringBuilder sb = new StringBuilder(" (");
      if (pExcludeRoles)
      {
        sb.append(String.format("role != '%s' ", pRoles.get(0).getIdentifier()));
        for (int i = 1; i < pRoles.size(); i++)
        {
          sb.append(String.format("and role != '%s' ", pRoles.get(i).getIdentifier()));
        }
      }
      else
      {
        sb.append(String.format("role = '%s' ", pRoles.get(0).getIdentifier()));
        for (int i = 1; i < pRoles.size(); i++)
        {
          sb.append(String.format("or role = '%s' ", pRoles.get(i).getIdentifier()));
        }
      }
      sb.append(") ");
      rolesSearchCriteria = sb.toString();
    }
    return rolesSearchCriteria;
  }

  /**
   * Method to get SQL for checking role act_as_intructor_ind
   * 
   * @param pActAsInstructor
   * @return
   */
  private String getActAsIntructorSearchCriteria(boolean pActAsInstructor)
  {
    // The fragment uses the alias cr, so the external query it is placed into must join the course
    // role table under that alias.
    String rolesSearchCriteria = null;
    if (pActAsInstructor)
    {
      rolesSearchCriteria = "cr.act_as_instructor_ind = 'Y'";
    }
    else
    {
      rolesSearchCriteria = "cr.act_as_instructor_ind != 'Y'";
    }
    return rolesSearchCriteria;
  }

  /**
   * Method to get SQL for checking available_ind
   * 
   * @param pAvailable
   * @return
   */
  private String getAvailableSearchCriteria(boolean pAvailable)
  {
    // The fragment uses the alias cm, so the receiving external query must alias course_users as
    // cm. Unlike the act-as-instructor fragment, false matches 'N' exactly rather than "not 'Y'".
    String availableSearchCriteria = null;
    if (pAvailable)
    {
      availableSearchCriteria = "cm.available_ind = 'Y'";
    }
    else
    {
      availableSearchCriteria = "cm.available_ind = 'N'";
    }
    return availableSearchCriteria;
  }

  /**
   * 
   * @param pCourseId
   * @param pActiveMembershipsOnly
   * @param pActiveUsersOnly
   * @param pIncludedInRosterOnly
   * @param pAvailableMembershipsOnly
   * @param pHasDueDateExceptionOnly
   * @param pAvailableUserOnly
   * @param pUserSearchKey
   * @param pUserSearchOp
   * @param pUserSearchText
   * @return
   */
  public long loadCountByCourseIdWithUserSearch(Id pCourseId,
                                                boolean pActiveMembershipsOnly, boolean pActiveUsersOnly,
                                                boolean pIncludedInRosterOnly, boolean pAvailableMembershipsOnly,
                                                boolean pHasDueDateExceptionOnly, boolean pAvailableUserOnly,
                                                SearchKey pUserSearchKey, SearchOperator pUserSearchOp,
                                                String pUserSearchText) throws PersistenceRuntimeException
  {
    // Same activation test as getUserSearchCriteria. Here the search text becomes a bound value
    // rather than text inside the SQL string.
    boolean activateUserSearch = (null != pUserSearchKey) && (SearchOperator.getDefaultSearchBarOperators().contains(pUserSearchOp)) && ((null != pUserSearchText) || (!pUserSearchOp.requiresInput()));

    ExternalSelectQuery query = withUserQuery("load.count.by.courseid");

    query.setValue("courseId", pCourseId);

    query.setVariable("activeMembershipsOnly", pActiveMembershipsOnly);
    // The users table is joined only when a user-status filter or a user search needs it, which
    // keeps a plain membership count on course_users alone.
    if (pActiveUsersOnly || activateUserSearch)
    {
      query.setVariable("needsUsersTable", true);
      query.setVariable("activeUsersOnly", pActiveUsersOnly);
      if (activateUserSearch)
      {
        String userSearchKey = null;
        String userSearchOpr = null;
        String userSearchText = StringUtil.isEmpty(pUserSearchText) ? "" : pUserSearchText;
        // Tells the StringWrapper whether to bind the value as multibyte text. Email is the only
        // key that turns it off.
        boolean multibyte = true;

        switch (pUserSearchKey)
        {
          case GivenName:
            userSearchKey = "firstname";
            break;
          case FamilyName:
            userSearchKey = "lastname";
            break;
          case UserName:
            userSearchKey = "user_id";
            break;
          case Email:
            userSearchKey = "email";
            multibyte = false;
            break;
          case OtherName:
            userSearchKey = "othername";
            break;
          case MiddleName:
            userSearchKey = "middlename";
            break;
          case Title:
            userSearchKey = "title";
            break;
          case Suffix:
            userSearchKey = "suffix";
            break;
          default:
            activateUserSearch = false;
        }
        // Example: UserName with Contains and "ab" sets userSearchKey user_id, userSearchOpr like
        // and the bound value %AB%. An unlisted key or operator clears activateUserSearch, and no
        // search variables are set.
        switch (pUserSearchOp)
        {
          case Contains:
            userSearchOpr = "like";
            userSearchText = "%" + userSearchText + "%";
            break;
          case Equals:
            userSearchOpr = "=";
            break;
          case StartsWith:
            userSearchOpr = "like";
            userSearchText = userSearchText + "%";
            break;
          case NotBlank:
            userSearchOpr = "!=";
            userSearchText = " ";
            break;
          default:
            activateUserSearch = false;
        }
        if (activateUserSearch)
        {
          query.setVariable("activateUserSearch", true);
          query.setVariable("userSearchKey", userSearchKey);
          query.setVariable("userSearchOpr", userSearchOpr);
          query.setValue("userSearchValue", new StringWrapper(userSearchText.toUpperCase(), multibyte));
        }
      }
    }
    query.setVariable("includedInRosterOnly", pIncludedInRosterOnly);
    query.setVariable("availableMembershipsOnly", pAvailableMembershipsOnly);
    query.setVariable("hasDueDateExceptionOnly", pHasDueDateExceptionOnly);
    query.setVariable("availableUsersOnly", pAvailableUserOnly);
    // Returns the first column of the first row as a long, or 0 when the query yields nothing.
    return (ExternalQueryPatterns.getFirstLong(query, 0L));

  }

  public List<CourseMembershipCount> loadCountsByCourseIdWithUserSearchGroupBy(Id pCourseId,
                                                                               boolean pActiveMembershipsOnly, boolean pActiveUsersOnly,
                                                                               boolean pIncludedInRosterOnly, boolean pAvailableMembershipsOnly,
                                                                               boolean pHasDueDateExceptionOnly, SearchKey pUserSearchKey,
                                                                               SearchOperator pUserSearchOp, String pUserSearchText,
                                                                               String pGroupBy)
      throws PersistenceRuntimeException
  {
    // Unlike the single count, the user search reaches this external query as the SQL fragment
    // from getUserSearchCriteria.
    String userSearchCriteria = getUserSearchCriteria(pUserSearchKey, pUserSearchOp, pUserSearchText);

    ExternalSelectQuery query = withUserQuery("select.counts.by.courseid.groupby");
    query.setValue("courseId", pCourseId);
    query.setVariable("activeMembershipsOnly", pActiveMembershipsOnly);
    if (pActiveUsersOnly || null != userSearchCriteria)
    {
      query.setVariable("needsUsersTable", true);
      query.setVariable("activeUsersOnly", pActiveUsersOnly);
      if (null != userSearchCriteria)
      {
        query.setVariable("activateUserSearch", true);
        query.setVariable("userSearchCriteria", userSearchCriteria);
      }
    }
    query.setVariable("includedInRosterOnly", pIncludedInRosterOnly);
    query.setVariable("availableMembershipsOnly", pAvailableMembershipsOnly);
    query.setVariable("hasDueDateExceptionOnly", pHasDueDateExceptionOnly);

    // The grouping column comes in through the groupBy template variable. Without it there is
    // nothing to group on, so the call throws after the other variables are set and before any
    // query runs.
    if (pGroupBy != null)
    {
      query.setVariable("groupBy", pGroupBy);
      return getSelectCountGroupBy(query);
    }
    else
    {
      throw new PersistenceRuntimeException("no group by criteria");
    }

  }

  /**
   * Count course membership relationship between instructors and students.
   * 
   * @param studentId
   * @param instructor
   * @return
   * @throws PersistenceRuntimeException
   */
  public Integer loadCountsByExchangeableRelationship(Id studentId, Id instructor)
      throws PersistenceRuntimeException
  {
    // Self-join of course_users on course: one membership belongs to studentId and the other to
    // instructor, in the same course, with roles 'S' and 'P' in either order. The count is that of
    // matching membership pairs.
    StringBuilder sql = new StringBuilder("select count(1) from course_users m1  ")
        .append("inner join course_users m2 on m1.crsmain_pk1 = m2.crsmain_pk1 ")
        .append("and m1.users_pk1 = ? and m2.users_pk1 = ? ")
        .append("and ( (m1.role = 'S' and m2.role = 'P') OR (m1.role = 'P' and m2.role = 'S'))");

    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    query.setId(1, studentId);
    query.setId(2, instructor);
    query.executeQuery();
    // A count query always returns one row, so next() is called once without checking its result
    // before reading column 1.
    query.next();
    return query.getInt(1);
  }

  /**
   * Support method to build select count by group by counts.
   * 
   * @param query
   * @return
   */
  private List<CourseMembershipCount> getSelectCountGroupBy(ExternalSelectQuery query)
  {
    // The handler fills this list while reading the result set. processResults returns null
    // because the results are collected here, not through the query's own result list.
    final List<CourseMembershipCount> resultList = new ArrayList<CourseMembershipCount>();
    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery query, ResultSet rst)
      {
        JdbcQueryHelper getSelectCount = new JdbcQueryHelper(rst);
        while (getSelectCount.next())
        {
          String ident = getSelectCount.getString(1);
          CourseMembershipCount cms = new CourseMembershipCount();
          Long count = getSelectCount.getLong(2);
          // Rows with a null role identifier or null count are skipped, so the list has one entry
          // per non-null group.
          if (ident == null || count == null)
            continue;
          cms.setCount(count);
          cms.setCourseRoleIdent(CourseRole.Ident.fromIdentifier(ident));
          cms.setIdent(ident);
          resultList.add(cms);
        }
        return null;
      }
    });
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // The checked PersistenceException from run() is wrapped in an unchecked RuntimeException,
      // not in PersistenceRuntimeException.
      throw new RuntimeException(e);
    }
    return resultList;
  }

  /**
   * Loads a filtered list of course membership records for this course which had their row status explicitly marked
   * DISABLED.
   * 
   * @param pCourseId
   *          The id of the course for which to load memberships. Must not be null.
   * @return List of course membership records in this course.
   */
  public List<CourseMembership> loadExplicitlyDisabledByCourseId(Id pCourseId)
      throws PersistenceRuntimeException
  {
    // RowStatus 2 is the status the javadoc calls DISABLED. Memberships in any other state,
    // including valid ones with status 0, are excluded.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", pCourseId);
    query.addWhere("RowStatus", 2);
    query.setCacheable(true);
    return this.getDAOSupport().loadList(query);
  }

  public List<CourseMembership> loadByCourseIdAndRole(Id pCourseId, Role pRole, boolean pWithUser)
      throws PersistenceRuntimeException
  {
    // The heavy branch leaves any ordering and row status filtering to the named external query.
    // The light branch requires RowStatus 0 and orders by EnrollmentDate.
    if (pWithUser)
    {
      ExternalSelectQuery query = withUserQuery("load.by.courseid.and.role.heavy");
      query.setValue("courseId", pCourseId);
      query.setValue("roleId", new StringWrapper(pRole.getIdentifier(), true));
      return this._courseMembershipWithUserDaoSupport.loadList(query);
    }
    else
    {
      SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
      query.addWhere("CourseId", pCourseId);
      query.addWhere("Role", pRole.getIdentifier());
      query.addWhere("RowStatus", 0);
      query.addOrderBy("EnrollmentDate");
      query.setCacheable(true);
      return this.getDAOSupport().loadList(query);
    }
  }

  public List<Id> loadIdsByCourseIdAndRole(final Id pCourseId, final Role pRole)
  {
    // Raw SQL returning only primary keys: both the membership and its user must have row status
    // 0. The role condition and its parameter are added together, so parameter 2 exists only when
    // pRole is non-null.
    StringBuilder sql = new StringBuilder(
        "select cu.pk1 from course_users cu inner join users u on (cu.users_pk1 = u.pk1) where cu.crsmain_pk1=? and cu.row_status = 0 and u.row_status = 0");//Hardcode 0 here for valid row status.
    if (pRole != null)
    {
      sql.append(" and cu.role=? ");
    }
    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    query.setId(1, pCourseId);
    if (pRole != null)
    {
      query.setNString(2, pRole.getIdentifier());
    }
    return query.getAllIds(CourseMembership.DATA_TYPE);
  }

  /**
   * Loads a filtered list of course membership records for this course. Filtered on roles.
   * 
   * @param pCourseId
   *          The id of the course for which to load memberships. Must not be null.
   * @param pRoles
   *          the roles to filter on
   * @return List of course membership records in this course.
   */
  public List<CourseMembership> loadByCourseIdAndRoles(Id pCourseId, List<Role> pRoles)
      throws PersistenceRuntimeException
  {
    // The role list is passed straight to the IN criterion; a null pRoles fails in
    // getRoleIdentifers rather than meaning "any role".
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    Criteria crit = query.getCriteria();

    crit.add(crit.equal("CourseId", pCourseId));
    crit.add(crit.equal("RowStatus", Integer.valueOf(0)));
    crit.add(crit.in("Role", CourseMembership.getRoleIdentifers(pRoles).toArray()));
    query.addOrderBy("EnrollmentDate");
    query.setCacheable(true);
    return this.getDAOSupport().loadList(query);
  }

  /**
   * Loads all course memberships whose role is neither student nor guest
   * 
   * @param pCourseId
   * @return - List<CourseMembership> The non-students and non-guests
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadNonStudentsAndGuests(Id pCourseId)
      throws PersistenceRuntimeException
  {
    // Two not-equal conditions ANDed together remove student and guest roles. Only memberships
    // with RowStatus 0 remain.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    Criteria crit = query.getCriteria();

    crit.add(crit.equal("CourseId", pCourseId));
    crit.add(crit.equal("RowStatus", Integer.valueOf(0)));
    crit.add(crit.notEqual("Role", CourseMembership.Role.STUDENT.getIdentifier()));
    crit.add(crit.notEqual("Role", CourseMembership.Role.GUEST.getIdentifier()));
    query.setCacheable(true);
    return this.getDAOSupport().loadList(query);
  }

  /**
   * Loads the list of course membership records for the course and the group
   * 
   * @param pCourseId
   *          The id of the course. Must not be null.
   * @param pGroupId
   *          The id of the group. Must not be null.
   * @return List of course membership records in this course and group.
   */
  public List<CourseMembership> loadByCourseAndGroupId(Id pCourseId, Id pGroupId)
      throws PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu");

    // Inner join to group memberships on courseMembershipId = id. The join's criteria keep only
    // rows for pGroupId, so members outside the group drop out.
    SimpleJoinQuery.Join gMJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gm",
                                                "courseMembershipId", "id", false);
    gMJoin.getCriteria().add(gMJoin.getCriteria().equal("groupId", pGroupId));

    CriterionBuilder criterionBuilder = query.getCriteria().createBuilder();

    Criterion courseIdCriterion = criterionBuilder.equal("CourseId", pCourseId);
    query.getCriteria().add(courseIdCriterion);
    // Single-object mode returns only the membership columns from the join. No row status filter
    // is applied, so memberships in any state are included.
    query.setSingleObject(true);
    query.setCacheable(true);
    return this.getDAOSupport().loadList(query);
  }

  public CourseMembership loadByCourseAndUserIdWithUser(Id pCourseId, Id pUserId)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Defaults to all availability states and row status 0.
    return loadByCourseAndUserIdWithUser(pCourseId, pUserId, false, 0);
  }

  public CourseMembership loadByCourseAndUserIdWithUser(Id pCourseId, Id pUserId, boolean pOnlyAvailable, int pRowStatus)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    ExternalSelectQuery query = withUserQuery("load.by.courseid.and.userid.heavy");
    query.setValue("userId", pUserId);
    query.setValue("courseId", pCourseId);
    query.setVariable("availableMembershipsOnly", pOnlyAvailable);

    // Asking for available memberships only also forces row status 0, overriding pRowStatus.
    // IGNORE_ROW_STATUS is therefore honored only when pOnlyAvailable is false.
    if (pOnlyAvailable)
    {
      pRowStatus = 0;
    }
    // The row status is bound in every case; useStatusCondition tells the external query whether
    // to apply it.
    boolean useStatusCondition = (pRowStatus != IGNORE_ROW_STATUS);
    query.setVariable("useStatusCondition", useStatusCondition);
    query.setValue("rowStatus", Integer.valueOf(pRowStatus));
    return _courseMembershipWithUserDaoSupport.load(query);
  }

  /**
   * Loads a course membership by course Id and user Id.
   * 
   * If pOnlyAvailable is true, only loads the course membership if it is marked "available" and valid, otherwise
   * filters on pStatus unless it is IGNORE_ROW_STATUS.
   * 
   * @param pCourseId
   *          The Id to match for the course membership record. Must not be null.
   * @param pUserId
   *          The Id to match for the course membership record. Must not be null.
   * @param pOnlyAvailable
   * @param pStatus
   * @return Matching course membership record.
   */
  public CourseMembership loadByCourseUserStatusAvailable(Id pCourseId, Id pUserId, boolean pOnlyAvailable, int pStatus)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", pCourseId);
    query.addWhere("UserId", pUserId);

    // pOnlyAvailable adds IsAvailable = true and forces status 0. Example: pOnlyAvailable false
    // with pStatus -1 matches on course and user only, in any state.
    if (pOnlyAvailable)
    {
      query.addWhere("IsAvailable", Boolean.TRUE);
      pStatus = 0;
    }
    if (pStatus != IGNORE_ROW_STATUS)
    {
      query.addWhere("RowStatus", pStatus);
    }
    query.setCacheable(true);
    return this.getDAOSupport().load(query);
  }

  /**
   * Loads a map of the parent course user keyed to the child course user.
   * 
   * @param pChildCourseId
   *          The id of the child course to match. Must not be null.
   * @return Map<CourseMembership, CourseMembership> of parent-child course users, or null if loading fails.
   */
  @SuppressWarnings("unchecked")
  public Map<CourseMembership, CourseMembership> loadParentToChildStudentMembershipMap(Id pChildCourseId)
      throws PersistenceRuntimeException
  {
    Map<CourseMembership, CourseMembership> map = new HashMap<CourseMembership, CourseMembership>();
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu1");
    // Self-join of course_users on UserId, so each row pairs two memberships of the same user.
    // Without single-object mode, each result is a list holding the cu1 membership and then the
    // cu2 membership.
    SimpleJoinQuery.Join join = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu2",
                                              "UserId", "UserId", true);

    Criteria c = query.getCriteria();
    // cu2 must sit in the course named by cu1's ChildCourseId. cu1 must be a student membership
    // carrying pChildCourseId, and cu2 must have RowStatus 0.
    c.add(join.getCriteria().equal("CourseId", new Reference("cu1", "ChildCourseId")));
    c.add(c.createBuilder("cu1").equal("Role", Ident.Student.getIdentifier()));
    c.add(c.createBuilder("cu1").equal("ChildCourseId", pChildCourseId));
    c.add(c.createBuilder("cu2").equal("RowStatus", Integer.valueOf(0)));
    query.setCacheable(true);

    List<?> results;

    // A failed load returns null instead of throwing, so callers must handle null separately from
    // an empty map.
    try
    {
      results = this.getDAOSupport().loadList(query);
    }
    catch (PersistenceRuntimeException e)
    {
      return null;
    }

    // Keys are the cu1 memberships and values the cu2 memberships, taken from positions 0 and 1 of
    // each row.
    for (Object result : results)
    {
      List<?> resultList = (List<?>) result;
      map.put((CourseMembership) resultList.get(0), (CourseMembership) resultList.get(1));
    }
    return map;
  }

  /**
   * Loads only the user_id field from a course membership.
   * 
   * More efficient than using loadByID when only the user_id field is needed and activites contained within the course
   * membership is unneeded. DO NOT use if more than user_id is required from the object, as all other fields will be
   * null.
   * 
   * @param id
   *          The Id to match for the course membership object. Must not be null.
   * @return The user_id associated with this course membership.
   */
  public Id loadUserIdByCourseMembershipId(Id id)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    //filtered map to get only those columns of interest
    final String[] courseMembershipFields = { "id", "UserId" };
    // The filtered map selects only id and UserId, so the loaded membership has every other field
    // unset. Only getUserId() is read from it.
    FilteredDbObjectMap filteredMap = new FilteredDbObjectMap(CourseMembershipDbMap.MAP, courseMembershipFields);
    //do the DB query
    SimpleSelectQuery query = new SimpleSelectQuery(filteredMap);
    query.addWhere("id", id);
    return this.getDAOSupport().load(query).getUserId();
  }

  @SuppressWarnings("unchecked")
  public Map<Id, Id> loadIdByCourseIdQuery(Id pCourseId)
      throws PersistenceRuntimeException
  {
    // Each query row is a one-entry map from user id to membership id; all are merged into one
    // map. If two memberships share a user in this course, the later row overwrites the earlier.
    LoadIdByCourseIdQuery query = new LoadIdByCourseIdQuery(pCourseId);
    Map<Id, Id> result = new HashMap<Id, Id>();
    for (Object row : (List<?>) this.getDAOSupport().loadList(query))
    {
      result.putAll((Map<Id, Id>) row);
    }
    return result;
  }

  public List<CourseMembership> loadByCourseIdAndChildCourseId(Id pMasterCourseId, Id pChildCourseId)
      throws PersistenceRuntimeException
  {

    // Memberships in the master course that came from the given child course, with RowStatus 0,
    // ordered by EnrollmentDate.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);

    query.addWhere("CourseId", pMasterCourseId);
    query.addWhere("ChildCourseId", pChildCourseId);
    query.addWhere("RowStatus", 0);
    query.addOrderBy("EnrollmentDate");
    query.setCacheable(true);

    return this.getDAOSupport().loadList(query);
  }

  public List<CourseMembership> loadExplicitlyDisabledByCourseIdAndChildCourseId(Id pMasterCourseId, Id pChildCourseId)
      throws PersistenceRuntimeException
  {
    // Same pairing as loadByCourseIdAndChildCourseId but for RowStatus 2, the explicitly disabled
    // memberships, and without ordering.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);

    query.addWhere("CourseId", pMasterCourseId);
    query.addWhere("ChildCourseId", pChildCourseId);
    query.addWhere("RowStatus", 2);
    query.setCacheable(true);

    return this.getDAOSupport().loadList(query);
  }

  /**
   * Return the course membership object of the parent course's user that matches the provided child course for use with
   * student hierarchy functionality
   * 
   * @param pChildCourseId
   * @param pParentCourseMembershipId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   */
  public CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id pChildCourseId,
                                                                         Id pParentCourseMembershipId)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP, "cm");
    Criteria c = query.getCriteria();
    c.add(c.createBuilder("cm").equal("CourseId", pChildCourseId));
    // The subquery selects UserId from the membership with id pParentCourseMembershipId. The outer
    // query then finds that user's membership in the child course, so both memberships belong to
    // the same user.
    DbObjectMapSubquery subq = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cm1",
                                                       "UserId");
    Criteria csq = subq.getCriteria();
    csq.add(c.createBuilder("cm1").equal("id", pParentCourseMembershipId));
    c.add(c.in("UserId", new Object[] { subq }));
    query.setCacheable(true);
    return this.getDAOSupport().load(query);
  }

  public CourseMembership loadByCourseAndUserIdFromDB(Id pCourseId, Id pUserId)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Unlike most loads here, this query is not marked cacheable, and it requires RowStatus 0.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", pCourseId);
    query.addWhere("UserId", pUserId);
    query.addWhere("RowStatus", 0);
    return this.getDAOSupport().load(query);
  }

  /**
   * Loads a course user map with only certain fields from the User table.
   * 
   * @param courseId
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadByCourseIdWithUserInfoOnlyActiveUsers(Id courseId)
      throws PersistenceRuntimeException
  {
    // The named external query decides which user fields are read and which users count as
    // enabled. The rows come back with their users attached by CourseMembershipAndUserTransformer.
    ExternalSelectQuery query = withUserQuery("load.for.enabled.users.by.courseid.lite");
    query.setValue("courseId", courseId);
    return _courseMembershipWithUserDaoSupport.loadList(query);
  }

  /**
   * Loads a course user map with only certain fields from the User table with a filter on roles.
   * 
   * @param courseId
   * @param role
   * @return
   * @throws PersistenceRuntimeException
   */
  @Deprecated
  public List<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id courseId, Role role)
      throws PersistenceRuntimeException
  {
    // Keeps the old two-argument signature and always asks for available memberships only.
    return loadByCourseIdAndRoleOnlyActiveUsers(courseId, role, Boolean.TRUE);
  }

  /**
   * Loads a course user map with only certain fields from the User table with a filter on roles.
   * 
   * @param pCourseId
   * @param pRole
   * @param pOnlyAvailable
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id pCourseId, Role pRole, boolean pOnlyAvailable)
      throws PersistenceRuntimeException
  {
    ExternalSelectQuery query = withUserQuery("load.for.enabled.users.by.courseid.and.role.heavy");
    query.setValue("courseId", pCourseId);
    // The role identifier is wrapped for binding in the same way as in loadByCourseIdAndRole.
    query.setValue("roleId", new StringWrapper(pRole.getIdentifier(), true));
    query.setVariable("onlyAvailable", pOnlyAvailable);
    return _courseMembershipWithUserDaoSupport.loadList(query);
  }

  /**
   * Returns a map with course Id as map key and list of users as values.
   * 
   * @param pUserId
   * @return
   * @throws PersistenceRuntimeException
   */
  public Map<Id, List<User>> loadActiveInstructorsByUser(Id pUserId)
      throws PersistenceRuntimeException
  {
    Map<Id, List<User>> courseIdToInstructorMap = new HashMap<Id, List<User>>();

    // Uses the filtered membership and user maps, so each membership carries only id, user,
    // course, data source and role. Its user carries only id and name parts. The load runs through
    // the default DAOSupport.
    ExternalSelectQuery query = withUserQuery("load.enabled.instructors.by.user", COURSE_MEM_MAP, USER_MAP);
    query.setValue("userId", pUserId);
    query.setCacheable(true);
    List<CourseMembership> courseMems = this.getDAOSupport().loadList(query);
    // Sorting before grouping keeps each course's user list in ascending family-name order, since
    // users are appended in sorted order. A membership without a user makes the comparator throw
    // IllegalArgumentException.
    InstructorNameComparator comparator = new InstructorNameComparator(true);
    // First sort based on family/last name
    java.util.Collections.sort(courseMems, comparator);

    // Each course id gets its own list, created on first sight and appended to afterwards. Courses
    // with no matching rows do not appear as keys.
    for (CourseMembership cm : courseMems)
    {
      Id courseId = cm.getCourseId();
      User instructor = cm.getUser();

      List<User> instrNameList = courseIdToInstructorMap.get(courseId);
      if (instrNameList == null)
      {
        instrNameList = new ArrayList<User>();
      }
      instrNameList.add(instructor);
      courseIdToInstructorMap.put(courseId, instrNameList);

    }
    return courseIdToInstructorMap;
  }

  /**
   * Compares memberships by the FamilyName attribute of their attached user, read through
   * getSafeString, in the direction given to the constructor.
   */
  private static final class InstructorNameComparator
      extends LocalizationUtil.StringComparator<CourseMembership>
  {
    public InstructorNameComparator(boolean ascending)
    {
      super(true, ascending);
    }

    @Override
    protected String toString(CourseMembership cm)
    {
      User user = cm.getUser();
      if (user == null)
      {
        throw new IllegalArgumentException();
      }
      return user.getBbAttributes().getSafeString("FamilyName");
    }
  }

  /**
   * Hand-written select of membership and user keys for one course, with no row status filter.
   * Each row becomes a one-entry map keyed by user id.
   */
  private static class LoadIdByCourseIdQuery
      extends SelectQuery
  {
    // Instance Fields.
    private final Id _courseId;

    LoadIdByCourseIdQuery(Id courseId)
    {
      _courseId = courseId;
    }

    @Override
    protected Statement prepareStatement(Connection connection)
        throws KeyNotFoundException, SQLException
    {
      // Ensure the id is set.
      _courseId.assertIsSet();
      // Create prepared statement.
      PreparedStatement stmt = connection.prepareStatement("SELECT pk1, users_pk1 FROM "
                                                           + CourseMembershipDbMap.MAP.getTableName() + " WHERE "
                                                           + "crsmain_pk1 = ?");
      Bb5Util.setId(stmt, 1, _courseId);

      return stmt;
    }

    @Override
    protected void processRow(ResultSet pRst)
        throws SQLException
    {
      Map<Id, Id> resultset = new HashMap<Id, Id>();
      try
      {
        // Builds typed ids from the two string columns. A PersistenceException is logged and
        // rethrown unchecked, which ends the query rather than skipping the row.
        Id courseMembershipId = Id.generateId(CourseMembership.DATA_TYPE, pRst.getString(1));
        Id userId = Id.generateId(User.DATA_TYPE, pRst.getString(2));
        resultset.put(userId, courseMembershipId);
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Unexpected exception", e);
        throw new RuntimeException(e);
      }
      addResult(resultset);
    }
  }

  /**
   * Selects the available, RowStatus 0 memberships of one user in RowStatus 0 courses, with the
   * course columns needed for the duration check. processRow adds a course id only when that check
   * passes for the current time.
   */
  private static final class LoadCourseIdsByUserQuery
      extends SelectQuery
  {
    private final Id _userId;
    /**
     * Defaults to false so the one-argument constructor never adds the hidden filter.
     */
    private Boolean _excludeHidden = false;

    public LoadCourseIdsByUserQuery(Id pUserId)
    {
      _userId = pUserId;
    }

    public LoadCourseIdsByUserQuery(Id pUserId, Boolean pExcludeHidden)
    {
      _userId = pUserId;
      _excludeHidden = pExcludeHidden;
    }

    @Override
    protected void processRow(ResultSet pRst)
        throws SQLException, PersistenceException
    {
      // The id is read from the aliased column course_main_pk1 defined in prepareStatement. The
      // two column sets must stay in step.
      Id cId = Bb5Util.unmarshallId(pRst, "course_main_pk1", Course.DATA_TYPE, getContainer());

      // bare course and membership objects are filled from the row for the duration check
      Course bareCourse = new Course();
      bareCourse.setId(cId);
      bareCourse.setDurationType((Course.Duration) CourseDbMap.DURATION_TYPE_MAPPING.stringToEnum(DbUtil.getString(pRst,
                                                                                                                   "course_main_duration")));
      bareCourse.setStartDate(DbUtil.getCalendar(pRst, "course_main_start_date", null));
      bareCourse.setEndDate(DbUtil.getCalendar(pRst, "course_main_end_date", null));
      Boolean ht = DbUtil.getBoolean(pRst, "crs_main_honor_term_avail_ind", false);
      bareCourse.setHonorTermAvailability(ht);

      Boolean av = DbUtil.getBoolean(pRst, "course_main_available_ind", false);
      bareCourse.setIsAvailable(av);

      Integer dou = DbUtil.getInteger(pRst, "course_main_days_of_use", 0);
      bareCourse.setNumDaysOfUse(dou);
      CourseMembership bareMember = new CourseMembership();
      bareMember.setUserId(_userId);
      bareMember.setEnrollmentDate(DbUtil.getCalendar(pRst, "course_users_enrollment_date", null));
      bareMember.setCourseId(cId);

      // The check runs against new Date(), so the same membership may be included or excluded
      // depending on when the query runs. Only course ids that pass are added as results.
      if (CourseUtil.courseIsAvailableByDuration(false, bareCourse, new Date(), null, bareMember))
      {
        addResult(cId);
      }
    }

    @Override
    protected Statement prepareStatement(Connection pCon)
        throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder(
          "select c.pk1 as course_main_pk1,  c.duration as course_main_duration,  c.start_date as course_main_start_date,  c.end_date as course_main_end_date,  c.honor_term_avail_ind as crs_main_honor_term_avail_ind,  cu.enrollment_date as course_users_enrollment_date,  c.available_ind as course_main_available_ind,  c.days_of_use as course_main_days_of_use  from course_users cu  join course_main c on cu.crsmain_pk1 = c.pk1  where cu.available_ind = 'Y'  and cu.row_status = 0 and c.row_status = 0 and cu.users_pk1 = ? ");
      // Keeps rows where the user has not hidden the course, counting a null indicator as not
      // hidden.
      if (_excludeHidden)
      {
        sql.append(" and (cu.user_has_hidden_ind  = 'N' or cu.user_has_hidden_ind is null)");
      }
      PreparedStatement pstmt = pCon.prepareStatement(sql.toString());
      Bb5Util.setId(pstmt, 1, _userId);
      return pstmt;
    }
  }

  /**
   * Writes only last_access_date for this membership's id. The statement runs through
   * executeWithoutEvict rather than the evicting calls used elsewhere.
   */
  public void persistLastAccess(CourseMembership pTarget)
      throws PersistenceRuntimeException
  {
    UpdateLastAccessTimeQuery q = new UpdateLastAccessTimeQuery(pTarget.getId(), pTarget.getLastAccessDate());
    getDAOSupport().executeWithoutEvict(q);
  }

  public void persistLastAccessBatch(Collection<Id> pMembershipIds, Calendar pAccessTime)
      throws PersistenceRuntimeException
  {
    // The ids are grouped so each UPDATE's IN list fits the database's limit, and one statement
    // runs per group.
    List<List<Id>> membershipGroups = QueryUtil.createGroupsForInClause(pMembershipIds);
    // A null time means the current time. The same Calendar is used for every group.
    if (pAccessTime == null)
    {
      pAccessTime = Calendar.getInstance();
    }
    for (List<Id> membershipGroup : membershipGroups)
    {
      UpdateLastAccessTimeBatchQuery query = new UpdateLastAccessTimeBatchQuery(membershipGroup, pAccessTime);
      getDAOSupport().executeWithoutEvict(query);
    }
  }

  /**
   * Sets the last access time of one course membership to the given date.
   */
  private static final class UpdateLastAccessTimeQuery
      extends ModificationQuery
  {
    /**
     * The field named _userId holds the membership id passed by persistLastAccess; it is bound to
     * pk1.
     */
    private static final String SQL_UPDATE =
        "update course_users set last_access_date = ? where pk1 = ?";
    private Id _userId = null;
    private Calendar _date = null;

    UpdateLastAccessTimeQuery(Id pUserId, Calendar pDate)
    {
      _userId = pUserId;
      _date = pDate;
    }

    @Override
    protected Statement prepareStatement(Connection pCon)
        throws SQLException
    {
      String sql = SQL_UPDATE;
      PreparedStatement stmt = pCon.prepareStatement(sql);
      DbUtil.setCalendar(stmt, 1, _date);
      Bb5Util.setId(stmt, 2, _userId);
      return stmt;
    }
  }

  /**
   * Updates the last access time for a set of course memberships to the given time, unless the existing access time
   * is more recent
   */
  private static final class UpdateLastAccessTimeBatchQuery
      extends ModificationQuery
  {
    /**
     * Parameters are bound as: the new time, then each membership id in collection order, then the
     * new time again for the comparison.
     */
    private Collection<Id> _membershipIds = null;
    private Calendar _lastAccessTime = null;

    UpdateLastAccessTimeBatchQuery(Collection<Id> pMembershipIds, Calendar pLastAccessTime)
    {
      _membershipIds = pMembershipIds;
      _lastAccessTime = pLastAccessTime;
    }

    /**
     * Example with three ids: "update course_users set last_access_date = ? where ( pk1 in ( ?, ?,
     * ? ) ) and ( ( last_access_date < ? ) or ( last_access_date is null ) )". The time goes to
     * parameters 1 and 5 and the ids to 2 through 4. A stored time equal to or later than the new
     * one is left as it is.
     */
    @Override
    protected Statement prepareStatement(Connection pCon)
        throws SQLException
    {
      // update course_users set last_access_date = 'DATE' where pk1 in (ID,...) and (last_access_date < 'DATE' or last_access_date is null);
      StringBuilder sql = new StringBuilder("update course_users set last_access_date = ? ");
      sql.append("where ( pk1 in ( ");

      boolean firstItem = true;
      for (int i = 0; i < _membershipIds.size(); i++)
      {
        sql.append(firstItem ? "" : ", ").append("?");
        firstItem = false;
      }
      sql.append(" ) )");
      sql.append(" and ( ( last_access_date < ? ) or ( last_access_date is null ) )");

      PreparedStatement stmt = pCon.prepareStatement(sql.toString());
      DbUtil.setCalendar(stmt, 1, _lastAccessTime);
      int substIndex = 2;
      for (Id id : _membershipIds)
      {
        Bb5Util.setId(stmt, substIndex++, id);
      }
      // substIndex is already one past the last id here, so the second time parameter lands at the
      // final placeholder.
      DbUtil.setCalendar(stmt, substIndex, _lastAccessTime);
      return stmt;
    }
  }

  /**
   * Requires the delete permission. When removeCrossListCourseMembership returns true, nothing
   * else happens here. Otherwise the attached data is cleaned up and the row is deleted through
   * the course_users_rm procedure.
   */
  @Override
  public void deleteById(Id pId)
      throws PersistenceRuntimeException
  {
    SecurityUtil.checkPermission(DELETE_PERMISSION);

    try
    {
      if (!CourseCourseManagerFactory.getInstance().removeCrossListCourseMembership(pId))
      {
        // Cleanup runs before the delete so that the membership's outcomes and attempts can still
        // be loaded by its id.
        performDeleteCourseMembershipCleanup(pId);
        final Id id = pId;
        // The current context's audit container supplies the modifier id and IP address passed to
        // the procedure with the membership id.
        final AuditContainer container = ContextManagerFactory.getInstance().getContext().getAuditContainer();
        StoredProcedureQuery query = new StoredProcedureQuery("course_users_rm", new String[] { "p1", "modifier_pk1",
                                                                                                "modifier_ip" })
        {
          @Override
          protected void marshallParams(CallableStatement pStmt)
              throws SQLException
          {
            Bb5Util.setId(pStmt, 1, id);
            Bb5Util.setId(pStmt, 2, container.getModifierId());
            DbUtil.setString(pStmt, 3, container.getModifierIPAddress());
          }
        };
        this.getDAOSupport().delete(pId, query);
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Method to remove all membership records for a given course.
   */
  public void deleteByCourseId(Id pCourseId)
      throws PersistenceRuntimeException
  {
    // Like deleteByBatchUID, the course- and user-based deletes check the delete permission
    // first.
    SecurityUtil.checkPermission(DELETE_PERMISSION);

    // Deletes by course id through the table's delete procedure rather than a plain DELETE
    // statement.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseMembershipDbMap.MAP);
    query.addParameter("CourseId", pCourseId);
    this.getDAOSupport().delete(query);
  }

  public void deleteByBatchUID(String pBatchUID)
      throws PersistenceRuntimeException
  {
    SecurityUtil.checkPermission(DELETE_PERMISSION);

    DeleteQuery query = new DeleteQuery(CourseMembershipDbMap.MAP);
    // The subquery selects membership ids joined to their batch UID record with the given
    // batchUID. The outer DELETE removes course_users rows whose id is in that set. A UID with no
    // match deletes nothing.
    DbObjectMapSubquery sq = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cm",
                                                     "id");
    sq.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseMembershipUID.class), "cmuid",
               "courseMembershipId", "id", false);
    Criteria sqc = sq.getCriteria();
    sqc.add(sqc.createBuilder("cmuid").equal("batchUID", pBatchUID));

    Criteria dqc = query.getCriteria();
    dqc.add(dqc.in("id", new Object[] { sq }));

    this.getDAOSupport().delete(query);
  }

  /**
   * Remove a membership record for a given course and user id.
   */
  public void deleteByCourseIdAndUserId(Id pCourseId, Id pUserId)
      throws PersistenceRuntimeException
  {
    SecurityUtil.checkPermission(DELETE_PERMISSION);

    // Both parameters go to the delete procedure, so only the membership of that user in that
    // course is targeted.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseMembershipDbMap.MAP);
    query.addParameter("CourseId", pCourseId);
    query.addParameter("UserId", pUserId);
    this.getDAOSupport().delete(query);
  }

  /**
   * Requires the persist permission. For an update, the stored membership is loaded first so
   * listeners receive the old and new state. A KeyNotFoundException leaves old null. Listeners run
   * only after the transaction completes without error.
   */
  @Override
  public void persist(final CourseMembership pTarget)
      throws PersistenceRuntimeException
  {
    SecurityUtil.checkPermission(PERSIST_PERMISSION);
    // Decides insert versus update from the target and map before anything is written. The same
    // flag later picks the listener callback.
    boolean inserted = PersistUtil.willRequireInsert(pTarget, CourseMembershipDbMap.MAP);
    CourseMembership old = null;
    if (!inserted)
    {
      try
      {
        old = loadById(pTarget.getId());
      }
      catch (KeyNotFoundException ex)
      {
        // no existing record, old stays null
      }
    }
    // Logs when the hidden flag is set on a new membership, on one with no stored copy, or on one
    // whose stored copy was not hidden. Re-saving an already hidden membership does not log again.
    if ((pTarget.getIsCourseHiddenFromUser())
        && (inserted || old == null || !old.getIsCourseHiddenFromUser()))
    {
      logCallStack(pTarget);
    }
    try
    {
      // Validation and persistence failures from the transaction are both rethrown as
      // PersistenceRuntimeException.
      ConnectionManager.getDefaultInstance().performTransaction(new CourseMembershipPersistTransaction(pTarget));
    }
    catch (PersistenceException | ValidationException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    // notify the registered persist listeners
    Collection<CourseMembershipPersistListener> extensions = ExtensionRegistryFactory.getInstance()
        .getExtensions("blackboard.platform.courseMembershipPersistListener");
    // Inserts call onInsertCourseMembership. Updates call onUpdateCourseMembership with the stored
    // copy, which is null when no stored copy could be loaded.
    for (CourseMembershipPersistListener listener : extensions)
    {
      if (inserted)
      {
        listener.onInsertCourseMembership(pTarget);
      }
      else
      {
        listener.onUpdateCourseMembership(old, pTarget);
      }
    }
  }

  /**
   * Clears every entry held by the default DAOSupport. The three named DAOSupport instances are
   * not touched here.
   */
  public void evictCache()
  {
    this.getDAOSupport().evictAll();
  }

  /**
   * Work done in one database transaction: membership insert or update, batch UID replacement, and
   * the master-record sync on the transaction's connection.
   */
  private class CourseMembershipPersistTransaction
      extends DatabaseTransaction
  {
    private CourseMembership _target;

    public CourseMembershipPersistTransaction(CourseMembership pTarget)
    {
      super("CourseMembershipDbPersisterImpl.persist");
      _target = pTarget;
    }

    @Override
    public void run(Connection pConnection)
        throws PersistenceException, ValidationException
    {
      try
      {
        // updates leave LastAccessDate untouched
        Query insertQuery = new InsertProcedureQuery(CourseMembershipDbMap.MAP, _target);
        // The update map drops LastAccessDate, so an ordinary save never overwrites the access
        // time written by persistLastAccess. The insert still uses the full map.
        DbObjectMap updateCmMap = new ExcludeFilterDbObjectMap(CourseMembershipDbMap.MAP,
                                                               "LastAccessDate");
        ModificationQuery updateQuery = new UpdateQuery(updateCmMap, _target);
        CourseMembershipDAO.this.getDAOSupport().persist(_target, Optional.of(insertQuery), Optional.of(updateQuery),
                                                         true);

        // An empty or null batch UID leaves any existing UID records as they are. A non-empty one
        // deletes all records for the membership before inserting one new one, which keeps a
        // single UID per membership.
        if (StringUtil.notEmpty(_target.getBatchUID()))
        {
          // Remove any existing BatchUID records, as there should only be one.
          CourseMembershipDAO.this._uidDAO.deleteByMembershipId(_target.getId());

          // Persist the one BatchUID associated with this.
          CourseMembershipUID membershipUID = new CourseMembershipUID();
          membershipUID.setBatchUID(_target.getBatchUID());
          membershipUID.setCourseMembershipId(_target.getId());
          CourseMembershipDAO.this._uidDAO.persist(membershipUID);
        }

        // sync the master record on this transaction's connection
        CourseMembershipDAO.this.syncAndCheckMasterRecord(pConnection, _target.getId());
      }
      catch (PersistenceRuntimeException pe)
      {
        // Handle duplicate course membership gracefully
        String studentEnrolled = "The user is already enrolled in another section of this course";
        // A duplicate-section failure, found in either the exception message or its cause text,
        // becomes a ValidationException with a fixed message. Other validation failures rethrow
        // their original cause, and anything else is wrapped as PersistenceException.
        String baseMessage = pe.getMessage();
        Throwable cause = pe.getCause();
        String causeString = (cause == null) ? null : cause.toString();
        if (baseMessage.contains(studentEnrolled) || (causeString != null && causeString.contains(studentEnrolled)))
        {
          throw new ValidationException(studentEnrolled);
        }
        if (pe.getIsValidationException())
        {
          throw (ValidationException) pe.getCause();
        }
        throw new PersistenceException(pe);
      }
    }
  }

  /**
   * Logs at error level when the target is hidden from its user. A stack trace is added only when
   * no frame on the current stack mentions CourseMembershipsRestService.
   */
  private void logCallStack(CourseMembership pTarget)
  {
    if (pTarget.getIsCourseHiddenFromUser())
    {
      LogServiceFactory.getInstance().logError(String.format("trace user_has_hidden status, id:%s, courseId:%s, userId:%s, user_has_hidden_ind:%s",
                                                             pTarget.getId(), pTarget.getCourseId(), pTarget.getUserId(),
                                                             pTarget.getIsCourseHiddenFromUser()));
      StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
      // Scans every frame's text, so the trace is skipped for any call that passes through that
      // service at any depth.
      boolean notFromRest = Arrays.stream(stacktrace).noneMatch((stackTraceElement) -> {
        return stackTraceElement.toString().contains("CourseMembershipsRestService");
      });
      if (notFromRest)
      {
        LogServiceFactory.getInstance().logError("Setting user_has_hidden=Y", new Exception("for stack trace"));
      }

    }
  }

  /**
   * Narrows the SimpleDAO return type so callers can keep using this class's methods.
   */
  @Override
  public CourseMembershipDAO withConnection(Connection connection)
  {
    return (CourseMembershipDAO) super.withConnection(connection);
  }

  /**
   * Removes the individual blog entries and the attempt files belonging to the course membership.
   */
  private void performDeleteCourseMembershipCleanup(final Id pId)
      throws PersistenceRuntimeException
  {
    // Runs under doPrivileged so the blog and attempt managers act with this code's permissions.
    // Any exception thrown inside, other than a failed attempt-file removal, reaches the caller as
    // PersistenceRuntimeException.
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run()
            throws Exception
        {
          // Blog entries are deleted first. Attempt files are then removed for each attempt of
          // each outcome tied to this membership.
          BlogManagerFactory.getInstanceNoTransaction().deleteIndividualBlogEntries(pId);
          AssignmentAttemptManager attemptMgr = AssignmentAttemptManagerFactory.getInstance();
          List<Outcome> outcomes = OutcomeDbLoader.Default.getInstance().loadByCourseUserId(pId);
          for (Outcome outcome : outcomes)
          {
            for (Attempt attempt : outcome.getAttempts())
            {
              // A failure on one attempt is logged and skipped, so the remaining attempts and the
              // membership delete still go ahead.
              try
              {
                attemptMgr.removeAttemptFiles(attempt.getId(), outcome.getOutcomeDefinition().getCourseId());
              }
              catch (Exception e)
              {
                LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e);
              }
            }
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Uses the full membership and user maps; the two-map form lets loadActiveInstructorsByUser pass
   * filtered ones.
   */
  private ExternalSelectQuery withUserQuery(String pQuery)
  {
    return withUserQuery(pQuery, CourseMembershipDbMap.MAP, UserDbMap.MAP);
  }

  /**
   * The membership map is the query's main map and the user map is added second. That order gives
   * the row positions CourseMembershipAndUserTransformer reads.
   */
  private ExternalSelectQuery withUserQuery(String pQuery, DbObjectMap pCourseMembershipDbMap, DbObjectMap pUserDbMap)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(QUERY_PREFIX + pQuery,
                                                                              pCourseMembershipDbMap);
    query.addMap(pUserDbMap);
    query.setRowTransformer(new CourseMembershipAndUserTransformer());
    return query;
  }

  /**
   * The UID map comes from CourseMembershipUIDDAO so the columns read match that DAO's mapping.
   */
  private ExternalSelectQuery withUserAndBatchUidQuery(String pQuery)
  {
    return withUserAndBatchUidQuery(pQuery, CourseMembershipDbMap.MAP, UserDbMap.MAP,
                                    CourseMembershipUIDDAO.get().getMap());
  }

  private ExternalSelectQuery withUserAndBatchUidQuery(String pQuery, DbObjectMap pCourseMembershipDbMap,
                                                       DbObjectMap pUserDbMap, DbObjectMap pCourseMembershipUidDbMap)
  {
    // Maps are added as membership, user, batch UID, which matches positions 0, 1 and 2 in
    // CourseMembershipAndUserAndBatchUidTransformer.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(QUERY_PREFIX + pQuery,
                                                                              pCourseMembershipDbMap);
    query.addMap(pUserDbMap);
    query.addMap(pCourseMembershipUidDbMap);
    query.setRowTransformer(new CourseMembershipAndUserAndBatchUidTransformer());
    return query;
  }

  private ExternalSelectQuery withBatchUidQuery(String pQuery)
  {
    return withBatchUidQuery(pQuery, CourseMembershipDbMap.MAP, CourseMembershipUIDDAO.get().getMap());
  }

  private ExternalSelectQuery withBatchUidQuery(String pQuery, DbObjectMap pCourseMembershipDbMap,
                                                DbObjectMap pCourseMembershipUidDbMap)
  {
    // Membership map first and UID map second, matching the two positions
    // CourseMembershipAndBatchUidTransformer reads.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(QUERY_PREFIX + pQuery,
                                                                              pCourseMembershipDbMap);
    query.addMap(pCourseMembershipUidDbMap);
    query.setRowTransformer(new CourseMembershipAndBatchUidTransformer());
    return query;
  }

  /**
   * Filtered map that drops one mapping by name instead of keeping a listed set. Only
   * getMappingList is overridden here.
   */
  private static class ExcludeFilterDbObjectMap
      extends FilteredDbObjectMap
  {
    private final String _excludeField;

    public ExcludeFilterDbObjectMap(DbObjectMap map, String excludeField)
    {
      super(map);
      _excludeField = excludeField;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<Mapping> getMappingList()
    {
      ArrayList<Mapping> filteredList = new ArrayList<Mapping>();
      // Builds a new list on each call from the delegate's mappings, leaving out any whose name
      // equals the excluded field. Names are compared exactly, including case.
      List<Mapping> rawList = getDelegate().getMappingList();
      for (Mapping mapping : rawList)
      {
        if (!mapping.getName().equals(_excludeField))
        {
          filteredList.add(mapping);
        }
      }
      return filteredList;
    }
  }

  /**
   * Runs sync_master_course_user for the given course membership and clears the cache.
   * 
   * @param pConnection
   * @param pCourseMembershipId
   * @throws PersistenceRuntimeException
   */
  private void syncAndCheckMasterRecord(Connection pConnection, Id pCourseMembershipId)
      throws PersistenceRuntimeException
  {
    // Calls the stored procedure on the transaction's connection, so it sees the membership just
    // written and takes part in the same commit or rollback. Only the first argument is set; the
    // other two are passed as null ids.
    JdbcQueryHelper syncSP = new JdbcQueryHelper(pConnection, "{call sync_master_course_user(?,?,?)}", true);
    syncSP.setId(1, pCourseMembershipId);
    syncSP.setId(2, null);
    syncSP.setId(3, null);

    syncSP.execute();

    // Everything in the default DAOSupport is evicted after the sync, since the procedure can
    // change rows besides the one persisted.
    getDAOSupport().evictAll();
  }

  /**
   * Load the CourseMembership list and set the color index if necessary.
   * 
   * @param support
   * @param query
   * @return
   */
  public List<CourseMembership> loadListAndSetColorIndexIfRequired(DAOSupport<CourseMembership> support,
                                                                   SelectQuery query)
  {
    // Loads with whichever DAOSupport the caller chose, then fixes color indexes. The returned
    // list is a new list ordered by color index, not the load order.
    return setColorIndexIfRequired(support.loadList(query));
  }

  /**
   * Set the color index if necessary.
   * 
   * Memberships with a color index of -1 or a duplicated color index get a new unique one, which is persisted. The
   * returned list is ordered by color index.
   * 
   * @param membershipsList
   * @return
   */
  protected List<CourseMembership> setColorIndexIfRequired(List<CourseMembership> membershipsList)
  {
    // A null or empty list comes back unchanged and nothing is written.
    if (CollectionUtils.isEmpty(membershipsList))
      return membershipsList;

    List<CourseMembership> validatedList = new ArrayList<CourseMembership>();
    // We use a tree map to map valid colorIndexes to their memberships, so we can verify later against new ones.
    SortedMap<Integer, CourseMembership> sortedMembershipsMap = new TreeMap<Integer, CourseMembership>();
    List<CourseMembership> membershipsWithBadColorIndexList = new ArrayList<CourseMembership>();
    // The first membership seen with a given index keeps it. Later ones with the same index, and
    // all with -1, are queued for new values. Example: indexes 3, 3, -1 keep the first 3 and queue
    // the other two.
    for (CourseMembership cm : membershipsList)
    {
      int cmIndex = cm.getColorIndex();
      // Check for invalid or duplicate color index
      if (cmIndex == -1 || sortedMembershipsMap.containsKey(cmIndex))
      {
        membershipsWithBadColorIndexList.add(cm);
        continue;
      }
      sortedMembershipsMap.put(cmIndex, cm);
    }
    // Now set the bad color index
    if (!membershipsWithBadColorIndexList.isEmpty())
    {
      setAndPersistUniqueColorIndex(membershipsWithBadColorIndexList, sortedMembershipsMap);
    }
    // Every membership ends up in the sorted map, either with its original index or a newly
    // assigned one, so the list has the input's size, ordered by index.
    for (CourseMembership cm : sortedMembershipsMap.values())
    {
      validatedList.add(cm);
    }
    return (validatedList);
  }

  /**
   * Set the color index for the given list of memberships that are in bad color index status (-1 or duplicated)
   * 
   * This method will get the unique color for these membership, and persist it into the course_users table.
   * 
   * @param membershipsList
   * @param sortedMembershipsMap
   */
  void setAndPersistUniqueColorIndex(List<CourseMembership> membershipsList,
                                     SortedMap<Integer, CourseMembership> sortedMembershipsMap)
  {
    // Searching always starts at 1; lastIndex starts at the highest kept index, or 0 when none was
    // kept.
    int firstIndexToTry = 1;
    int lastIndex = sortedMembershipsMap.isEmpty() ? 0 : sortedMembershipsMap.lastKey().intValue();
    for (CourseMembership cm : membershipsList)
    {
      // Example: kept indexes 1, 2, 3 and two queued memberships. The first gets 4 and the second
      // 5, because each assignment goes into the map before the next search.
      int index = getNextAvailableColorIndex(sortedMembershipsMap, firstIndexToTry, lastIndex);
      if (index > lastIndex)
        lastIndex = index; // Record if we wandered above the starting last index
      // The map entry is added before the database update. A membership whose update cannot get a
      // connection still appears in the returned list, under the new index.
      sortedMembershipsMap.put(index, cm);

      // Now persist it
      try
      {
        Connection con = null;
        BbDatabase database = DatabaseContainer.getDefaultInstance().getBbDatabase();
        ConnectionManager connectionManager = database.getConnectionManager();

        try
        {
          // Each update uses its own connection taken outside any current transaction, and
          // releases it in the finally block even if the update fails.
          con = connectionManager.getConnectionOutsideTransaction();
          Id cmId = cm.getId();
          JdbcQueryHelper update = new JdbcQueryHelper(con,
              "update course_users set color_index=? where pk1=?");
          update.setInt(1, index);
          update.setId(2, cmId);
          update.execute();

          // Evicts the cached membership and then updates the object in the list, so later loads
          // read the new color_index from the database.
          this.getDAOSupport().evict(cmId);
          cm.setColorIndex(index);
        }
        finally
        {
          if (con != null)
          {
            connectionManager.releaseConnectionOutsideTransaction(con);
          }
        }
      }
      catch (ConnectionNotAvailableException e1)
      {
        // Only ConnectionNotAvailableException is caught here and logged; the loop then goes on to
        // the next membership.
        LogServiceFactory.getInstance().logError("Error trying to persist color_index", e1);
      }
    }
  }

  /**
   * Get the next available color index between firstIndexToTry and lastIndex for the given index map.
   * 
   * @param cmMap
   * @param firstIndexToTry
   * @param lastIndex
   * @return
   */
  private int getNextAvailableColorIndex(SortedMap<Integer, CourseMembership> cmMap, int firstIndexToTry,
                                         int lastIndex)
  {
    // Stays -1 until a free value is found; -1 is never returned.
    int index = -1;

    // We only have 10 colors, where 10 = 0. Make a set of all modified values.
    final int COUNT_OF_AVAILABLE_COLORS = 10;
    TreeSet<Integer> modColorIndex = new TreeSet<Integer>();
    // Reduces each used index to a color slot from 1 to 10, with multiples of 10 counting as slot
    // 10. Example: used indexes 2, 12 and 20 fill slots 2 and 10.
    for (Integer cmIndex : cmMap.keySet())
    {
      if (cmIndex.intValue() != -1)
      {
        Integer modIndex = cmIndex.intValue() % COUNT_OF_AVAILABLE_COLORS;
        if (0 == modIndex.intValue())
        {
          modIndex = COUNT_OF_AVAILABLE_COLORS;
        }
        if (!modColorIndex.contains(modIndex))
        {
          modColorIndex.add(modIndex);
        }
      }
    }

    // Now start at first index to try and go through the count to find if any available
    for (int i = firstIndexToTry > 1 ? firstIndexToTry : 1; i <= COUNT_OF_AVAILABLE_COLORS; i++)
    {
      // The first slot from 1 to 10 not yet used is returned directly. Indexes stay in 1–10 while
      // any slot is free.
      if (!modColorIndex.contains(Integer.valueOf(i)))
      {
        index = i;
        break;
      }
    }

    // If not found yet, start from the cmMap starting with the first index to try and check the full map to see if it corresponds to unused index
    if (-1 == index)
    {
      // Only search if the firstIndexToTry is less than lastIndex.
      if (firstIndexToTry < lastIndex)
      {
        // With all ten slots taken, the first gap below lastIndex in the actual keys is used.
        // Example: keys 1 to 10 and 12 give lastIndex 12, and 11 is returned.
        for (int i = firstIndexToTry; i < lastIndex; i++)
        {
          if (!cmMap.containsKey(Integer.valueOf(i)))
          {
            index = i;
            break;
          }
        }
      }
      // With no gap, the value is one above the highest key. Example: keys 1 to 10 give 11.
      if (index < 1)
      {
        index = lastIndex + 1;
      }
    }
    return index;
  }

  /**
   * Load the ids of the courses shared by the logged on user and the target user in which the logged on user's course
   * role has the required entitlement.
   * 
   * @param loggedOnUserId
   * @param requiredEntitlementUid
   * @param targetUserId
   * @return
   */
  public Set<Id> loadCommonCourseIdsSetByCourseRoleEntitlement(Id loggedOnUserId, String requiredEntitlementUid,
                                                               Id targetUserId)
  {
    String cuTableAliaseForLoggedOnUser = "cu1";
    String cuTableAliaseForTargetUser = "cu2";
    String creTableAliase = "cre";

    // Create internal query joining course_users and course_roles_entitlement table and supply the criteria
    SimpleJoinQuery q = new SimpleJoinQuery(CourseMembershipDbMap.MAP, cuTableAliaseForLoggedOnUser);
    // Self-join on CourseId pairs the logged-on user's memberships with the target user's
    // memberships in the same courses.
    q.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, cuTableAliaseForTargetUser,
        "CourseId",
        "CourseId", false);
    // The entitlement table is joined on the logged-on user's Role, so only courses where that
    // role holds requiredEntitlementUid remain. No row status condition is applied to either
    // membership.
    q.addJoin(SimpleJoinQuery.JoinType.Inner, CourseRoleEntitlementDbMap.MAP, creTableAliase,
        "roleIdentifier",
        "Role", false);

    Criteria c = q.getCriteria();

    c.add(c.createBuilder(cuTableAliaseForLoggedOnUser).equal("UserId", loggedOnUserId));
    c.add(c.createBuilder(cuTableAliaseForTargetUser).equal("UserId", targetUserId));
    c.add(c.createBuilder(creTableAliase).equal("entitlementUid", requiredEntitlementUid));

    // load the results from DB
    HashSet<Id> courseIdsSet = new HashSet<Id>();
    // Without single-object mode each result is a list of the joined objects. Every element is
    // read as a CourseMembership and its course id added; the set removes repeats.
    List<?> results = getDAOSupport().loadList(q);
    for (Object list : results)
      for (Object record : (List<?>) list)
        courseIdsSet.add(((CourseMembership) record).getCourseId());
    return courseIdsSet;

  }

  /**
   * Get count of course membership for group
   * 
   * @param groupId
   *          group id
   * @return long cm that are associated with the group
   */
  public long loadCountByGroupId(Id groupId)
  {

    // Unlike the other external queries here, this one is loaded without a membership map; only
    // its first long value is read, defaulting to 0.
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance()
        .loadSelect(QUERY_PREFIX + "load.count.by.groupid");

    query.setValue("groupId", groupId);

    return ExternalQueryPatterns.getFirstLong(query, 0L);
  }

  /**
   * Checked at the start of persist, before any database work.
   */
  private final PersistPermission PERSIST_PERMISSION = new PersistPermission("CourseMembership", "persist");
  /**
   * Checked at the start of each delete method, before any cleanup or query.
   */
  private final PersistPermission DELETE_PERMISSION = new PersistPermission("CourseMembership", "delete");

  /**
   * Used inside the persist transaction to replace a membership's batch UID records.
   */
  private final CourseMembershipUIDDAO _uidDAO = CourseMembershipUIDDAO.get();
  private final DAOSupport<CourseMembership> _courseMembershipWithUserDaoSupport;
  private final DAOSupport<CourseMembership> _courseMembershipWithUserAndBatchUidDaoSupport;
  private final DAOSupport<CourseMembership> _courseMembershipWithBatchUidDaoSupport;

  /**
   * Evict course_membership from cache just by userId
   * @param userId
   */
  public void invalidateCacheOnUserDeletion(Id userId)
  {
    // Evicts from the default DAOSupport each membership id loadByUserId returns for this user.
    // That load keeps only RowStatus 0 memberships and can itself write color indexes.
    loadIdsByUserId(userId, false, false).stream().forEach((id) -> getDAOSupport().evict(id));
  }
}
