/*
 * Reads and writes gradebook grade data for course users: grade cells, grade details with history,
 * manual overrides, attempt scores, exemptions, comments, cleared attempts, per-student change
 * sets and recomputed calculated grades, plus attendance calls passed through to a DAO. Write
 * paths persist through DAO singletons and then record history operations through the grade
 * history DAO, using the current Context's user id and IP address when a Context exists. The two
 * updateGrade variants choose between overriding the grade row, removing an attempt and scoring an
 * attempt, based on the stored grade, the submitted text and the column's score provider. The
 * securityCheck flag given at construction decides whether explicit permission checks run, and it
 * is handed on to the helper managers each method creates.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDTO;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.FormattedTextUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class GradeManagerImpl implements GradeManager
{
  
  /**
   * getComments stores the gradable item it loaded under this Context attribute key.
   */
  public static final String LAST_COMMENTS_GRADABLEITEM = "GradeManagerImpl.comments.item";
  
  /**
   * getComments stores the grade detail it loaded, which may be null, under this Context attribute
   * key.
   */
  public static final String LAST_COMMENTS_GRADEDETAIL = "GradeManagerImpl.comments.grade";
  
  /**
   * Map key for instructor comments in the map returned by getComments; that method always puts a
   * value under this key and under STUDENT_COMMENTS_MAPKEY.
   */
  public static final String INSTRUCTOR_COMMENTS_MAPKEY = "instructorComment";
  
  public static final String STUDENT_COMMENTS_MAPKEY = "studentComment";

  /**
   * DAO singletons are fetched once per manager instance and shared by every method, so nothing
   * here holds per-call state.
   */
  private final GradableItemDAO _gradableItemDAO = GradableItemDAO.get();
  
  private final GradeDAO _gradeDAO = GradeDAO.get();

  private final GradeDetailDAO _gradeDetailDAO = GradeDetailDAO.get();
    
  private final GradeHistoryDAO _gradeHistoryDAO = GradeHistoryDAO.get();
  
  private final AttemptDAO _attemptDAO = AttemptDAO.get();
  
  /**
   * Built with the same securityCheck flag as this manager, so attempt writes made on its behalf
   * follow the same checking mode.
   */
  private final AttemptManagerImpl _attemptManager;
  
  /**
   * Constructed with false, independent of _securityCheck; getStudentChanges loads its book data
   * through this instance.
   */
  private final GradebookManagerImpl _gradebookManagerImpl = new GradebookManagerImpl(false);
  
  
  /**
   * When true, methods run explicit GradebookSecurityUtil checks before reading or writing;
   * checkFullGradebookAccess also receives the flag directly.
   */
  private final boolean _securityCheck;

  
  GradeManagerImpl(boolean securityCheck)
  {
    _securityCheck  = securityCheck;
    // The attempt manager must be created here rather than at the field, because it needs the
    // constructor's flag.
    _attemptManager = new AttemptManagerImpl(securityCheck);
  }
  
  

  // ------------------------------------------------------------ Collaborator Methods

  
  /**
   * Get the grade for the course user and gradableItem
   */
  @Override
  public GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId)
    throws KeyNotFoundException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _gradeDAO.getGrade(gradeableItemId, courseUserId);
  }
  
  @Override
  public GradeDetail getGradeDetailWithAttemptsAndHistory(Id itemId, Id courseUserId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // A missing grade detail row ends the call at once with null, before any user or item lookup.
    GradeDetail detail = _gradeDetailDAO.getGradeDetail(itemId, courseUserId);
    if (null == detail)
    {
      return null;
    }
    List<GradeHistoryEntry> history = null;
    GradableItem item = null;
    
    try
    {
      // History is keyed by the user id, not the course user id, so the course membership is
      // resolved first; if no user info comes back, history is left null while the item is still
      // attached.
      GCStudentInfoManagerImpl studentInfoMgr = new GCStudentInfoManagerImpl(_securityCheck);
      CourseUserInformation userInfo = null;
      userInfo = studentInfoMgr.getCourseUserInfo(courseUserId);
      if(userInfo != null)
      {
           history = _gradeHistoryDAO.getGradeHistory(itemId, userInfo.getUserId());
      }
      item = _gradableItemDAO.loadById(itemId);
    }
    catch (KeyNotFoundException e)
    {
      // A KeyNotFoundException from any lookup in this block makes the whole result null instead
      // of a detail with missing parts.
      return null;
    }
    detail.setGradableItem(item);
    detail.setHistory(history);
    return detail;
  }  

  @Override
  @Deprecated
  public GradeDetail getGradeDetail(Id itemId, Id courseUserId) throws BbSecurityException
  {
    // Kept for callers of the deprecated name; it returns exactly what the history-aware method
    // returns.
    return getGradeDetailWithAttemptsAndHistory(itemId, courseUserId);
  }

  /**
   *  Given and ID of a gradable item (eg. assessment) retrieve all
   *  cells (grades) in a gradebook column
   */  
  @Override
  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback)
  {
    return _gradeDAO.getGradeBookGradesForItem(itemId, includeNotesAndFeedback);
  }
  
  /**
   * Given and ID of a gradable item (eg. assessment) retrieve all
   * cells (grades) in a gradebook column added or modified after the current gradebook version.
   */
  @Override
  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback, long version)
  {
    // The version is passed straight to the DAO, which returns only cells changed after it.
    return _gradeDAO.getGradeBookGradesForItem(itemId, includeNotesAndFeedback, version);
  }
  
  @Override
  public List<CourseUserInformation> getStudentList(Id courseId)
  {
    return CourseUserInformationDAO.get().getStudentList(courseId);
  }

  /**
   * Given an ID of user that is a limited grader, this will return all associated students.
   * If the user is not a limited grader, then the collection will be empty
   */
  @Override
  public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId)
  {
    if (null == graderCourseMembershipId)
    {
      // A null grader id returns an immutable empty list without querying the DAO.
      return Collections.emptyList();
    }
    return CourseUserInformationDAO.get().getStudentListByLimitedGrader(graderCourseMembershipId);
  }

  @Override
  public GradeDetail getGradeDetailForAttempt(Id attemptId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return GradeDetailDAO.get().getGradeDetailByAttempt(attemptId);
  }
  
  @Override
  public GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return GradeDetailDAO.get().getSuperLightGradeDetailByAttempt(attemptId);
  }
  
  @Override
  public void updateExemption(Id courseUserId, Id gradableItemId, boolean exempt) throws BbSecurityException
  {
    updateExemption(courseUserId, gradableItemId, exempt, true); 
  }
  
  @Override
  public void updateExemption(Id courseUserId, Id gradableItemId, boolean exempt, boolean clearCommentsIfReturnToNullGrade) throws BbSecurityException
  {
    // The access check runs before any read, so a refused caller causes no writes and no history
    // entry.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);  
    
    GradeDetail gradeDetail = _gradeDetailDAO.getGradeDetail(gradableItemId, courseUserId);   
    Id modifierId = null;
    String ip = null;
    
    if(gradeDetail == null)
    {
      // No grade row exists yet, so a placeholder row with null grade text "-" is created just to
      // carry the exemption flag and is marked as needing grading.
      gradeDetail = new GradeDetail();
      gradeDetail.setManualGrade("-");
      gradeDetail.setCourseUserId(courseUserId);
      gradeDetail.setGradableItemId(gradableItemId);
      gradeDetail.setGradingRequired(true);
      gradeDetail.setExempt(exempt);
      _gradeDetailDAO.persistGrade(gradeDetail, true, false, false);   
    }
    else
    {
      // Un-exempting a row that has neither an attempt nor an override returns it to a null grade;
      // all three change flags are passed so the DAO also writes the possibly cleared comments.
      if(gradeDetail.isNoAttemptAndNoOverride() && !exempt)
      {
        gradeDetail.setExempt(false);
        if(clearCommentsIfReturnToNullGrade)
        {
          gradeDetail.setInstructorComments(new FormattedText());
          gradeDetail.setStudentComments(new FormattedText());
        }
        _gradeDetailDAO.persistGrade(gradeDetail, true, true, true, clearCommentsIfReturnToNullGrade);     
      }
      else
      {
        // Every other case only toggles the exemption, so only the exempt change flag is passed as
        // true.
        gradeDetail.setExempt(exempt);
        _gradeDetailDAO.persistGrade(gradeDetail, true, false, false, clearCommentsIfReturnToNullGrade); 
      }
    }
   
    // A missing Context is tolerated here; the history entry is then written with null user id and
    // IP.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if( ctx != null )
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }
    // The EXEMPTED operation is logged for both exempting and un-exempting; for a new row the id
    // is read after persistGrade has run.
    _gradeHistoryDAO.logGradeChange(gradeDetail.getId(), ip, modifierId, "", GradeHistoryDAO.OperationType.EXEMPTED);
  }

  @Override
  public void updateGrade(double score, String textInput, Id courseUserId, Id itemId, boolean isAutoPost) throws BbSecurityException
  {
    // Delegates with clearCommentsIfRevertOverrides set to true.
    updateGrade(score, textInput, courseUserId, itemId, isAutoPost, true);
  }

  /**
   *  1) If the grade is an override, set the grade
   *  2) else if the column has an attempt
   *  3)    and it's a new grade, delete the attempt
   *  4)    else it's an override for an existing or new attempt, so store it
   *  5) else the grade can be set
   */
  @Override
  public void updateGrade(double score, String textInput, Id courseUserId, Id itemId, boolean isAutoPost, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
  {
    try
    {
      // The item is loaded through a manager with the same security mode, and the modify check
      // runs before the grade detail is read.
      GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
      GradableItem item = itemMgr.getGradebookItem(itemId); 
      if(_securityCheck)
      {
        GradebookSecurityUtil.checkCanModifyItem(item);
      }
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(itemId, courseUserId);
      GradeManagerImpl gradeMgr = new GradeManagerImpl(_securityCheck);

      // With no grade row there is no attempt; otherwise the attempt is chosen by the item's
      // aggregation model.
      Id attemptId       = (grade != null) ? grade.getGradeAttemptId(item.getAggregationModel(), true) : null;
      // Both "-" and the empty string mean "no grade"; textInput must be non-null because equals
      // is called on it.
      boolean isNullGrade= textInput.equals("-") || textInput.equals("");
      // A performance code or manual grade text on the stored row counts as an override; an
      // overridden grade always goes down the override path below, whatever the input.
      boolean isOverridden   = grade != null && (grade.getPerfCodeId() != null || grade.getManualGrade() != null);
      // User-created columns, and columns whose score provider is not attempt based, take their
      // score from an attempt row that this method creates or updates itself.
      boolean isNotAttemptBased  = item.isUserCreatedColumn() || (null != item.getScoreProvider() && !item.getScoreProvider().isAttemptBased());
      // Columns without a score provider allow attempt grading; otherwise the provider decides.
      boolean isAllowAttemptGrading   = (null == item.getScoreProvider()) || item.getScoreProvider().isAllowAttemptGrading();
      boolean isAttemptUpdate = false;
      
      // isAttemptUpdate can only become true when there is no existing override.
      if( !isOverridden )
      {
        // check this before we start messing with the grade data and override settings further down below.
        if( isNullGrade )
        { 
          // A null-grade request for a user who has no grade row has nothing to clear.
          if( grade == null )
          {
            return;
          }
          // Clearing a grade by attempt is only meaningful for a single-attempt grade; a grade
          // with several attempts (or none) returns without writing anything.
          if( !grade.isSingleAttempt() )
          {
            /*
             * Discretionary/Manual grade entry is only a valid operation on Manual Columns. && Server-Side Validation of grade text field.
             *  Note that this should In most cases already be caught by client side validation. Therefore return. 
             */
            assert false;
            return;
          }
          // A single-attempt null grade is sent to the attempt branch, where it is either removed
          // or scored with "-".
          isAttemptUpdate = true;
        }
        else if( isAllowAttemptGrading )
        {
          /*
           *  isAttemptBased. Non-attempt based columns. Grade is an override but we need to store/update the attempt score which drives grade.
           */
          if( isNotAttemptBased )
          {
            // For these columns every non-null grade is written as an attempt score, even if no
            // grade row exists yet; attemptId is then null.
            isAttemptUpdate = true;
          }
          else if( grade != null && grade.isSingleAttempt() )
          {
            /*
             *  An attempt is only returned if there are no inProgressAttempts and if there is only one.
             */
            AttemptStatus attemptStatus = (AttemptDAO.get().loadById(attemptId)).getStatus(); 
            // For an attempt-based column with exactly one attempt, only a graded or needs-grading
            // attempt is rescored; any other status falls through to an override.
            isAttemptUpdate = attemptStatus.isGraded() || AttemptStatus.NEEDS_GRADING.equals(attemptStatus);
          }
        }     
      }   
      
      // Example: a user-created column with no provider and no grade row, called with score 85 and
      // text "B", gets isNullGrade false, isAllowAttemptGrading true and isNotAttemptBased true,
      // so it reaches updateAttemptGrade with a null attemptId; the same call on a row carrying
      // manual grade "A" goes to updateOverride instead.
      if( !isAttemptUpdate )
      {
        gradeMgr.updateOverride(courseUserId, itemId, score, textInput, isAutoPost, clearCommentsIfRevertOverrides);
      }
      else if( isNullGrade && (isNotAttemptBased || !isAllowAttemptGrading) )
      {
        // Only reachable for a single-attempt null grade on a non-attempt-based column or one that
        // does not allow attempt grading: the attempt is deleted rather than scored.
        _attemptManager.removeAttempt(attemptId);
      }
      else
      {
        /*
         * Check to see if we can find an exempted attempt id. This could happen when adding a new Attempt.
         */
        if( !Id.isValid(attemptId) && (grade != null && grade.isHasExemptAttempt()) )
        {
          // An exempted attempt is adopted only when it is the only one; with zero or several,
          // attemptId stays invalid and the attempt manager receives it as is.
          List<Id> exemptedAttempts = AttemptDAO.get().getExemptedAttemptIds(grade.getId());
          if( exemptedAttempts.size() == 1 )
          {
            attemptId = exemptedAttempts.get(0);
          }
        }
        
        _attemptManager.updateAttemptGrade(courseUserId, itemId, attemptId, score, textInput);
      }
      // Every path that writes ends here; the course-map cache of the Context's course is
      // invalidated, while the early returns above skip this.
      Context context = ContextManagerFactory.getInstance().getContext();
      CourseMapManagerFactory.getInstance().invalidateCache(context.getCourseId());
      
    }
    catch (PersistenceException e)
    {
      // Checked persistence failures are rethrown unchecked, so the interface only declares
      // BbSecurityException.
      throw new PersistenceRuntimeException(e);
    }
  }

  
  @Override
  public void clearAll(boolean isDelete, Id courseUserId, Id itemId) throws BbSecurityException
  {
    clearAll(isDelete, courseUserId, itemId, true);
  }
  
  /**
   *  Clicking on the 'Clear Grade Info' button results in data being removed from
   *  the grade detail record and all attempts being marked as Needs Grading
   */
  @Override
  public void clearAll(boolean isDelete, Id courseUserId, Id itemId, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
  {
    // isAll true with null attemptIds: every attempt of the grade is affected.
    clearGradeAndAttempts(null, isDelete, courseUserId, itemId, true, clearCommentsIfRevertOverrides);
  }
  
  @Override
  public void clearSelected(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId) throws BbSecurityException
  {
    clearSelected(attemptIds, isDelete, courseUserId, itemId, true);
  }
  
  /**
   * Clears or deletes only the given attempts of the grade.
   */
  @Override
  public void clearSelected(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
  {
    // isAll false, so attemptIds must be non-null because each attempt is tested with contains.
    clearGradeAndAttempts(attemptIds, isDelete, courseUserId, itemId, false, clearCommentsIfRevertOverrides);
  }
    
  private void clearGradeAndAttempts(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId, boolean isAll, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
  {
    try
    {
      GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
      GradableItem item = itemMgr.getGradebookItem(itemId); 
      if(_securityCheck)
      {
        GradebookSecurityUtil.checkCanModifyItem(item);
      }
      // With no grade row there are no attempts or override to clear, and the method returns
      // without writing.
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(itemId, courseUserId);
      
      if(null != grade)
      {
        // Attempts are handled oldest first, in the order the DAO returns them by date.
        List<AttemptDetail> attempts = _attemptDAO.getAttemptsOrderedByDate(grade.getId());
        Context ctx = ContextManagerFactory.getInstance().getContext();
        
        for (AttemptDetail attempt : attempts)
        {          
          // Deleting ignores attempt status, so in-progress attempts are removed too; resetting
          // below skips them.
          if( isDelete )
          {
            if( isAll || attemptIds.contains(attempt.getId()) )
            {
              _attemptManager.removeAttempt(attempt.getId()); 
            }    
          }
          else if( (isAll || attemptIds.contains(attempt.getId()))
                   && !AttemptStatus.IN_PROGRESS.equals(attempt.getStatus()) ) 
          {    
            // A reset attempt keeps its row but loses reconciliation mode, grade text and score
            // (set to 0) and goes back to needs grading.
            attempt.setReconciliationMode(null);
            attempt.setStatus(AttemptStatus.NEEDS_GRADING);
            attempt.setGrade(null);
            attempt.setScore(0d);
            _attemptDAO.persist(attempt);
            
            // Each reset is logged as a DELETED attempt change using the Context's IP and user, so
            // a current Context is required once an attempt is reset.
            GradeHistoryDAO.get().logAttemptChange( attempt,null, ctx.getIPAddress(), ctx.getUserId(), null, "", GradeHistoryDAO.OperationType.DELETED);
          }
        }
        if( !isDelete )
        {          
          // The grade row is refreshed once after all attempts are reset, not per attempt; after
          // deletions this call is skipped.
          GradeDetailDAO.get().updateGrade(grade.getId());
        }
        // The override flag comes from the row loaded before the loop; an existing override is
        // reverted to score 0 and text "-" for both clearAll and clearSelected.
        if( grade.isOverridden() )
        {
          updateOverride(courseUserId, itemId, 0d, "-", true, clearCommentsIfRevertOverrides);     
        }
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    
  }
  
  @Override
  public Collection<GradeDTO> getStudentChanges(Id courseId, Id studentId, long version)
  {
    // One DTO is added per grade whose version is newer than the given one; an empty result means
    // no changes.
    Collection<GradeDTO> changes = new ArrayList();
    try
    {
      BookDataRequest req = new BookDataRequest(courseId);
      req.setStudentId(studentId);
      req.setForGradesOnly(true);

      // Grades-only book data for just this student supplies the cells and the attempt status
      // keyed by grade id.
      BookData studentData = _gradebookManagerImpl.getBookData(req);
      Map<Id, AttemptStatus> statusByGradeId = studentData.getAttemptStatus();
      
      // Formatted once, so every DTO in this batch carries the same saved timestamp.
      String lastSavedDate = LocalizationUtil.formatDateTime(new Date(), BbLocale.Date.LONG, BbLocale.Time.SHORT);
      for(GradeWithAttemptScore grade : studentData.getGradeWithAttemptScore())
      {
        // Example: with version 5, cells at versions 3, 7 and 0 give DTOs for 7 and 0; version 0
        // is always included.
        if (grade.getVersion() >  version || grade.getVersion() == 0)
        {
          GradeDTO gradeDTO = new GradeDTO();
          // Both ids are cast to PkId to expose their numeric keys, so they must be PkId
          // instances.
          gradeDTO.setCourseUserId(((PkId)studentId).getKey());
          gradeDTO.setItemId(((PkId)grade.getGradableItemId()).getKey());
          if( null != grade.getScoreValue() )
          {
            gradeDTO.setScore(grade.getScoreValue());
          }
          gradeDTO.setTextInput(grade.getTextValue());
          // A cell with neither score nor text is flagged as a reset so the receiver clears it; a
          // null score leaves the DTO's score unset.
          gradeDTO.setReset(grade.getScoreValue() == null && grade.getTextValue() == null);
          gradeDTO.setExempt(grade.isExempt());
          gradeDTO.setExcluded(grade.isExcluded());
          gradeDTO.setOverride(grade.isOverridden());
          gradeDTO.setNumOfAttempts(grade.getAttemptCardinality());
          
          // A cell with no grade row has a null id and so gets a null status before the status
          // flags are synced.
          AttemptStatus attemptStatus = (null != grade.getId()) ? statusByGradeId.get(grade.getId()) : null;
          
          gradeDTO.syncStatusFlags( attemptStatus );
          if( null != grade.getPointsPossible() )
          {
            gradeDTO.setPoints(grade.getPointsPossible());
          }
          gradeDTO.setLastSavedDate(lastSavedDate);
          gradeDTO.setOverrideBeforeAttempt(grade.isOverrideBeforeAttempt());
          changes.add(gradeDTO);
        }
      }
    }
    catch (BbSecurityException e)
    {
      throw new GradebookException(e);
    }
    return changes;
  }
  
  @Override
  public long updateOverride(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged) throws BbSecurityException
  { 
    return updateOverride(gd, exemptChanged, notesChanged, commentsChanged, true);
  }
  
  @Override
  public long updateOverride(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
  {
    // The grade-level permission check runs before a missing grade row is created.
    if(_securityCheck)
    {
      GradebookSecurityUtil.checkCanModifyGrade(gd.getGradableItemId(), gd.getCourseUserId());
    }
    // A detail without a set id gets one (an existing or a newly created null grade row) so the
    // persist and the history entry point at a real row.
    Id gradeId = gd.getId();
    if( gradeId == null || !gradeId.isSet() )
    {
      gd.setId(gradeId = getOrCreateGradeId(gd.getCourseUserId(), gd.getGradableItemId()));
    }      
    _gradeDetailDAO.persistGrade(gd, exemptChanged, notesChanged, commentsChanged, clearCommentsIfRevertOverrides);
    // GRADE_MODIFIED is always logged; each true change flag adds one operation, e.g.
    // exemptChanged true and commentsChanged true give GRADE_MODIFIED, EXEMPTED, COMMENT_MODIFIED.
    List<GradeHistoryDAO.OperationType> operationType = new ArrayList<GradeHistoryDAO.OperationType>();
    operationType.add(GradeHistoryDAO.OperationType.GRADE_MODIFIED);
    
    if(exemptChanged) operationType.add(GradeHistoryDAO.OperationType.EXEMPTED);
    if(notesChanged) operationType.add(GradeHistoryDAO.OperationType.NOTE_MODIFIED);
    if(commentsChanged) operationType.add(GradeHistoryDAO.OperationType.COMMENT_MODIFIED);
      
    // Returns the long produced by the history DAO's logGradeChange.
    return logGradeChange(gd.getId(), operationType.toArray(new GradeHistoryDAO.OperationType[operationType.size()]));
  }

  /**
   * @deprecated use {@link #updateOverride(GradeDetail, boolean, boolean, boolean, boolean)} instead.
   */
  @Override
  @Deprecated
  public void updateOverrideComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged, boolean isAutoPost) throws BbSecurityException
  {
    if(_securityCheck)
    {
      GradebookSecurityUtil.checkCanModifyGrade(gd.getGradableItemId(), gd.getCourseUserId());
    }
    Id gradeId = gd.getId();
    if( gradeId == null || !gradeId.isSet() )
    {
      gd.setId(gradeId = getOrCreateGradeId(gd.getCourseUserId(), gd.getGradableItemId()));
    }      
    
    // Only comment fields are persisted here, and exemption is never logged by this variant.
    _gradeDetailDAO.persistGradeComments(gd, notesChanged, commentsChanged);
    
    List<GradeHistoryDAO.OperationType> operationType = new ArrayList<GradeHistoryDAO.OperationType>();
    operationType.add(GradeHistoryDAO.OperationType.GRADE_MODIFIED);
    
    if(notesChanged) operationType.add(GradeHistoryDAO.OperationType.NOTE_MODIFIED);
    if(commentsChanged) operationType.add(GradeHistoryDAO.OperationType.COMMENT_MODIFIED);
      
    logGradeChange(gd.getId(), operationType.toArray(new GradeHistoryDAO.OperationType[operationType.size()]));
  }
  
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, boolean isAutoPost) throws BbSecurityException
  {
    return updateOverride(courseUserId, itemId, score, textInput, isAutoPost, true);
  }
  
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, boolean isAutoPost, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
  {
    if(_securityCheck)
    {
      GradebookSecurityUtil.checkCanModifyGrade(itemId, courseUserId);
    }
    Id gradeId; 
    boolean gradeHasChanged;
    // The grade row is created first if missing, so hasGradeChanged always compares against a
    // stored row.
    gradeId = getOrCreateGradeId(courseUserId, itemId);
    // The change test must run before persisting, since afterwards the stored values already equal
    // the input.
    gradeHasChanged = hasGradeChanged(gradeId, score, textInput);
    
    _gradeDetailDAO.persistGrade(gradeId, score, textInput, isAutoPost, clearCommentsIfRevertOverrides);
    // History is logged even when nothing changed.
    logGradeChange(gradeId, GradeHistoryDAO.OperationType.GRADE_MODIFIED);
    
    // Example: stored manual score 80 and text "80", called with 80 and "80", returns null; a
    // differing score or text returns the grade id.
    return gradeHasChanged ? gradeId : null;
  }
  
  /**
   * Checks whether the given score or text input differs from the manual values currently stored for the grade.
   * 
   * @param existingGradeId - id of the grade to check 
   * @param score - new grade score
   * @param textInput - new grade text input
   * @return true if the score or the text input has changed
   */
  private boolean hasGradeChanged(Id existingGradeId, double score, String textInput)
  {
    boolean gradeHasChanged = false;
    try
    {
      // Only the manual score and manual grade text are compared; attempt scores are not
      // considered.
      GradeDetail grade = _gradeDetailDAO.loadById(existingGradeId);
      // NaN stands for "no score", so a stored null manual score and a NaN input compare as equal.
      Double newScore = Double.isNaN(score) ? null : score;
      // Both comparisons are null-tolerant: ObjectUtils.equals for the score, StringUtil.isEqual
      // for the text.
      if ((!ObjectUtils.equals(grade.getManualScore(), newScore)) || !StringUtil.isEqual(textInput, grade.getManualGrade())) 
      {
        gradeHasChanged = true;
      }
    }
    catch (KeyNotFoundException knfe)
    {
      // A missing row is logged at error level and reported as unchanged (false) instead of
      // failing.
      String msg = "Error in finding Grade Detail with id: " + existingGradeId.toExternalString() +  " during Gradebook Upload. Exception: ";          
      LogServiceFactory.getInstance().log(msg + knfe.getMessage(), LogService.Verbosity.ERROR);
    }
    return gradeHasChanged;
  }

  @Override
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments, boolean isCommentsForStudent) throws BbSecurityException
  {
    return updateOverride(courseUserId, itemId, score, textInput, comments, isCommentsForStudent, true);
  }
  
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments, boolean isCommentsForStudent, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
  {
    if(_securityCheck)
    {
      GradebookSecurityUtil.checkCanModifyGrade(itemId, courseUserId);
    }
    // Same create-compare-persist-log order as the plain override variant above.
    Id gradeId = getOrCreateGradeId(courseUserId, itemId);
    boolean gradeHasChanged = hasGradeChanged(gradeId, score, textInput);
    
    _gradeDetailDAO.persistGrade(gradeId, score, textInput, comments, isCommentsForStudent, true, clearCommentsIfRevertOverrides);
    // A student comment is logged as COMMENT_MODIFIED, an instructor comment as NOTE_MODIFIED.
    logGradeChange(gradeId, GradeHistoryDAO.OperationType.GRADE_MODIFIED, isCommentsForStudent ? GradeHistoryDAO.OperationType.COMMENT_MODIFIED : GradeHistoryDAO.OperationType.NOTE_MODIFIED);
    
    return gradeHasChanged ? gradeId : null;
  }
  
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments, FormattedText forStudentComments) throws BbSecurityException
  {
    return updateOverride(courseUserId, itemId, score, textInput, comments, forStudentComments, true);
  }
  
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments, FormattedText forStudentComments, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
  {
    if(_securityCheck)
    {
      GradebookSecurityUtil.checkCanModifyGrade(itemId, courseUserId);
    }
    Id gradeId = getOrCreateGradeId(courseUserId, itemId);
    boolean gradeHasChanged = hasGradeChanged(gradeId, score, textInput);
    _gradeDetailDAO.persistGrade(gradeId, score, textInput, comments, forStudentComments, true, clearCommentsIfRevertOverrides);
    // All three operations are logged whether or not either comment text actually differs.
    logGradeChange(gradeId, GradeHistoryDAO.OperationType.GRADE_MODIFIED, GradeHistoryDAO.OperationType.COMMENT_MODIFIED, GradeHistoryDAO.OperationType.NOTE_MODIFIED);
    
    return gradeHasChanged ? gradeId : null;
  }

  private long logGradeChange(Id gradeId, GradeHistoryDAO.OperationType... operations)
  {
    Id modifierId = null;
    String ip = null;
    
    // With no current Context, history is written with null user id and IP.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if( ctx != null )
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }
    return _gradeHistoryDAO.logGradeChange(gradeId, ip, modifierId, "", operations);
  }
  
  @Override
  public Id getOrCreateGradeId(Id courseUserId, Id itemId)
  {
    // An existing grade id is reused; otherwise the DAO creates a null grade row and its id is
    // returned.
    Id gradeId = _gradeDAO.getGradeId(courseUserId, itemId);
    if(gradeId == null)
      return _gradeDetailDAO.createNullGrade(courseUserId, itemId);
    else
      return gradeId;
  }
  
  /**
   * Update the grade in the backend.
   * 
   * There would be 3 states the column would be in 
   * 1. Normal 
   * 2. Has an attempt && has an override 
   * 3. Manual grade column 
   * This method is responsible for determining what state the field 
   * is in and then updating appropriately.
   * 
   * @param gradeDetail
   *          update grade based on the state of the gradedetail
   * @param overrideIfManualItem -
   *          when true, we only create overrides manual columns, when false we
   *          create attempts on manual columns
   * @param courseId
   * @throws BbSecurityException
   */
  @Override
  public void updateGrade(GradeDetail gradeDetail, boolean overrideIfManualItem, final Id courseId) throws BbSecurityException
  {    
    // The gradebook-wide check runs before the transaction starts.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    try
    {
      final Id gradeableItemId = gradeDetail.getGradableItemId(); 
      final Id courseUserId = gradeDetail.getCourseUserId();
      // Every read and write below runs in one database transaction passed to performTransaction.
      DatabaseTransaction tx = new DatabaseTransaction("updateGrade")
      {
        
        @Override
        public void run(Connection con) throws PersistenceException
        {
          try
          {
            // The item and the old grade are read inside the transaction so the decision uses the
            // rows it is about to change.
            GradableItem item = _gradableItemDAO.loadById(gradeableItemId);
            GradeDetail oldGrade = _gradeDetailDAO.getGradeDetail(gradeableItemId, courseUserId);
            String manualGrade = gradeDetail.getManualGrade();
            boolean isUserCreatedColumn = item.isUserCreatedColumn();
            // Unlike the score-based updateGrade, an override here means only non-empty manual
            // grade text on the stored row.
            boolean isOverridden = oldGrade != null && StringUtil.notEmpty(oldGrade.getManualGrade());
            // Null, empty and "-" all count as a null grade.
            boolean isNullGrade = StringUtil.isEmpty(manualGrade) || manualGrade.equals("-");
 
            // Override when already overridden, when a manual column is to be overridden, or when
            // a non-manual column gets real grade text.
            if (isOverridden || (isUserCreatedColumn && overrideIfManualItem) || (!isUserCreatedColumn && !isNullGrade))
            {
              updateOverride(gradeDetail, oldGrade);
            }
            else if (isNullGrade && isUserCreatedColumn)
            {
              // A null grade on a manual column with no existing override removes its attempt
              // instead of storing anything.
              removeManualAttempt(item, gradeDetail, oldGrade);
            }
            else
            {
              // Only two cases reach here: a manual column with overrideIfManualItem false and
              // real grade text, or a non-manual column with a null grade and no override.
              Id attemptId = _attemptManager.getGradeAttemptId(item, oldGrade);
              AttemptDetail attempt = new AttemptDetail();
              attempt.setId(attemptId);
              Double manualScore = gradeDetail.getManualScore();
              // A missing manual score is stored on the attempt as 0.
              attempt.setScore(manualScore == null ? 0d : manualScore);
              attempt.setGrade(gradeDetail.getManualGrade());
              FormattedText studentComments = gradeDetail.getStudentComments();
              // Student feedback is copied only when present; instructor notes are copied even
              // when null.
              if (studentComments != null)
                attempt.setFeedBackToUser(studentComments);
              attempt.setInstructorNotes(gradeDetail.getInstructorComments());
              attempt.setExempt(false);
              attempt.setOverride(false);        
              _attemptManager.updateAttemptGrade(attempt, gradeDetail.getCourseUserId(), gradeDetail.getGradableItemId(), null);
              // Exemption is applied after the attempt write, through the public updateExemption
              // with its default comment clearing.
              updateExemption(gradeDetail.getCourseUserId(), gradeDetail.getGradableItemId(), gradeDetail.isExempt());
              // The caller's detail is given the grade id that the attempt write left on the
              // attempt.
              gradeDetail.setId(attempt.getGradeId());
            }
          }catch(BbSecurityException be){
            // run can only throw PersistenceException, so security failures leave the transaction
            // as a RuntimeException.
            throw new RuntimeException(be);
          }
        }
      };
      // Persistence and validation failures from the transaction are rethrown as
      // PersistenceRuntimeException.
      ConnectionManager.getDefaultInstance().performTransaction(tx);
    }
    catch (PersistenceException | ValidationException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
    
  private long updateOverride(GradeDetail newGrade, GradeDetail oldGrade) throws BbSecurityException
  {
    // With no old row everything is treated as changed, so all three operations are logged.
    boolean exemptChanged = true;
    boolean instCommentsChanged = true;
    boolean feedbackToUserChanged = true;
    
    if (oldGrade != null)
    {
      exemptChanged = oldGrade.isExempt() != newGrade.isExempt();
      instCommentsChanged = FormattedTextUtil.notEqual(oldGrade.getInstructorComments(), newGrade.getInstructorComments());
      feedbackToUserChanged = FormattedTextUtil.notEqual(oldGrade.getStudentComments(), newGrade.getStudentComments());
    } 
  
    // Goes through the public four-flag updateOverride, so clearCommentsIfRevertOverrides is true
    // and its security check applies.
    return updateOverride (newGrade, exemptChanged, instCommentsChanged, feedbackToUserChanged);
  }
  
  private void removeManualAttempt(GradableItem item, GradeDetail newGrade, GradeDetail oldGrade) throws BbSecurityException
  {
    // The attempt is removed even when there is no old row; the exemption is only synced when an
    // old row exists and its flag differs from the new one.
    Id attemptId = _attemptManager.getGradeAttemptId(item, oldGrade);
    _attemptManager.removeAttempt(attemptId);
    if (oldGrade != null)
    {
      if (oldGrade.isExempt() != newGrade.isExempt())
      {
        updateExemption(newGrade.getCourseUserId(), item.getId(), newGrade.isExempt());
      }
    }
  }  

  /**
   * Get a map of student and instructor comments for a given grade. The map will
   * always return a non-null FormattedText object for both student and instructor
   * comments, but those values may be empty.
   * 
   * @param courseUserId to load comments for
   * @param gradableItemId to load comments for
   * @return map of student and instructor comments
   */
  @Override
  public Map<String, FormattedText> getComments(Id courseUserId, Id gradableItemId) throws BbSecurityException
  {     
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);    
    try
    {         
      // The current Context must exist, since the loaded item and grade are stored on it.
      Context context = ContextManagerFactory.getInstance().getContext();
      GradableItem item = _gradableItemDAO.loadById(gradableItemId);
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradableItemId, courseUserId);
      context.setAttribute(LAST_COMMENTS_GRADABLEITEM, item);
      context.setAttribute(LAST_COMMENTS_GRADEDETAIL, grade);
      
      //  1. if manual grade or exempt... choose from gradedetail notes....
      //  2. choose from attempt based on grade attempt...
      Id attemptId = _attemptManager.getGradeAttemptId(item, grade);      
      FormattedText studentComments = null;
      FormattedText instructorComments = null;
      
      // An override or exemption makes the grade row the source of comments; otherwise the graded
      // attempt is used, but only if it is completed.
      if( null != grade && (null != grade.getManualGrade() || grade.isExempt()) )
      {
        studentComments = grade.getStudentComments();
        instructorComments = grade.getInstructorComments();
      }
      else if( null != attemptId )
      {
        AttemptDetail attempt = _attemptDAO.loadById(attemptId);
        if( AttemptStatus.COMPLETED.equals(attempt.getStatus()) )
        {
          studentComments = attempt.getFeedBackToUser();
          instructorComments = attempt.getInstructorNotes();
        }
      }
      
      // Missing comments become empty FormattedText, so callers never see a null value.
      Map<String, FormattedText> map = new HashMap<String, FormattedText>();
      map.put(INSTRUCTOR_COMMENTS_MAPKEY, 
          (instructorComments != null) ? instructorComments : new FormattedText());
      map.put(STUDENT_COMMENTS_MAPKEY, 
          (studentComments != null) ? studentComments : new FormattedText());
      
      return map;
     }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  @Override
  public long setComments(Id courseUserId, Id gradableItemId, FormattedText studentComments, FormattedText instructorComments,
      boolean studentCommentsChanged, boolean instructorCommentsChanged) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    try
    {
      GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
      GradableItem item = itemMgr.getGradebookItem(gradableItemId);
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradableItemId, courseUserId);
           
      // Without a row, or with a row that has no attempt, no override and no exemption, nothing is
      // written and 0 is returned.
      if(null == grade || (grade.isNoAttemptAndNoOverride() && !grade.isExempt()))
      {
        return 0;
      }
      
      Id attemptId = _attemptManager.getGradeAttemptId(item, grade);
      long historyDate = 0;
      
      // Overridden or exempt grades keep comments on the grade row; the row is persisted even when
      // neither flag is set.
      if( grade.isOverridden() || grade.isExempt() )
      {
        if(studentCommentsChanged) 
          grade.setStudentComments(studentComments);
        if(instructorCommentsChanged) 
          grade.setInstructorComments(instructorComments);
        _gradeDetailDAO.persist(grade);
        
        List<GradeHistoryDAO.OperationType> operationType = new ArrayList<GradeHistoryDAO.OperationType>();
        if(instructorCommentsChanged) operationType.add(GradeHistoryDAO.OperationType.NOTE_MODIFIED);
        if(studentCommentsChanged) operationType.add(GradeHistoryDAO.OperationType.COMMENT_MODIFIED);
        
        // History is written only when a flag is set, and its return value becomes the result.
        if (instructorCommentsChanged || studentCommentsChanged)
          historyDate = logGradeChange(grade.getId(), operationType.toArray(new GradeHistoryDAO.OperationType[operationType.size()]));
      }
      else if( null != attemptId )
      {
        // Comments on an attempt are only editable once it is completed; any other status leaves
        // the result at 0.
        AttemptDetail attempt = _attemptDAO.loadById(attemptId);
        if( AttemptStatus.COMPLETED.equals(attempt.getStatus()) )
        {
          // If attempt based column and group attempt, check to see if override to pull over files. 
          if (attempt.isGroupAttempt() && !attempt.isOverride())
          {
            // A group attempt that is not yet overridden is marked overridden and the group's
            // files are copied to this attempt before its feedback is edited.
            attempt.setOverride(true);
            GradebookPrivateDocumentStoreUtil.copyGroupAttemptFilesToAttempt(attempt.getGroupAttemptId(), null, attempt.getId(), null);
          }
          
          if(studentCommentsChanged) 
          {  
            attempt.setFeedBackToUser(studentComments);
            // Setting student feedback also makes it public to the student.
            attempt.setPublicFeedbackToUser(true);
          }
          if(instructorCommentsChanged) 
          {
            attempt.setInstructorNotes(instructorComments);
          }
          _attemptDAO.persist(attempt);
          
          List<GradeHistoryDAO.OperationType> operationType = new ArrayList<GradeHistoryDAO.OperationType>();
          if(instructorCommentsChanged) operationType.add(GradeHistoryDAO.OperationType.NOTE_MODIFIED);
          if(studentCommentsChanged) operationType.add(GradeHistoryDAO.OperationType.COMMENT_MODIFIED);
          
          // The attempt change is logged through the attempt manager, whose return value becomes
          // the result.
          if (instructorCommentsChanged || studentCommentsChanged)
            historyDate = _attemptManager.logAttemptChange(attempt, null, operationType.toArray(new GradeHistoryDAO.OperationType[operationType.size()]));
        }
      }    
      
      return historyDate;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    } 
  }


  @Override
  public GradeWithAttemptScore getCourseGrade(final Id courseId, Id studentId) throws BbSecurityException
  {
    return getCourseGrade(courseId, studentId, false);
  }
      
  @Override
  public GradeWithAttemptScore getCourseGrade(final Id courseId, Id studentId, boolean feedback) throws BbSecurityException
  {
    GradeWithAttemptScore grade = null;
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // A null course or student id skips the lookup and returns null.
    if(courseId != null && studentId != null)
    {
      try
      {
        BookDataRequest req = new BookDataRequest(courseId);
        req.setStudentId(studentId);
        // The feedback flag is passed as the request's grades-only setting.
        req.setForGradesOnly(feedback);
        GradebookManagerImpl bookMgr = new GradebookManagerImpl(_securityCheck);
        BookData studentData = bookMgr.getBookDataForStudent(req);
        
        // No public item in the gradebook settings, or an item absent from the loaded data, gives
        // null.
        Id publicItemId = studentData.getGradebookSettings().getPublicItemId();
        if(publicItemId == null)
        {
          grade = null;
        }
        else
        {
          GradableItem publicItem = studentData.getItem(publicItemId);
          if (publicItem == null)
          {
            grade = null;
          }          
          else
          {
            // The student id is run through CourseUserInformation.fixDataType before being used as
            // the lookup key.
            studentId = CourseUserInformation.fixDataType(studentId);
            grade = studentData.get(studentId, publicItemId);
            if (grade != null)
            {
              grade.setGradableItem(publicItem);
              // The item is attached to the grade first, then its grading schema is loaded.
              publicItem.loadGradingSchema();
            }
          }
        }        
      }
      catch(GradebookException | PersistenceRuntimeException | BbSecurityException e)
      {
        // Every caught exception, GradebookException included, is wrapped in a new
        // GradebookException.
        throw new GradebookException(e);
      } 
    }
    return grade;
  }

  @Override
  public void addAllAsAttendee(Id gradableItemId, Id groupId)
  {
    try
    {
      GradeAttendanceDAO.get().addAllAsAttendee(gradableItemId, groupId);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  @Override
  public void addAllAsAttendee(String linkRefId, Id groupId)
  {
    try
    {
      // The link reference id is resolved within the group; when no item matches, nothing is done.
      Id gradableItemId = GradableItemDAO.get().getIdFromGroupAndLinkRefId(groupId, linkRefId);
      if( null != gradableItemId )
      {
        GradeAttendanceDAO.get().addAllAsAttendee(gradableItemId, groupId);
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  @Override
  public void syncAttendanceWithGroups(Id gradableItemId, Collection<Id> groupIds)
  {
    try
    {
      GradeAttendanceDAO.get().syncAttendanceWithGroups(gradableItemId, groupIds);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  @Override
  public void syncAttendanceWithGroup(Id gradableItemId, Id groupId)
  {
    try
    {
      GradeAttendanceDAO.get().syncAttendanceWithGroup(gradableItemId, groupId);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  @Override
  public void syncAttendanceWithGroup(String linkRefId, Id groupId)
  {
    try
    {
      // Same resolution as addAllAsAttendee: an unmatched link reference id is silently ignored.
      Id gradableItemId = GradableItemDAO.get().getIdFromGroupAndLinkRefId(groupId, linkRefId);
      if( null != gradableItemId )
      {
        GradeAttendanceDAO.get().syncAttendanceWithGroup(gradableItemId, groupId);
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Recalculates the calculated grades of the given course member if they need an update.
   */
  @Override
  public boolean refreshCalculatedGrades(Id courseId, Id courseMemberId)
  {
    // Nothing is recomputed, and false returned, unless the DAO reports that this member needs an
    // update.
    if(CalculatedGradeDAO.get().isNeedsUpdate(courseId, courseMemberId))
    {
      // The book version is read before any grade data is loaded and is stored with the computed
      // grades.
      long version = BookVersionDAO.get().getBookVersion();
      BookData bookData = new GradebookManagerImpl(false).getBookDataForCalculation(courseId);
      // Only this member's grades and attempt statuses are put into the course-wide calculation
      // data.
      List<GradeWithAttemptScore> grades = _gradeDAO.getStudentGrades(courseMemberId, false, false) ;
      bookData.setCourseUserInformation(courseMemberId);
      bookData.setGradeWithAttemptScore(grades);
      bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, courseMemberId));
      bookData.runCumulativeGrading();
      CalculatedGradeDAO.get().persistComputedGrades(courseMemberId, bookData.getComputedGrades(), version);
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean refreshCalculatedGrades(Id courseId)
  {
    // An empty list means nothing is computed and false is returned.
    List<Id> idsOfStudentThatNeedRefresh = CalculatedGradeDAO.get().getIdsOfStudentsThatNeedUpdate(courseId);
    if (!idsOfStudentThatNeedRefresh.isEmpty())
    {
      List<CourseUserInformation> courseUsers = new ArrayList<CourseUserInformation>(idsOfStudentThatNeedRefresh.size());
      for (Id studentId : idsOfStudentThatNeedRefresh)
      {
        // Entries are built from ids alone, which is all the calculation and the filter below use.
        courseUsers.add(new CourseUserInformation(studentId));
      }
      // As in the single-member variant, the version is captured before the data is loaded.
      long version = BookVersionDAO.get().getBookVersion();
      BookData bookData = new GradebookManagerImpl(false).getBookDataForCalculation(courseId);
      List<GradeWithAttemptScore> grades = _gradeDAO.getGradesForCalculatedGradesRefresh(courseId);
      bookData.setGradeWithAttemptScore(grades);
      bookData.setCourseUserInformation(courseUsers);

      // Example: 3 students needing a refresh cost 3 per-user status queries merged into one map;
      // 10 or more use a single course-wide query.
      if (courseUsers.size() < 10)
      {
        // very small number of students need a refresh. Get the attempt status for the ones that need a refresh
        Map<Id, AttemptStatus> attemptStatuses = new HashMap<Id, AttemptStatus>();
        for (CourseUserInformation user : courseUsers)
        {
          attemptStatuses.putAll(_gradeDAO.getAttemptStatus(courseId, user.getId())); 
        }
        bookData.setAttemptStatus(attemptStatuses);
      }
      else
      {
        // a lot of students need a refresh. Get the status of all the attempts for the course
        // Pass 0L so the method doesn't look at the user version. we want everything that
        // got inserted since the last bookversion was grabbed
        bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, 0L));
      }
      
      // Cumulative grading runs over the whole loaded data set; persistComputedGrades then keeps
      // only the targeted students.
      bookData.runCumulativeGrading();
      persistComputedGrades(courseUsers, bookData.getComputedGrades(), version);
      return true;
    }
    else
    {
      return false;
    }
  }

  private void persistComputedGrades(List<CourseUserInformation> users, Collection<GradeWithAttemptScore> computedGrades, long version)
  {
    // It appears that we always get results for more users than we need
    // from the BookData. Filter out all the data not for users we care about
    // get a set of course user ids
    Set<Id> idsOfStudentsToRefresh = new HashSet<Id>();
    // Ids of the students being refreshed, used as the filter for the computed grades.
    for (CourseUserInformation courseUser : users)
    {
      idsOfStudentsToRefresh.add(courseUser.getId());
    }

    // Convert the computedGrades collection into a map of Id -> Grade 
    // this will filter out everything except the student that is targeted 
    // by this refresh
    Map<String, GradeWithAttemptScore> mapOfCourseUserIdGradableItemIdToGrade = new HashMap<String, GradeWithAttemptScore>();
    for (GradeWithAttemptScore gradeToCompute : computedGrades)
    {
      Id courseUserId = gradeToCompute.getCourseUserId();
      Id gradableItemId = gradeToCompute.getGradableItemId();
      
      if (idsOfStudentsToRefresh.contains(courseUserId))
      {
        // Key is the course user id followed by the item id in external form; a later grade with
        // the same pair replaces an earlier one.
        mapOfCourseUserIdGradableItemIdToGrade.put(courseUserId.toExternalString() + gradableItemId.toExternalString(), gradeToCompute);
      }
    }
    // Persist all of the computed grades. 
    CalculatedGradeDAO.get().persistComputedGrades(users, mapOfCourseUserIdGradableItemIdToGrade.values(), version);   
  }


  @Override
  public boolean canOverrideGrade(GradeDetail gradeDetail)
  {
    // With no detail there is nothing that blocks an override, so true is returned.
    if (null==gradeDetail)
    {
      return true;
    } 
    GradableItem item = gradeDetail.getGradableItem();
    // The detail must have its gradable item loaded; columns that hide attempts can never be
    // overridden.
    if(item.isHideAttempt())
    {
      return false;
    }
    
    // if it isn't delegated then it can be overridden
    if(!item.isDelegatedGrading())
    {
      return true;
    }
    
    // if the student isn't waiting on feedback from the grader then we need the reconcile grades entitlement to override
    if(!gradeDetail.isGradingRequired())
    {
      return GradebookSecurityUtil.userCanReconcileGrades();
    }
    
    // delegated grading that still requires grading cannot be overridden
    return false;
  }
  

  @Override
  public GradeDetail  getGradeDetailById(Id gradeDetailId)
  {
    GradeDetailDAO gradeDAO = GradeDetailDAO.get(); 
    GradeDetail grade = null;
    try
    {
      // A missing row is logged at debug level and null is returned instead of throwing.
      grade = gradeDAO.loadById(gradeDetailId);
    }
    catch(KeyNotFoundException knfe)
    {
      LogServiceFactory.getInstance().logDebug("Unable to load gradable detail by Id, Id=" + gradeDetailId ,knfe);
    }
    return grade;
  }
  
  @Override
  public boolean isRevertLastOverride(String gradeStr)
  {
    // Example: "" and "   " return true, "-" returns true, " - " returns false because "-" is
    // compared without trimming, and null returns false.
    return (gradeStr!= null &&( gradeStr.trim().length() == 0 || "-".equals(gradeStr)));
  }  
  
  @Override
  public long postPendingGradeDetailsForGivenColumn(Id gradableItemId)
  {

    GradeDetailDAO gradeDAO = GradeDetailDAO.get(); 
    List<GradeDetail> gradeList = gradeDAO.getGradeDetails(gradableItemId);
    long count = 0;
    // The count covers only rows that actually had a pending grade or score posted.
    for (GradeDetail gd: gradeList)
    {
      if (postGradeDetailIfOverriddenAndPending(gd))
      {
        count++;
      }
    }
    return count;
  }

  @Override
  public boolean postGradeDetailIfOverriddenAndPending(GradeDetail gradeDetail)
  {
    // A row qualifies when either pending value is set; both are then copied, so a pending grade
    // "A" with no pending score leaves the manual score null.
    if(null != gradeDetail && (gradeDetail.getPendingManualGrade() != null || gradeDetail.getPendingManualScore() != null))
    {
      gradeDetail.setManualGrade(gradeDetail.getPendingManualGrade());
      gradeDetail.setManualScore(gradeDetail.getPendingManualScore());
      gradeDetail.setPendingManualGrade(null);
      gradeDetail.setPendingManualScore(null);
      // The row is persisted with all change flags false, then a GRADE_MODIFIED history entry is
      // written.
      GradeDetailDAO.get().persistGrade(gradeDetail, false, false, false);
      
      logGradeChange(gradeDetail.getId(), GradeHistoryDAO.OperationType.GRADE_MODIFIED);
      return true;
    }
    return false;
  }
}
