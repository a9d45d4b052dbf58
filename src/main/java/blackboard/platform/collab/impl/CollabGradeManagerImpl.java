/*
 * Records, drafts, loads, clears and reverts grades for a collaboration object, and decides who
 * may see them and what grade data to show. When the object has a group id and no course user id
 * is given, the work goes through a group attempt. Otherwise it goes through the course user's
 * GradeDetail and that detail's attempt. Several paths call the private resetOverride, which
 * zeroes a manual override stored on the GradeDetail. getGradeData runs the visibility checks in
 * canViewGradingResult, then calls getAttempt and loads the grade history to build a
 * CollabGradeData.
 */
package blackboard.platform.collab.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.collab.CollabGradeData;
import blackboard.platform.collab.CollabGradeManager;
import blackboard.platform.collab.CollabObject;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.LimitedGraderUtil;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no fields, so each call loads what it needs afresh through the DAO singletons and the
 * manager factories.
 */
public class CollabGradeManagerImpl implements CollabGradeManager {

  /**
   * Returns the graded attempt. For a group grade this is a copy built from the group attempt with
   * a null id; otherwise it is the persisted individual attempt.
   */
  @Override
  public AttemptDetail gradeAndLogGradeChange(CollabObject collabObject, Id courseUserId, Id groupAttemptId,
      String gradeTextInput, FormattedText feedback, FormattedText notes, Calendar lastViewedTime,
      CoreGradedRubricRequest gradedRubric) throws BbSecurityException, PersistenceException {
    GradableItem gradableItem = collabObject.loadGradableItem();
    Id gradableItemId = gradableItem.getId();
    Calendar now = Calendar.getInstance();
    AttemptDetail attempt = null;
    // Group path only when there is a group and no individual course user; a course user inside a
    // group takes the individual path below.
    if (null != collabObject.getGroupId() && null == courseUserId) {
      GroupAttemptManagerFactory.getInstance().gradeGroupAttemptAndLogGradeChange(groupAttemptId,
          collabObject.getGroupId(), gradableItemId, gradeTextInput, notes, feedback, lastViewedTime, gradedRubric);
      attempt = getAttempt(collabObject, null, groupAttemptId);
    } else {
      // Reuses the course user's GradeDetail for this item or builds a new one bound to the user
      // and item.
      GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItemId, courseUserId);
      if (gradeDetail == null) {
        gradeDetail = new GradeDetail();
        gradeDetail.setCourseUserId(courseUserId);
        gradeDetail.setGradableItemId(gradableItemId);
      }

      gradeDetail.setManualGrade(null);

      // Persisted before the attempt is looked up or created, because a new attempt takes its
      // grade id from this detail.
      GradeDetailDAO.get().persist(gradeDetail);
      Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);
      // An invalid or absent id leaves attempt null, so a fresh attempt tied to the GradeDetail is
      // created next.
      if (Id.isValid(attemptId)) {
        attempt = AttemptDAO.get().loadById(attemptId);
      }
      if (null == attempt) {
        attempt = new AttemptDetail();
        attempt.setGradeId(gradeDetail.getId());
      }
      attempt.setGroupAttemptId(groupAttemptId);

      // Only for a purely individual contribution: a standing manual override is zeroed before the
      // new grade and rubric result are stored.
      if (null == collabObject.getGroupId() && null != courseUserId) {
        // reset override to 0 in the database first before add the rubric grading result
        resetOverride(gradableItem, courseUserId, gradeDetail);
      }
      // An individual grade given against a group attempt is flagged as an override of the group
      // grade.
      attempt.setOverride(null != groupAttemptId);
      attempt.setStatus(AttemptStatus.COMPLETED);
      // The stored grade text is the score's Double.toString form, not the raw input, so a score
      // of 85 is saved as "85.0".
      double score = GradebookManagerFactory.getAttemptManager().translateTextToScore(null, gradeTextInput);
      attempt.setGrade(Double.toString(score));
      attempt.setScore(score);

      attempt.setFeedBackToUser(feedback);
      attempt.setInstructorNotes(notes);

      attempt.setAttemptDate(now);

