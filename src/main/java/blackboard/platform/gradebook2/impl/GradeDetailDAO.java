/*
 * Reads and writes gradebook grade records (GradeDetail) through a SimpleDAO, building query
 * objects over the GradeDetail object map. Most reads join that map to gradable items, attempts,
 * course-user information or gradebook settings, and single-row reads mostly return null when
 * nothing matches. The persistGrade overloads all narrow down to two save paths that treat "-" or
 * "" as clearing a grade, stamp the override date, persist, and then drop cached item statistics.
 * A few operations bypass the mapping and run SQL directly against the gradebook_grade table or a
 * stored procedure. The DAO keeps no state of its own, and get() builds a fresh instance on each
 * call.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.Join;
import blackboard.persist.impl.SimpleJoinQuery.JoinType;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapWrapper;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Reference;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * DAO for GradeDetail objects.
 */
public final class GradeDetailDAO extends SimpleDAO<GradeDetail>
{
  /**
   * Alias of the grade table in the join queries below; References and criterion builders use it
   * to point at grade columns from inside join criteria.
   */
  private static final String GRADEBOOK_GRADE_ALIAS = "g";
  /**
   * Alias of the CourseUserInformation map when it is joined in by course user id.
   */
  private static final String COURSE_USERS_ALIAS = "c";
  /**
   * Alias of the GradebookSettings map when it is joined on its publicItemId.
   */
  private static final String GRADEBOOK_SETTIINGS_ALIAS = "s";

  /**
   * Private, so instances come only from get(); registers GradeDetail under the name "GradeDetail"
   * with SimpleDAO.
   */
  private GradeDetailDAO()
  {
    super(GradeDetail.class, "GradeDetail");
  }

  /**
   * 
   * Retrieve DAO
   */
  public static GradeDetailDAO get()
  {
    // No instance is cached or shared; each caller gets its own DAO.
    return new GradeDetailDAO();
  }

  public DbObjectMap getMap()
  {
    // The full GradeDetail mapping; other DAOs join against it, and persistGrade clones it before
    // removing columns.
    return getDAOSupport().getMap();
  }
  
  public void updateGrade(Id gradeId)
  {
    // Hands the grade id to a stored procedure as its one input parameter; what the procedure
    // changes is decided in the database, not here.
    SimpleProcedureQuery q = new SimpleProcedureQuery("update_gradebook_grade");
    q.addInputParameter(new IdMapping("gradebook_grade_pk1", GradeDetail.DATA_TYPE, "gradebook_grade_pk1",
                                      Mapping.Use.INPUT, Mapping.Use.INPUT, false), gradeId);
    getDAOSupport().execute(q);
  }
  
  /**
   * Returns a list of all grade details for a given course.
   * 
   * @param courseId
   * @return List<GradeDetail>
   */
  public List<GradeDetail> getGradeDetailByCourse(Id courseId)
  {
    // Rejects an invalid course id before any query is built, so the empty result of an unmatched
    // query never hides a bad argument.
    if (!Id.isValid(courseId)) throw new IllegalArgumentException("courseId=" + courseId);
    
    return getGradeDetailByCourseQuery(getDAOSupport().getMap(), courseId);
  }
  
  /**
   * Used for content archiving.
   * 
   * @param courseId
   * @return List<GradeDetail>
   */
  public List<GradeDetail> getGradeDetailForArchivingByCourse(Id courseId)
  {
    if (!Id.isValid(courseId)) throw new IllegalArgumentException("courseId=" + courseId);

    // These are the only non-derived fields we need to retrieve when archiving.
    String[] fields = new String[] { "id", 
                                     "gradableItemId", 
                                     "courseUserId", 
                                     "exempt",
                                     "excluded",
                                     "manualGrade",
                                     "manualScore",
                                     "instructorComments",
                                     "studentComments",
                                     "overrideDate",
                                     "pendingManualGrade",
                                     "pendingManualScore",
                                     "perfCodeId" };
    
    // Only the listed columns are selected and unmarshalled, so the other fields of the returned
    // objects stay unset and must not be read by archiving code.
    DbObjectMap map = new FilteredDbObjectMap(getDAOSupport().getMap(), fields);
    
    // Calls the same function used to find grade details for a course.
    return getGradeDetailByCourseQuery(map, courseId);
  }
  
