/*
 * Manages gradebook attempts: it creates and persists them, updates and reconciles their grades
 * with history logging, removes them together with their files, and cleans up staged attempts for
 * delegated grading. Nearly every step delegates to DAO singletons reached through static get()
 * calls, so the manager itself holds only the security-check flag. Write paths resolve or create
 * the grade row before persisting an attempt, and deletion paths log history before rows are
 * removed. The modifying user and IP come from the current request context when one exists. Read
 * paths return lookup maps that are filtered and masked in memory before they are handed back.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.IdentifiableUtil;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.gradebook2.AttemptDTO;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptInfo;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderGroup;
import blackboard.platform.gradebook2.DelegatedGraderUser;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.FormattedTextUtil;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Instances share no state beyond the security flag, so a new instance per call is enough. The
 * flag is forwarded to each GradeManagerImpl created here, so nested grade-id lookups use the same
 * check setting as the outer call.
 */
public final class AttemptManagerImpl implements AttemptManager
{
  /**
   * This flag is used to turn on or off security checks. Defaults to false.
   */
  private boolean _securityCheck = false;

  /**
   * The no-argument form leaves the security flag false, so each GradebookSecurityUtil check in
   * this class receives false.
   */
  public AttemptManagerImpl()
  {
  }

  /**
   * Set the security check value.
   * 
   * @param securityCheck Calls to the gradebook 2.0 API require a certain access permission to the
   *          gradebook.
   */
  public AttemptManagerImpl(boolean securityCheck)
  {
    // The stored value is passed to every GradebookSecurityUtil access check below and to each
    // GradeManagerImpl this class constructs.
    _securityCheck = securityCheck;
  }

  /**
   * {@inheritDoc}
   */
  public boolean addBonusAttempt(Id gradeId)
  {
    // Do not allow a bonus attempt when there is an attempt in progress
    if (GradeDAO.get().hasAttemptInProgress(gradeId))
    {
      // Nothing is written when false is returned, so a caller can tell that the grade's
      // in-progress attempt blocked the bonus.
      return false;
    }
    
    // The bonus attempt gets only a status, a grade link and the current time; score and grade
    // text are left at their defaults until the student submits.
    AttemptDetail bonusAttempt = new AttemptDetail();
    bonusAttempt.setStatus(AttemptStatus.IN_PROGRESS);
    bonusAttempt.setGradeId(gradeId);
    bonusAttempt.setCreationDate(Calendar.getInstance());

    AttemptDAO.get().persist(bonusAttempt);
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public void adjustAttemptGrade(Id attemptId, float delta, String eventKey, boolean notifyUser)
  {
    // The DAO reports whether the stored grade actually changed. History and notification happen
    // only on true, so a no-op adjustment leaves no audit entry.
    if (AttemptDAO.get().adjustAttemptGrade(attemptId, delta))
    {
      // Passing null records the change without a rubric evaluation; the context user and IP are
      // attached inside logAttemptGradeChange.
      logAttemptGradeChange(attemptId, null, eventKey);
      if (notifyUser)
      {
        // Notification comes after the history entry. It needs the grade row linked to the
        // attempt, and it is skipped silently when that row cannot be found.
        notifyOfAttemptChange(attemptId);
      }
    }
  }
  
  /**
   * Two steps: an unsaved in-progress attempt is built against the grade row, then persisted so
   * the returned object carries its new id.
   */
  public AttemptDetail createAttempt(Id gradableItemId, Id courseMembershipId)
  {
  	// The grade row is resolved, or created, before the attempt exists, because an attempt cannot
  	// be stored without a grade id.
  	AttemptDetail attempt = prepareNewAttempt(gradableItemId, courseMembershipId);

  	// Persist here to get the attempt id
  	persistAttemptInProgress(attempt);

  	return attempt;
  }

  /**
   * The result has no id and is not stored. Callers either persist it, as createAttempt does, or
   * copy values into it and pass it to a grade update.
   */
  public AttemptDetail prepareNewAttempt(Id gradableItemId, Id courseMembershipId)
  {
    // Prepare a non-persisted in-progress attempt linked to the grade

    Id gradeId = new GradeManagerImpl(_securityCheck).getOrCreateGradeId(courseMembershipId, gradableItemId);

    AttemptDetail attempt = new AttemptDetail();
    attempt.setGradeId(gradeId);
    attempt.setStatus(AttemptStatus.IN_PROGRESS);
    // An empty grade text is one of the two values isClearGradeRequested accepts, so this attempt
    // reads as ungraded until real grade text is set.
    attempt.setGrade("");

    return attempt;
  }

  public void persistAttemptInProgress(AttemptDetail attempt)
  {
    // The attempt must already carry a grade id; prepareNewAttempt guarantees this for attempts it
    // builds.
    AttemptDAO.get().persistAttemptInProgress(attempt); 
  }

  /**
   * {@inheritDoc}
   */
  public AttemptDetail getAttempt(Id attemptId)
  {
    try
    {
      // A null or non-primary-key id returns null without a database round trip.
      if (!Id.isValidPkId(attemptId))
      {
        return null;
      }
      return getAttemptWithException(attemptId);
      
    }
    catch (KeyNotFoundException e)
    {
      // A missing row also yields null, so callers cannot tell an unknown id from an invalid one;
      // getAttemptWithException keeps that distinction.
      return null;
    }
  }
  
  public AttemptDetail getAttemptWithException(Id attemptId) throws KeyNotFoundException
  {
      // Unlike getAttempt, the id is not validated first, and a missing row surfaces as
      // KeyNotFoundException.
      return AttemptDAO.get().loadById(attemptId);  
  }

  /**
   * Returns the count of the attempts with the given group attempt id
   */
  public Integer getAttemptCountWithGroupAttemptId(Id groupAttemptId)
  {
    if (Id.isValidPkId(groupAttemptId))
    {
      // The DAO may report a negative count, which is treated as no answer.
      int attCount = AttemptDAO.get().loadAttemptCountWithGroupAttemptId(groupAttemptId);
      if (attCount >= 0)
      {
        // Zero is a real result and is returned as 0, not null.
        return attCount;
      }
    }
    // Null covers both an invalid group attempt id and a negative DAO count; for example, a DAO
    // result of -1 ends here.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public List<AttemptInfo> getAttemptInfos(Id gradableItemId, AttemptStatus status)
  {
    return AttemptDAO.get().getAttemptInfos(gradableItemId, status);
  }

  /**
   * {@inheritDoc}
   */
  public List<AttemptDetail> getAttempts(Id gradableItemId, Id courseMembershipId)
  {
    // Get the GradeDetail then get all of its Attempts

    GradeDetail gradeDetail = null;

    // A null result means the member has no grade row for this item, so there can be no attempts.
    gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItemId, courseMembershipId);

    if (gradeDetail == null)
    {
      // Collections.emptyList() is immutable, so callers must copy it before adding to it.
      return Collections.emptyList();
    }

    // Attempts are fetched by the grade row's id, not by item and member, so the two-key lookup
    // above is required.
    return AttemptDAO.get().getAttemptsOrderedByDate(gradeDetail.getId());
  }

  public List<Id> getStudentAttemptIds(Id itemId, AttemptManager.AttemptSelectionOption type, Id courseId) throws BbSecurityException
  {
    // Sanity check to verify that the user has the proper access roles to view attempts
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // When the flag is true and the user lacks full gradebook access, the check throws before any
    // query runs.
    return AttemptDAO.get().getStudentAttemptIds(itemId, type, courseId);  
  }

  public List<Id> getAttemptIds(Id itemId, AttemptManager.AttemptSelectionOption type, Calendar startDate, Calendar endDate) throws BbSecurityException
  {
    // Sanity check to verify that the user has the proper access roles to view attempts
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // The date bounds and selection option go to the DAO unchanged; the same access check guards
    // this query.
    return AttemptDAO.get().getAttemptIds(itemId, type, startDate, endDate);  
  }

  public List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status, Id itemId, Id userId, Id courseId)
  {
    // Unlike its neighbours, this lookup performs no gradebook access check.
    return AttemptDAO.get().getAttemptsByStatusItemIdAndUserId(status, itemId, userId, courseId);
  }


