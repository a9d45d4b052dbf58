/*
 * Builds a view of every attempt's reconciliation state for one gradable item, together with the
 * graders involved. The constructor first seeds the grader map from the item's delegated graders,
 * leaving out those of type NONE. It then runs the staged-data query, whose row handler creates or
 * reuses one ReconcileGradesAttempt per attempt and group-attempt pair and records each row's
 * grader. Last, it collects course members with the gradebook MODIFY entitlement who are not yet
 * in the grader map as extra graders. Because this step runs last, anyone found as a grader only
 * in staged rows is also kept out of the extra graders.
 */
package blackboard.platform.gradebook2.reconcile;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.ReconciliationMode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReconcileGradesView {

  /**
   * Map key made of the attempt id and group attempt id, either of which may be null. As an inner
   * class, its equals and hashCode also include the enclosing view, so keys belonging to different
   * views never match.
   */
  private class ReconcileGradesKey {

    private Id _attemptId;
    private Id _groupAttemptId;

    public ReconcileGradesKey(Id attemptId, Id groupAttemptId) {
      _attemptId = attemptId;
      _groupAttemptId = groupAttemptId;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((_attemptId == null) ? 0 : _attemptId.hashCode());
      result = prime * result + ((_groupAttemptId == null) ? 0 : _groupAttemptId.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if(this == obj) {
        return true;
      }
      if(obj == null) {
        return false;
      }
      if(getClass() != obj.getClass()) {
        return false;
      }
      ReconcileGradesKey other = (ReconcileGradesKey)obj;
      if(!getOuterType().equals(other.getOuterType())) {
        return false;
      }
      if(_attemptId == null) {
        if(other._attemptId != null) {
          return false;
        }
      } else if(!_attemptId.equals(other._attemptId)) {
        return false;
      }
      if(_groupAttemptId == null) {
        if(other._groupAttemptId != null) {
          return false;
        }
      } else if(!_groupAttemptId.equals(other._groupAttemptId)) {
        return false;
      }
      return true;
    }

    private ReconcileGradesView getOuterType() {
      return ReconcileGradesView.this;
    }

  }
  
  private GradableItem _gradableItem;
  /**
   * Keyed by grader user id; holds configured graders plus any grader who appears in a staged row.
   */
  private HashMap<Id, ReconcileGradesGrader> _graders;
  /**
   * Created only when at least one extra grader is found; getExtraGraders turns null into an empty
   * list.
   */
  private HashMap<Id, ReconcileGradesGrader> _extraGraders = null;
  /**
   * A LinkedHashMap keeps the attempts in the order the query first returned them.
   */
  private Map<ReconcileGradesKey, ReconcileGradesAttempt> _attempts;

  /**
   * Each row carries an attempt's reconciled values together with one staged grade and its grader.
   * Rows for the same key are merged into a single attempt, and processRow always returns null
   * because its results are stored in the view instead.
   */
  private static class ReconcileAttemptsRowHandler implements RowHandler {

    private ReconcileGradesView _view;

    public ReconcileAttemptsRowHandler(ReconcileGradesView view) {
      _view = view;
    }

    public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
      Id attemptId = DbUtil.getId(rst, "attempt_id", AttemptDetail.DATA_TYPE);
      Id groupAttemptId = DbUtil.getId(rst, "group_attempt_id", GroupAttempt.DATA_TYPE);
      ReconciliationMode reconciliationMode = null;
      String reconMode = DbUtil.getString(rst, "reconciliation_mode", null);
      // When the column is null the mode stays null.
      if(null != reconMode) {
        reconciliationMode = ReconciliationMode.fromDbValue(reconMode);
      }
      double reconciledScore = DbUtil.getDouble(rst, "reconciled_score");
      int reconciledStatusInt = DbUtil.getInteger(rst, "reconciled_status", 1);
      // The integer status is turned into a string for fromDbValue.
      AttemptStatus reconciledStatus = AttemptStatus.fromDbValue("" + reconciledStatusInt);
      // Attempts still in progress are skipped
      if((AttemptStatus.IN_PROGRESS.equals(reconciledStatus)) || (AttemptStatus.IN_MORE_PROGRESS.equals(reconciledStatus))) {
        return null;
      }
      boolean reconciledIsOverride = DbUtil.getBoolean(rst, "reconciled_override_ind", false);

      double stagedScore = DbUtil.getDouble(rst, "staged_score", 0.0);
      int stagedStatusInt = DbUtil.getInteger(rst, "staged_status", 1);
      AttemptStatus stagedStatus = AttemptStatus.fromDbValue("" + stagedStatusInt);
      Id studentCourseUsersId = DbUtil.getId(rst, "student_course_users_id", CourseMembership.DATA_TYPE);
      Id studentUserId = DbUtil.getId(rst, "student_users_id", User.DATA_TYPE);
      Id groupId = DbUtil.getId(rst, "group_id", Group.DATA_TYPE);
      Id graderUserId = DbUtil.getId(rst, "grader_user_pk1", User.DATA_TYPE);
      boolean override = DbUtil.getBoolean(rst, "override_ind", false);

      boolean hasFeedback = DbUtil.getBoolean(rst, "has_feedback", false);
      boolean hasNotes = DbUtil.getBoolean(rst, "has_notes", false);
      
      boolean pendingAnonymous = DbUtil.getBoolean(rst, "pending_anonymous_ind", false);
      ReconciliationMode pendingReconciliationMode = null;
      String pendReconMode = DbUtil.getString(rst, "pending_reconciliation_mode", null);
      if(null != pendReconMode) {
        pendingReconciliationMode = ReconciliationMode.fromDbValue(pendReconMode);
      }
      
      // Creates the attempt the first time its key is seen and reuses it afterwards. The group and
      // student ids are written again on every row for that attempt.
      ReconcileGradesAttempt reconAttempt = _view.getReconcileGradesAttempt(attemptId, groupAttemptId);
      reconAttempt.setGroupId(groupId);
      reconAttempt.setStudentCourseUsersId(studentCourseUsersId);
      reconAttempt.setStudentUserId(studentUserId);

      // A pending anonymous reconciliation takes its values from the staged data
      if(pendingAnonymous) {
        reconciledScore = stagedScore;
        reconciliationMode = pendingReconciliationMode;
        reconciledStatus = stagedStatus;
        reconciledIsOverride = override;
      }

      // These setters ignore new values once an earlier row has turned on the anonymous latch. For
      // example, rows A (normal, reconciled 7), B (pending, staged 9) and C (normal, reconciled 7)
      // leave the score at 7, then 9 with the latch on, and C keeps it at 9.
      reconAttempt.setReconciledScore(reconciledScore);
      reconAttempt.setReconciliationMode(reconciliationMode);
      reconAttempt.setStatus(reconciledStatus);
      reconAttempt.setReconciledOverride(reconciledIsOverride);
      // The latch is set only after the writes above, so this row's own staged values are kept.
      if(pendingAnonymous) {
        reconAttempt.setReconciledFromAnonymous();
      }
      
      // Provisional grades are only recorded when no anonymous reconciliation is pending
      if(!pendingAnonymous) {
        ProvisionalGrade pg = new ProvisionalGrade(stagedStatus, stagedScore, graderUserId, hasFeedback, hasNotes, override);
        reconAttempt.addProvisionalGrade(pg);
        // addGrader keeps any entry that already exists, including configured delegated graders.
        _view.addGrader(graderUserId);
      }

      return null;
    }

  }

  /**
   * Fails with PersistenceException if the query or the course membership load fails, and in that
   * case the view is never returned.
   */
  public ReconcileGradesView(GradableItem gradableItem) throws PersistenceException {
    _gradableItem = gradableItem;
    _attempts = new LinkedHashMap<ReconcileGradesKey, ReconcileGradesAttempt>();
    _graders = new HashMap<Id, ReconcileGradesGrader>();
    Set<DelegatedGrader> configuredGraders = _gradableItem.getDelegatedGraders();
    // A null set of delegated graders is treated as having none.
    if(configuredGraders != null) {
      for(DelegatedGrader grader : configuredGraders) {
        // Graders of type NONE are not counted as configured graders
        if(!grader.getType().equals(DelegatedGrader.GraderType.NONE)) {
          _graders.put(grader.getUserId(), new ReconcileGradesGrader(grader));
        }
      }
    }

    String queryName = "gradebook2/gradebook/gradebook.get_all_staged_data_for_item";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName);
    // The query takes the gradable item's id as its only parameter.
    query.setValue("gradableItemId", gradableItem.getId());

    RowHandler handler = new ReconcileAttemptsRowHandler(this);
    query.setRowHandler(handler);
    // Calls processRow once for each row; after this returns, _attempts and the staged graders are
    // complete.
    query.run();
    
    // Course members with the gradebook MODIFY entitlement who are not yet graders
    // are collected as extra graders.
    List<CourseMembership> allPossibleGraders = CourseMembershipDbLoaderEx.Default.getInstance().loadByCourseIdAndEntitlement(
        gradableItem.getCourseId(), "course.gradebook.MODIFY");
    
    for(CourseMembership pg : allPossibleGraders) {
      Id userId = pg.getUserId();
      // Members already in the grader map, whether configured or found in staged rows, are not
      // counted again as extra graders.
      if(_graders.containsKey(userId)) {
        continue;
      }
      if(null == _extraGraders) {
        _extraGraders = new HashMap<Id, ReconcileGradesGrader>();
      }
      _extraGraders.put(userId, new ReconcileGradesGrader(userId));
    }
  }

  public void addGrader(Id graderUserId) {
    if(!_graders.containsKey(graderUserId)) {
      ReconcileGradesGrader grader = new ReconcileGradesGrader(graderUserId);
      _graders.put(graderUserId, grader);
    }
  }

  /**
   * Returns the existing attempt for the id pair, or creates and stores a new one under that key.
   */
  protected ReconcileGradesAttempt getReconcileGradesAttempt(Id attemptId, Id groupAttemptId) {
    ReconcileGradesKey key = new ReconcileGradesKey(attemptId, groupAttemptId);
    ReconcileGradesAttempt reconAttempt = _attempts.get(key);
    if(reconAttempt == null) {
      reconAttempt = new ReconcileGradesAttempt(attemptId, groupAttemptId);
      _attempts.put(key, reconAttempt);
    }
    return reconAttempt;
  }

  public GradableItem getGradableItem() {
    return _gradableItem;
  }

  /**
   * Returns a live view of the map's values, so graders added later will also appear in it.
   */
  public Collection<ReconcileGradesGrader> getGraders() {
    return _graders.values();
  }

  public Collection<ReconcileGradesGrader> getExtraGraders() {
    if(null == _extraGraders) {
      return Collections.emptyList();
    }
    return _extraGraders.values();
  }
  
  public Collection<ReconcileGradesAttempt> getAttempts() {
    return _attempts.values();
  }

}