  /**
   * Shared by the full and the archival course lookups, so both apply the same filters and differ
   * only in which columns the map loads.
   */
  private List<GradeDetail> getGradeDetailByCourseQuery(DbObjectMap map, Id courseId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(map, GRADEBOOK_GRADE_ALIAS);
    q.setSingleObject(true);
    // The inner join to gradable items (alias "m") serves only as a filter: the course id lives on
    // the item, not on the grade.
    Criteria c = q.addJoin(JoinType.Inner, GradableItemDAO.get().getMap(), "m", false).getCriteria();
    CriterionBuilder m = c.createBuilder("m");
    c.add(m.equal("courseId", courseId));
    // Grades whose gradable item is marked deleted are left out of course results.
    c.add(m.equal("deleted", false));
    // Ties the join together: the item's id must equal the grade's gradableItemId under alias "g";
    // without it each grade would pair with every item in the course.
    c.add(m.equal("id", new Reference(GradeDetailDAO.GRADEBOOK_GRADE_ALIAS, "gradableItemId")));
    return getDAOSupport().loadList(q);
  }
  
  /**
   * 
   * @param attemptId
   * @return loaded GradeDetail
   */
  public GradeDetail getGradeDetailByAttempt(Id attemptId)
  {
    // Finds the grade an attempt belongs to by joining attempts (alias "a") on a.gradeId = g.id
    // and filtering on the attempt id.
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    q.setSingleObject(true);
    Criteria c = q.addJoin(JoinType.Inner, AttemptDAO.get().getMap(), "a", false).getCriteria();
    CriterionBuilder a = c.createBuilder("a");
    c.add(a.equal("id", attemptId));
    c.add(a.equal("gradeId", new Reference(GradeDetailDAO.GRADEBOOK_GRADE_ALIAS, "id")));
    
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      // No matching attempt or grade yields null rather than an exception, so callers must check
      // for null.
      return null;
    }
  }
  
  public GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId)
  {
    DbObjectMap map = getDAOSupport().getMap();
    // Only gradableItemId and courseUserId are loaded; the id and every other field of the
    // returned object stay unset.
    map = new FilteredDbObjectMap(map, new String[] { "gradableItemId", "courseUserId" });

    SimpleJoinQuery q = new SimpleJoinQuery(map, GRADEBOOK_GRADE_ALIAS);
      
    q.setSingleObject(true);
    Criteria c = q.addJoin(JoinType.Inner, AttemptDAO.get().getMap(), "a", false).getCriteria();
    CriterionBuilder a = c.createBuilder("a");
    c.add(a.equal("id", attemptId));
    c.add(a.equal("gradeId", new Reference(GradeDetailDAO.GRADEBOOK_GRADE_ALIAS, "id")));

    try 
    {
      return getDAOSupport().load(q);
    } 
    catch (KeyNotFoundException e) 
    {
      return null;
    }
  }

  public GradeDetail getGradeDetail(Id gradableItemId, Id courseUserId)
  {
    // Looks up the single grade for one item and one course membership; load expects at most one
    // row and null is returned when there is none.
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradableItemId);
    q.addWhere("courseUserId", courseUserId);
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  public GradeDetail getGradeDetailByItemAndUserId(Id gradableItemId, Id userId)
  {
    // Resolves a user id rather than a course membership id by joining CourseUserInformation on
    // c.id = g.courseUserId.
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GradeDetailDAO.GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);
    JoinType joinType = JoinType.Inner;
    Join j = query.addJoin(joinType,
                           AnnotationMappingFactory.getMap(CourseUserInformation.class),
                           COURSE_USERS_ALIAS, "id", "courseUserId", false);

    Criteria joinCriteria = j.getCriteria();
    CriterionBuilder m = joinCriteria.createBuilder(COURSE_USERS_ALIAS);
    // The user filter sits on the join criteria and the item filter on the main criteria; with an
    // inner join both narrow the result.
    joinCriteria.add(m.equal("userId", userId));

    Criteria mainCriteria = query.getCriteria();
    CriterionBuilder g = mainCriteria.createBuilder(GradeDetailDAO.GRADEBOOK_GRADE_ALIAS);
    mainCriteria.add(g.equal("gradableItemId", gradableItemId));

    try
    {
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Returns the user's grades across every course membership, with no filter on whether the
   * gradable item is deleted or anonymously graded.
   */
  public List<GradeDetail> getGradeDetailByUserId(Id userId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GradeDetailDAO.GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);
    JoinType joinType = JoinType.Inner;
    Join j = query.addJoin(joinType,
                           AnnotationMappingFactory.getMap(CourseUserInformation.class),
                           COURSE_USERS_ALIAS, "id", "courseUserId", false);

    Criteria joinCriteria = j.getCriteria();
    CriterionBuilder m = joinCriteria.createBuilder(COURSE_USERS_ALIAS);
    joinCriteria.add(m.equal("userId", userId));

    return getDAOSupport().loadList(query);
  }
  
  public List<GradeDetail> getGradeDetailForExternalGradeByCourseId(Id courseId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GradeDetailDAO.GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);
    JoinType joinType = JoinType.Inner;
    // Joins settings on s.publicItemId = g.gradableItemId, so only grades on the item a settings
    // row names as its public item are kept, and only for the given course.
    Join joinToSettings = query.addJoin(joinType,
        AnnotationMappingFactory.getMap(GradebookSettings.class),
        GRADEBOOK_SETTIINGS_ALIAS, "publicItemId", "gradableItemId", false);
    Criteria joinCriteria = joinToSettings.getCriteria();
    CriterionBuilder m = joinCriteria.createBuilder(GRADEBOOK_SETTIINGS_ALIAS);
    joinCriteria.add(m.equal("courseId", courseId));
    
    return getDAOSupport().loadList(query);
  }

  public List<GradeDetail> getGradeDetailForExternalGradeByUserId(Id userId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GradeDetailDAO.GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);
    JoinType joinType = JoinType.Inner;
    // This settings join carries no criteria of its own, so it limits grades to public items
    // across every course of the user picked by the course-user join.
    query.addJoin(joinType,
        AnnotationMappingFactory.getMap(GradebookSettings.class),
        GRADEBOOK_SETTIINGS_ALIAS, "publicItemId", "gradableItemId", false);
    Join joinToCourseUsers = query.addJoin(joinType,
        AnnotationMappingFactory.getMap(CourseUserInformation.class),
        COURSE_USERS_ALIAS, "id", "courseUserId", false);
    Criteria joinCriteria = joinToCourseUsers.getCriteria();
    CriterionBuilder m = joinCriteria.createBuilder(COURSE_USERS_ALIAS);
    joinCriteria.add(m.equal("userId", userId));
    return getDAOSupport().loadList(query);
  }
  
  /**
   * 
   * @param gradableItemId
   * @param courseUserIds
   * @return List<GradeDetail>
   * @throws PersistenceRuntimeException
   */
  public List<GradeDetail> getGradeDetailByItemIdAndCourseUserIds(Id gradableItemId, Id[] courseUserIds)
      throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    Criteria criteria = query.getCriteria();

    CriterionBuilder builder = criteria.createBuilder(GRADEBOOK_GRADE_ALIAS);
    // The cast spreads the ids as separate values of the IN list instead of passing the array as
    // one object.
    criteria.add(builder.in("courseUserId", (Object[])courseUserIds));
    criteria.add(builder.equal("gradableItemId", gradableItemId));
    
    return getDAOSupport().loadList(query);
  }
  
  public List<GradeDetail> getGradeDetailByCourseUser(Id courseUserId)
  {
    // Passing false hides grades on items that use anonymous grading.
    return getGradeDetailByCourseUser(courseUserId, false);
  }

  /**
   * Deleted items are always excluded; anonymously graded items are included only when isSameUser
   * is true.
   */
  public List<GradeDetail> getGradeDetailByCourseUser(Id courseUserId, boolean isSameUser)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    q.setSingleObject(true);
    q.addJoin(JoinType.Inner, GradableItemDAO.get().getMap(), "m", "id", "gradableItemId", false);
    
    Criteria c = q.getCriteria();
    c.add(c.createBuilder(GRADEBOOK_GRADE_ALIAS).equal("courseUserId", courseUserId));
    c.add(c.createBuilder("m").equal("deleted", false));

    if (!isSameUser)
    {
      c.add(c.createBuilder("m").equal("anonymousGrading", false));
    }

    return getDAOSupport().loadList(q);
  }
  
  /**
   * Filters on the item id alone, with no join, so the gradable item's state plays no part.
   */
  public List<GradeDetail> getGradeDetails(Id gradeableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradeableItemId);
    return getDAOSupport().loadList(q);
  }
  
  public Integer getGradeDetailsCount(Id gradeableItemId) throws PersistenceException
  {
    // Counts grade rows for the item in the database rather than loading them; the count comes
    // back as an Integer.
    SimpleCountQuery query = new SimpleCountQuery(getDAOSupport().getMap(), GradeDetailDAO.GRADEBOOK_GRADE_ALIAS);
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.equal("gradableItemId", gradeableItemId));
    return getDAOSupport().loadResult(query, Integer.class);
  }
    
  public List<GradeDetail> getGradeDetails(Id gradeableItemId, Id courseId, boolean getChildMemIds) throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);
    query.addJoin(JoinType.Inner, 
                  AnnotationMappingFactory.getMap(CourseUserInformation.class),
                  COURSE_USERS_ALIAS, "id", "courseUserId", false);
                  
    Criteria c = query.getCriteria();
    c.add(c.createBuilder(GRADEBOOK_GRADE_ALIAS).equal("gradableItemId", gradeableItemId));
    // Matches members whose course is the given course and also members reached through it as
    // childCourseId, so a course's own members and mapped child members both appear.
    c.add(c.or(c.createBuilder(COURSE_USERS_ALIAS).equal("childCourseId", courseId),
               c.createBuilder(COURSE_USERS_ALIAS).equal("courseId", courseId)));
    
    List<GradeDetail> results = getDAOSupport().loadList(query);
    // When asked, parent membership ids are rewritten to child ids in place before the list is
    // returned.
    return getChildMemIds ? getChildCourseMembershipIds(results, courseId) : results;
  }
  
  /**
   * Loads every grade for one item in the course together with its attempts in one query, folding
   * the rows for one grade into a single object that carries an attempt list.
   */
  public List<GradeDetail> getGradeDetailsWithAttempts(Id courseId, final GradableItem gradableItem)
  {
    final String aliasAttempt = "a";
    final DbObjectMap mapGradeDetail = getDAOSupport().getMap();
    final DbObjectMap mapAttempt = AnnotationMappingFactory.getMap(AttemptDetail.class);
    SimpleJoinQuery query = new SimpleJoinQuery(mapGradeDetail, GRADEBOOK_GRADE_ALIAS);
    query.addJoin(JoinType.Inner,
                  AnnotationMappingFactory.getMap(CourseUserInformation.class),
                  COURSE_USERS_ALIAS , "id", "courseUserId", false);
    // Left outer join, so a grade with no attempts still yields a row, with null attempt columns.
    query.addJoin(JoinType.LeftOuter, mapAttempt, aliasAttempt, "gradeId", "id", true);

    Criteria c = query.getCriteria();
    c.add(c.createBuilder(GRADEBOOK_GRADE_ALIAS).equal("gradableItemId", gradableItem.getId()));
    c.add(c.or(c.createBuilder(COURSE_USERS_ALIAS).equal("childCourseId", courseId),
               c.createBuilder(COURSE_USERS_ALIAS).equal("courseId", courseId)));

    // The row handler depends on this order: it starts a new GradeDetail whenever the grade id
    // changes, so rows for one grade must be adjacent or that grade would be split into several
    // objects; attempts then arrive oldest first.
    OrderBy order = query.getOrderBy();
    order.add(order.createBuilder(GRADEBOOK_GRADE_ALIAS).ascending("id"));
    order.add(order.createBuilder(aliasAttempt).ascending("attemptDate"));

    query.setRowHandler(new RowHandler()
    {
      // The grade currently being assembled from consecutive rows; a fresh handler is created per
      // call, so this state is never shared between queries.
      GradeDetail lastGradeDetail = null;

      DbBbObjectMapUnmarshaller attemptUnmarshaller =
        new DbBbObjectMapUnmarshaller(mapAttempt, aliasAttempt);
      // Grade details built here answer their attempt counts and gradable item from the loaded data.
      DbBbObjectMapUnmarshaller gradeDetailUnmarshaller =
        new DbBbObjectMapUnmarshaller(new DbObjectMapWrapper(mapGradeDetail)
        {
          // Each grade built here overrides two methods, answering from data loaded by this query
          // instead of issuing further loads.
          @Override
          public Object newObjectInstance(ResultSet rst, String strTableAlias)
              throws SQLException, PersistenceException
            {
              return new GradeDetail()
              {
                // Works on the list filled in processRow, so it counts only the attempts this
                // query loaded.
                @Override
                public long countAttemptsPostedForGrade()
                {
                  // Counts attempts whose status is graded (COMPLETED or later) and that are not
                  // exempt.
                  return getAttempts().parallelStream().
                    filter((AttemptDetail ad) -> ad.getStatus().isGraded() && !(ad.isExempt()))
                    .count();
                }


                // Returns the item passed to the outer method instead of loading it, so every
                // grade in the result shares that one object.
                @Override
                public GradableItem getGradableItem()
                {
                  return gradableItem;
                }
              };
            }
        }, GRADEBOOK_GRADE_ALIAS);

      @Override
      public Object processRow(SelectQuery sQuery, ResultSet rst)
        throws SQLException, PersistenceException
      {
        // Trace with rows (g1,a1),(g1,a2),(g2,no attempt): row 1 builds g1, adds a1 and returns
        // g1; row 2 adds a2 to that same object and returns null; row 3 builds g2, adds nothing
        // and returns g2.
        boolean shouldReturn = false;
        
        // If our result set hasn't moved on to a new GradeDetail, don't bother creating one, and
        // we don't do anything with the result when we return.
        Id gradeDetailId = (Id)mapGradeDetail.getMapping("id").unmarshall(sQuery.getContainer(),
                                                                          rst, GRADEBOOK_GRADE_ALIAS);
        // Compares with the previous row's grade id; a null lastGradeDetail means this is the
        // first row.
        if (lastGradeDetail == null || !Objects.equals(lastGradeDetail.getId(), gradeDetailId))
        {
          gradeDetailUnmarshaller.init(sQuery.getContainer(), rst);
          lastGradeDetail = (GradeDetail)gradeDetailUnmarshaller.unmarshall();
        
          // Each grade gets its own new list, so attempts never leak between grades.
          lastGradeDetail.setAttempts(new LinkedList<AttemptDetail>());
          
          // Set the return flag so we know we have a new row to return.
          shouldReturn = true;
        }

        // If attempts has a not-null PK1, create a corresponding attempt so that we
        // can populate the attempts list. A null PK1 will only occur if we have
        // an attempt-less GradeDetail (see the JoinType.LeftOuter in the query).
        Id attemptId = (Id)mapAttempt.getMapping("id").unmarshall(sQuery.getContainer(),
                                                                  rst, aliasAttempt);
        // Fails for the null attempt columns that the outer join produces, so no empty
        // AttemptDetail is added.
        if (Id.isValidPkId(attemptId))
        {
          attemptUnmarshaller.init(sQuery.getContainer(), rst);
          lastGradeDetail.getAttempts().add((AttemptDetail)attemptUnmarshaller.unmarshall());
        }

        // The object is returned only on its first row; attempts added from later rows still land
        // in it because the same reference is kept.
        return shouldReturn ? lastGradeDetail : null;
      }
    });

    List<GradeDetail> results = getDAOSupport().loadList(query);
    return results;
  }

  /**
   * If the given course has a parent course, we will need to do a lookup to translate the parent
   * course membership ID to a childCourseMemebership ID.  If this is a mesh course, the "results" list
   * will have the parent's course membership IDs.  However, the attempt submitted by the student 
   * will be representing the child course membership ID.  To be able to correlate that back to the UI,
   * we need to translate it to the child ID.  
   * @param results - result data from the DB.
   * @param courseDbId - The course ID
   * @return The list passed in, with the ID translated from parent to child.
   */
  private List<GradeDetail> getChildCourseMembershipIds(List<GradeDetail> results, Id courseDbId) throws PersistenceException
  {
    // When the course has no parent, loadParent returning null or throwing KeyNotFoundException
    // leaves the results unchanged.
    try {
      if (null != CourseCourseDbLoader.Default.getInstance().loadParent(courseDbId))
      {
        CourseMembershipDbLoader cml = CourseMembershipDbLoader.Default.getInstance();
        // Runs one membership lookup per grade; if a lookup throws KeyNotFoundException partway
        // through, the grades before it are already translated and the rest keep parent ids.
        for ( GradeDetail grade : results )
        {
           Id parentCourseMemId = grade.getCourseUserId();
           CourseMembership mem = cml.loadByChildCourseIdAndParentCourseMembershipId(courseDbId, parentCourseMemId);
           grade.setCourseUserId(mem.getId());
        }
      }
    } catch ( KeyNotFoundException e ) 
    {
       //this happens when courseDbId has no parent course, and is not part of a mesh
    }
    return results;
  }

  public List<GradeDetail> getOverriddenGradeDetails(Id gradeableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradeableItemId);
    // Only grades with a posted manual grade; a grade that has only a pending manual grade is not
    // returned.
    q.addNotNullWhere("manualGrade");
    
    return getDAOSupport().loadList(q);
  }
  
  /**
   * Saves a grade that has only its membership and item set, and returns the id assigned by
   * persist.
   */
  public Id createNullGrade(Id courseUserId, Id itemId)
  {
    GradeDetail grade = new GradeDetail();
    grade.setCourseUserId(courseUserId);
    grade.setGradableItemId(itemId);
    persist(grade);
    return grade.getId();
  }
  
  public void persistGrade(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged)
  {
    persistGrade(gd, exemptChanged, notesChanged, commentsChanged, true);
  }
  
  public void persistGrade(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged, boolean clearCommentsIfRevertOverrides)
  {
    // Works on a clone, so the mappings removed below affect only this save and not the map that
    // getMap returns.
    DbObjectMap map = (DbObjectMap)getMap().clone();
    
    // When exempt did not change, its column is left out of the write, so the stored value stays
    // untouched.
    if (!exemptChanged)
      map.removeMapping("exempt");

    String gradeInput = gd.getManualGrade();
    String pendingGradeInput = gd.getPendingManualGrade();

    // "-" and "" both mean clear: the manual score and grade are nulled before saving; pending
    // values are handled the same way just below.
    if ("-".equals(gradeInput) || "".equals(gradeInput))
    {
      gd.setManualScore((Double)null);
      gd.setManualGrade(null);
    }
    if ("-".equals(pendingGradeInput) || "".equals(pendingGradeInput))
    {
      gd.setPendingManualScore((Double)null);
      gd.setPendingManualGrade(null);
    }

    // If either input is blank, both comment columns stay in the map: with
    // clearCommentsIfRevertOverrides they are written as null, otherwise the object's current
    // comments are written. Example: manual "-" with pending "B" clears the manual grade, keeps
    // "B", and wipes both comments by default.
    if ("-".equals(gradeInput) || "".equals(gradeInput) ||
        "-".equals(pendingGradeInput) || "".equals(pendingGradeInput))
    {
      if (clearCommentsIfRevertOverrides)
      {
        gd.setInstructorComments(null);
        gd.setStudentComments(null);
      }
    }
    else
    { 
      // Only in the non-clearing case do the change flags decide whether each comment column is
      // written.
      if (!notesChanged)
        map.removeMapping("instructorComments");

      if (!commentsChanged)
        map.removeMapping("studentComments");
    }

    // The override date is always set to now, even when the grade is being cleared.
    gd.setOverrideDate(Calendar.getInstance());

    new DAOSupport<>(map).persist(gd);
    // Drops cached statistics for the whole gradable item, since one of its grades changed.
    CachedItemStatDAO.get().deleteByItemId(gd.getGradableItemId());
  }

  @Deprecated
  public void persistGradeComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged)
  {
    // id is always kept so the row can be found; more than one field therefore means at least one
    // comment needs writing.
    List<String> fields = Lists.newArrayList("id");

    if (notesChanged)
      fields.add("instructorComments");
    // Student comments are not saved while a pending manual grade exists.
    if (commentsChanged && gd.getPendingManualGrade() == null)
      fields.add("studentComments");

    // When no comment changed nothing is written and the cached statistics are left in place.
    if (fields.size() > 1)
    {
      DbObjectMap map = new FilteredDbObjectMap(getMap(), Iterables.toArray(fields, String.class));
      new DAOSupport<>(map).persist(gd);
      CachedItemStatDAO.get().deleteByItemId(gd.getGradableItemId());
    }
  }

  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText instructorComments, 
      FormattedText studentComments, boolean isAutoPost)
  {
    return persistGrade(gradeId, score, textInput, instructorComments, studentComments, isAutoPost, true);
  }

  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText instructorComments, 
      FormattedText studentComments, boolean isAutoPost, boolean clearCommentsIfRevertOverrides)
  {
    // Both comment flags are true, so both comment fields are overwritten, even with null.
    return persistGrade(gradeId, score, textInput, true, instructorComments, true, studentComments, isAutoPost, clearCommentsIfRevertOverrides);
  }

  public GradeDetail persistGrade(Id gradeId, double score, String textInput, boolean isAutoPost)
  {
    return persistGrade(gradeId, score, textInput, isAutoPost, true);
  }

  public GradeDetail persistGrade(Id gradeId, double score, String textInput, boolean isAutoPost, boolean clearCommentsIfRevertOverrides)
  {
    // Both comment flags are false, so existing comments stay as they are.
    return persistGrade(gradeId, score, textInput, false, null, false, null, isAutoPost, clearCommentsIfRevertOverrides);
  }

  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText comments, 
      boolean isForStudentComments, boolean isAutoPost)
  {
    return persistGrade(gradeId, score, textInput, comments, isForStudentComments, isAutoPost, true);
  }

  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText comments, 
      boolean isForStudentComments, boolean isAutoPost, boolean clearCommentsIfRevertOverrides)
  {
    // Writes only the comment field that isStudentComments selects and leaves the other one
    // unchanged.
    if (isForStudentComments)
    {
      return persistGrade(gradeId, score, textInput, false, null, true, comments, isAutoPost, clearCommentsIfRevertOverrides);
    }
    else
    {
      return persistGrade(gradeId, score, textInput, true, comments, false, null, isAutoPost, clearCommentsIfRevertOverrides);
    }
  }
  
  /**
   * Loads the grade by id, then applies either a clear or a new grade. textInput must not be null,
   * because equals is called on it.
   */
  private GradeDetail persistGrade(Id gradeId, double score, String textInput, 
      boolean hasInstructorComments, FormattedText instructorComments, 
      boolean hasStudentComments, FormattedText studentComments, 
      boolean isAutoPost, boolean clearCommentsIfRevertOverrides)
  {
    GradeDetail grade;
    try
    {
      grade = getDAOSupport().loadById(gradeId);
    }
    catch (KeyNotFoundException knfe)
    {
      // A missing grade is rethrown as an unchecked PersistenceRuntimeException.
      throw new PersistenceRuntimeException(knfe);
    }

    // Clearing also removes the performance code and both the posted and pending values.
    if (textInput.equals("-") || textInput.equals(""))
    {
      /*
       * When grade is set to -- (None), we clear it.
       */
      grade.setPerfCodeId(null);
      grade.setManualScore((Double)null);
      grade.setManualGrade(null);
      grade.setPendingManualScore((Double)null);
      grade.setPendingManualGrade(null);
      
      if (clearCommentsIfRevertOverrides)
      {
        grade.setStudentComments(null);
        grade.setInstructorComments(null);
      }

      // Only for a manual clear on a grade with no posted attempts: the grade is flagged as
      // needing grading and its status is written straight to the row by SQL.
      if (!isAutoPost && AttemptDAO.get().countAttemptsPostedForGrade(gradeId) == 0)
      {
        /*
         * If the grade has no posted attempts, mark it as grading required
         */
        grade.setGradingRequired(true);
        setStatus(gradeId, grade.getStatus());
      }
    }
    else
    {
      // Auto-post writes the final values and nulls the pending ones; otherwise the reverse, so at
      // most one of the posted and pending pairs holds a value.
      if (isAutoPost)
      { // If it's an automatic post, the pending score/grade should be null so they don't confuse students.
        // A NaN score means there is no numeric score and is stored as null; for example, score
        // NaN with textInput "A" keeps only the text grade.
        grade.setManualScore(Double.isNaN(score) ? null : Double.valueOf(score));
        grade.setManualGrade(textInput);
        grade.setPendingManualScore((Double)null);
        grade.setPendingManualGrade(null);
      }
      else
      { // Otherwise, it's a pending post
        grade.setPendingManualScore(Double.isNaN(score) ? null : Double.valueOf(score));
        grade.setPendingManualGrade(textInput);
        grade.setManualScore((Double)null);
        grade.setManualGrade(null);
      }

      // Comments are written only when their flag is set, so a null comment clears a field only
      // when that is requested.
      if (hasStudentComments)
        grade.setStudentComments(studentComments);
      if (hasInstructorComments)
        grade.setInstructorComments(instructorComments);
    }

    grade.setOverrideDate(Calendar.getInstance());
    
    getDAOSupport().persist(grade);
    // Drops cached statistics by grade id, unlike the map-based save, which drops them by item id.
    CachedItemStatDAO.get().deleteByGradeId(gradeId);
    
    return grade;
  }

  public void increaseVersion(Id gradeId)
  {
    // Sets status to its own value, so the row is updated without any of its data changing.
    JdbcQueryHelper noopUpdate = new JdbcQueryHelper("UPDATE gradebook_grade SET status = status WHERE pk1 = ?");
    noopUpdate.setId(1, gradeId);
    noopUpdate.executeUpdate();
  }
  
  private void setStatus(Id gradeId, int status) 
  {
    // Parameter 1 is the status and parameter 2 the grade's primary key, matching the order of the
    // placeholders.
    JdbcQueryHelper update = new JdbcQueryHelper("UPDATE gradebook_grade SET status = ? WHERE pk1 = ?");
    update.setInt(1, status);
    update.setId(2, gradeId);
    update.executeUpdate();
  }

  public GradeDetail loadByBatchUid(String batchUid)
    throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    // With the IS NOT NULL check, a null batchUid never matches a row; no match throws
    // KeyNotFoundException instead of returning null.
    c.add(c.isNotNull("batchUid"));
    c.add(c.equal("batchUid", batchUid));
    return getDAOSupport().load(query);
  }

  /**
   * Deletes all the grades which are returned by the calculated item perfcode (!= RAW) specified by 
   * perfCodeId in a given course
   * @param courseId
   * @param perfCodeId can not be Id.UNSET_ID
   */
  public void deleteCalculatedGradesByCourseIdAndPerfCodeId(Id courseId, Id perfCodeId)
  {
    // An invalid course id or performance code makes this a silent no-op.
    if(Id.isValid(courseId) && Id.isValidPkId(perfCodeId))
    {
      // we basically just want to delete a list of PK1's 
      JdbcQueryHelper jdbcQueryHelper 
        = new JdbcQueryHelper("delete from gradebook_grade where gradebook_grade.perf_code_pk1=? and gradebook_grade.gradebook_main_pk1 in ( select gm.pk1 from gradebook_main gm where gm.calculated_ind<>'N' and gm.crsmain_pk1=? )");
      // Binding order follows the placeholders: performance code first, course second.
      jdbcQueryHelper.setId(1, perfCodeId);
      jdbcQueryHelper.setId(2, courseId);
      jdbcQueryHelper.executeUpdate();
    }
  }

  public void deleteCalculatedGradesByPerfCodeId(Id perfCodeId)
  {
    // Takes the course from the current context; an id that fails Id.isValid makes the callee skip
    // the delete.
    Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    deleteCalculatedGradesByCourseIdAndPerfCodeId(courseId, perfCodeId);
  }
}