  /**
   * Return the attempt id of the grade attempt according to the attempt selection criteria.
   */
  public Id getGradeAttemptId(GradableItem item, GradeDetail detail)
  {
    // Either argument being null yields null rather than an exception.
    if ((null != item) && (null != detail))
    {
      // The item's aggregation model drives the choice, so the same grade row can yield different
      // attempt ids under different models.
      return detail.getGradeAttemptId(item.getAggregationModel(), true);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void removeAttempt(Id attemptId) throws BbSecurityException
  {
  	// Sanity check to verify that the user has the proper access roles to remove attempts
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    Id modifierId = null;
    Id courseId = null;

    String ip = null;
    // The context can be absent, for example outside a request. Modifier, IP and course then stay
    // null and are logged or passed as null.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
      courseId = ctx.getCourseId();
    }

    // Deletion is logged before files and rows go, so the history entry exists even if the later
    // steps fail.
    GradeHistoryDAO.get().logAttemptDeletion(attemptId, ip, modifierId);

    try{
         //Delete from file system first
    	  AssignmentAttemptManagerFactory.getInstance().removeAttemptFiles(attemptId, courseId);
       }
    catch(Exception e)
       {
          // File removal failures are logged and swallowed; the database row below is deleted
          // either way.
          LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e );
       }
    // This runs after the file step whether or not it succeeded.
    AttemptDAO.get().deleteById(attemptId, false);
  }
  
  /**
   * {@inheritDoc}
   */
  public void removeAttempt(AttemptDetail attemptDetail) throws BbSecurityException
  {
    // Sanity check to verify that the user has the proper access roles to remove attempts
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    Id modifierId = null;
    String ip = null;
    Id courseId = null;
    // Stays false when there is no context, which routes file cleanup to the per-file branch
    // below.
    boolean isCourseUltraDecided = false;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
      courseId = ctx.getCourseId();
      // The course's ultra status picks which file cleanup strategy runs.
      isCourseUltraDecided = ctx.getCourse().getUltraStatus().isUltra();
    }

    GradeHistoryDAO.get().logAttemptDeletion(attemptDetail.getId(), ip, modifierId);

