/*
 * Records, removes and resets per-student interactive activity counts on gradable items, and keeps
 * needs-grading notifications in step with attempt status. Posting or deleting an activity runs a
 * stored procedure through a nested query class. When that procedure's output flag reports a move
 * into or out of needs grading, the notification is raised or removed through ScoreProviderHelper.
 * Changing column definitions, or resetting an item, snapshots the statuses of all its individual
 * and group attempts, runs the updates through a callback, snapshots again and turns each changed
 * status into a notification update. Resetting one attempt's counts collects recent activity
 * first, zeroes the counts, clears the notification, and then replays the collected activity.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.InteractiveActivityManager;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Has no instance fields: every method reads its state from the database or, for the public
 * postUserActivity, from the current request context.
 */
public final class InteractiveActivityManagerImpl implements InteractiveActivityManager {


  @Override
  public void postUserActivity(Id courseId, String linkRefId, String activityType)
  {
    // Only students are counted. The membership comes from the current context, and a null
    // membership or any non-student role makes this call a no-op.
    Context ctxt = ContextManagerFactory.getInstance().getContext();
    CourseMembership courseUser = ctxt.getCourseMembership();
    if(null != courseUser && courseUser.getRole() == CourseMembership.Role.STUDENT) {
      postUserActivity(courseId, linkRefId, activityType, courseUser);
    }
  }