      // The notes and feedback flags passed here are true only when those values were supplied,
      // that is, not null.
      AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "", false, notes != null, feedback != null,
          lastViewedTime, gradedRubric, true, true);
    }
    return attempt;

  }

  /**
   * Saves an ungraded draft. If the input cannot be scored, the attempt keeps its earlier grade
   * and score. The attempt must already have an id, since that id prefixes the rubric fields read
   * from the request.
   */
  @Override
  public long saveDraftGrade(GradableItem gradableItem, AttemptDetail attempt, String strGrade,
      FormattedText instrComments, FormattedText instrNotes, Id courseUserId, HttpServletRequest request)
      throws Exception {
    Double fs = gradableItem.getScoreFromUserInput(strGrade, true);
    if (fs != null) {
      attempt.setGrade(strGrade);
      // The score is narrowed to float before being stored, so a value such as 7.3 is kept only to
      // float precision.
      float score = fs.floatValue();
      attempt.setScore(score);
    }
    attempt.setFeedBackToUser(instrComments);
    // If it's a saving draft grade, then set publicFeedbackToUser as true
    attempt.setPublicFeedbackToUser(true);
    attempt.setInstructorNotes(instrNotes);
    // NEEDS_GRADING marks the result as a draft rather than a completed grade.
    attempt.setStatus(AttemptStatus.NEEDS_GRADING);
    RubricExtractionHelper rubricExtractionHelper = RubricExtractionHelper.Factory.getInstance();
    CoreGradedRubricRequest coreGradedRubricRequest = rubricExtractionHelper.createGradedRubricRequestWithPrefix(
        request, attempt.getId().toExternalString());
    long result = GradebookManagerFactory.getAttemptManager().updateAttemptGrade(attempt, courseUserId,
        gradableItem.getId(), coreGradedRubricRequest);
    return result;
  }

  /**
   * Passes the draft straight to the group attempt manager for the object's group and gradable
   * item; nothing is stored on individual attempts.
   */
  @Override
  public GroupAttempt saveGroupDraftGrade(CollabObject collabObject, Id groupAttemptId, String gradeTextInput,
      FormattedText feedback, FormattedText notes, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric) {

    GradableItem gradableItem = collabObject.loadGradableItem();
    Id gradableItemId = gradableItem.getId();
    return GroupAttemptManagerFactory.getInstance().saveDraftGroupAttempt(groupAttemptId, collabObject.getGroupId(),
        gradableItemId, gradeTextInput, notes, feedback, lastViewedTime, gradedRubric);
  }

  /**
   * Returns one of three things: a detached copy of a group attempt when only the group attempt is
   * asked for, the course user's persisted attempt, or null.
   */
  @Override
  public AttemptDetail getAttempt(CollabObject collabObject, Id courseUserId, Id groupAttemptId)
      throws PersistenceException {

    if (Id.isValidPkId(groupAttemptId)) {
      GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
      // A group attempt is copied only when no course user is named; with a course user, the
      // individual lookup below is used instead.
      if (null != groupAttempt && null == courseUserId) {
        AttemptDetail attempt = new AttemptDetail();

        attempt.setAttemptDate(groupAttempt.getAttemptedDate());
        attempt.setStatus(groupAttempt.getStatus());
        // used for group grade
        attempt.setGrade(groupAttempt.getGrade());
        attempt.setScore(groupAttempt.getScore());
        attempt.setFeedBackToUser(groupAttempt.getFeedBackToUser());
        attempt.setInstructorNotes(groupAttempt.getInstructorNotes());
        attempt.setGroupAttemptId(groupAttemptId);
        // Shouldn't reuse any Attempt ID for group grade
        attempt.setId(null);

        return attempt;
      } else if (null == courseUserId) {
        return null;
      }
    }

    GradableItem gradableItem = collabObject.loadGradableItem();
    GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItem.getId(), courseUserId);
    if (null == gradeDetail) {
      return null;
    }

    // Unlike gradeAndLogGradeChange, only a null id is rejected here before loading.
    Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);
    if (null == attemptId) {
      return null;
    }

    return AttemptDAO.get().loadById(attemptId);
  }

  /**
   * Resets the user's override, then lets the group attempt manager revert the user's attempt to
   * the group grade. The attempt id is looked up before the reset.
   */
  @Override
  public AttemptDetail revertGrade(CollabObject collabObject, Id courseUserId) {
    GradableItem gradableItem = collabObject.loadGradableItem();
    GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItem.getId(), courseUserId);
    Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);

    try {
      // Reset last override to "0" in database.
      resetOverride(gradableItem, courseUserId, gradeDetail);
    } catch (BbSecurityException e) {
      throw new RuntimeException(e);
    }

    return GroupAttemptManagerFactory.getInstance().revertAttemptToGroupGrade(attemptId);
  }

  /**
   * Clears a group attempt, reverts a group member to the group grade, or blanks an individual
   * grade. It then reloads and returns the attempt through getAttempt. Every failure is rethrown
   * as a RuntimeException.
   */
  @Override
  public AttemptDetail clearGrade(CollabObject collabObject, Id courseUserId, Id groupAttemptId)
      throws PersistenceException {
    try {
      if (null != collabObject.getGroupId()) {
        if (null == courseUserId) {
          GroupAttemptManagerFactory.getInstance().clearGroupAttempt(groupAttemptId);
          // After the clear, the rubric evaluation set is read back as JSON and stored on the
          // current context under the helper's last-persisted key.
          String resJson = RubricExtractionHelper.Factory.getInstance().getRubricEvaluationSetAsJson(
              collabObject.loadGradableItem().getId(), groupAttemptId);
          ContextManagerFactory.getInstance()
              .getContext()
              .setAttribute(
                  RubricExtractionHelper.Factory.getInstance().getLastPersistedRubricJsonConstant(),
                  resJson);
        } else {
          // If it's not a grade against group attempt , reverts grade to group attempt grading
          this.revertGrade(collabObject, courseUserId);
        }
      } else {
        GradableItem gradableItem = collabObject.loadGradableItem();
        GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItem.getId(), courseUserId);
        Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);
        AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);

        if (attempt != null) {
          // The grade text becomes empty and the status goes back to NEEDS_GRADING; the score is
          // not changed here.
          attempt.setGrade("");
          attempt.setStatus(AttemptStatus.NEEDS_GRADING);
          // Saved with history under the "submit" action, with all three change flags false and no
          // rubric request.
          AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "submit", false, false, false, null, null, true, true);
          String resJson = RubricExtractionHelper.Factory.getInstance().getRubricEvaluationSetAsJson(
              gradableItem.getId(), attemptId);
          ContextManagerFactory.getInstance()
              .getContext()
              .setAttribute(
                  RubricExtractionHelper.Factory.getInstance().getLastPersistedRubricJsonConstant(), resJson);
        }
        // Reset last override to "0" in database.
        resetOverride(gradableItem, courseUserId, gradeDetail);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return getAttempt(collabObject, courseUserId, groupAttemptId);
  }

  /**
   * Grants access in two cases: a grader sees a non-grader's or a group's result, and a non-grader
   * sees their own or their group's result. Any other case, or a failed membership lookup, gives
   * false.
   */
  @Override
  public boolean canViewGradingResult(CollabObject collabObject, Id currentContributorId,
      boolean isCurrentViewerAGrader) {
    boolean isCurrentContributorAGrader = false;
    boolean isGroupGrading = false;
    if (currentContributorId != null) {
      try {
        CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
        CourseMembership theCourseMembership = loader.loadById(currentContributorId);
        if (theCourseMembership == null || theCourseMembership.getRole() == null) {
          return false;
        }
        // The contributor counts as a grader when their course role holds the gradebook modify
        // entitlement.
        isCurrentContributorAGrader = theCourseMembership.getRole().getEntitlements()
            .has(new Entitlement("course.gradebook.MODIFY"));
      } catch (PersistenceException e) {
        LogServiceFactory.getInstance().logError("Cannot get course membership due to exception ", e);
        return false;
      }
    } else {
      // Group grading is assumed only when no individual contributor is given and the object has a
      // group.
      isGroupGrading = (null != collabObject.getGroupId());
    }

    // If it's grader viewing while the current contributor is not grader, then it's a grader grading
    // it could be group grading, also it could be individual grading while student is not grader
    if (isCurrentViewerAGrader && ((!isCurrentContributorAGrader && currentContributorId != null) || isGroupGrading)) {
      return true;
    }
    // if it's not grader viewing
    if (!isCurrentViewerAGrader) {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      if (ctx == null) {
        return false;
      }
      CourseMembership courseMembership = ctx.getCourseMembership();
      // A non-grader may see the result when it belongs to their own course membership.
      if (courseMembership != null && courseMembership.getId().equals(currentContributorId)) {
        return true;
      }
      // A non-grader may also see it when they belong to the object's group.
      if (GroupDAO.get().belongsToGroup(collabObject.getGroupId(), ctx.getUserId())) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Turns a user id into that user's course membership id and short formatted name, then delegates
   * with no group attempt.
   */
  @Override
  public CollabGradeData getGradeData(CollabObject collabObject, GradableItem gradableItem, Id userId, boolean canGrade)
      throws PersistenceException {
    User user = UserDbLoader.Default.getInstance().loadById(userId);
    CourseMembership courseMembership = CourseMembershipDbLoader.Default.getInstance()
        .loadByCourseAndUserId(collabObject.getCourseId(), userId);
    return getGradeData(collabObject, gradableItem, courseMembership.getId(),
        LocaleManagerFactory.getInstance().getLocale().formatName(user, BbLocale.Name.SHORT), null,
        canGrade);
  }

  /**
   * Passes a null gradable item so that the main overload loads it from the collaboration object.
   */
  @Override
  public CollabGradeData getGradeData(CollabObject collabObject, Id courseUserId, String courseUserName,
      Id groupAttemptId, boolean canGrade) throws PersistenceException {
    return getGradeData(collabObject, null, courseUserId, courseUserName, groupAttemptId, canGrade);
  }

  /**
   * Returns null unless all of these hold: the item exists, it is visible or the caller can grade,
   * there is a course user or a group, the limited-grader check passes, and canViewGradingResult
   * allows viewing.
   */
  @Override
  public CollabGradeData getGradeData(CollabObject collabObject, GradableItem gradableItem, Id courseUserId,
      String courseUserName, Id groupAttemptId, boolean canGrade) throws PersistenceException {
    if (null == gradableItem) {
      gradableItem = collabObject.loadGradableItem();
    }
    boolean hasGrade = (null != gradableItem);
    // A grader always passes; anyone else needs the item to be visible to students.
    boolean showGrade = canGrade || (hasGrade && gradableItem.isVisibleToStudents());
    boolean isGradableCourseUser = (null != courseUserId || collabObject.isGroup());

    if (hasGrade && showGrade && isGradableCourseUser && LimitedGraderUtil.canGradeIfLimited(courseUserId)) {

      if (!this.canViewGradingResult(collabObject, courseUserId, canGrade)) {
        return null;
      }
      // With no course user, this is the group attempt copy; otherwise it is the individual
      // attempt.
      AttemptDetail individualOrGroupAttempt = getAttempt(collabObject, courseUserId, groupAttemptId);

      AttemptDetail groupAttempt = null;
      // With a valid course user, the group attempt is loaded as a separate copy; without one, the
      // same object fills both slots.
      if (null != groupAttemptId) {
        if (Id.isValid(courseUserId)) {
          groupAttempt = getAttempt(collabObject, null, groupAttemptId);
        } else {
          groupAttempt = individualOrGroupAttempt;
        }
      }
      // A GradeDetail exists only for a valid course user, and when present its grade history is
      // attached for display.
      GradeDetail gradeDetail = Id.isValid(courseUserId) ? GradeDetailDAO.get().getGradeDetail(gradableItem.getId(),
          courseUserId) : null;
      if (gradeDetail != null) {
        gradeDetail.setHistory(GradeHistoryDAO.get().getGradeHistoryByGradeDetail(gradeDetail));
      }

      return new CollabGradeData(collabObject, courseUserId, courseUserName, groupAttemptId, individualOrGroupAttempt,
          groupAttempt, gradeDetail, gradableItem.getPoints());
    }

    return null;
  }

  /**
   * Acts only when a GradeDetail exists and is marked overridden. It writes a zero manual score, a
   * null manual grade and empty comment texts, flagging both comment fields as changed.
   */
  private void resetOverride(GradableItem gradableItem, Id courseUserId, GradeDetail gd) throws BbSecurityException {
    if (null != gradableItem && (gd != null && (gd.isOverridden()))) {
      updateOverride(gradableItem, courseUserId, gd, new Double(0), null, new FormattedText(), new FormattedText(),
          true, true);
    }
  }

  /**
   * Fills the GradeDetail's override fields, builds a new unsaved detail if none is given, and
   * saves them through the gradebook manager. It then sends the grade detail notification.
   */
  private void updateOverride(GradableItem gradableItem, Id courseUserId, GradeDetail gd, Double manualScore,
      String manualGrade, FormattedText comments, FormattedText feedbackComments, boolean fb2UserChanged,
      boolean instCommentsChanged) throws BbSecurityException {
    Id itemId = gradableItem.getId();

    if (gd == null) {
      gd = new GradeDetail();
      gd.setId(null);
    }

    gd.setCourseUserId(courseUserId);
    gd.setGradableItemId(gradableItem.getId());
    gd.setManualScore(manualScore);
    gd.setManualGrade(manualGrade);
    gd.setInstructorComments(comments);
    gd.setStudentComments(feedbackComments);

    try {
      GradebookManager manager = GradebookManagerFactory.getInstance();
      manager.updateOverride(gd, false, instCommentsChanged, fb2UserChanged);

      // The notification is sent only after the override update succeeds.
      manager.handleGradeDetailNotification(itemId, gd, courseUserId);
    } catch (BbSecurityException be) {
      // Rethrown with an empty message; the original exception is kept as the cause.
      throw new BbSecurityException("", be);
    }
  }
}