    try
    {
      // File ids are read before any deletion. getAttemptIds returns null both when there are no
      // files and when loading fails.
      List<Id> attemptFilesIds = getAttemptIds(attemptDetail.getId());
      AssignmentAttemptManager assignmentAttemptMgr = AssignmentAttemptManagerFactory.getInstance();
      // Ultra courses first try to remove only files that the submission text no longer
      // references. If that call returns false, every file of the attempt is removed by attempt
      // and course id.
      if(isCourseUltraDecided)
      {
        if(!assignmentAttemptMgr.removeUnreferencedAttemptFiles(attemptDetail.getStudentSubmission().getFormattedText(), null, ctx.getCourse(), 
            attemptDetail.getId()))
        {
         assignmentAttemptMgr.removeAttemptFiles(attemptDetail.getId(), courseId);
        }
      }
      else
      {
        // A null or empty id list skips per-file removal entirely.
        if(CollectionUtils.notEmpty(attemptFilesIds))
        {
          for (Id attemptFileId : attemptFilesIds) 
          {
            // Each file is removed on its own, so one failure aborts the loop and leaves the
            // remaining files; the catch below logs it.
            assignmentAttemptMgr.removeAttemptFile(attemptFileId, courseId);
          }
        }       
      }
    }
    catch(Exception e)
    {
      // Any exception from either branch is logged, and the attempt row is still deleted.
      LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e );
    }
    // Runs after history logging and file cleanup, regardless of how file cleanup ended.
    AttemptDAO.get().deleteById(attemptDetail.getId(), false);
  }


  /**
   * {@inheritDoc}
   */
  public void removeNonStudentAttempts(Id columnTestOrContentId)
  {
    // Ids are collected first and then deleted one at a time. No history entry is logged and no
    // files are removed here, unlike removeAttempt.
    List<Id> attemptsToRemove = AttemptDAO.get().getNonStudentAttemptIds(columnTestOrContentId);
    Id attemptId = null;
    for(Id id : attemptsToRemove)
    {
      attemptId = id;
      // This uses the single-argument deleteById, not the two-argument form with false used by
      // removeAttempt.
      AttemptDAO.get().deleteById(attemptId);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setAttemptGrade(Id attemptId, double grade, String eventKey, boolean notifyUser)
  {
    // Same pattern as adjustAttemptGrade: history and the optional notification follow only when
    // the DAO reports a change.
    if (AttemptDAO.get().setAttemptGrade(attemptId, grade))
    {
      logAttemptGradeChange(attemptId, null, eventKey);
      if (notifyUser)
      {
        notifyOfAttemptChange(attemptId);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setAttemptToNeedsGrading(Id attemptId, String eventKey, boolean notifyUser)
  {
    // The DAO returns false when nothing changed; only a real change is logged and, if requested,
    // notified.
    if (AttemptDAO.get().setAttemptToNeedsGrading(attemptId))
    {
      logAttemptGradeChange(attemptId, null, eventKey);
      if (notifyUser)
      {
        notifyOfAttemptChange(attemptId);
      }
    }
  }

   /**
   * set the attempt exempted/not-exempted. If attempt exempted its score will NOT be counted
   */
  public void setAttemptIgnored(Id courseId, Id attemptId, boolean isIgnored)
  {
    // The DAO updates the flag first; history is written afterwards.
    AttemptDAO.get().setAttemptIgnored(courseId, attemptId, isIgnored);

    List<GradeHistoryDAO.OperationType> operationType = new ArrayList<GradeHistoryDAO.OperationType>();
    operationType.add(GradeHistoryDAO.OperationType.GRADE_MODIFIED);
    operationType.add(GradeHistoryDAO.OperationType.EXEMPTED);
    // Only the attempt id is passed, so the exemption entry is written without a modifier or IP
    // from the context.
    GradeHistoryDAO.get().logAttemptExemption(attemptId);
  }

  /**
   * {@inheritDoc}
   */
  public long updateAttemptGrade(AttemptDetail newAttempt, Id courseUserId, Id gradableItemId, CoreGradedRubricRequest coreGradedRubricRequest) throws BbSecurityException
  {
	  long historyDate;
	  
    // Sanity check to verify that the user has the proper access roles to update grades
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
     
    AttemptDetail attempt = null;

    try
    {
      // The persisted copy is the merge target; values from newAttempt are copied onto it so that
      // fields not set below keep their stored values.
      attempt = AttemptDAO.get().loadById(newAttempt.getId());
    }
    catch (KeyNotFoundException knfe)
    {
      // When no row exists, a fresh unsaved attempt tied to the member's grade row takes its
      // place; its id is null, so the change flags below stay true.
      attempt = prepareNewAttempt(gradableItemId, courseUserId);
    }

    // Defaults of true make a brand-new attempt record exemption, notes and feedback as changed in
    // history.
    boolean exemptChanged = true;
    boolean instructorNotesChanged = true;
    boolean commentsToUserChanged = true;
  	  	
    if (attempt.getId() != null)
    {
	    // For a stored attempt each flag reflects a real difference; for example, stored exempt
	    // false and new exempt true gives exemptChanged true.
	    exemptChanged = newAttempt.isExempt() != attempt.isExempt();
	    instructorNotesChanged = FormattedTextUtil.notEqual(newAttempt.getInstructorNotes(), attempt.getInstructorNotes());
	    commentsToUserChanged = FormattedTextUtil.notEqual(newAttempt.getFeedBackToUser(), attempt.getFeedBackToUser());    	
    }  

    // The raw text is kept in a local because the not-attempted check below compares it again
    // after the status is set.
    String textInput  = newAttempt.getGrade();

    //Copying values from newAttempt to the loaded attempt
    attempt.setScore(newAttempt.getScore());
    attempt.setGrade(textInput);
    //Use the given status, or derive it from the attempt grade
    AttemptStatus originStatus = attempt.getStatus();
    // A status supplied by the caller wins; otherwise the status is derived from the grade text
    // and score just copied in.
    if (null != newAttempt.getStatus())
    {
      attempt.setStatus(newAttempt.getStatus());
    }
    else
    {
      attempt.setStatusBasedOnAttemptGrade();
    }
    // Ready-to-post is copied before the check below, which may clear it.
    attempt.setReadyToPost(newAttempt.isReadyToPost());
    //An empty or "-" grade keeps a not-attempted attempt as not attempted
    if (attempt.getStatus().equals(AttemptStatus.NEEDS_GRADING) && attempt.getScore() == 0 && ("-".equals(textInput) || StringUtil.isEmpty(textInput)))
    {
      // Example: stored NOT_ATTEMPTED, new grade "-", score 0, derived NEEDS_GRADING; the status
      // reverts to NOT_ATTEMPTED. Any other original status keeps NEEDS_GRADING.
      if (originStatus.equals(AttemptStatus.NOT_ATTEMPTED))
      {
        attempt.setStatus(originStatus);
      }
      // Ready-to-post is cleared for every empty or "-" zero-score needs-grading result, whether
      // or not the status reverted.
      attempt.setReadyToPost(false);
    }
    // These are copied unconditionally, so a null feedback or note in newAttempt replaces the
    // stored value.
    attempt.setFeedBackToUser(newAttempt.getFeedBackToUser());
    attempt.setExempt(newAttempt.isExempt());
    attempt.setInstructorNotes(newAttempt.getInstructorNotes());
    attempt.setOverride(newAttempt.isOverride());
        
    //Invoke updateAttemptGrade() passing the appropriate change flags
    historyDate = updateAttemptGrade(attempt, courseUserId, gradableItemId, coreGradedRubricRequest, exemptChanged, instructorNotesChanged, commentsToUserChanged);

    //Copy the id and grade id of the persisted attempt back to newAttempt
    newAttempt.setId(attempt.getId());
    // The id and grade id are written back so a caller holding newAttempt can see the row that was
    // created or updated.
    newAttempt.setGradeId(attempt.getGradeId());
    // The value is the history timestamp returned by the DAO persist.
    return  historyDate;
  }

   /**
   * {@inheritDoc}
   */
  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score, String textInput) throws BbSecurityException
  {
	  long historyTime;
	  
    // Sanity check to verify that the user has the proper access roles to update grades
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
	  
    GradeManagerImpl gManager = new GradeManagerImpl(_securityCheck);
    // The grade row is resolved, or created, from member and item. The attempt id itself is not
    // checked here; the DAO handles both the persist and the history entry.
    Id gradeId = gManager.getOrCreateGradeId(courseUserId, itemId);

    historyTime = AttemptDAO.get().persistAttemptGradeWithHistoryLog(attemptId, gradeId, score, textInput);
    return  historyTime;
  }

  public void updateAttempt(AttemptDetail attemptDetail) throws BbSecurityException, KeyNotFoundException
  {  
      // Clearing detection is on by default, so "-" or empty grade text with score 0 and
      // NEEDS_GRADING becomes a clear.
      updateAttempt(attemptDetail, true);
  }

  public void updateAttempt(AttemptDetail attemptDetail, boolean considerClearingGrades) throws BbSecurityException, KeyNotFoundException
  {
      // No rubric request is passed along, so no rubric evaluation is saved with this update.
      updateAttempt(attemptDetail, considerClearingGrades, null);
  }

  public void updateAttempt(AttemptDetail attemptDetail, boolean considerClearingGrades, CoreGradedRubricRequest coreGradedRubricRequest)
	  throws BbSecurityException, KeyNotFoundException
  {
      // The grade row is looked up by the attempt's grade id to recover the item and member that
      // the grade update needs.
      GradeDetail grade = GradebookManagerFactory.getGradeManager().getGradeDetailById(attemptDetail.getGradeId()); 
	 
      if (grade != null)	 //Only if the gradeId linked to attemptDetail is valid
      {	  
      	 // In-progress attempts are stored as they are, with no history entry and no notification.
      	 if (attemptDetail.getStatus() == AttemptStatus.IN_PROGRESS)
      	 {
      	    AttemptDAO.get().persist(attemptDetail); //We just want to do a persist without updating the grade in this "in progress" case
      	    return;
      	 }
      	 
         Id columnId = grade.getGradableItemId();
         Id memberId = grade.getCourseUserId();

         boolean isClearAttempt = false;

         // When this is false, an attempt that would otherwise qualify as a clear is graded and
         // notified as a normal grade.
         if (considerClearingGrades)
         {
             isClearAttempt = isClearAttempt(attemptDetail);
         }

         if (isClearAttempt)
         {
            //setting this flag to make the update handle the clearing appropriately
            attemptDetail.setToClearAttemptState(true);
         }

         // attemptDetail acts as newAttempt here. The stored copy is loaded and merged, and
         // attemptDetail receives the persisted id afterwards, which the notifications below use.
         updateAttemptGrade( attemptDetail, memberId, columnId, coreGradedRubricRequest);
         if (isClearAttempt)
         {
            // Clears and normal grades go through different notification handlers, chosen by the
            // same isClearAttempt result.
            GradebookManagerFactory.getInstance().handleClearAttemptGradeNotification( columnId, attemptDetail.getId(), memberId);
         }
         else
         {
            GradebookManagerFactory.getInstance().handleGradeAttemptNotification( columnId, attemptDetail, memberId, false);
         }
      }
      else
      {
        // A grade id that does not resolve to a grade row fails the whole update before anything
        // is written.
        throw new KeyNotFoundException("Unable to load the grade for the attempt: " + attemptDetail.getId());
      }
  }

  public boolean isClearAttempt(AttemptDetail attempt)
  {
     boolean isClearGradeRequested = isClearGradeRequested(attempt.getGrade());
     boolean isNeedsGradingStatus = AttemptStatus.NEEDS_GRADING.equals(attempt.getStatus());
     boolean isZeroScore = attempt.getScore() == 0;
     // All three conditions must hold. Example: grade "-", NEEDS_GRADING, score 0 gives true;
     // grade "" with score 0.5 gives false.
     return isClearGradeRequested && isNeedsGradingStatus && isZeroScore;
  }

  public void reconcileGrade(Id attemptId, GradableItem gradableItem, String gradeTextInput,
      ReconciliationMode reconciliationMode, CoreGradedRubricRequest reconciledCoreGradedRubricRequest, FormattedText reconciledFeedback,
      Boolean showStagedFeedbackToStudent) throws BbSecurityException
  {
    // Sanity check to verify that the user has the proper access roles to update grades
    GradebookSecurityUtil.checkReconcileGradesAccess(_securityCheck);
    // getAttempt returns null for an unknown or invalid id, and the course check below receives
    // that value.
    AttemptDetail attemptDetail = getAttempt(attemptId);
    GradebookSecurityUtil.confirmThatCourseMatchesContext(attemptDetail);
    // "-" and empty input become 0.0; other text is parsed through the item, or with the locale
    // when the item is null.
    double score = translateTextToScore(gradableItem, gradeTextInput);
    attemptDetail.setScore(score);
    String grade;
    if (isClearGradeRequested(gradeTextInput))
    {
      // A clear request keeps "-" or "" as the grade text and returns the attempt to
      // NEEDS_GRADING.
      grade = gradeTextInput;
      attemptDetail.setStatus(AttemptStatus.NEEDS_GRADING);
    }
    else
    {
      // Otherwise the grade text is rebuilt from the parsed score, so a score of 42.5 is stored as
      // "42.5" and the original input text is dropped.
      grade = Double.toString(score);
      attemptDetail.setStatus(AttemptStatus.COMPLETED);
    }
    attemptDetail.setReconciliationMode(reconciliationMode);
    attemptDetail.setGrade(grade);
    if (Id.isValid(attemptDetail.getGroupAttemptId()))
    {
      // Only attempts linked to a valid group attempt are forced to override; other attempts keep
      // their current override flag.
      attemptDetail.setOverride(true);
    }
    // Empty reconciled feedback leaves the existing feedback in place and is recorded as
    // unchanged.
    boolean feedbackChanged = StringUtil.notEmpty(reconciledFeedback);
    if (feedbackChanged)
    {
      attemptDetail.setFeedBackToUser(reconciledFeedback);
    }
    //If the ShowStagedFeedbackToStudent value is null then dont change it. Otherwise, set the
    //ShowStagedFeedbackToStudent field to the new value.
    if (null != showStagedFeedbackToStudent)
    {
      ShowStagedFeedbackMode showStagedFeedbackMode = showStagedFeedbackToStudent ? ShowStagedFeedbackMode.SHOW_ALL : 
        ShowStagedFeedbackMode.NONE;            
      attemptDetail.setShowStagedFeedbackMode(showStagedFeedbackMode);        
    }
    // Events are logged under "reconcile_grade"; exemption and notes are passed as unchanged, and
    // only the feedback flag varies.
    AttemptDAO.get().persistAttemptGradeWithHistoryLog(attemptDetail, "reconcile_grade", false, false, feedbackChanged, null, reconciledCoreGradedRubricRequest, true, true);
  }

  private boolean isClearGradeRequested(String gradeTextInput)
  {
      // Only an exact "-" or "" qualifies; null, " " or "--" do not.
      return "-".equals(gradeTextInput) || "".equals(gradeTextInput);
  }

   public double translateTextToScore(GradableItem gradableItem, String gradeTextInput)
  {
    try
    {
      double score;
      // Blank or "-" input yields 0.0 without parsing, matching how clear requests are scored
      // elsewhere.
      if (StringUtil.isEmpty(gradeTextInput) || "-".equals(gradeTextInput))
      {
        score = 0.0d;
      }
      else if (gradableItem != null)
      {
        // The item turns the input into a score, so the same text can score differently on
        // different items.
        score =  gradableItem.getScoreFromUserInput(gradeTextInput, true);
      }
      else // no gradable item: parse with the current locale
      {
        // Without an item the number is read with the current user's locale, so decimal separators
        // follow that locale.
        score = LocaleManagerFactory.getInstance().getLocale().parseNumber(gradeTextInput);
      }
      return score;
    }
    catch (NumberFormatException nfe)
    {
      // Only NumberFormatException is converted, with the offending input in the message; other
      // exceptions propagate unchanged.
      throw new IllegalArgumentException("Cannot parse " + gradeTextInput + " as a number");
    }
  }


  //Updates the grade of an Attempt instance and writes the grade history
  public long updateAttemptGrade(AttemptDetail attempt, Id courseUserId, Id itemId, CoreGradedRubricRequest coreGradedRubricRequest, 
		  boolean exemptChanged, boolean notesChanged, boolean commentsChanged) throws BbSecurityException
  {	
	  long historyDate;
	  
    // Sanity check to verify that the user has the proper access roles to update grades
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    // Both ids must be non-null and set; otherwise an IllegalArgumentException with no message is
    // thrown before anything is persisted.
    if (courseUserId == null || !courseUserId.isSet() || itemId == null || !itemId.isSet())
    {
      throw new IllegalArgumentException();
    }
    
    // Make sure the Attempt has a set Grade Id
    Id gradeId = attempt.getGradeId();
    
    // A missing grade id is filled from the member and item, so attempts built without one can
    // still be saved.
    if (gradeId == null || !gradeId.isSet())
    {
    	GradeManagerImpl manager = new GradeManagerImpl(_securityCheck);
    	attempt.setGradeId(manager.getOrCreateGradeId(courseUserId, itemId));
    }

	  // The DAO persists the attempt and writes history with an empty event key and a null rubric
	  // evaluation id; its return value is the history timestamp.
	  historyDate = AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "", exemptChanged, notesChanged, commentsChanged, null, coreGradedRubricRequest, true, true, true);	  
	  return historyDate;
  }

  /**
   * Context user and IP are attached when a context exists; otherwise both are logged as null
   * along with an empty event key.
   */
  protected long logAttemptChange(AttemptDetail attempt, Id rubricEvalId, GradeHistoryDAO.OperationType... operations)
  {
    Id modifierId = null;
    String ip = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }
    // Null is passed as the second argument, and the caller's operation types are forwarded as
    // given.
    return GradeHistoryDAO.get().logAttemptChange(attempt, null, ip, modifierId, rubricEvalId, "", operations);
  }

  protected long logAttemptGradeChange(Id attemptId, Id rubricEvalId, String eventKey)
  {

    Id modifierId = null;
    String ip = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }

    // Unlike logAttemptChange, this writes a grade-change entry keyed by attempt id and the
    // caller's event key.
    return GradeHistoryDAO.get().logAttemptGradeChange(attemptId, ip, modifierId, rubricEvalId, eventKey);
  }

  /////////////////////////////////  [ Notification methods ]  ///////////////////////////////////////////////////////

  /**
   * Sends out the notification about the change in attempt
   * @param attemptId Attempt ID to notify from
   */
  private void notifyOfAttemptChange(Id attemptId)
  {
    // Only the item id and member id are needed, so a minimal grade detail lookup by attempt is
    // enough.
    GradeDetail gradeDetail = GradeDetailDAO.get().getSuperLightGradeDetailByAttempt(attemptId);
    if (gradeDetail != null)
    {
      Id gradeItemId = gradeDetail.getGradableItemId();
      Id memberId = gradeDetail.getCourseUserId();
      // The factory instance skips security checks, so the notification is not blocked by the
      // caller's permissions.
      GradebookManagerFactory.getInstanceWithoutSecurityCheck().handleGradeAttemptNotification(gradeItemId, attemptId, memberId, false);
    }
  }

  /**
   * if delegated gradable item
   * - create staged attempt for all existing attempts of the gradable item
   */
  public void createDelegatedAttempts(GradableItem item) 
  {
    // Items without delegated grading are left untouched.
    if (item.isDelegatedGrading()) 
    {
      // Staged grading rows are created for all existing attempts of the item; null is passed as
      // the second argument.
      AttemptDAO.get().createStagedGradingRowsForItem(item.getId(), null);
    }
  }
  
  public void deleteExtraneousDelegatedAttemptsAndUsers(GradableItem item, Set<DelegatedGrader> graders)
  {
    // A null set is a no-op; an empty set loops zero times.
    if (graders == null)
    {
      return;
    }

    Id gradableItemId = item.getId();

    for (DelegatedGrader grader : graders)
    {
      // Each grader has its own try, so a failure is logged and the next grader is still
      // processed.
      try
      {
        // Graders without a valid persisted id are skipped, since no staged attempts can exist for
        // them yet.
        if(!Id.isValidPkId(grader.getId())) {
          continue;
        }

        Id graderUserId = grader.getUserId();
        DelegatedGrader.GraderType type = grader.getType();
    
        if (DelegatedGrader.GraderType.NONE.equals(type)) 
        {
          // A grader switched to NONE loses every needs-grading staged attempt and staged group
          // attempt for this item, along with their rubric evaluations.
          deleteAllNeedsGradingStagedAttempts(gradableItemId, graderUserId);
        } 
        else if (DelegatedGrader.GraderType.ALL.equals(type)) 
        {
          // do nothing
        }
        else if (DelegatedGrader.GraderType.GROUPS.equals(type)) 
        {
          Set<DelegatedGraderGroup> groups = grader.getDelegatedGroups();
          Set<DelegatedGraderGroup> persistedGroups = DelegatedGraderGroupDAO.get().loadAllByGrader(grader.getId());
        
          // Work is done only when both sets exist and differ; an unchanged group assignment costs
          // one load and nothing more.
          if (null != groups && null != persistedGroups && !groups.equals(persistedGroups))
          {
            // Collect persisted groups not available in the new set. These are the groups to be deleted.     
            Set<DelegatedGraderGroup> deletedGroups = new HashSet<DelegatedGraderGroup>();
            // Collects persisted groups missing from the new set. Example: persisted {A,B} and new
            // {B,C} give {A}, while a purely added group gives an empty set.
            for(DelegatedGraderGroup group : persistedGroups)
            {
              if (!groups.contains(group))
              {
                deletedGroups.add(group);
              }
            }
            if(deletedGroups.size() > 0)
            {
              DelegatedAttemptsForGroupTypeHelper groupDelegatedAttemptHelper = new DelegatedAttemptsForGroupTypeHelper(gradableItemId, graderUserId);
              // Cleanup receives the new group ids and directly assigned students from the grader
              // passed in, not from the persisted one.
              groupDelegatedAttemptHelper.deleteExtraneousDelegatedAttempts(getGroupIdsOfGroupsAssignedToGrader(grader), getCourseUserIdsOfStudentsDirectlyAssignedToGrader(grader));
            }
          }
        } 
        else if (DelegatedGrader.GraderType.RANDOM.equals(type)) 
        {
          try {
            // The grader passed in holds the new set of delegated users; the grader loaded
            // by DelegatedGraderDAO.get().loadById(grader.getId()) holds the persisted set.
            DelegatedGrader persisted = DelegatedGraderDAO.get().loadById(grader.getId());
    
            long persistedCount = persisted.getRandomCount();
            long newCount = grader.getRandomCount();
            DelegatedGrader.GraderType persistedType = persisted.getType();
        
            // Example: a persisted random count of 5 with a new count of 8 skips this grader,
            // while 8 down to 5, or a persisted type of ALL, goes on to trimming.
            if (persistedCount <= newCount && DelegatedGrader.GraderType.RANDOM.equals(persistedType))
            {
              continue;
            }
            
            // Users come from the persisted grader; they are trimmed in place below as deletions
            // happen.
            Set<DelegatedGraderUser> users = persisted.getDelegatedUsers();

            boolean isRandomToAll = DelegatedGrader.GraderType.ALL.equals(persistedType);
            
            // Trimming is needed only when switching from ALL, or when more users are stored than
            // the new count allows.
            if (isRandomToAll || hasExcessDelegatedUsers(newCount, users))
            {
              DelegatedAttemptsForRandomTypeHelper deleteStagedAttemptsForRandomTypeHelper = new DelegatedAttemptsForRandomTypeHelper(gradableItemId, graderUserId);
              List<StudentToStagedAttemptLookupItem> stagedGroupAttempts = StudentToStagedAttemptLookupItemDAO.get().loadStagedGroupAttemptLookupItems(gradableItemId, graderUserId);
              // When any staged group attempt still needs grading, only group attempts are
              // trimmed, and the rest of the individual trimming is skipped for this grader.
              if (hasNeedsGradingStagedAttempt(stagedGroupAttempts)) 
              {
                Set<DelegatedGraderUser> deletedUsers = deleteStagedAttemptsForRandomTypeHelper.deleteExtraneousStagedGroupAttempts(gradableItemId, graderUserId, users);
                updateDelegatedGraderUsers(users, deletedUsers);
                continue;
              }
              
              List<StudentToStagedAttemptLookupItem> stagedAttempts = StudentToStagedAttemptLookupItemDAO.get().loadStagedAttemptLookupItems(gradableItemId, graderUserId);
              
              if (hasNeedsGradingStagedAttempt(stagedAttempts)) 
              {
                long excessStudents = 0;
                if (DelegatedGrader.GraderType.RANDOM.equals(persisted.getType())) 
                {
                  // From RANDOM the excess is stored users minus the new count; example: 8 users
                  // and a new count of 5 gives 3.
                  excessStudents = users.size() - newCount;
                }
                else
                {   
                  // From ALL the excess counts distinct students with staged attempts; example: 7
                  // students and a new count of 4 gives 3.
                  excessStudents = getNumberOfStudentsWithAttempts(stagedAttempts) - newCount;
                }
          
                // The excess is narrowed to int for the helper.
                Set<DelegatedGraderUser> deletedUsers = deleteStagedAttemptsForRandomTypeHelper.deleteExtraneousStagedAttempts((int) excessStudents, users, stagedAttempts);
                // Deleted users are removed from the set so the check below sees the remaining
                // count.
                updateDelegatedGraderUsers(users, deletedUsers);
              }
        
              if (hasExcessDelegatedUsers(newCount, users))
              {
                // Example: 8 users, 2 deleted above, leaves 6; with a new count of 5, one more
                // student without staged attempts is removed.
                Set<DelegatedGraderUser> deletedUsers = deleteStagedAttemptsForRandomTypeHelper.deleteExtraneousStudentsWithNoStagedAttempts(users.size() - newCount, grader.getId(), users);
                updateDelegatedGraderUsers(users, deletedUsers);
              }
            }
            
          } 
          catch (KeyNotFoundException | PersistenceRuntimeException e) 
          {
            // A grader that cannot be loaded is logged by external id; the outer loop moves on to
            // the next grader.
            LogServiceFactory.getInstance().logError("Failed to load grader " + grader.getId().toExternalString(), e);
          }
        }
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to handle extraneous delegated attempts", e);
      }
    }
  }
  
  private void deleteNeedsGradingGroupStagedAttempts(Id gradableItemId, Id graderUserId) throws PersistenceException
  {
    // Load the ids of the needs-grading staged group attempts for this item and grader, then delete their evaluations and rows
    List<Id> stageGroupAttemptIdsToDelete = GroupAttemptStagedGradingDAO.get().loadNeedsGradingByItemIdAndGrader(gradableItemId, graderUserId);
    // Ids are read before the rows are deleted, because they can no longer be found once the rows
    // are gone.
    deleteRubricEvaluations(stageGroupAttemptIdsToDelete);
    GroupAttemptStagedGradingDAO.get().deleteNeedsGradingByItemIdAndGrader(gradableItemId, graderUserId);         
  }
  
  /**
   * Delete any staged attempts associated with gradableItemId, graderUserId and that need grading.
   * Also delete any staged group attempts associated with gradableItemId, graderUserId and that need grading.
   * Also, delete all rubric records associated with these attempts. 
   */
  public void deleteAllNeedsGradingStagedAttempts(Id gradableItemId, Id graderUserId) throws PersistenceException
  {
    // Individual staged attempts are handled first, then group staged attempts; each step deletes
    // evaluations before rows.
    deleteNeedsGradingStagedAttempts(gradableItemId, graderUserId);
    deleteNeedsGradingGroupStagedAttempts(gradableItemId, graderUserId);
  }

  private void deleteNeedsGradingStagedAttempts(Id gradableItemId, Id graderUserId) throws PersistenceException
  {
    // Load the ids of the needs-grading staged attempts for this item and grader, then delete their evaluations and rows
    List<Id> stageAttemptIdsToDelete = AttemptStagedGradingDAO.get().loadNeedsGradingByItemIdAndGrader(gradableItemId, graderUserId);
    // Rubric associations go first so no evaluation is left pointing at a deleted staged row.
    deleteRubricEvaluations(stageAttemptIdsToDelete);
    AttemptStagedGradingDAO.get().deleteNeedsGradingByGradableItemAndGrader(gradableItemId, graderUserId);
  }
  
  private void deleteRubricEvaluations(List<Id> stageAttemptsToDelete) throws PersistenceException
  {
    RubricExtractionHelper rubricExtractionHelper;
    
    // Delete the evaluations for these attempts
    for(Id stageAttemptToDelete:stageAttemptsToDelete)
    {
      // A helper instance is fetched for each id; an empty list does nothing.
      rubricExtractionHelper = RubricExtractionHelper.Factory.getInstance();
      rubricExtractionHelper.deleteBaseRubricAssociationByEntityObjectId(stageAttemptToDelete);
    }    
  }

  private boolean hasExcessDelegatedUsers(long newCount, Set<DelegatedGraderUser> users)
  {
    // A null set never counts as excess; for example, 6 users with a count of 5 is excess.
    return users != null && users.size() > newCount;
  }

  private void updateDelegatedGraderUsers(Set<DelegatedGraderUser> users , Set<DelegatedGraderUser> deletedUsers)
  {
    if (CollectionUtils.notEmpty(deletedUsers)) 
    {
      // The caller's set is changed in place; a null or empty deletion set leaves it as it is.
      users.removeAll(deletedUsers);
    }
  }
  
  private int getNumberOfStudentsWithAttempts(List<StudentToStagedAttemptLookupItem> stagedAttempts)
  {
    Set<Id> studentIds = new HashSet<Id>();
    for(StudentToStagedAttemptLookupItem item : stagedAttempts)
    {
      // Several staged attempts from one student count once; for example, 3 attempts from 2
      // students give 2.
      studentIds.add(item.getCourseMembershipId());
    }
    return studentIds.size();
  }

  private boolean hasNeedsGradingStagedAttempt(List<StudentToStagedAttemptLookupItem> stagedAttempts)
  {
    boolean hasNeedsGradingAttempt = false;
    for (StudentToStagedAttemptLookupItem stagedAttempt : stagedAttempts) 
    {
      // Stops at the first item that is neither graded nor draft-graded; an empty list gives
      // false.
      if(!stagedAttempt.isGradedOrDraftGraded())
      {
        hasNeedsGradingAttempt = true;
        break;
      }
    }
    return hasNeedsGradingAttempt;
  }

  
  private Set<Id> getCourseUserIdsOfStudentsDirectlyAssignedToGrader(DelegatedGrader grader)
  {
    Set<Id> courseUserIdsFromDelegatedGraderUser = new HashSet<Id>();
    if (CollectionUtils.notEmpty(grader.getDelegatedUsers())) 
    {
      for (DelegatedGraderUser delegatedGraderUser : grader.getDelegatedUsers()) 
      {
        // Null or empty delegated users give an empty set, and duplicate memberships collapse.
        courseUserIdsFromDelegatedGraderUser.add(delegatedGraderUser.getCourseUserId());
      }
    }
    return courseUserIdsFromDelegatedGraderUser;
  }
  
  private Set<Id> getGroupIdsOfGroupsAssignedToGrader(DelegatedGrader grader)
  {
    Set<Id> groupIds = new HashSet<Id>();
    if (CollectionUtils.notEmpty(grader.getDelegatedGroups())) 
    {
      for (DelegatedGraderGroup group : grader.getDelegatedGroups()) 
      {
        // Same rule as for users: no groups gives an empty set, and duplicate group ids collapse.
        groupIds.add(group.getGroupId());
      }
    }
    return groupIds;
  }

	@Override
	public ReconcileGradesView loadReconcileGradesView(Id gradableItemId) throws PersistenceRuntimeException, BbSecurityException, ConnectionNotAvailableException, PersistenceException, SQLException {
		// The item is loaded without a security check, and the view is built from it alone.
		GradableItem g = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().getGradebookItem(gradableItemId);
		ReconcileGradesView result = new ReconcileGradesView(g);
		return result;
	}
	
	 public long updateAttemptGrade(AttemptDetail newAttempt, Id courseUserId, Id gradableItemId) throws BbSecurityException {
		// Overload without a rubric request; it goes through the load-and-merge path with null.
		return updateAttemptGrade(newAttempt, courseUserId, gradableItemId, null);
	}
	
  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score, String textInput, FormattedText comments, boolean isCommentsForStudent) throws BbSecurityException {
    // One comment goes to exactly one slot: feedback to the student when the flag is true,
    // instructor notes otherwise; the other slot gets null.
    return updateAttemptGrade(courseUserId, itemId, attemptId, score, textInput,
        (!isCommentsForStudent ? comments : null), (isCommentsForStudent ? comments : null));
  }

  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score, String textInput, FormattedText comments, FormattedText forStudentComments) throws BbSecurityException {
    AttemptDetail attempt = toAttemptDetail(courseUserId, itemId, attemptId, score, textInput, comments, forStudentComments);
    // Exemption is always reported as unchanged; the notes and feedback flags follow whether each
    // text is non-empty under StringUtil.isEmptyEx.
    return updateAttemptGrade(attempt, courseUserId, itemId, (CoreGradedRubricRequest) null, false, !StringUtil.isEmptyEx(comments), !StringUtil.isEmptyEx(forStudentComments));
  }

  public AttemptDetail toAttemptDetail(Id courseUserId, Id itemId, Id attemptId, double score, String textInput, FormattedText comments, FormattedText forStudentComments) throws BbSecurityException
  {
      // Sanity check to verify that the user has the proper access roles to update grades
      GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
      // Load the attempt, or create a new one if it cannot be loaded
      AttemptDetail attempt;
      try
      {
        // The given id is tried first; a missing row or a persistence runtime failure falls back
        // to a new attempt.
        attempt = AttemptDAO.get().loadById(attemptId);
      }
      catch (KeyNotFoundException|PersistenceRuntimeException e)
      {
        // createAttempt persists immediately, so a new in-progress row exists even if the later
        // grade update fails.
        attempt = createAttempt(itemId, courseUserId);
      }
      
      // Null texts leave the stored feedback and notes as they are.
      if (forStudentComments != null) {
        attempt.setFeedBackToUser(forStudentComments);
      }
      if (comments != null) {
        attempt.setInstructorNotes(comments);
      }

      // Apply the given score and grade text
      attempt.setScore(score);
      // Score and grade text are set but not persisted; the caller's update call saves them.
      attempt.setGrade(textInput);
      return attempt;
  }

  public long updateAttemptGrade(AttemptDetail attempt, Id courseUserId, Id itemId, HttpServletRequest request, boolean exemptChanged, boolean notesChanged, boolean commentsChanged)
          throws BbSecurityException
  {
    // The rubric request is read from the HTTP request with a null prefix, then the update
    // proceeds as in the rubric overload.
    CoreGradedRubricRequest coreGradedRubricRequest = RubricExtractionHelper.Factory.getInstance().createGradedRubricRequestWithPrefix(request, null);
    return updateAttemptGrade(attempt, courseUserId, itemId, coreGradedRubricRequest, exemptChanged, notesChanged, commentsChanged);
  }

        
  @Override
  public Id getCourseUserIdFromAttemptId(Id attemptId) {
    // The attempt row is joined to its grade row to read the course membership key; the attempt id
    // is bound as the only parameter.
    String sql = "select gg.course_users_pk1 from gradebook_grade gg, attempt a where gg.pk1 = a.gradebook_grade_pk1 and a.pk1=?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, attemptId);
    // The first matching key is returned, typed as a course membership id.
    return query.getFirstId(CourseMembership.DATA_TYPE);

  }

  public boolean deleteStagedAttempt(Id stagedAttemptId) {
    boolean success = false;
    // An invalid id returns false without touching the database.
    if (!PkId.isValid(stagedAttemptId)) {
      return success;
    }    
    
    try {
      // Delete evaluations
      RubricExtractionHelper rubricExtractionHelper = RubricExtractionHelper.Factory.getInstance();
      // Evaluations are deleted before the type is checked, so an id of neither staged type still
      // loses its rubric association and returns false.
      rubricExtractionHelper.deleteBaseRubricAssociationByEntityObjectId(stagedAttemptId);
      // Delete either the staged attempt or the staged group attempt
      if (AttemptStagedGrading.DATA_TYPE.equals(stagedAttemptId.getDataType())) {
        // The id's data type decides which table is cleared.
        AttemptStagedGradingDAO.get().deleteById(stagedAttemptId);
        success = true;
      } else if (GroupAttemptStagedGrading.DATA_TYPE.equals(stagedAttemptId.getDataType())) {
        GroupAttemptStagedGradingDAO.get().deleteById(stagedAttemptId);
        success = true;
      }

    } catch(Throwable e) {
      // Every Throwable is handled here: ExceptionUtil.checkForThreadDeath is called first, then
      // the failure is logged and false is returned.
      ExceptionUtil.checkForThreadDeath(e);
      LogServiceFactory.getInstance().logError("Failed to deleted staged attempt", e);
    }
    
    return success;
  }

  /**
   * Group staged attempts are handled before individual ones; the anonymous flag filters both the
   * loads and the bulk deletes.
   */
  public void deleteStagedAttemptsByGradableItemId(Id gradableItemId, boolean anonymous) throws PersistenceException {
    // Delete all staged group attempts for the given item id
    deleteGroupStagedAttemptsByGradableItemId(gradableItemId, anonymous);
    // Delete all staged attempts for the given item id
    deleteNonGroupStagedAttemptsByGradableItemId(gradableItemId, anonymous);
  }

  private void deleteGroupStagedAttemptsByGradableItemId(Id gradableItemId,
      boolean anonymous) throws PersistenceException {
    // Rows are loaded only to collect ids for evaluation cleanup; the bulk delete below uses the
    // same item and anonymous filter.
    List<GroupAttemptStagedGrading> stageGroupAttemptsToDelete = GroupAttemptStagedGradingDAO.get().loadByGradableItemId(gradableItemId, anonymous);
    List<Id> stageGroupAttemptIdsToDelete = Lists.newArrayList();
    for (GroupAttemptStagedGrading stagedGrading : stageGroupAttemptsToDelete) {
      stageGroupAttemptIdsToDelete.add(stagedGrading.getId());
    }
    deleteRubricEvaluations(stageGroupAttemptIdsToDelete);
    // Runs after evaluation cleanup so no rubric association is left referencing deleted rows.
    GroupAttemptStagedGradingDAO.get().deleteByGradableItemId(gradableItemId, anonymous);
    
  }

  private void deleteNonGroupStagedAttemptsByGradableItemId(Id gradableItemId, boolean anonymous) throws PersistenceException {
    // Mirrors the group variant for individual staged attempts: load ids, delete evaluations, then
    // bulk delete rows.
    List<AttemptStagedGrading> stageAttemptsToDelete = AttemptStagedGradingDAO.get().loadByGradableItemId(gradableItemId, anonymous);
    List<Id> stageAttemptIdsToDelete = Lists.newArrayList();
    for (AttemptStagedGrading stagedGrading : stageAttemptsToDelete) {
      stageAttemptIdsToDelete.add(stagedGrading.getId());
    }
    deleteRubricEvaluations(stageAttemptIdsToDelete);
    AttemptStagedGradingDAO.get().deleteByGradableItemId(gradableItemId, anonymous);
    
  }

  public void updateShowStagedFeedbackToStudent(Id attemptId, Boolean showStagedFeedbackToStudent) throws BbSecurityException 
  {
    // Sanity check to verify that the user has the proper access roles to update grades
    GradebookSecurityUtil.checkReconcileGradesAccess(_securityCheck);
    
    //If the ShowStagedFeedbackToStudent value is null, then no change is done. Otherwise, set
    //the ShowStagedFeedbackToStudent field to the new value.
    if (null != showStagedFeedbackToStudent)
    {
      // The access check always runs, but a null flag skips both the load and the write.
      AttemptDetail attemptDetail = getAttempt(attemptId);
      GradebookSecurityUtil.confirmThatCourseMatchesContext(attemptDetail);
      ShowStagedFeedbackMode showStagedFeedbackMode = showStagedFeedbackToStudent ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE;         
      attemptDetail.setShowStagedFeedbackMode(showStagedFeedbackMode);         
      // This is a plain persist, so no grade history entry is written, unlike reconcileGrade.
      AttemptDAO.get().persist(attemptDetail);
    }    
  }

  public AttemptStagedGrading loadAnonymousRowByAttemptId(Id attemptId) {
    // Direct DAO lookup with no access check.
    return AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(attemptId);
  }

   public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId,
       List<AttemptStatus> statusList) throws BbSecurityException, KeyNotFoundException
    { 
         // Defaults: needs-grading attempts are kept, subject to the column rule, and notes and
         // feedback are not loaded.
         return getGradeIdToAttemptsLookup(gradableItemId, statusList, false);
    }
   
   /*
    *  When filterOutNeedsGradingAttempts is true, attempts that need grading are removed from the result.
    */
    public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId,
        List<AttemptStatus> statusList, boolean filterOutNeedsGradingAttempts) throws BbSecurityException, KeyNotFoundException 
    {
        // Notes and feedback are left out unless the four-argument form is called.
        return getGradeIdToAttemptsLookup(gradableItemId, statusList, filterOutNeedsGradingAttempts, false);
    }
    
    public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId,
        List<AttemptStatus> statusList, boolean filterOutNeedsGradingAttempts, boolean includeNotesAndFeedback) throws BbSecurityException, KeyNotFoundException 
    {
        // Sanity check to verify that the user has the proper access roles to view attempts
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

        // Get the GradeableItem to reference for score display
        GradableItem gradableItem = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().getGradebookItem(gradableItemId);
        // Get the attempts to return
        Map<Id, List<AttemptDetail>>  lookupMap = AttemptDAO.get().getAttemptsByGradeForItem(gradableItemId, statusList,null, includeNotesAndFeedback);        
        // The map is filtered in place. Gradebook-owned columns always drop needs-grading
        // attempts, whatever the flag says.
        removeNeedsGradingAttemptsExplicitlyOrFromIfColumnOwnedByGradeBook(gradableItem, lookupMap, filterOutNeedsGradingAttempts);
        // Hide score from graders if needed
        List<AttemptDetail> flattenedAttempts = flattenAttemptLists(lookupMap.values());
        // The flattened list holds the same objects as the map, so masking it changes the returned
        // map as well.
        hideScoreFromGradersIfNeeded(flattenedAttempts, gradableItem);
        
        
        // Masking happens in memory only; nothing here is persisted.
        hideStudentSubmissionForDraftAttemptsFromGraders(flattenedAttempts);
        return lookupMap;

    }
    
    public List<Id> postAttemptGradeForGradableItem(Id gradableItemId)
    {
    	// The DAO selects which attempts count as ready to post for the item.
    	List<AttemptDetail> attempts = AttemptDAO.get().getAttemptsToPostForItem(gradableItemId);
    	return postAttemptGrades(attempts);
    }
    
    public List<Id> postAttemptGradeForGrade(Id gradeId)
    {
    	List<AttemptDetail> attempts = AttemptDAO.get().getAttemptsToPostForGrade(gradeId);
    	// Same posting step, scoped to a single grade row.
    	return postAttemptGrades(attempts);
    }

    public Map<Id,List<AttemptDetail>> getReadyTOPostAttempts(List<Id> studentMembershipIds, List<Id> columnIds)
    {
     List<AttemptDetail> attemptList = AttemptDAO.get().getReadyTOPostAttemptsByColumnsAndStudentMemberships(studentMembershipIds, columnIds);
    // Results are grouped by grade id for the caller.
    return generateAttemptMap(attemptList);
    }

    public Map<Id,List<AttemptDetail>> getSubmittedAttempts(List<Id> studentMembershipIds, List<Id> columnIds)
    {
      List<AttemptDetail> attemptList = AttemptDAO.get().getSubmittedAttemptsByColumnsAndStudentMemberships(studentMembershipIds, columnIds);
      return generateAttemptMap(attemptList);
    }
    
    
    private Map<Id,List<AttemptDetail>> generateAttemptMap(List<AttemptDetail> attemptList)
    {
      // Each attempt is appended to its grade id's list in DAO order; the HashMap gives no key
      // order.
      Map<Id,List<AttemptDetail>> retMap = new HashMap<Id,List<AttemptDetail>>();
      for(AttemptDetail detail : attemptList)
      {
        List<AttemptDetail> detailList = retMap.get(detail.getGradeId());
        if(detailList == null)
        {
          // The list is created the first time a grade id appears.
          detailList = new ArrayList<AttemptDetail>();
          retMap.put(detail.getGradeId(), detailList);
        }
        detailList.add(detail);
      }
      return retMap;

    }
   
    private List<Id> postAttemptGrades(List<AttemptDetail> attempts)
    {
    	List<Id> attemptIdsPosted = new ArrayList<Id>();
    	for(AttemptDetail attempt : attempts)
    	{
    		// Each attempt is marked COMPLETED and stored on its own; the returned ids follow the
    		// load order.
    		attempt.setStatus(AttemptStatus.COMPLETED);
    		AttemptDAO.get().persistAttemptPosted(attempt);
    		attemptIdsPosted.add(attempt.getId());
    	}
    	return attemptIdsPosted;
    }
    
    
    /**
     *  Removes needs grading attempts when the column is owned by the gradebook
     *  or when it was explicitly asked to remove them.
     */
    private void removeNeedsGradingAttemptsExplicitlyOrFromIfColumnOwnedByGradeBook(GradableItem gradableItem,
        Map<Id, List<AttemptDetail>> lookupMap, boolean filterOutNeedsGradingAttempts) 
    {
        if(isColumnOwnedByGradeBook(gradableItem) || filterOutNeedsGradingAttempts)
        {
            // An explicit iterator lets entries be removed during the walk without a
            // ConcurrentModificationException.
            Iterator<Map.Entry<Id, List<AttemptDetail>>> it = lookupMap.entrySet().iterator();
            while (it.hasNext()) 
            {
                Map.Entry<Id, List<AttemptDetail>> entry = it.next();
               
                List<AttemptDetail> unfilteredAttempts = entry.getValue();
                List<AttemptDetail> filteredAttempts = new ArrayList<AttemptDetail>();
                
                for(AttemptDetail unfilteredAttempt: unfilteredAttempts)
                {
                    if(!unfilteredAttempt.getStatus().equals(AttemptStatus.NEEDS_GRADING))
                    {
                        filteredAttempts.add(unfilteredAttempt);
                    }
                }
                
                // Example: [NEEDS_GRADING, COMPLETED] becomes [COMPLETED], while a grade holding
                // only [NEEDS_GRADING] loses its map entry.
                if(filteredAttempts.isEmpty())
                {
                    // Remove HashMap row if no attempts are left after removing 'needs grading' attempts
                    it.remove();
                    continue; 
                }
          
                // The entry gets a new list; the original list object is left unfiltered.
                entry.setValue(filteredAttempts);
            }
        }
    }

    /**
     * Returns true iff the column has neither a score provider nor an external attempt handler 
     */
    private boolean isColumnOwnedByGradeBook(GradableItem gradableItem) 
    {
        // A column counts as gradebook-owned only when both the score provider handle and the
        // external handler URL are empty.
        return StringUtil.isEmpty(gradableItem.getScoreProviderHandle()) &&
               StringUtil.isEmpty(gradableItem.getExternalAttemptHandlerUrl());
    }

    /**
     * Hide attempt scores if the item is set to hide attempts
     */
    private void hideScoreFromGradersIfNeeded(List<AttemptDetail> attempts, GradableItem gradableItem) 
    {
        // Users without full gradebook access return early, so only full-access users see zeroed
        // scores.
        if (!GradebookSecurityUtil.userHasFullGradebookAccess())
        {
            return;
        }

        // If the item is set to hide attempt scores, then overwrite the scores before returning the data
        if (gradableItem.isHideAttempt())
        {
            for (AttemptDetail attempt : attempts)
            {
                // Every attempt is zeroed in memory when the item hides attempts; stored scores
                // are not changed.
                attempt.setScore(0f);
            }
        }
    }

    /**
     * Flatten a collection of attempt lists. No duplication is checked.
     */
    private List<AttemptDetail> flattenAttemptLists(Collection<List<AttemptDetail>> values) 
    {
        // Attempts keep the order of the source lists, and no duplicates are removed.
        List<AttemptDetail> attempts = new ArrayList<AttemptDetail>();
        for (List<AttemptDetail> attemptList : values)
        {
            attempts.addAll(attemptList);
        }
        return attempts;
    }

    /**
     * Hide student submission data from graders if the attempt is saved as a draft and not submitted by students. 
     */
    private void hideStudentSubmissionForDraftAttemptsFromGraders(List<AttemptDetail> attempts) 
    {
        // As above, only users with full access reach the masking loop.
        if (!GradebookSecurityUtil.userHasFullGradebookAccess())
        {
            return;
        }
        for (AttemptDetail attempt : attempts)
        {
            if (attempt.getStatus().equals(AttemptStatus.IN_PROGRESS)) {
                // Only IN_PROGRESS attempts lose their submission and student comments, and only
                // in the returned objects.
                attempt.setStudentSubmission(null);
                attempt.setStudentComments(null);
            }
        }
    }

    public Set<Id> getIncrementalAttemptIdsForGraderAndGradableItem(Id graderUserId, List<Id> originalStudentcmIds, GradableItem currentGradableItem, DelegatedGrader.GraderType replacedGraderType)
    {
        // Students currently assigned to this grader, using replacedGraderType when it is given.
        List<Id> currentStudentList = getCurrentGradableItemStudentsForGrader(graderUserId, currentGradableItem, replacedGraderType);

        Set<Id> retList = new HashSet<Id>();
        // With no current students the result is empty and no attempt query runs.
        if(currentStudentList.size() == 0)
        {
            return retList;
        }
        // Leaves only newly assigned students; example: current [s2,s3,s4] minus original
        // [s1,s2,s3] gives [s4].
        currentStudentList.removeAll(originalStudentcmIds);
        List<Id> attempts = AttemptDAO.get().getAttemptIdsByStudentMembershipsAndColumn(currentStudentList, currentGradableItem.getId(), true);
        // The set removes any duplicate attempt ids returned by the DAO.
        retList.addAll(attempts);
        return retList;
    }

    public Set<Id> getRemovedAttemptIdsForGraderAndGradableItem(Id graderUserId, List<Id> originalStudentcmIds, GradableItem currentGradableItem)
    {
        List<Id> currentStudentList = getCurrentGradableItemStudentsForGrader(graderUserId, currentGradableItem, null);
        Set<Id> retList = new HashSet<Id>();

        // The caller's list is changed in place, leaving students no longer assigned; example:
        // original [s1,s2,s3] with current [s2,s3,s4] becomes [s1].
        originalStudentcmIds.removeAll(currentStudentList);
        // There is no early return here, so with no current students every original student counts
        // as removed.
        List<Id> attempts = AttemptDAO.get().getAttemptIdsByStudentMembershipsAndColumn(originalStudentcmIds, currentGradableItem.getId(), false);
        retList.addAll(attempts);
        return retList;
    }

    public List<GroupAttempt> getIncrementalGroupAttemptListForGraderAndGradableItem(Id graderUserId,
                                                  List<Id> originalGroupIds, GradableItem currentGradableItem, DelegatedGrader.GraderType replacedGraderType)
    {
        List<Id> currentGroupList = new ArrayList<Id>();
        // Delegated items use the grader's groups; other items treat every group in the course as
        // current.
        if (currentGradableItem.isDelegatedGrading())
       {
            currentGroupList = getCurrentDelegatedGroupForGrader(graderUserId, currentGradableItem, replacedGraderType);
         }
       else
        {
          List<Group> groupList = GroupDAO.get().loadByCourseId(currentGradableItem.getCourseId());
           // All groups for this course get incrementally updated
           currentGroupList = IdentifiableUtil.convertObjectListToIdList(groupList);
        }

        if(currentGroupList.size() == 0)
        {
            // No current groups means no new group attempts, and no query runs.
            return new ArrayList<GroupAttempt>();
        }
        // Only groups added since the original list remain; example: current [g1,g2] minus
        // original [g1] gives [g2].
        currentGroupList.removeAll(originalGroupIds);
        List<GroupAttempt> groupAttempts = GroupAttemptDAO.get().getGroupAttemptListByGroupIdsAndColumn(currentGroupList, currentGradableItem.getId(), true);
        return groupAttempts;
    }

    public Set<GroupAttempt> getRemovedGroupAttemptListForGraderAndGradableItem(Id graderUserId,
                                                  List<Id> originalGroupIds, GradableItem currentGradableItem)
    {
        List<Id> currentDelegatedGroupList = getCurrentDelegatedGroupForGrader(graderUserId, currentGradableItem, null);
        Set<GroupAttempt> retList = new HashSet<GroupAttempt>();

        // The caller's list is changed in place to hold only groups no longer assigned to the
        // grader.
        originalGroupIds.removeAll(currentDelegatedGroupList);
        List<GroupAttempt> groupAttempts = GroupAttemptDAO.get().getGroupAttemptListByGroupIdsAndColumn(originalGroupIds, currentGradableItem.getId(), false);
        retList.addAll(groupAttempts);
        return retList;
    }

   private List<Id> getCurrentGradableItemStudentsForGrader(Id graderUserId, GradableItem currentGradableItem,
                        DelegatedGrader.GraderType replacedGraderType)
   {
       List<Id> currentStudentList = new ArrayList<Id>();

       // Delegated items take the first grader matching the user; if none matches, the list stays
       // empty.
       if(currentGradableItem.isDelegatedGrading())
       {
           // Get all students assigned to be graded by the grader with the @code{graderUserId} for this item
            for(DelegatedGrader grader: currentGradableItem.getDelegatedGraders())
           {
              if(grader.getUserId().equals(graderUserId))
              {   //get all student being graded by this grader
                // replacedGraderType, when given, overrides the grader's stored type for the
                // query.
                currentStudentList = DelegatedGraderDAO.get().getStudentCourseMembershipIdByGrader(graderUserId, currentGradableItem.getCourseId(), currentGradableItem.getId(),
                        replacedGraderType != null ? replacedGraderType : grader.getType());
                break;
               }
            }
       }
       else //if item is not for delegating grading use all students
       {
           // Items without delegated grading count every student membership in the course.
           currentStudentList = CourseMembershipDAO.get().loadIdsByCourseIdAndRole(currentGradableItem.getCourseId(), CourseMembership.Role.STUDENT);
       }

       return currentStudentList;
   }

   private List<Id> getCurrentDelegatedGroupForGrader(Id graderUserId, GradableItem currentGradableItem,
                        DelegatedGrader.GraderType replacedGraderType)
   {
       List<Id> currentDelegatedGroupList = new ArrayList<Id>();
       // Get all Groups assigned to be graded by the grader with the @code{graderUserId} for this item
       if(currentGradableItem.isDelegatedGrading())
       {
           for(DelegatedGrader grader: currentGradableItem.getDelegatedGraders())
           {
               // This loop does not break, so a later match for the same user replaces the list
               // for ALL or adds to it for GROUPS.
               if(grader.getUserId().equals(graderUserId))
               {
                   //get all groups being graded by this grader
                   switch (replacedGraderType != null ? replacedGraderType : grader.getType())
                   {
                       case ALL:
                           // ALL maps to every group in the course; grader types other than ALL
                           // and GROUPS leave the list unchanged.
                           currentDelegatedGroupList = IdentifiableUtil.convertObjectListToIdList(GroupDAO.get().loadByCourseId(currentGradableItem.getCourseId()));
                           break;
                       case GROUPS:
                           for (DelegatedGraderGroup dgroup : grader.getDelegatedGroups())
                           {
                               currentDelegatedGroupList.add(dgroup.getGroupId());
                           }
                           break;
                    }
               }
           }
       }

       return currentDelegatedGroupList;
   }
   
   private List<Id> getAttemptIds(Id attemptId)
   {
     try
     {
       List<Id> attemptFileIdsList = new ArrayList<Id>();
       // The loaded files are turned into a list of their ids.
       List<AttemptFile> attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptId);
       if(CollectionUtils.notEmpty(attemptFiles))
       {
         for (AttemptFile attemptFile : attemptFiles) {
           attemptFileIdsList.add(attemptFile.getId());
         }
         return attemptFileIdsList;
       }
       // No files yields null rather than an empty list; callers check with
       // CollectionUtils.notEmpty.
       return null;
     }
     catch (PersistenceException e)
     {
       // A load failure is logged and also yields null, which looks the same as having no files.
       LogServiceFactory.getInstance().logError("The attempt details with given attempt id not found", e);
     }
    return null;
   }
}