  @Override
  public void deleteUserActivity(Id courseId, String linkRefId, String activityType, Id userId
  , Id courseUserId){
    // The membership is resolved by its own id when one is given, otherwise by course and user.
    // With neither id, the KeyNotFoundException thrown below lands in the same catch as a user who
    // is not enrolled, so the call returns quietly. Other persistence failures are wrapped as
    // runtime exceptions.
    CourseMembership courseUser = null;
    try {
      if (courseUserId != null) {
        courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
      }
      else {
        //we don't have the PK, so load the membership by course and user
        if (userId == null) {
          //we don't have either, which is unexpected
          throw new KeyNotFoundException("User information not provided.");
        }
        else {
          courseUser = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
        }
      }
    }
    catch (KeyNotFoundException e) {
      //if the provided user isnt part of the course, we have nothing to delete
      return;
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
    // As with posting, only student memberships have activity removed.
    if(null != courseUser && courseUser.getRole() == CourseMembership.Role.STUDENT) {
      deleteCourseStudentUserActivity(courseId, linkRefId, activityType, courseUser);
    }
  }

  /**
   * Unlike the public overload, this one does no role check, so callers must pass a membership
   * that should be counted. It is also used by postActivityInfo when replaying activity.
   */
  private void postUserActivity(Id courseId, String linkRefId, String activityType
      , CourseMembership courseUser)
  {
    PostUserActivityQuery qry =
        new PostUserActivityQuery(courseId, linkRefId, courseUser.getId(), activityType);
    try {
      qry.runSilent();
      // The flag is set from the procedure's output, so a notification is raised only when this
      // post is the one that moved the attempt into needs grading.
      if(qry.getTransitionToNeedsGrading()) {
        handleNotification(courseId, linkRefId, courseUser);
      }
    }
    catch (PersistenceException e) {
      // Matching on the message text means posting activity for a link that has no gradebook item
      // does nothing, instead of failing the caller.
      String eMessage = e.getMessage();
      //a missing gradebook item is tolerated; anything else is rethrown
      if(!eMessage.contains("gradebook_main not found"))
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    catch (Throwable th) {
      // For any other error, the query's last error is logged before the same throwable is
      // rethrown unchanged.
      ExceptionUtil.checkForThreadDeath(th);
      qry.logLastError();
      throw th;
    }
  }
  
  private void deleteCourseStudentUserActivity(Id courseId, String linkRefId, final String activityType
      , final CourseMembership courseUser)
  {
    try {
      // The query is final so the anonymous Callable can run it, and its output flag can still be
      // read after the callable returns.
      final DeleteUserActivityQuery qry = new DeleteUserActivityQuery(courseId, linkRefId, courseUser.getId(), activityType);
      DbUtil.callWithSavepointRollback(new Callable<Void>() {

        @Override
        public Void call() throws Exception
        {
          qry.run();
          return null;
        }
      });
      // The notification is removed only when the procedure reports that this deletion took the
      // attempt out of needs grading.
      if(qry.getTransitionedAwayFromNeedsGrading()) {
        removeNotification(courseId, linkRefId, courseUser);
      }
    }
    catch (PersistenceException e) {
      String eMessage = e.getMessage();
      //missing gradebook, grade, attempt or counter rows are tolerated; anything else is rethrown
      if(!eMessage.contains("gradebook_main not found") && !eMessage.contains("gradebook_grade not found") 
          && !eMessage.contains("attempt not found") && !eMessage.contains("activity counter not found"))
      {
        throw new PersistenceRuntimeException(e);
      }
    }
  }

  /**
   * Resolves the outcome definition for the course link, so the grade can be looked up by outcome
   * definition id and membership id.
   */
  private void handleNotification(Id courseId, String linkRefId, CourseMembership courseUser)
      throws PersistenceException
  {
    OutcomeDefinition ocDef = OutcomeDefinitionDbLoader.Default.getInstance()
                                                               .loadByCourseIdAndLinkRefId(courseId, linkRefId);
    handleNotification(ocDef, courseUser);
  }
  
  private void handleNotification(final OutcomeDefinition outcomeDefinition, final CourseMembership courseUser)
      throws PersistenceException
  {
    // The notification is tied to the grade's last attempt, which is loaded by id and passed on
    // together with the definition and membership.
    final GradeDetail grade = GradeDetailDAO.get().getGradeDetail(outcomeDefinition.getId()
                                                                                    , courseUser.getId());
    //also have to check to see that, if there is a grade, the pk1 is not 0
    if(null != grade && Id.isValid(grade.getLastAttemptId()))
    {
      final AttemptDetail attempt = AttemptDAO.get().loadById(grade.getLastAttemptId());
      handleNotification(outcomeDefinition, courseUser, attempt);
    }
    //else - nothing yet so nothing to submit for grading
  }
  
  private void handleNotification(final OutcomeDefinition outcomeDefinition, final CourseMembership courseUser
      , final AttemptDetail attempt)
  {
    ScoreProviderHelper.getInstance().handleNeedsGradingNotification(outcomeDefinition, attempt, courseUser);
  }


  /**
   * Order matters here. Activity newer than lastViewedTime is read before the counts are zeroed,
   * because the read only matches rows with count > 0. After zeroing and clearing the attempt's
   * notification, each collected row is posted once, whatever its count was. Example: if two
   * activity types were modified after lastViewedTime, two posts follow the reset. A non-PK
   * attempt id returns at once.
   */
  @Override
  public void resetActivityCounts(Id attemptId, Calendar lastViewedTime)
  {
    try {
      if (!Id.isValidPkId(attemptId))
        return;
      List<ActivityInfo> activityInfos = getActivityInfoSince(attemptId, null, lastViewedTime);
      JdbcQueryHelper query = new JdbcQueryHelper("update interactive_count set count = 0, date_modified = ? where attempt_pk1 = ?");
      // date_modified is set to the current time, not to lastViewedTime.
      query.setCalendar(1, Calendar.getInstance());
      query.setId(2, attemptId);
      query.executeUpdate();
      AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
      // deleteAllIfGroup is false, so only this attempt's notification is targeted.
      removeNotification(attempt, false);
      postActivityInfo(activityInfos);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  /**
   * Follows the same read, zero, clear and replay order as resetActivityCounts, but keyed by the
   * group attempt. The notification is cleared through the first attempt loaded for the group, and
   * only when the group has at least one attempt.
   */
  @Override
  public void resetGroupActivityCounts(Id groupAttemptId, Calendar lastViewedTime) {
    //if we have no group attempt id, then this call is unnecessary
    if(!Id.isValidPkId(groupAttemptId))
      return;
    List<ActivityInfo> activityInfos = getActivityInfoSince(null, groupAttemptId, lastViewedTime);
    String sql = "update interactive_count set count = 0, date_modified = ? where group_attempt_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setCalendar(1, Calendar.getInstance());
    query.setId(2, groupAttemptId);
    query.executeUpdate();
    List<AttemptDetail> attempts = (List<AttemptDetail>) AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttemptId);
    if(null != attempts && attempts.size() > 0) {
      removeNotification(attempts.get(0), false);
    }
    postActivityInfo(activityInfos);
  }

  /**
   * Exactly one id is used: a non-null attemptId selects the per-attempt query, otherwise the
   * group query runs with groupAttemptId. A null since returns an empty list, so a reset without a
   * last-viewed time replays nothing.
   */
  private List<ActivityInfo> getActivityInfoSince(Id attemptId, Id groupAttemptId
      , Calendar since)
  {
    List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
    if(null == since)
      return activityInfos;
    String attSql = "select gm.crsmain_pk1, gm.linkrefid, gg.course_users_pk1, iccd.activity_type from attempt a "
        + "join interactive_count ic on ic.attempt_pk1 = a.pk1 "
        + "join interactive_count_col_def iccd on ic.col_def_pk1 = iccd.pk1 "
        + "join gradebook_main gm on iccd.gradebook_main_pk1 = gm.pk1 "
        + "join gradebook_grade gg on a.gradebook_grade_pk1 = gg.pk1 "
        + "where a.pk1=? "
        + "and ic.date_modified is not null "
        + "and ic.date_modified > ? and ic.count > 0";
    // The group query returns one row per course, link and activity type. It takes the smallest
    // course_users_pk1 among the group's attempts, so replayed group activity is posted for that
    // single member.
    String grpAttSql = "select gm.crsmain_pk1, gm.linkrefid, min(gg.course_users_pk1), iccd.activity_type "
        + "from group_attempt ga "
        + "join attempt a on a.group_attempt_pk1 = ga.pk1 and ga.pk1=? "
        + "join interactive_count ic on ic.group_attempt_pk1 = ga.pk1 and ic.date_modified is not null and ic.count > 0 "
        + "join interactive_count_col_def iccd on ic.col_def_pk1 = iccd.pk1 and ic.date_modified > ? "
        + "join gradebook_main gm on iccd.gradebook_main_pk1 = gm.pk1 "
        + "join gradebook_grade gg on a.gradebook_grade_pk1 = gg.pk1 "
        + "group by gm.crsmain_pk1, gm.linkrefid, iccd.activity_type";
    JdbcQueryHelper query = 
        new JdbcQueryHelper(null != attemptId ? attSql : grpAttSql);
    // Both queries bind the id at position 1 and the time at position 2, so the same two setters
    // serve either SQL.
    query.setId(1, (null != attemptId ? attemptId : groupAttemptId));
    query.setCalendar(2, since);
    try {
      query.executeQuery();
      while(query.next())
      {
        // Column positions match the select list of either query: course, link ref id, course
        // user, activity type.
        Id courseId = query.getId(1, Course.DATA_TYPE);
        String linkId = query.getString(2);
        Id courseUserId = query.getId(3, CourseMembership.DATA_TYPE);
        String activityType = query.getString(4);
        activityInfos.add(new ActivityInfo(courseId, courseUserId, linkId, activityType));
      }
    }
    finally {
      // Closed in finally so the statement is released even if reading a row throws.
      query.close();
    }
    return activityInfos;
  }
  
  /**
   * Each membership is loaded by id and posted through the private overload, which skips the
   * student-role check. If one membership load fails, the remaining entries are abandoned with a
   * runtime exception.
   */
  private void postActivityInfo(List<ActivityInfo> activityInfos) {
    //no need if the list is null or otherwise empty
    if(null == activityInfos || activityInfos.size() == 0)
      return;
    for(ActivityInfo info : activityInfos) {
      try {
        CourseMembership courseUser = 
            CourseMembershipDbLoader.Default.getInstance().loadById(info.getCourseUserId());
        postUserActivity(info.getCourseId(), info.getLinkId(), info.getActivityType(), courseUser);
      }
      catch (PersistenceException e) {
        throw new PersistenceRuntimeException(e);
      }
    }
  }

  private void removeNotification(Id courseId, String linkRefId, CourseMembership courseUser)
      throws PersistenceException
  {
    OutcomeDefinition ocDef = OutcomeDefinitionDbLoader.Default.getInstance()
                                                               .loadByCourseIdAndLinkRefId(courseId, linkRefId);
    GradeDetail grade = GradeDetailDAO.get().getGradeDetail(ocDef.getId(), courseUser.getId());
    if(null != grade)
    {
      // The notification is removed through the first attempt in the grade's attempt list. A null
      // or empty list means there is nothing to clear.
      List<AttemptDetail> attempts = grade.getAttempts();
      if(null != attempts && attempts.size() > 0)
      {
        removeNotification(attempts.get(0), false);
      }
    }
    //else - nothing to remove
  }
  
  private void removeNotification(AttemptDetail attempt, boolean deleteAllIfGroup)
  {
    // deleteAllIfGroup is passed through unchanged. The per-student paths use false, while status
    // re-evaluation uses true.
    ScoreProviderHelper.getInstance().removeNotification(attempt, deleteAllIfGroup);
  }

  @Override
  public int resetAllStateAndActivityCounts(final Id itemId)
  {
    // Returns the number of attempt and group attempt rows whose status was moved back, as counted
    // inside the reset callback.
    return evaluateActivityCountForReset(itemId);
  }
  
  private List<EvaluateActivityCountsResult> getEvaluateActivityCountsResultForReset(
      final Id itemId, final CallbackReturnValue returnValue)
  {
    // Counts are zeroed first, for attempts and group attempts of this item with status 6 or 9.
    // This must happen before the status updates below, which move those rows out of that filter,
    // so the count reset would otherwise match nothing.
    UpdateActivityCountQueryCallback callback = new UpdateActivityCountQueryCallback() {
      @Override
      public void runQueries()
      {
        // The subquery has one placeholder of its own. In the count update it sits at position 2,
        // with the group attempt filter at 3. In each single-statement update it is position 1.
        String gradebookGradeSubQuery = " and gradebook_grade_pk1 in " +
            "(select pk1 from gradebook_grade where gradebook_main_pk1=?)";
        JdbcQueryHelper query = new JdbcQueryHelper("update interactive_count set count = 0, date_modified = ? "
            + "where attempt_pk1 in (select pk1 from attempt where status in ( 6, 9 ) "
            + gradebookGradeSubQuery
            + ")   or group_attempt_pk1 in (select pk1 from group_attempt where status in ( 6, 9 ) and gradebook_main_pk1=? )");
        query.setCalendar(1, Calendar.getInstance());
        query.setId(2, itemId);
        query.setId(3, itemId);
        query.executeUpdate();
        
        JdbcQueryHelper jqh = new JdbcQueryHelper("update attempt set status=3 where status=6 " +
            gradebookGradeSubQuery);
        jqh.setId(1, itemId);
        int rows = jqh.executeUpdate();
        
        JdbcQueryHelper jqh2 = new JdbcQueryHelper("update attempt set status=8 where status=9 " +
            gradebookGradeSubQuery);
        jqh2.setId(1, itemId);
        int rows2 = jqh2.executeUpdate();
        
        JdbcQueryHelper jqh3 = new JdbcQueryHelper("update group_attempt set status=3 where status=6 and gradebook_main_pk1 = ?");
        jqh3.setId(1, itemId);
        int rows3 = jqh3.executeUpdate();
        
        JdbcQueryHelper jqh4 = new JdbcQueryHelper("update group_attempt set status=8 where status=9 and gradebook_main_pk1 = ?");
        jqh4.setId(1, itemId);
        int rows4 = jqh4.executeUpdate();
        
        // Writes each grade row of the item back with its own status value; no column value
        // changes.
        JdbcQueryHelper jqh5 = new JdbcQueryHelper("update gradebook_grade set status=status where gradebook_main_pk1=? "); 
        jqh5.setId(1, itemId);
        jqh5.executeUpdate();
        
        // Worked example: 2 attempts moved from 6 to 3, 1 from 9 to 8 and no group attempts gives
        // 2 + 1 + 0 + 0 = 3. The count-zeroing and grade updates are not included.
        returnValue._rowsAffected = rows + rows2 + rows3 + rows4;
      }
    };
    return getEvaluateActivityCountsResult(itemId, callback);
  }
  
  
  private int evaluateActivityCountForReset(final Id gradableItemId)
  {
    try {
      // The caller's Id object is changed in place to the outcome definition data type before the
      // load.
      gradableItemId.setDataType(OutcomeDefinition.DATA_TYPE);
      OutcomeDefinition outcomeDefinition = OutcomeDefinitionDbLoader.Default.getInstance()
                                                                             .loadById(gradableItemId);
      final CallbackReturnValue returnValue = new CallbackReturnValue();
      final List<EvaluateActivityCountsResult> results = 
          getEvaluateActivityCountsResultForReset(gradableItemId, returnValue);
      // Notifications are handled only after the callback has run and both status snapshots are
      // taken, so they reflect the final statuses.
      evaluateActivityCountResult(results, outcomeDefinition);
      return returnValue._rowsAffected;
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public ActivityCountColumnDef getActivityCountColumnDef(Id courseId, String linkRefId, String activityType)
  {
    // Resolves the gradable item for the course link, then loads the single column definition for
    // that item and activity type.
    GradableItem item = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, linkRefId);
    return ActivityCountColumnDefDAO.get().loadByGradableItemIdAndActivityType(item.getId(), activityType);
  }
  
  @Override
  public List<ActivityCountColumnDef> getActivityCountColumnDefs(Id courseId, String linkRefId)
  {
    //null or empty arguments just mean there's no work to be done
    if( Id.isValid(courseId) == false || StringUtil.isEmpty(linkRefId))
      return null;
    GradableItem item = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, linkRefId);
    //if we cant get the item, there's no more work to be done
    if(null == item)
      return null;
    return ActivityCountColumnDefDAO.get().loadByGradableItemId(item.getId());
  }
  
  @Override
  public void persistActivityCountColumnDefs(final Id gradableItemId
      , final List<ActivityCountColumnDef> colDefs)
  {
    // A null list does nothing. An empty list persists nothing and skips re-evaluation.
    if(null == colDefs)
      return;
    ActivityCountColumnDefDAO dao = ActivityCountColumnDefDAO.get();
    boolean colDefChanged = false;
    for(ActivityCountColumnDef colDef : colDefs)
    {
      // An existing definition with the same item and activity type lends its id to the incoming
      // one, so the persisted record carries that id. Definitions stored but absent from the list
      // are left untouched.
      ActivityCountColumnDef cd = 
          dao.loadByGradableItemIdAndActivityType(gradableItemId, colDef.getActivityType());
      if(null != cd) {
        colDef.setId(cd.getId());
        // Example: a stored trigger count of 3 against an incoming 5 marks a change. Equal trigger
        // counts and logical-and flags on every existing type, with no new types, skip
        // re-evaluation.
        if(cd.getTriggerCount() != colDef.getTriggerCount() ||
            cd.isLogicalAnd() != colDef.isLogicalAnd())
        {
          colDefChanged = true;
        }
      }
      else {
        colDefChanged = true;
      }
      colDef.setGradableItemId(gradableItemId);
      dao.persist(colDef);
    }
    if(colDefChanged)
    {
      // Re-evaluation runs once after all definitions are persisted, so attempt statuses are
      // computed against the complete new set.
      evaluateActivityCount(gradableItemId);
    }
  }

  @Override
  public void copyDefinitions(Id sourceGradableItemId, Id targetGradableItemId) {
    // Copies every column definition of the source item to the target item in one insert-select.
    // Where the database assigns keys itself, pk1 is omitted. Otherwise the sequence next-value
    // expression for interactive_count_col_def is formatted into the %s slot so each copied row
    // gets a key.
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    final String sql;
    if (dbType.getProperties().usesAutoIncrementPrimaryKeys())
      sql = COPY_DEFINITIONS;
    else {
      String colDefSeq = dbType.getDML().sequenceNextVal("interactive_count_col_def");
      sql = String.format(COPY_DEFINITIONS_WITH_PK, colDefSeq);
    }
    JdbcQueryHelper duplicateQuery = new JdbcQueryHelper(sql, false);
    // Both statements bind the target item at position 1 and the source item at position 2.
    duplicateQuery.setId(1, targetGradableItemId);
    duplicateQuery.setId(2, sourceGradableItemId);
    duplicateQuery.executeUpdate();
  }

  /**
   * Runs gb_eval_activity_item for the item between two status snapshots, then raises or clears
   * notifications for each attempt whose status changed. Like the reset path, it changes the
   * caller's Id data type in place.
   */
  public void evaluateActivityCount(final Id gradableItemId)
  {
    try {
      gradableItemId.setDataType(OutcomeDefinition.DATA_TYPE);
      OutcomeDefinition outcomeDefinition = OutcomeDefinitionDbLoader.Default.getInstance().loadById(gradableItemId);
      List<EvaluateActivityCountsResult> results = 
          getEvaluateActivityCountsResultForStatusChange(gradableItemId);
      evaluateActivityCountResult(results, outcomeDefinition);
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  private void evaluateActivityCountResult(List<EvaluateActivityCountsResult> results
      , OutcomeDefinition outcomeDefinition)
      throws PersistenceException
  {
    for (EvaluateActivityCountsResult result : results)
    {
      if(!result.getStatusChange().equals(EvaluateActivityCountsResult.NONE)) //if the status has changed
      {
        // Individual results carry their own attempt id and course user. Group results have a null
        // attempt id and no course user, so the first attempt of the group is loaded and its grade
        // supplies the course user.
        if(result.getAttemptId() != null) //this one has attempt id
        {
          AttemptDetail attempt = AttemptDAO.get().loadById(result.getAttemptId());
          updateNotification(attempt, result.getCourseUserId(), result, outcomeDefinition);
        }
        else //attempt id is empty, meaning this is group attempt
        {
          Id groupAttemptId = result.getGroupAttemptId();
          if(Id.isValid(groupAttemptId)) {
            Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttemptId);
            if (attempts != null && !attempts.isEmpty()) {
              AttemptDetail attempt = attempts.iterator().next();
              GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attempt.getGradeId());
              updateNotification(attempt, gradeDetail.getCourseUserId(), result, outcomeDefinition);
            }
            //else - no attempts means there's nothing to use in order to handle notifications
          }
          //else - no group attempt means there's nothing to use in order to handle notifications
        }
      }
      //else - this is a NONE result, so nothing to do
    }
  }

  private void updateNotification(AttemptDetail attempt, Id courseUserId
      , EvaluateActivityCountsResult result, OutcomeDefinition outcomeDefinition)
      throws PersistenceException
  {
    // NEEDS_GRADING raises the notification for the membership, and a membership that no longer
    // exists is skipped. IN_PROGRESS clears it with deleteAllIfGroup true. Any other value does
    // nothing.
    if (result.getStatusChange().equals(EvaluateActivityCountsResult.NEEDS_GRADING)) {
      CourseMembership courseUser;
      try {
        courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
      }
      catch (KeyNotFoundException e) {
        //if the courseuser does not exist, there's no work to be done
        return;
      }
      handleNotification(outcomeDefinition, courseUser, attempt);
    }
    else if (result.getStatusChange().equals(EvaluateActivityCountsResult.IN_PROGRESS)){
      removeNotification(attempt, true);
    }
  }
  
  /**
   * Wraps post_interactive_activity. The four inputs are bound at positions 1 to 4 in the order
   * they are declared. The output flag is read either from an out parameter or from a result set,
   * depending on getUseResultSet.
   */
  private static final class PostUserActivityQuery extends StoredProcedureQuery
  {
    private final Id _courseId;
    private final String _linkRefId;
    private final Id _courseUserId;
    private final String _activityType;
    private boolean transition_to_needs_grading;
    
    public PostUserActivityQuery(Id courseId, String linkRefId, Id courseUserId, String activityType)
    {
      super("post_interactive_activity");
      _courseId = courseId;
      _linkRefId = linkRefId;
      _courseUserId = courseUserId;
      _activityType = activityType;
      addInputParameter("course_id");
      addInputParameter("linkrefid");
      addInputParameter("course_user_id");
      addInputParameter("activity_type");
      addOutputParameter("transition_to_needs_grading");
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, 1, _courseId);
      stmt.setString(2, _linkRefId);
      Bb5Util.setId(stmt, 3, _courseUserId);
      stmt.setString(4, _activityType);
      if(!getUseResultSet())
      {
        // The out parameter is registered only when results do not come back as a result set. Its
        // position is looked up by name rather than hard-coded.
        stmt.registerOutParameter(this.getColumnPosition("transition_to_needs_grading"), java.sql.Types.CHAR);
      }
    }

    @Override
    public void processResults(CallableStatement stmt) throws SQLException
    {
      if(!getUseResultSet())
      {
        String s = stmt.getString(this.getColumnPosition("transition_to_needs_grading"));
        // The value is trimmed before comparison because a CHAR value can be padded. A null or any
        // value other than "Y" leaves the flag false.
        transition_to_needs_grading = null != s ? s.trim().equals("Y") : false;
      }
    }

    @Override
    public void processResults(ResultSet rst) throws SQLException
    {
      if(getUseResultSet())
      {
        transition_to_needs_grading = (rst.getString("transition_to_needs_grading").equals("Y"));
      }
    }
    
    public boolean getTransitionToNeedsGrading()
    {
      return transition_to_needs_grading;
    }
  }

  /**
   * Wraps del_interactive_activity with the same four inputs and positions as the post query. Its
   * output flag reports that the attempt left needs grading.
   */
  private static final class DeleteUserActivityQuery extends StoredProcedureQuery
  {
    private final Id _courseId;
    private final String _linkRefId;
    private final Id _courseUserId;
    private final String _activityType;
    private boolean transition_fr_needs_grading;
    
    public DeleteUserActivityQuery(Id courseId, String linkRefId, Id courseUserId, String activityType)
    {
      super("del_interactive_activity");
      _courseId = courseId;
      _linkRefId = linkRefId;
      _courseUserId = courseUserId;
      _activityType = activityType;
      addInputParameter("course_id");
      addInputParameter("linkrefid");
      addInputParameter("course_user_id");
      addInputParameter("activity_type");
      addOutputParameter("transition_fr_needs_grading");
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, 1, _courseId);
      stmt.setString(2, _linkRefId);
      Bb5Util.setId(stmt, 3, _courseUserId);
      stmt.setString(4, _activityType);
      if(!getUseResultSet())
      {
        stmt.registerOutParameter(this.getColumnPosition("transition_fr_needs_grading"), java.sql.Types.CHAR);
      }
    }

    @Override
    public void processResults(CallableStatement stmt) throws SQLException
    {
      if(!getUseResultSet())
      {
        String s = stmt.getString(this.getColumnPosition("transition_fr_needs_grading"));
        // The same trimming and null handling as the post query: only "Y" sets the flag.
        transition_fr_needs_grading = null != s ? s.trim().equals("Y") : false;
      }
    }

    @Override
    public void processResults(ResultSet rst) throws SQLException
    {
      if(getUseResultSet())
      {
        transition_fr_needs_grading = (rst.getString("transition_fr_needs_grading").equals("Y"));
      }
    }
    
    public boolean getTransitionedAwayFromNeedsGrading()
    {
      return transition_fr_needs_grading;
    }
  }
  
  /**
   * Outcome of comparing one attempt's status before and after an update.
   * getEvaluateActivityCountsResult only creates NEEDS_GRADING or IN_PROGRESS, and
   * evaluateActivityCountResult skips NONE.
   */
  private static class EvaluateActivityCountsResult
  {
    public static final String NONE = "NONE";
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String NEEDS_GRADING = "NEEDS_GRADING";
    private final Id _attemptId;
    private final Id _groupAttemptId;
    private final Id _courseUserId;
    private final String _statusChange;
    public EvaluateActivityCountsResult(Id attemptId, Id groupAttemptId, Id courseUserId, String statusChange)
    {
      _attemptId = attemptId;
      _groupAttemptId = groupAttemptId;
      _courseUserId = courseUserId;
      _statusChange = statusChange;
    }
    public Id getAttemptId()
    {
      return _attemptId;
    }
    public Id getCourseUserId()
    {
      return _courseUserId;
    }
    public String getStatusChange()
    {
      return _statusChange;
    }
    public Id getGroupAttemptId()
    {
      return _groupAttemptId;
    }
  }
  
  /**
   * Snapshots the item's attempt statuses, runs the callback's updates, and snapshots again. Only
   * keys present before the update are compared, so an attempt that enters the tracked status set
   * during the update is not reported.
   */
  private List<EvaluateActivityCountsResult> getEvaluateActivityCountsResult(Id itemId
      , UpdateActivityCountQueryCallback qryCallback) {
    Map<Id, AttemptInfo> beforeInfos = getAttemptInfoForItem(itemId);
    qryCallback.runQueries();
    Map<Id, AttemptInfo> afterInfos = getAttemptInfoForItem(itemId);
    List<EvaluateActivityCountsResult> results = new ArrayList<EvaluateActivityCountsResult>();

    for (Map.Entry<Id, AttemptInfo> entry : beforeInfos.entrySet())
    {
      Id id = entry.getKey();
      AttemptInfo beforeInfo = entry.getValue();
      AttemptStatus beforeStatus = beforeInfo.getStatus();
      AttemptStatus afterStatus = afterInfos.get(id).getStatus();
      
      if(!beforeStatus.equals(afterStatus)) //if the status has changed
      {
        Id attemptId = beforeInfo.getAttemptId();
        Id groupAttemptId = beforeInfo.getGroupAttemptId();
        Id courseUserId = beforeInfo.getCourseUserId();
        String statusChange = null;
        // An after status of NEEDS_GRADING or NEEDS_MORE_GRADING maps to NEEDS_GRADING, and any
        // other changed status maps to IN_PROGRESS. Example: an attempt that moves to
        // NEEDS_MORE_GRADING yields a NEEDS_GRADING result.
        if (afterStatus.equals(AttemptStatus.NEEDS_GRADING) || afterStatus.equals(AttemptStatus.NEEDS_MORE_GRADING))
          statusChange = EvaluateActivityCountsResult.NEEDS_GRADING;
        else
          statusChange = EvaluateActivityCountsResult.IN_PROGRESS;
        results.add(new EvaluateActivityCountsResult(attemptId, groupAttemptId, courseUserId, statusChange));
      }
    }
    return results;
  }
  
  private List<EvaluateActivityCountsResult> getEvaluateActivityCountsResultForStatusChange(final Id itemId) {
    UpdateActivityCountQueryCallback callback = new UpdateActivityCountQueryCallback() {
      @Override
      public void runQueries()
      {
        // The item id is bound as the procedure's only input, gradebook_main_pk1. Because
        // runQueries declares no checked exceptions, a PersistenceException is wrapped as a
        // runtime exception.
        SimpleProcedureQuery qry = new SimpleProcedureQuery("gb_eval_activity_item");
        qry.addInputParameter(new IdMapping("gradebook_main_pk1", GradableItem.DATA_TYPE,
            "gradebook_main_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false), itemId);
        try {
          qry.run();
        }
        catch (PersistenceException e) {
          throw new PersistenceRuntimeException(e);
        }
      }
    };
    return getEvaluateActivityCountsResult(itemId, callback);
  }
  
  /**
   * Lets each caller supply its own updates while getEvaluateActivityCountsResult controls the
   * before-and-after snapshot order around them.
   */
  private interface UpdateActivityCountQueryCallback {
    public void runQueries();
  }
  
  /**
   * A mutable holder, because the anonymous callback can only capture final locals and must report
   * its row count back to the caller.
   */
  private static class CallbackReturnValue {
    int _rowsAffected;
  }
  
  private Map<Id, AttemptInfo> getAttemptInfoForItem(Id itemId)
  {
    // The union returns individual attempts keyed by attempt pk1 with a null group id, and group
    // attempts with a null attempt id and null course user. Group attempt rows are therefore
    // keyed by their group attempt id.
    String sql = "select att.pk1, null" +
                 ", att.status, gg.course_users_pk1" +
                 " from attempt att inner join gradebook_grade gg ON att.gradebook_grade_pk1 = gg.pk1" +
                 " where gg.gradebook_main_pk1 = ? and att.status in ( 3, 6, 8, 9 )" +
                 " and att.group_attempt_pk1 is null" +
                 " union all" +
                 " select null, ga.pk1" +
                 ", ga.status, null" +
                 " from group_attempt ga where ga.gradebook_main_pk1 = ? and  ga.status in ( 3, 6, 8, 9 )";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, itemId);
    query.setId(2, itemId);
    Map<Id, AttemptInfo> attemptInfos = new HashMap<Id, AttemptInfo>();
    try {
      query.executeQuery();
      while(query.next())
      {
        Id attemptId = query.getId(1,AttemptDetail.DATA_TYPE);
        Id groupAttemptId = query.getId(2, GroupAttempt.DATA_TYPE);
        // An unrecognised status value maps to null.
        AttemptStatus status = getAttemptStatus(query.getInt(3));
        Id courseUserId = query.getId(4, CourseMembership.DATA_TYPE);
        // Individual rows are keyed by attempt id and group rows by group attempt id.
        attemptInfos.put(null != attemptId ? attemptId : groupAttemptId
            , new AttemptInfo(attemptId, groupAttemptId, courseUserId, status));
      }
    }
    finally {
      query.close();
    }
    
    return attemptInfos;
  }
  
  /**
   * One row of a status snapshot. Individual rows have an attempt id and course user; group rows
   * have only a group attempt id.
   */
  private static final class AttemptInfo {
    private final Id _attemptId;
    private final Id _groupAttemptId;
    private final Id _courseUserId;
    private final AttemptStatus _status;
    public AttemptInfo(Id attemptId, Id groupAttemptId, Id courseUserId, AttemptStatus status)
    {
      _attemptId = attemptId;
      _groupAttemptId = groupAttemptId;
      _courseUserId = courseUserId;
      _status = status;
    }
    public Id getAttemptId()
    {
      return _attemptId;
    }
    public AttemptStatus getStatus()
    {
      return _status;
    }
    public Id getCourseUserId()
    {
      return _courseUserId;
    }
    public Id getGroupAttemptId()
    {
      return _groupAttemptId;
    }
  }
  
  /**
   * One course, link, membership and activity type combination collected before a reset, so it can
   * be posted again afterwards.
   */
  private static final class ActivityInfo {
    private final Id _courseId;
    private final Id _courseUserId;
    private final String _linkId;
    private final String _activityType;
    
    public ActivityInfo(Id courseId, Id courseUserId, String linkId, String activityType) {
      _courseId = courseId;
      _courseUserId = courseUserId;
      _linkId = linkId;
      _activityType = activityType;
    }

    public Id getCourseId()
    {
      return _courseId;
    }

    public Id getCourseUserId()
    {
      return _courseUserId;
    }

    public String getLinkId()
    {
      return _linkId;
    }

    public String getActivityType()
    {
      return _activityType;
    }
  }
  
  /**
   * Compares the integer's decimal text with each AttemptStatus database value and returns the
   * first match. Example: 6 becomes "6". A null input or no match returns null.
   */
  private AttemptStatus getAttemptStatus(Integer status)
  {
    if(null != status)
    {
      String s = status.toString();
      for(AttemptStatus as : AttemptStatus.values())
      {
        if(as.getDbValue().equals(s))
        {
          return as;
        }
      }
    }
    return null;
  }
  
  /**
   * The %s slot receives the database's sequence next-value expression in copyDefinitions. The two
   * ? placeholders are the target and source item ids.
   */
  private static final String COPY_DEFINITIONS_WITH_PK = 
      "insert into interactive_count_col_def ( " +
      "pk1, gradebook_main_pk1, trigger_count, activity_type, logical_and_ind ) " +
      "( select %s, ?, trigger_count, activity_type, logical_and_ind " +
        "    from interactive_count_col_def where gradebook_main_pk1 = ?)";
  /**
   * Used where primary keys are auto-increment, so pk1 is left for the database to assign.
   */
  private static final String COPY_DEFINITIONS = 
      "insert into interactive_count_col_def ( " +
      "gradebook_main_pk1, trigger_count, activity_type, logical_and_ind ) " +
      "( select ?, trigger_count, activity_type, logical_and_ind " +
        "    from interactive_count_col_def where gradebook_main_pk1 = ?)";
}
