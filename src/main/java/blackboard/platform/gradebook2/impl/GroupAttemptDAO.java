package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Group;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.util.CollectionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GroupAttemptDAO extends SimpleDAO<GroupAttempt>
{
  private GroupAttemptDAO() {
    super(GroupAttempt.class, "Grade");
  }

  public static GroupAttemptDAO get() {
    // Each call returns a new DAO instance. No instance is shared.
    return new GroupAttemptDAO();
  }
  
  public DbObjectMap getMap() {
    return AnnotationMappingFactory.getMap(GroupAttempt.class);
  }
  
  public void persist(GroupAttempt ga)
  {
    super.persist(ga);
  }

  /**
   * Determines if the Maximum number of attempts has been reached
   * for groupAssignmentId.
   * @param groupAssignmentId
   * @param maxAttemptsAllowed: 0 means unlimited
   * @return true if max reached.
   */
  public boolean maxAttemptReached(Id groupAssignmentId, int maxAttemptsAllowed) {
    // A limit of 0 means unlimited and returns before the count query runs. Otherwise the limit is
    // reached once the count equals or passes it, so a limit of 3 with 3 attempts returns true.
    if ((maxAttemptsAllowed == 0) || (getNumberOfAttemptsByGroup(groupAssignmentId) < maxAttemptsAllowed)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns the number of attempts by the group associated with a group assignment
   * @param groupAssignmentId
   * @return int
   */
  public int getNumberOfAttemptsByGroup(Id groupAssignmentId)
  {
    // The count has no status filter, so attempts at every status count toward the limit. count(1)
    // always returns one row, so next() before getInt is safe even when there are no attempts and
    // the result is 0.
    JdbcQueryHelper query = new JdbcQueryHelper("select count(1) from group_attempt where course_content_group_pk1 = ?");
    query.setId(1, groupAssignmentId);
    try
    {
      query.executeQuery();
      query.next();
      return query.getInt(1);
    }
    finally
    {
      query.close();
    }
  }
  
  /**
   * Returns a list of attempts associated with a GroupAssignment and a Group
   * @param contentId
   * @param groupId
   * @return List
   * @throws PersistenceRuntimeException
   */
  public List<GroupAttempt> loadByContentAndGroup(Id contentId, Id groupId, boolean isSubmissionRequired) throws PersistenceRuntimeException
  {    
    // select *
    // from group_attempt g inner join group_assignment ga on g.course_content_group_pk1 = ga.pk1
    // where content_pk1=? and group_pk1=?
    // order by attemptDate ASC
  	
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    // Single-object mode keeps only GroupAttempt columns in the result. The join is used only to
    // filter.
    q.setSingleObject(true);
    DAOSupport<GroupAssignment> groupAssignDAOSupport = new DAOSupport<GroupAssignment>(GroupAssignment.class);
    // The join links GroupAssignment.id to GroupAttempt.groupAssignmentId, so content and group
    // filters apply to the assignment rather than the attempt.
    SimpleJoinQuery.Join gAssignJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, groupAssignDAOSupport.getMap(), "g", "id", "groupAssignmentId", false);
    gAssignJoin.getCriteria().add(gAssignJoin.getCriteria().equal("contentId", contentId));
    gAssignJoin.getCriteria().add(gAssignJoin.getCriteria().equal("groupId", groupId));
    // When submission is required, only attempts in needs grading or completed status are kept.
    // Unsubmitted attempts are dropped.
    if(isSubmissionRequired) {
    	q.getCriteria().add(q.getCriteria().or(q.getCriteria().equal("status", AttemptStatus.NEEDS_GRADING), q.getCriteria().equal("status", AttemptStatus.COMPLETED)));
    }
    OrderBy orderBy = q.getOrderBy();
    orderBy.add(orderBy.ascending("attemptDate"));

    return getDAOSupport().loadList(q);
  }
  
  /**
   * Returns a list of attempts in a group assignment
   * @param contentId
   * @return List
   */
  public List<GroupAttempt> loadByContent(Id contentId) throws PersistenceRuntimeException
  {
  	// select *
  	// from group_attempt g inner join group_assignment ga on g.course_content_group_pk1 = ga.pk1
  	// where content_pk1=?
  	
  	SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);
    DAOSupport<GroupAssignment> groupAssignDAOSupport = new DAOSupport<GroupAssignment>(GroupAssignment.class);
    SimpleJoinQuery.Join gAssignJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, groupAssignDAOSupport.getMap(), "g", "id", "groupAssignmentId", false);
    gAssignJoin.getCriteria().add(gAssignJoin.getCriteria().equal("contentId", contentId));
    return getDAOSupport().loadList(q);
  }
  
  public List<GroupAttempt> loadByColumnAndStatus(Id gradableItemId, List<AttemptStatus> statusList) throws PersistenceRuntimeException
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("gradableItemId", gradableItemId));
    // A null or empty status list adds no status filter, so every attempt for the column is
    // returned.
    if (CollectionUtils.notEmpty(statusList))
    {      
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.in("status", statusList.toArray()));
    }
    return getDAOSupport().loadList(q);
  }
  
  /**
   * Generically performs a search of Attempts based on given criteria.
   * @param search
   * @return List<GroupAttempt>
   * @throws PersistenceRuntimeException
   */
  public List<GroupAttempt> loadBySearchCriteria(GroupAttemptSearch search) throws PersistenceRuntimeException
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);
    Criteria c = q.getCriteria();
    // The gradable item id is the only required filter. Group, user and status are added only when
    // they are valid or not empty.
    if (search.getGradableItemId() == null || !Id.isValid(search.getGradableItemId()))
      throw new IllegalArgumentException("Performing this search requires a GradableItem with a valid Id.");
    
    c.add(c.equal("gradableItemId", search.getGradableItemId()));
    
    // filter by group, if specified
    if (Id.isValid(search.getGroupId()))
    {
      c.add(c.equal("groupId", search.getGroupId()));
    }
    
    // filter by user, if specified
    if (Id.isValid(search.getUserId()))
    {
      c.add(c.equal("userId", search.getUserId()));
    }
    
    // add the status filter, if specified
    if (CollectionUtils.notEmpty(search.getAttemptStatusList()))
    {      
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.in("status", search.getAttemptStatusList().toArray()));
    }
    
    // Manual grading drops needs-grading attempts even if the status list asked for them, because
    // both conditions are ANDed.
    if (search.isManualGrading())
      c.add(c.notEqual("status", AttemptStatus.NEEDS_GRADING));
    
    return getDAOSupport().loadList(q);
  }

  /**
   * <p>Get a list of all Group Attempts that are ready to post under a given course content/group assessment.
   * Group attempt that are ready to post:
   * <ul>
   * <li>have status 6 or 9 and their ready to post flag is set to 'Y'</li>
   * <li>or whose unposted attempts without a manual score or grade all have status 6 or 9
   *     and their ready to post flag set to 'Y'</li>
   * </ul>
   * 
   * @param courseContentGroupId
   * @return a list of Group Attempt
   * @throws PersistenceException
   */
  public List<GroupAttempt> getGroupAttemptsToPostByCourseContentGroupId(Id courseContentGroupId) throws PersistenceException
  {
    SelectQuery query = new GroupAttemptsToPostQuery(false, courseContentGroupId);
    query.run();
    return query.getResults();
  }

  /**
   * <p>Get a list of all Group Attempt that are ready to post under a given gradebook column.
   * Group attempt that are ready to post:
   * <ul>
   * <li>have status 6 or 9 and their ready to post flag is set to 'Y'</li>
   * <li>or whose unposted attempts without a manual score or grade all have status 6 or 9
   *     and their ready to post flag set to 'Y'</li>
   * </ul>
   * 
   * @param gradableItemId
   * @return a list of Group Attempt
   * @throws PersistenceException
   */
  public List<GroupAttempt> getGroupAttemptsToPostByGradableItemId(Id gradableItemId) throws PersistenceException
  {
    SelectQuery query = new GroupAttemptsToPostQuery(true, gradableItemId);
    query.run();
    return query.getResults();
  }

  /**
   * This query load a list of group attempt that
   * <ul>
   * <li>have status 6 or 9 and their ready to post flag is set to 'Y'</li>
   * <li>or whose unposted attempts without a manual score or grade all have status 6 or 9
   *     and their ready to post flag set to 'Y'</li>
   * </ul>
   */
  private static class GroupAttemptsToPostQuery extends SelectQuery
  {
    private boolean _queryByGradableItem;
    private Id _id;
    
    public GroupAttemptsToPostQuery(boolean queryByGradableItem, Id id)
    {
      _queryByGradableItem = queryByGradableItem;
      _id = id;
    }

    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      // A fresh unmarshaller is taken for each row and bound to this query's container and the
      // current result set row before unmarshalling.
      DbUnmarshaller dbUnmarshaller = AnnotationMappingFactory.getMap(GroupAttempt.class).getUnmarshaller();
      
      dbUnmarshaller.init(getContainer(), rst);
      addResult((GroupAttempt)dbUnmarshaller.unmarshall());
    }

    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      // Status and ready-to-post filters are in the SQL, so only the key column changes:
      // gradebook_main_pk1 when querying by gradable item, course_content_group_pk1 otherwise. The
      // second branch takes a group attempt when every attempt under it that is not yet posted
      // (status 7) and has no manual score or grade is in status 6 or 9 and marked ready to post.
      // The having clause counts one per attempt that breaks that rule, so a sum of 0 means none
      // break it.
      String sql = String.format("select ga.* from group_attempt ga" +
          " where %s = ? and ((ga.status in (6,9) and ga.ready_to_post_ind = 'Y') or" +
          " ga.pk1 in ( select a.group_attempt_pk1 from attempt a inner join gradebook_grade gg on a.gradebook_grade_pk1=gg.pk1 where a.status <> 7 and gg.manual_grade is null and gg.manual_score is null group by a.group_attempt_pk1" +
          " having sum(case when a.status in (6,9) and a.ready_to_post_ind = 'Y' then 0 else 1 end) = 0 ))",
          _queryByGradableItem ? "gradebook_main_pk1" : "course_content_group_pk1");
      
      PreparedStatement ps = con.prepareStatement(sql);
      setId(ps, 1, _id);
      return ps;
    }

    private void setId(PreparedStatement ps, int i, Id id) throws SQLException
    {
      // A null, unset or non-PkId id binds SQL NULL, and "column = NULL" matches no row, so the
      // query then returns an empty list instead of failing.
      if (id == null || !id.isSet() || !(id instanceof PkId))
      {
        ps.setNull(i, Types.BIGINT);
      }      
      else
      {
        ps.setLong(i, ((PkId)id).getKey());
      }
    }
  }

  /**
   * Get the id of all group attempts that is posted for a given course content/group id.<br>
   * Group attempt is posted when:
   * <ul>
   * <li>have status 7</li>
   * <li>or all attempts of the group attempt have status 7</li>
   * </ul>
   * Only the ids are loaded, so no unmarshalling is needed.
   */
  public List<Id> getGroupAttemptsPostedByCourseContentGroupId(Id courseContentGroupId)
  {
    return getGroupAttemptsPostedQuery("course_content_group_pk1", courseContentGroupId);
  }

  /**
   * Get the id of all group attempts that is posted for a given gradebook column<br>
   * Group attempt is posted when:
   * <ul>
   * <li>have status 7</li>
   * <li>or all attempts of the group attempt have status 7</li>
   * </ul>
   * Only the ids are loaded, so no unmarshalling is needed.
   */
  public List<Id> getGroupAttemptsPostedByGradableItemId(Id gradableItemId)
  {
    return getGroupAttemptsPostedQuery("gradebook_main_pk1", gradableItemId);
  }

  private List<Id> getGroupAttemptsPostedQuery(String foreginKeyNameInQuery, Id foreginKeyIdInQuery)
  {
    // A group attempt counts as posted when its own status is 7, or when every one of its attempts
    // is 7. The having clause counts one per attempt that is not 7, so a sum of 0 means all are
    // posted.
    String sql = String.format("select ga.pk1 from group_attempt ga where %s = ? and (ga.status = 7 or ga.pk1 in ( select a.group_attempt_pk1 from attempt a group by a.group_attempt_pk1 having sum(case when a.status = 7 then 0 else 1 end) = 0 ))",
        foreginKeyNameInQuery);

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, foreginKeyIdInQuery);
    List<Id> groupAttemptIds = new ArrayList<Id>();
    try
    {
      query.executeQuery();
      while (query.next())
      {
        Id id = query.getId(1, GroupAttempt.DATA_TYPE);
        groupAttemptIds.add(id);
      }
    }
    finally
    {
      query.close();
    }
    return groupAttemptIds;
  }

  /**
   * Returns all attempts in a course
   * @param courseId
   * @return List
   */
  public List<GroupAttempt> loadByCourse(Id courseId) throws PersistenceRuntimeException
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);
    DAOSupport<GradableItem> gradableItemDAOSupport = new DAOSupport<GradableItem>(GradableItem.class);
    SimpleJoinQuery.Join join = q.addJoin(SimpleJoinQuery.JoinType.Inner, gradableItemDAOSupport.getMap(), "g", "id", "gradableItemId", false);
    join.getCriteria().add(join.getCriteria().equal("courseId", courseId));
    return getDAOSupport().loadList(q);
  }

  /**
   * Loads a list of unsubmitted group attempts for a group assignment 
   * @param groupAssignmentId 
   * @return List
   */
  public List<GroupAttempt> loadUnsubmittedAttempts(Id groupAssignmentId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("groupAssignmentId", groupAssignmentId));
    Criterion needsGradingOrCompleted = c.createBuilder().or(
        c.createBuilder().equal("status", AttemptStatus.COMPLETED),
        c.createBuilder().equal("status", AttemptStatus.NEEDS_GRADING));
    // This uses the same status test as removeUnsubmittedAttempts, so this method returns exactly
    // the rows that method deletes.
    c.add(c.createBuilder().not(needsGradingOrCompleted));
    return getDAOSupport().loadList(q);
  }
  
  /**
   * Load a group attempt by the qti result id
   * @param qtiResultId
   * @return GroupAttempt
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   */
  public GroupAttempt loadByQtiResultId(Id qtiResultId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("assessmentAttemptId", qtiResultId);
    return getDAOSupport().load(q);
  }

  /**
   * Load all group attempts given an outcomeDefinitionId
   * @param outcomeDefinitionId
   * @return List<GroupAttempt>
   * @throws PersistenceRuntimeException
   */
  public List<GroupAttempt> loadByOutcomeDefinition(Id outcomeDefinitionId)
      throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("gradableItemId", outcomeDefinitionId));
    return getDAOSupport().loadList(q);
  }

  /**
   * Remove the unsubmitted attempts for a group assignment
   * @param groupAssignmentId
   */
  public void removeUnsubmittedAttempts(Id groupAssignmentId) 
  {
    DeleteQuery q = new DeleteQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("groupAssignmentId", groupAssignmentId));
    Criterion needsGradingOrCompleted = c.createBuilder().or(
        c.createBuilder().equal("status", AttemptStatus.COMPLETED),
        c.createBuilder().equal("status", AttemptStatus.NEEDS_GRADING));
    // Every status other than completed and needs grading counts as unsubmitted and is deleted.
    c.add(c.createBuilder().not(needsGradingOrCompleted));
    getDAOSupport().delete(q);
  }

  /**
   * Returns an ordered attempt list for a group by date.
   * @param groupAssignmentId 
   * @param orderBy 
   * @return List
   */
  public List<GroupAttempt> getAttemptsOrderedBy(Id groupAssignmentId, String orderBy)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAssignmentId", groupAssignmentId);
    // Only the exact value "date_added" sorts by creation date. Any other value sorts by attempt
    // date, and a null orderBy throws.
    if(orderBy.equals("date_added"))
      q.addOrderBy("creationDate", true);
    else
      q.addOrderBy("attemptDate", true);

    return getDAOSupport().loadList(q);
  }

  /**
   *  If the attempt record was deleted, returns null rather than throwing the KeyNotFoundException
   */
  public GroupAttempt loadById(Id id)
  {
    try
    {
      // A missing record returns null instead of throwing. Callers must check for null, and
      // deanonymizeGroupAttempt does not.
      return super.loadById(id);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Load a group attempt, also load the include indicator into the group attempt object
   * @param groupAttemptId
   * @return attempt
   */
  public GroupAttempt getAttemptWithCountsTowardGrade(Id groupAttemptId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_group_attempt_with_counts_toward_grade", getDAOSupport().getMap());
    query.setValue("groupAttemptId", groupAttemptId);
    query.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery innerQuery, ResultSet rst) throws SQLException, PersistenceException
      {
        GroupAttempt ga = (GroupAttempt) ((ExternalSelectQuery)innerQuery).getUnmarshaller().unmarshall();
        // The indicator is true only when the column holds 'Y'. Any other value gives false.
        ga.setCountsTowardGrade(DbUtil.getChar(rst, "counts_toward_grade")  == 'Y');
        return ga;
      }
    });
    return getDAOSupport().load(query);
  }

  /**
   * Populate group attempt view for each attempt for a group
   * @param groupAssignmentId
   * @return list groupAttempt view
   */
  public List<GroupAttemptViewHelper> getGroupAttemptViews(Id groupAssignmentId)
  {
    String querySql = "SELECT pk1,attempt_date FROM group_attempt " +
    		"            WHERE course_content_group_pk1=? and status IN ('6','7') order by attempt_date DESC ";
    JdbcQueryHelper query = new JdbcQueryHelper(querySql);
    query.setId(1, groupAssignmentId);
    List<GroupAttemptViewHelper> attempts = new ArrayList<GroupAttemptViewHelper>();
    try
    {
      query.executeQuery();
      while (query.next())
      {
        GroupAttemptViewHelper attemptView = new GroupAttemptViewHelper(query.getId(1, AttemptDetail.DATA_TYPE), query.getCalendar(2));
        attempts.add(attemptView);
      }
    }
    finally
    {
      query.close();
    }
    return attempts;
  }
  
  public static class GroupAttemptViewHelper {
    Id id;
    Calendar attemptDate;
    public GroupAttemptViewHelper(Id id, Calendar attemptDate) {
      this.id = id;
      this.attemptDate = attemptDate;
    }
    
    public Calendar getAttemptDate()
    {
      return attemptDate;
    }
    public void setAttemptDate(Calendar attemptDate)
    {
      this.attemptDate = attemptDate;
    }
    public Id getId()
    {
      return id;
    }
    public void setId(Id id)
    {
      this.id = id;
    }
  }

  /**
   * Get all group assignments, related to the given grade, where the group has reached Max Number of Attempts
   * @param gradeId
   * @param maxNumberOfAttempts
   * @return list of group assignment id's and names or empty collection
   */
  public Collection<GroupAssignmentIdAndName> getGroupAssignmentWithMaxAttemptsReached(Id gradeId, int maxNumberOfAttempts) {
    // Each row is one group attempt of every group assignment that has an attempt tied to this
    // grade, so a group's row count is its total number of attempts. The left join with a
    // condition on a.gradebook_grade_pk1 behaves like an inner join.
    String querySql = "select status, ccg.group_name, ccg.pk1 from group_attempt ga join course_content_group ccg on ga.course_content_group_pk1 = ccg.pk1 " +
             "where course_content_group_pk1 in (select ga.course_content_group_pk1 from group_attempt ga " +
               "left join attempt a on a.group_attempt_pk1 = ga.pk1 " +
                "where a.gradebook_grade_pk1 = ?)";
    
    JdbcQueryHelper query = new JdbcQueryHelper(querySql);
    query.setId(1, gradeId);
    Set<GroupAssignmentIdAndName> groupsWithAttemptInProgress = new HashSet<GroupAssignmentIdAndName>();
    Map<GroupAssignmentIdAndName,Integer> numOfAttemptsPerGroup = new HashMap<GroupAssignmentIdAndName,Integer>();
    Collection<GroupAssignmentIdAndName> maxedGroups = new ArrayList<GroupAssignmentIdAndName>();
    try
    {
      query.executeQuery();
      while (query.next())
      {
        String status = query.getString(1);
        String name = query.getString(2);
        Id groupAssignmentId = query.getId(3, GroupAssignment.DATA_TYPE);
        GroupAssignmentIdAndName ids = new GroupAssignmentIdAndName(groupAssignmentId, name);
        
        // If the group has any attempts in progress (i.e. status not Needs Grading or completed)
        if(!AttemptStatus.NEEDS_GRADING.getDbValue().equals(status) && !AttemptStatus.COMPLETED.getDbValue().equals(status))
          groupsWithAttemptInProgress.add(ids);
        
        // The count goes up once per row. For example, three rows for the same group leave 3 in
        // the map.
        int numOfAttempts = numOfAttemptsPerGroup.get(ids)==null ? 0 : numOfAttemptsPerGroup.get(ids);
        numOfAttempts++;
        numOfAttemptsPerGroup.put(ids, numOfAttempts);
      }
      for (Map.Entry<GroupAssignmentIdAndName,Integer> entry : numOfAttemptsPerGroup.entrySet())
      {
          // If the number of attempts per group is >= max number of attempts, and that group is not being currently attempted
          if(entry.getValue() >= maxNumberOfAttempts && !groupsWithAttemptInProgress.contains(entry.getKey()))
            maxedGroups.add(entry.getKey());
      }
    }
    finally
    {
      query.close();
    }
    return maxedGroups;
  }

  public Id persistRubricEvaluationForGroupAttempt(GroupAttempt groupAttempt, CoreGradedRubricRequest gradedRubric) {
    Id rubricEvalId = null;
    Id evaluationEntityId = null;
    // if staging record is associated with group attempt (means instructor has previously graded anon)
    // use the staging id to store rubric
    if(Id.isValid(groupAttempt.getStagedAttemptId())) {
      evaluationEntityId = groupAttempt.getStagedAttemptId();
    }
    else {
      evaluationEntityId = groupAttempt.getId();
    }
    // The group attempt score is boxed to a Float and passed with the evaluation.
    rubricEvalId = RubricExtractionHelper.Factory.getInstance().persistRubricEvaluation(gradedRubric, new Float(groupAttempt.getScore()), evaluationEntityId);
    
    return rubricEvalId;
  }

  /**
   * Grabs all the submitters associated with a group attempt
   * @param groupAttemptId
   * @return Collection<GroupAttempt.Submitter>
   */
  public Collection<GroupAttempt.Submitter> getSubmitters(Id groupAttemptId)
  {
    String querySql = "SELECT u.pk1,cu.pk1,firstname, lastname, user_id, a.override_ind, title, middlename, othername, suffix FROM users u JOIN course_users cu ON cu.users_pk1 = u.pk1 " +
           "             JOIN gradebook_grade g ON g.course_users_pk1 = cu.pk1 " +
           "             JOIN attempt a ON a.gradebook_grade_pk1 = g.pk1 " +
           "            WHERE a.group_attempt_pk1=? and a.status IN ('6','7')";
    JdbcQueryHelper query = new JdbcQueryHelper(querySql);
    query.setId(1, groupAttemptId);
    Collection<GroupAttempt.Submitter> submitters = new ArrayList<GroupAttempt.Submitter>();
    try
    {
      query.executeQuery();
      while (query.next())
      {
        GroupAttempt.Submitter submitter = new GroupAttempt.Submitter(query.getId(1, User.DATA_TYPE), query.getId(2, CourseUserInformation.DATA_TYPE),
                                                                      query.getString(3), query.getString(4), query.getString(5), query.getYesNo(6),
                                                                      query.getString(7), query.getString(8), query.getString(9), query.getString(10));
        submitters.add(submitter);
      }
    }
    finally
    {
      query.close();
    }
    return submitters;
  }
  
  private static final String UPDATE_GA = "UPDATE group_attempt ";
  private static final String UPDATE_GA_SET_PK1 = UPDATE_GA + "SET groups_pk1 = ( ";

  private static final String CCG_SQL =  UPDATE_GA_SET_PK1 + "SELECT groups_pk1 FROM course_content_group ccg WHERE ccg.pk1 = group_attempt.course_content_group_pk1 ) " + "WHERE groups_pk1 IS NULL AND course_content_group_pk1 IS NOT NULL";
  private static final String BLOGS_SQL = UPDATE_GA_SET_PK1 + "SELECT groups_pk1 FROM blogs b WHERE b.group_attempt_pk1 = group_attempt.pk1 ) WHERE groups_pk1 IS NULL";
  private static final String WIKIS_SQL = UPDATE_GA_SET_PK1 + "SELECT group_pk1 FROM wiki w WHERE w.group_attempt_pk1 = group_attempt.pk1 ) WHERE groups_pk1 IS NULL";
  private static final String NAMES_SQL = UPDATE_GA + "SET group_name = ( SELECT group_name FROM groups g WHERE g.pk1 = group_attempt.groups_pk1 ) WHERE group_name IS NULL";
  
  /**
   * Update the group_attempt table with groups_pk1 and group_name:
   * 1: Use the course_content_group_pk1 to find the appropriate pk1 if groups_pk1 is null and course_content_group_pk1 is not null
   * 2: Use the PK1 group_attempt to find the blog associated with the GA and use that to set groups_pk1 if still null
   * 3: Use the PK1 group_attempt to find the wiki associated with the GA and use that to set groups_pk1 if still null
   * 4: Use the groups_pk1 to find the group_name and set that if name is null
   */
  public void syncAllGroupIdsAndNames()
  {
    // The order matters. Course content group links fill groups_pk1 first, then blogs and wikis
    // fill only rows still null, and names run last because they need groups_pk1 already set.
    JdbcQueryHelper query = new JdbcQueryHelper(CCG_SQL);
    query.executeUpdate();

    query = new JdbcQueryHelper(BLOGS_SQL);
    query.executeUpdate();

    // The wiki step runs only when a wiki score provider is registered.
    if (ScoreProviderHelper.getInstance().getTool(ScoreProviderStrings.WIKI) != null)
    {
      query = new JdbcQueryHelper(WIKIS_SQL);
      query.executeUpdate();
    }

    query = new JdbcQueryHelper(NAMES_SQL);
    query.executeUpdate();
  }
  
  public static class GroupAssignmentIdAndName
  {
    private final Id _id;
    private final String _name;
    
    public GroupAssignmentIdAndName(Id groupAssignementId, String name)
    {
      _id = groupAssignementId;
      _name = name;
    }
    
    public Id getId()
    {
      return _id;
    }
    
    public String getName()
    {
      return _name;
    }
    
    @Override
    public int hashCode()
    {
      // Equality and hash use only the id, so two entries with the same group assignment id but
      // different names are merged in sets and maps. A null id throws here.
      return _id.hashCode();
    }
    
    @Override
    public boolean equals(Object o)
    {
      if (o == null || !(o instanceof GroupAssignmentIdAndName))
        return false;
      GroupAssignmentIdAndName ids = (GroupAssignmentIdAndName)o;
      return ids._id.equals(_id);
    }
  }
  
  public GroupAttempt deanonymizeGroupAttempt(GroupAttemptStagedGrading annonAttempt)
  {
    GroupAttempt attempt = loadById(annonAttempt.getGroupAttemptId());
    // synchronize the staging and 'real' objects
    if(annonAttempt.getStatus().equals(AttemptStatus.COMPLETED))
    {
      attempt.setGradedAnonymously(Boolean.TRUE);
    }
    else {
      attempt.setGradedAnonymously(Boolean.FALSE);
    }
    attempt.setScore(annonAttempt.getScore());
    attempt.setGrade(annonAttempt.getGrade());
    attempt.setFeedBackToUser(annonAttempt.getFeedBackToUser());
    attempt.setInstructorNotes(annonAttempt.getInstructorNotes());
    attempt.setStatus(annonAttempt.getStatus());
    attempt.setAttemptFirstGradedDate(annonAttempt.getFirstGradedDate());
    attempt.setAttemptLastGradedDate(annonAttempt.getLastGradedDate());
    attempt.setReconciliationMode(annonAttempt.getReconciliationMode());
    // The attempt is saved before the rubric is reassociated, so a rubric failure never rolls back
    // the copied grade.
    persist(attempt);
    try
    {
      // This moves rubric evaluations from the staged record's id to the real attempt. A missing
      // rubric is ignored, and other persistence errors are only logged.
      RubricExtractionHelper.Factory.getInstance().reassociateEntityObject(annonAttempt.getId(), attempt.getId());
    }
    catch (KeyNotFoundException e)
    {
      // ignore, rubric is not required.
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to update rubric evaluations owner", e);
    }
    
    return attempt;
  }
  
  public long countOutstandingGroupAttemptsNeedingReconciliation(Id gradableItemId, boolean isAnon)
  {
    // The "_anon" suffix picks the query variant used for anonymous grading.
    String queryKey = "gradebook2/gradebook/gradebook.count_group_attempts_needing_reconciliation" +
        (isAnon ? "_anon" : "");
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryKey);
    query.setValue("gradableItemId", gradableItemId);
    // The result defaults to 0 when the query returns no row.
    long needsReconciliation = ExternalQueryPatterns.getFirstLong(query, 0L);
    return needsReconciliation;
  }
  
  /**
   * Return list of group ids
   * @param courseId
   * @return List<Id>
   */
  public List<Id> groupsWithGroupAttempts(Id courseId)
  {
    // Only groups that have at least one group attempt with groups_pk1 set are returned. DISTINCT
    // removes duplicates.
    String sql = "SELECT DISTINCT g.pk1 FROM group_attempt ga INNER JOIN groups g ON ga.groups_pk1=g.pk1 WHERE crsmain_pk1=?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);
    List<Id> groupIds = new ArrayList<Id>();
    try
    {
      query.executeQuery();
      while (query.next())
      {
        Id id = query.getId(1, Group.DATA_TYPE);
        groupIds.add(id);
      }
    }
    finally
    {
      query.close();
    }
    return groupIds;
  }
  
  /**
   * Get group attempt list for multiple groups
   * @param groupIdList
   * @param columnId
   * @param needGradingOnly
   * @return List of group attempts
   */
  public List<GroupAttempt> getGroupAttemptListByGroupIdsAndColumn(List<Id> groupIdList, Id columnId, boolean needGradingOnly)
  {
    // An empty or null list returns a new empty list without running the query, since an empty IN
    // clause cannot be built.
    if(CollectionUtils.isEmpty(groupIdList)) {
      return new ArrayList<GroupAttempt>();
    }
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_group_attempt_id_by_group_and_colum", getDAOSupport().getMap());
    
    // This mapping exists only to build the groups_pk1 IN criteria. Its values are bound through
    // the statement preparer set below.
    DbBbObjectMap groupAttemptDbMap = new DbBbObjectMap(GroupAttempt.class, "group_attempt");
    groupAttemptDbMap.addMapping(new IdMapping("groups_pk1", Group.DATA_TYPE, "groups_pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    Criteria groupsCriteria = QueryUtil.createInCriteria(groupAttemptDbMap, "ga", "groups_pk1", groupIdList);
    query.setValue("columnId", columnId);
    query.setVariable("groupids", groupsCriteria);
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), groupsCriteria));
    query.setVariable("needGradingOnly", needGradingOnly);
    query.addMap(getDAOSupport().getMap());
    return getDAOSupport().loadList(query);
  }

  /**
   * Checks whether the user has an attempt belonging to the given group attempt
   * @param groupAttemptId
   * @param userId
   * @return true if the user is a member of the group attempt
   */
  public boolean isMemberOfGroupAttempt(Id groupAttemptId, Id userId)
  {
    boolean isValidGroupAttemptMember = false;
    //This Query is a little complicated.  The Attempt links to both a group attempt and a gradebook grade,
    //and a gradebook grade links to a course_users.  So first we need to select on the group attempt and 
    //link to gradebook_grade to ensure the same course, and then select the course users on the user we want. 
    JdbcQueryHelper query =
        new JdbcQueryHelper("SELECT attempt.pk1 " + "FROM attempt "
            + "INNER JOIN gradebook_grade "
            + "ON gradebook_grade.pk1 = attempt.gradebook_grade_pk1 " + "AND attempt.group_attempt_pk1 = ? "
            + "INNER JOIN course_users "
            + "ON gradebook_grade.course_users_pk1 = course_users.pk1 AND course_users.users_pk1 = ?").setId(1,
            groupAttemptId).setId(2, userId);
    try
    {
      // Membership needs just one matching row. An SQL error is treated as not a member, not
      // raised.
      isValidGroupAttemptMember = (query.executeQuery().next());
    }
    catch (SQLException e)
    {
      isValidGroupAttemptMember = false;
    }
    finally
    {
      query.close();
    }
    return isValidGroupAttemptMember;
  }
}
