package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.gradebook.impl.AttemptReceipt;
import blackboard.data.gradebook.impl.AttemptReceiptFile;
import blackboard.data.gradebook.impl.AttemptReceiptUser;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbUtil;
import blackboard.db.MaxResultLimitedSql;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.gradebook2.AttemptDTO;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptInfo;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttemptDAO extends SimpleDAO<AttemptDetail>
{

  private static HashMap<AttemptManager.AttemptSelectionOption, String> ATTEMPT_TYPE_MAP;

  private static DbObjectMap ONLY_GRADE;


  /**
   * Default constructor
   */
  private AttemptDAO()
  {
    super(AttemptDetail.class, "Grade");
  }//AttemptDAO()


  /**
   * Get an instance of this DAO
   * @return AttemptDAO
   */
  public static AttemptDAO get()
  {
    return new AttemptDAO();
  }//get()


  /**
   * Return a DAO support that retrieves only the grade and not the feedback and notes.
   * @return
   */
  private synchronized DAOSupport<AttemptDetail> getOnlyGradeDAOSupport()
  {
    if(ONLY_GRADE == null)
    {
      DbObjectMap map = (DbObjectMap)getDAOSupport().getMap().clone();
      map.removeMapping("instructorNotes");
      map.removeMapping("feedbackToUser");

      ONLY_GRADE = map;
    }

    return new DAOSupport<>(ONLY_GRADE);
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(AttemptDetail.class);
  }//getMap()


  @Override
  public void persist(AttemptDetail attemptDetail)
  {
    Id oldAttemptId = attemptDetail.getId();
    super.persist(attemptDetail);
    if (Id.isNewObject(oldAttemptId, attemptDetail.getId()))
    {
      GradeEventManager.Factory.getInstance().registerNewAttemptSaved(attemptDetail);
    }
  }//persist


  /**
   * Save the attempt.  This can either be a grade for an existing attempt or a grade for a new attempt
   * depending on what's passed in.
   * @param attempt
   * @param eventKey
   * @param exemptChanged
   * @param notesChanged
   * @param commentsChanged
   * @param gradedRubric
   * @param lastViewedTime
   * @return The date the history entry was created. Zero if no entry was created.
   */
  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey, boolean exemptChanged,
                                                boolean notesChanged, boolean commentsChanged, Calendar lastViewedTime,
                                                CoreGradedRubricRequest gradedRubric, boolean contextUserIsGrader,
                                                boolean gradeChanged)
  {
    return persistAttemptGradeWithHistoryLog(attempt, eventKey, exemptChanged, notesChanged, commentsChanged,
                                             lastViewedTime, gradedRubric, contextUserIsGrader, gradeChanged, false);
  }

  /**
   * Save the attempt.  This can either be a grade for an existing attempt or a grade for a new attempt
   * depending on what's passed in.
   * @param attempt
   * @param eventKey
   * @param exemptChanged
   * @param notesChanged
   * @param commentsChanged
   * @param gradedRubric
   * @param lastViewedTime
   * @param trustAttemptStatus
   * @return The date the history entry was created. Zero if no entry was created.
   */
  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey, boolean exemptChanged,
                                                boolean notesChanged, boolean commentsChanged, Calendar lastViewedTime,
                                                CoreGradedRubricRequest gradedRubric, boolean contextUserIsGrader,
                                                boolean gradeChanged, boolean trustAttemptStatus)
  {
    if("revert_to_grp_grade".equals(eventKey))
    {
      gradedRubric = RubricExtractionHelper.Factory.getInstance()
            .createGradedRubricRequestForGroupAttemptId(attempt.getGradebookItem().getId(), 
                                                        attempt.getGroupAttemptId());
    }
    long historyDate = persistAttemptGradeHelper(attempt, exemptChanged, notesChanged, commentsChanged, lastViewedTime,
                                                 gradedRubric, trustAttemptStatus, contextUserIsGrader, eventKey,
                                                 gradeChanged, false);
    return historyDate;
  }//persistAttemptGrade()


  /**
   * A partial persist that just saves that an attempt is in progress. Used when an attempt is created and
   * grading isn't done, but need to capture that an attempt is in progress.
   * @param attempt
   */
  public void persistAttemptInProgress(AttemptDetail attempt)
  {
    persistAttemptGradeHelper(attempt, false, false, false, null, null, true, false, null, false, false);
  }//persistAttemptInProgress()


  /**
   * Specific call for posting a grade.  This is done because this bypasses a lot of other handling
   */
  public void persistAttemptPosted(AttemptDetail attempt)
  {
    AttemptDAO.get().persistAttemptGradeHelper(attempt,false, false, false, null, null, true, true, null, true,
                                               true);
  }//persistAttemptPosted


  /**
   * This method will persist the supplied attempt to the DB
   * @param attempt
   * @param exemptChanged
   * @param notesChanged
   * @param commentsChanged
   * @param trustAttemptStatus
   * @return The date the history entry was created. Zero if no entry was created.
   * @depreciated use {@link #persistAttemptGradeHelper(blackboard.platform.gradebook2.AttemptDetail, boolean, boolean, boolean, java.util.Calendar, blackboard.platform.rubric.CoreGradedRubricRequest, boolean, boolean, java.lang.String, boolean, boolean)}
   */
  @Deprecated
  public long persistAttemptGradeHelper(AttemptDetail attempt, boolean exemptChanged, boolean notesChanged,
                                        boolean commentsChanged, Calendar lastViewedTime,
                                        CoreGradedRubricRequest gradedRubric, boolean trustAttemptStatus,
                                        boolean contextUserIsGrader, String eventKey, boolean gradeChanged)
  {
    return persistAttemptGradeHelper(attempt, exemptChanged, notesChanged, commentsChanged, lastViewedTime,
                                     gradedRubric, trustAttemptStatus, contextUserIsGrader, eventKey, gradeChanged,
                                     false);  
  }

  /**
   * This method will persist the supplied attempt to the DB
   * @param attempt
   * @param exemptChanged
   * @param notesChanged
   * @param commentsChanged
   * @param trustAttemptStatus
   * @return The date the history entry was created. Zero if no entry was created.
   */
  public long persistAttemptGradeHelper(AttemptDetail attempt, boolean exemptChanged, boolean notesChanged,
                                        boolean commentsChanged, Calendar lastViewedTime,
                                        CoreGradedRubricRequest gradedRubric, boolean trustAttemptStatus,
                                        boolean contextUserIsGrader, String eventKey, boolean gradeChanged,
                                        boolean postingGrade)
  {
    //context information
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id userId = null;
    String ip = null;
    if(ctx != null)
    {
      userId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }

    Id oldAttemptId = attempt.getId();

    //Determine whether the group attempt files need to be copied to this attempt after saving
    boolean needsCopyOfGroupAttemptFiles = false;
    if(attempt.isGroupAttempt() && attempt.isOverride())
    {
      // The group files are copied only when this save first turns the attempt into an override: a
      // new attempt, or one that is not yet an override in the DB. The check reads the stored
      // override flag, so it has to run before the attempt is persisted below.
      needsCopyOfGroupAttemptFiles = (!Id.isValid(attempt.getId()) || !isAttemptOverride(attempt.getId()));
    }

    attempt.setPublicFeedbackToUser(true);

    //set the progress status for the added grade
    String textInput = attempt.getGrade();
    boolean attemptCleared = false;
    // Unless trustAttemptStatus is set, the status comes from the grade text. Any text other than
    // "-" or "" marks the attempt COMPLETED. "-" or "" clears it to NEEDS_GRADING with a score of
    // 0 and an empty grade.
    if(!trustAttemptStatus)
    {
      if(!"-".equals(textInput) && !"".equals(textInput))
        attempt.setStatus(AttemptStatus.COMPLETED);
      else
      {
        //Grade that indicates a clear out.
        attempt.setStatus(AttemptStatus.NEEDS_GRADING);
        attempt.setScore(0);

        //Mark the grade as changed if the column has a grade, but the input 
        //that came in is blank.  (We check for by "" because it might be '0')
        if(!"".equals(textInput))
          gradeChanged = true;

        attempt.setGrade("");
        attemptCleared = true;
      }
    }//if not trust attempt status

    //Only write the columns that are to be saved
    DbObjectMap map = (DbObjectMap)getDAOSupport().getMap().clone();
    if(null == attempt.getGroupAttemptId())
    {
      map.removeMapping("groupAttemptId");
    }
    if(!exemptChanged)
    {
      map.removeMapping("exempt");
    }
    if(!notesChanged)
    {
      map.removeMapping("instructorNotes");

      // When posting, the notes still count as changed for the history log if the attempt has any,
      // even though the column itself is not written.
      if(postingGrade)
        notesChanged = StringUtil.notEmpty(attempt.getInstructorNotes());
    }
    else if(StringUtil.isEmptyEx(attempt.getInstructorNotes()))
    {
      attempt.setInstructorNotes(new FormattedText("", FormattedText.Type.HTML));
    }
    if(!commentsChanged)
    {
      map.removeMapping("feedbackToUser");

      if(postingGrade)
        commentsChanged = StringUtil.notEmpty(attempt.getFeedBackToUser());
    }
    else if(StringUtil.isEmptyEx(attempt.getFeedBackToUser()))
    {
      attempt.setFeedBackToUser(new FormattedText("", FormattedText.Type.HTML));
    }

    GradableItem gradableItem = attempt.getGradebookItem();

    boolean isAnonymous = false;
    boolean isDelegated = false;
    boolean isReconciled = true;
    Id delegatedGradingStagedRowId = null;
    AttemptStagedGrading stagedHolder = null;

    if(gradableItem != null)
    {
      isAnonymous = gradableItem.isAnonymousGrading();
      isDelegated = gradableItem.isDelegatedGrading();

      if(isDelegated)
      {
        ReconciliationMode reconMode = attempt.getReconciliationMode();
        if(reconMode == null)
          isReconciled = false;
        else
        {
          if(!GradebookSecurityUtil.userCanReconcileGrades())
            throw new PersistenceRuntimeException("Attempted to save a reconciled grade without the reconciled-grades " +
                                                  "entitlement");

          if(attemptCleared)
          {
            attempt.setReconciliationMode(null);
            // Clearing a reconciled grade also drops override, so the attempt goes back to the
            // delegated graders.
            attempt.setOverride(false);//return out of override if grade is cleared to ensure delegates can grade again
          }
        }
      }//if delegated

      // With anonymous grading, or with delegated grading before reconciliation, the graded values
      // are taken off the attempt into a staged row before the save. The attempt row therefore
      // keeps its previous values, and the new grade lives only in the staged row.
      if(isAnonymous || (isDelegated && !isReconciled))
      {
        stagedHolder = new AttemptStagedGrading();
        stagedHolder.stealAttemptValues(attempt);
      }//if anon or delegated
      else
        attempt.setGradedAnonymously(false); //not anon and not delegated ;)
    }//if gradableItem not null


    //Save the grade now
    new DAOSupport<>(map).persist(attempt, new InsertProcedureQuery(map, attempt));

    //Now that the attempt values are in place and saved, put the staged old values back in place
    if(stagedHolder != null)
    {
      // The stolen values are put back on the in-memory attempt after the save, so later steps
      // (rubric score, history log) see the grade that was entered, not the one stored on the
      // attempt row.
      stagedHolder.restoreStolenValues(attempt);

      //Set the appropriate staged attempt id
      stagedHolder.setRelatedAttemptId(attempt.getId());

      if(isDelegated && !isReconciled)
      {
        // Only a valid context user who is the grader gets their own staged row updated. Any other
        // saver of a NEEDS_GRADING or NEEDS_MORE_GRADING attempt instead makes sure every
        // delegated grader has a staged row.
        if(contextUserIsGrader && Id.isValid(userId))
        {
          //Find a staged grading row for this grader
          AttemptStagedGrading stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(attempt.getId(), userId);

          //if it doesn't exist, create a first generation one & save
          if(stagedRow == null)
            stagedRow = prepareNeedsGradingStagedRow(attempt.getId(), userId);

          //Use the existing row in the attempt holder (pk1, graded_date, etc. will be retained)
          stagedHolder.setFromExistingRow(stagedRow);
          stagedHolder.updateGradedDates();

          //IMPORTANT!!!
          //When saving a delegate item while anonymity is in effect we need to specifically set
          //graded anonymously so the delegate saved gradegrid is able to show grades just
          //saved anonymously
          if(isAnonymous)
            stagedHolder.setGradedAnonymously(true);

          AttemptStagedGradingDAO.get().persist(stagedHolder);

          // This id marks the save as a delegate's grade. It turns the history event into a
          // delegate event and is passed on when the group files are copied.
          delegatedGradingStagedRowId = stagedHolder.getId();

          //CHECK FOR THE START OF RECONCILIATION
          handlePotentialStartOfReconciliation(attempt, gradableItem);
        }
        else
        {
          //Check to see if the current user is not a delegate and the attempt requires grading
          //(or needs more grading), and only then add a staged grading row for each delegate.
          AttemptStatus attemptStatus = attempt.getStatus();
          if(attemptStatus.equals(AttemptStatus.NEEDS_GRADING) ||
             attemptStatus.equals(AttemptStatus.NEEDS_MORE_GRADING))
          {
            createStagedGradingRowsForAttempt(attempt.getId(), attempt.getGradeId(), gradableItem.getId());
          }
        }
      }//if delegated and not reconciled
      else if(isAnonymous)
      {
        //retrieve anon row so it can be updated to pending anon
        AttemptStagedGrading anonRow = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(attempt.getId());

        //use the row retrieved in the attempt holder
        stagedHolder.setFromExistingRow(anonRow);
        stagedHolder.updateGradedDates();

        //set pending anon with this grading!!!
        stagedHolder.setPendingAnonymous(true);

        //need to do this to make sure the gradegrid for anonymous shows it correctly for the grader
        stagedHolder.setGradedAnonymously(true);

        AttemptStagedGradingDAO.get().persist(stagedHolder);
      }
      else //we should never come here
      {
        LogServiceFactory.getInstance().logError("Should never get here: !anon && !(isDelegated && !isReconciled) ? " +
                                                 "- not saving the staged grade - lost.");
      }
    }//if staged holder not null

    //save the rubric grades if appropriate (and delete existing ones if the grade was cleared)
    //If this is a group attempt and override is false, save the grade against the group attempt id
    Id attemptId = attempt.getGroupAttemptId();
    // For a group attempt that is not an override, rubric data belongs to the group attempt id.
    // Otherwise it belongs to the attempt's own id.
    if(!Id.isValid(attemptId) || attempt.isOverride())
      attemptId = attempt.getId();
    Id rubricEvalId = null;
    if(attemptCleared)
    {
      try
      {
        RubricExtractionHelper.Factory.getInstance().deleteBaseAssociationEntityByEntityObjectId(attemptId);
      }
      catch(PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Failed to delete rubric evaluation", e);
      }
    }//if cleared
    else if(gradedRubric != null)
    {
      Id evaluationEntityId = null;

      // A staged save evaluates the rubric against the staged row, so the draft grade and the
      // rubric stay together until de-anonymization or reconciliation.
      if(!attempt.isGroupAttempt() || attempt.isOverride() ||
        "revert_to_grp_grade".equals(eventKey))
      {
        if (stagedHolder != null)
        {
          evaluationEntityId = stagedHolder.getId();
        }
        else
        {
          evaluationEntityId = attemptId;
        }
      }
      else if(Id.isValid(attempt.getGroupAttemptStagedId()))
        evaluationEntityId = attempt.getGroupAttemptStagedId();
      else
        evaluationEntityId = attempt.getGroupAttemptId();

      rubricEvalId = RubricExtractionHelper.Factory.getInstance().
        persistRubricEvaluation(gradedRubric, new Float(attempt.getScore()), evaluationEntityId);
    }//if grade saved



    //Make sure the stat aggregation table is updated
    updateGrade(attempt.getId());

    //If that was a final grade, reset the interactive viewed/modified status
    AttemptStatus attemptStatus = attempt.getStatus();
    if(attemptStatus.equals(AttemptStatus.COMPLETED))
    {
      AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
          public Object run()
          {
            InteractiveActivityManagerFactory.getInstance().resetActivityCounts(attempt.getId(), lastViewedTime);
            return null;
          }
        });
    }

    //copy the group attempt files in
    if(needsCopyOfGroupAttemptFiles)
    {
      GradebookPrivateDocumentStoreUtil.copyGroupAttemptFilesToAttempt(attempt.getGroupAttemptId(),
                                                                       attempt.getGroupAttemptStagedId(),
                                                                       attempt.getId(), 
                                                                       delegatedGradingStagedRowId);
    }

    //Log the grade entry (unless the attempt is still in progress)
    long historyDate = 0l;
    // Attempts still in progress get no history entry, and historyDate stays 0.
    if(!attemptStatus.equals(AttemptStatus.IN_PROGRESS) && !attemptStatus.equals(AttemptStatus.IN_MORE_PROGRESS))
    {
      if(eventKey == null)
        eventKey = "";

      if(Id.isValid(delegatedGradingStagedRowId))
        eventKey = GradeHistoryEntry.convertEventToDelegateEvent(eventKey);

      historyDate = GradeHistoryDAO.get().logAttemptChange(attempt, delegatedGradingStagedRowId, ip, userId, rubricEvalId,
                  eventKey, GradeHistoryDAO.OperationType.PERSISTED,
                  gradeChanged ? GradeHistoryDAO.OperationType.GRADE_MODIFIED : GradeHistoryDAO.OperationType.PERSISTED,
                  commentsChanged ? GradeHistoryDAO.OperationType.COMMENT_MODIFIED : GradeHistoryDAO.OperationType.PERSISTED,
                  notesChanged ? GradeHistoryDAO.OperationType.NOTE_MODIFIED : GradeHistoryDAO.OperationType.PERSISTED,
                  exemptChanged ? GradeHistoryDAO.OperationType.EXEMPTED : GradeHistoryDAO.OperationType.PERSISTED,
                  isAnonymous ? GradeHistoryDAO.OperationType.GRADED_ANONYMOUSLY : GradeHistoryDAO.OperationType.PERSISTED,
                  (isDelegated && !isReconciled) ? GradeHistoryDAO.OperationType.DELEGATED_GRADER : GradeHistoryDAO.OperationType.PERSISTED
      );
    }

    //A completed grade on a non-delegated item, or a reconciled grade on a delegated item
    if(attemptStatus.equals(AttemptStatus.COMPLETED)
            && (!isDelegated ||
                (isDelegated && "reconcile_grade".equals(eventKey))))
    {
      // De-anonymization is skipped for group attempts.
      if(!Id.isValid(attempt.getGroupAttemptId()))
      {
        try
        {
          //Un-anonymize item if all grades are now posted
          GradebookManagerFactory.getInstanceWithoutSecurityCheck().deanonymizeItemIfReleasable(gradableItem, true);
        }
        catch(BbSecurityException e)
        {
          LogServiceFactory.getInstance().logError("Failed to deanonymize item", e);
        }
      }

      //NEEDS_RECONCILING ==> COMPLETED - so send/cancel needs reconciling notif if appropriate
      if(isDelegated && isReconciled)
        handlePotentialEndOfReconciliation(gradableItem);
    }

    //Delete the cached item stats for the grade
    CachedItemStatDAO.get().deleteByGradeId(attempt.getGradeId());

    if (Id.isNewObject(oldAttemptId, attempt.getId()))
    {
      GradeEventManager.Factory.getInstance().registerNewAttemptSaved(attempt);
    }

    // A grade auto-posts once this attempt is completed, or if any attempt for the grade has
    // already been posted.
    boolean doPostAllReadyToPostAttempts =
      (AttemptStatus.COMPLETED.equals(attempt.getStatus()) || (0l < countAttemptsPostedForGrade(attempt.getGradeId())));
    if (doPostAllReadyToPostAttempts)
    {
      // grade now auto-posts
      GradebookManagerFactory.getInstance().postAttemptGradeForGrade(attempt.getGradeId());
    }
    

    return historyDate;
  }//persistAttemptGrade()


  /**
   * This method will persist the supplied Attempt Receipt to the DB
   * @param attemptDetail
   * @throws blackboard.persist.PersistenceRuntimeException
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  public void persistAttemptReceipt(AttemptDetail attemptDetail)
                                           throws PersistenceRuntimeException,
                                                  KeyNotFoundException,
                                                  PersistenceException
  {
    GradeDetail gradeDetail =
      GradeDetailDAO.get().loadById(attemptDetail.getGradeId());
    CourseMembership cm =
      CourseMembershipDbLoader.Default.getInstance().loadById(gradeDetail.getCourseUserId());

    AttemptReceipt attemptReceipt =
      new AttemptReceipt(attemptDetail, gradeDetail.getGradableItem());
    
    //builds an attempt receipt user object
    CourseUserInformation courseUserInfo = CourseUserInformationDAO.get().getStudent(cm.getId());
    AttemptReceiptUser attemptReceiptUser = new AttemptReceiptUser(cm.getUserId(),courseUserInfo);
		attemptReceipt.setAttemptReceiptUsers(attemptReceiptUser);

    // persist any attempt files
		List<AttemptFile> attemptFiles =
		                AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptDetail.getId());

		if(attemptFiles != null)
		{
      List<AttemptReceiptFile> attemptReceiptFiles  = new ArrayList();
			for(AttemptFile attemptFile: attemptFiles)
			{
        AttemptReceiptFile attemptReceiptFile = new AttemptReceiptFile(attemptFile);
        attemptReceiptFiles.add(attemptReceiptFile);
			}//for
    	attemptReceipt.setAttemptReceiptFiles(attemptReceiptFiles);
		}

    AttemptReceiptDAO.get().persist(attemptReceipt);
  }//persistAttemptReceipt


  public void persistGroupAttemptReceipt(GroupAttempt groupAttempt)
                                           throws PersistenceRuntimeException,
                                                  KeyNotFoundException,
                                                  PersistenceException
  {
    GradableItem gradableItem =
      GradableItemDAO.get().loadById(groupAttempt.getGradableItemId());

    AttemptReceipt attemptReceipt =
      new AttemptReceipt(groupAttempt, gradableItem);

    //builds attempt receipt user objects
    List<AttemptReceiptUser> attemptReceiptUsers = new ArrayList();
    Collection<AttemptDetail> attempts =  AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());

    Id submitterId =  groupAttempt.getUserId();

    CourseUserInformationDAO courseUserInformationDAO = CourseUserInformationDAO.get();
    for(AttemptDetail attemptDetail : attempts)
    {
      GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attemptDetail.getGradeId());
      CourseMembership cm = CourseEnrollmentManagerFactory.getInstance().loadById(gradeDetail.getCourseUserId());

      //builds attempt receipt user object
      CourseUserInformation courseUserInfo = courseUserInformationDAO.getStudent(cm.getId());
      Id userId = cm.getUserId();
      attemptReceiptUsers.add(new AttemptReceiptUser(userId,courseUserInfo, cm.getUserId().equals(submitterId)));
    }
    attemptReceipt.setAttemptReceiptUsers(attemptReceiptUsers);

    List<GroupAttemptFile> groupAttemptFiles =
                    GroupAttemptFileDAO.get().loadByGroupAttemptId(groupAttempt.getId());

    List<AttemptReceiptFile> attemptReceiptFiles = new ArrayList();

    if(groupAttemptFiles != null)
    {
      for(GroupAttemptFile groupAttemptFile : groupAttemptFiles)
      {
        AttemptReceiptFile attemptReceiptFile = new AttemptReceiptFile(groupAttemptFile);
        attemptReceiptFiles.add(attemptReceiptFile);
      }//for
    }
    attemptReceipt.setAttemptReceiptFiles(attemptReceiptFiles);

    AttemptReceiptDAO.get().persist(attemptReceipt);

  }//persistGroupAttemptReceipt


  /**
   * If all attempts are completed for the item, cancel the "needs reconciling" notification if appropriate
   * @param gradableItem
   */
  private void handlePotentialEndOfReconciliation(GradableItem gradableItem)
  {
    long outstandingReconciliations = countOutstandingAttemptsNeedingReconciliation(gradableItem.getId(), gradableItem.isAnonymousGrading());

    if(outstandingReconciliations == 0)
    {
      //Remove needs reconciling notification
      GradebookManagerFactory.getInstanceWithoutSecurityCheck().deleteNeedsReconciliationNotification(gradableItem);
    }
  }//handlePotentialEndOfReconciliation()


  public long countOutstandingAttemptsNeedingReconciliation(Id gradableItemId, boolean isAnonymous)
  {
    //Get the count of attempts needing reconciliation
    String queryKey = "gradebook2/gradebook/gradebook.count_attempts_needing_reconciliation" + (isAnonymous ? "_anon" : "");
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryKey);
    query.setValue("gradableItemId", gradableItemId);
    long outstandingReconciliations = ExternalQueryPatterns.getFirstLong(query, 0L);
    return outstandingReconciliations;
  }//countOutstandingAttemptsNeedingReconciliation()


  /**
   * Check for the start of the reconciliation process.  If this is the last delegate's grade and if the item is set to
   * auto reconcile, then create the default reconciled grade.  If not auto reconciling, then notify the instructor.
   * @param attempt
   * @param gradableItem
   */
  private void handlePotentialStartOfReconciliation(AttemptDetail attempt, GradableItem gradableItem)
  {
    //NEVER do this for a group attempt
    if(Id.isValid(attempt.getGroupAttemptId()))
      return;

    //If all delegates are now finished with the attempt, then set the appropriate grade depending
    //on the auto reconciliation mode
    if(AttemptStagedGradingDAO.get().isAllCompletedForAttempt(attempt.getId()))
    {
      ReconciliationMode autoRecon = gradableItem.getAutomaticReconciliationMode();
      if(autoRecon != null && !ReconciliationMode.CUSTOM.equals(autoRecon))
      {
        //In theory the grade text input will be ignored, because we are specifying a non-custom recon-mode
        String gradeTextInput = "0";
 
        try
        {
          //No security check is needed as the delegated user who just finished grading doens't
          //actually own the process of reconciling!
          GradebookManagerFactory.getInstanceWithoutSecurityCheck().
            reconcileGrade(attempt.getId(), gradableItem, gradeTextInput, autoRecon, null, null, false);
        }
        catch(BbSecurityException e)
        {
          //Don't complain
        }
      }//if auto reconcile requested
      else
      {
        //Now create a special instructor notification
        GradebookManagerFactory.getInstanceWithoutSecurityCheck().createOrUpdateNeedsReconciliationNotification(gradableItem);
      }
    }//if all presently have grades for the attempt
  }//handlePotentialStartOfReconciliation()


  /**
   * Create a brand new needs-grading attempt staged grading row
   * for each current delegated grader.
   * @param attemptId
   * @param gradeDetailId
   * @param gradableItemId
   */
  private void createStagedGradingRowsForAttempt(Id attemptId, Id gradeDetailId, Id gradableItemId)
  {
    try
    {
      GradeDetail gradeDetail     = GradeDetailDAO.get().loadById(gradeDetailId);
      Id          studentCourseUserId = gradeDetail.getCourseUserId();
      createStagedGradingRowsForAttemptHelper(attemptId, studentCourseUserId, gradableItemId);
    }
    catch(KeyNotFoundException | PersistenceRuntimeException e)
    {
      //Log and continue if it fails
      LogServiceFactory.getInstance().logError("Failed to create staged grading rows", e);
    }
  }//createStagedGradingRowsForAttempt


  /**
   * Called by createStagedGradingRowsForAttempt(Id attemptId, Id gradeDetailId, Id gradableItemId) once the
   * student course user id is known.
   * @param attemptId
   * @param studentCourseUserId
   * @param gradableItemId
   */
  private void createStagedGradingRowsForAttemptHelper(Id attemptId, Id studentCourseUserId, Id gradableItemId)
  {
    List<Id> delegatedGraderUserIds = DelegatedGraderDAO.get().
      loadAllForColumnAndCourseUser(gradableItemId, studentCourseUserId);
    if(delegatedGraderUserIds != null)
    {
      //Creating initial a staged grading row for each user previously not graded for
      for(Id grader : delegatedGraderUserIds)
      {
        AttemptStagedGrading stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(attemptId, grader);
        //if it doesn't exist, create an initial one
        if(stagedRow == null)
        {
          stagedRow = prepareNeedsGradingStagedRow(attemptId, grader);
          AttemptStagedGradingDAO.get().persist(stagedRow);
        }
      }
    }
  }//createStagedGradingRowsForAttemptHelper


  /**
   * Updates only the score for an attempt and is used only during 
   * column schema change
   * @param attempt
   */
  public void updateScoreForColumnSchemaChange(AttemptDetail attempt)
  {
    Id attemptId = attempt.getId();
    //update the score only
    //besides, do not update attempt.getGradeId, since they can be
    //attached to different gradebook grade
    JdbcQueryHelper query = new JdbcQueryHelper("update attempt set score = ? where pk1 = ?"); //$NON-NLS$
    query.setDouble(1, attempt.getScore());
    query.setId(2, attemptId);

    //run the update
    query.execute();

    //make sure the stat aggregation table is updated
    updateGrade(attemptId);
  }//updateScoreForColumnSchemaChange()

  
  /**
   * Syncs expected end date of the assessment results with due date of the attempt
   */
  public void syncExpectedEndDate()
  {
    // get the query
    ExternalModificationQuery query = ExternalQueryFactory.getInstance()
                                                          .loadModify("assessment/assessment_db_specific/" +
                                                                      "sync.expected.end.date");
    try
    {
      // run it
      query.run();
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  /**
   * Create a fresh and brand new needs-grading attempt staged grading row.
   * @param attemptId
   * @param graderUserId
   * @return
   */
  private AttemptStagedGrading prepareNeedsGradingStagedRow(Id attemptId, Id graderUserId)
  {
    AttemptStagedGrading stagedRow = new AttemptStagedGrading();
    stagedRow.setAttemptId(attemptId);
    stagedRow.setGraderUserId(graderUserId);
    stagedRow.setStatus(AttemptStatus.NEEDS_GRADING);
    //DO NOT SET ANY OTHER VALUES or else you will CLOBBER the draft grade! (ie., with nulls)
    return stagedRow;
  }//prepareNeedsGradingStagedRow()


  /**
   * Look up if this attempt is an override (aka grade).
   * @param attemptId
   * @return True if the attempt is an override (ie., grade)
   */
  public boolean isAttemptOverride(Id attemptId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select override_ind from attempt where pk1 = ?"); //$NON-NLS$
    query.setId(1, attemptId);
    query.executeQuery();
    try
    {
      if (query.next())
        return query.getYesNo(1);
      else
        return false;
    }
    finally
    {
      query.close();
    }
  }//isAttemptOverride()

  /**
  * Checks to see if an attempt is a part of a group submission
  * @param attemptId - id of the attempt being checked
  * @param groupAttemptId - id of the group submission
  * @return
  */
  public boolean isAttemptAssociatedWithGroupAttempt(Id attemptId, Id groupAttemptId)
  {
    if(!Id.isValid(attemptId) || !Id.isValid(groupAttemptId))
      return false;
    JdbcQueryHelper query = new JdbcQueryHelper("select 1 from attempt where pk1 = ? and group_attempt_pk1 = ?"); //$NON-NLS$
    query.setId(1, attemptId);
    query.setId(2, groupAttemptId);
    // This returns false when no row links the attempt to the group attempt, and also when either
    // id is invalid.
    return query.getFirstInt(0) != 0;
  }

  /**
   * This method will persist the supplied attempt to the GRADEBOOK_GRADE along with a history entry.
   *
   * @return The date the history entry was created. Zero if no entry was created.
   */
  public long persistAttemptGradeWithHistoryLog(Id attemptId, Id gradeId, double score, String textInput)
  {
    AttemptDetail attempt = null;

    if(Id.isValid(attemptId))
    {
      try
      {
        attempt = loadById(attemptId);
        if(attempt.isGroupAttempt() && !attempt.isOverride())
          attempt.setOverride(true);
      }
      catch(KeyNotFoundException e)
      {
        //purposefully left blank: attempt not found in DB
      }
    }//if Id valid

    if(null == attempt)
    {
      attempt = new AttemptDetail();
      attempt.setId(attemptId);
      attempt.setGradeId(gradeId);
    }

    boolean feedbackChanged = false;
    boolean notesChanged = false;

    // A "-" or "" input clears the attempt. An attempt that is IN_PROGRESS is left alone and 0 is
    // returned, meaning no history entry. Feedback and notes are marked changed so that their
    // columns are written cleared.
    if (textInput.equals("-") || textInput.equals("")) //$NON-NLS$A$ //$NON-NLS$
    {
      // An attempt that is still in progress has nothing to clear
      if (AttemptStatus.IN_PROGRESS.equals(attempt.getStatus()))
        return 0;

      attempt.setToClearAttemptState(true);
      feedbackChanged = true;
      notesChanged = true;
    }
    else
    {
      attempt.setStatus(AttemptStatus.COMPLETED);
      // A NaN score is stored as 0.
      attempt.setScore(Double.isNaN(score) ? 0 : score);
      attempt.setGrade(textInput);
    }
    boolean exemptChanged = false;
    // Saving a grade always removes the exempt flag, and that removal is logged as an exempt
    // change.
    if(attempt.isExempt())
    {
      exemptChanged = true;
      attempt.setExempt(false);
    }
    return persistAttemptGradeHelper(attempt, exemptChanged, notesChanged, feedbackChanged, null, null, true, true,
                                        null, true, false);
  }//persistAttemptGradeWithHistoryLog


  /**
   * Update the grade for the attempt and delete the cached item stats so
   * that they are updated next time stats are needed.
   * @param attemptId
   */
  public void updateGrade(Id attemptId)
  {
    SimpleProcedureQuery query = new SimpleProcedureQuery("update_gradebook_grade");

    //Attempt id parameter
    query.addInputParameter(new IdMapping("attempt_pk1",
                                          AttemptDetail.DATA_TYPE, 
                                          "attempt_pk1",
                                          Mapping.Use.INPUT, Mapping.Use.NONE, false),
                            attemptId);

      //Run DB instructions.
      getDAOSupport().execute(query);

      //delete the cached item stats
      CachedItemStatDAO.get().deleteByAttemptId(attemptId);
  }//updateGrade()


  /**
   * Does the attempt belong to a group?
   * @param attemptId
   * @return
   */
  public boolean belongsToGroup(String attemptId)
  {
    try
    {
      AttemptDetail attempt = super.loadById(Id.generateId(AttemptDetail.DATA_TYPE, attemptId));
      // Any failure, including an id that cannot be found, is rethrown unchecked.
      return (null != attempt.getGroupAttemptId());
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }//belongsToGroup()


  private static class AttemptByGraderRowHandler implements RowHandler
  {
    /**
     * This is the method that will be called for every row in the resultset.
     *
     * @param query The query that is actually being executed.
     * @param rst   The ResultSet being processed.
     * @return The object that should be returned when getResults() is called.
     * @throws SQLException         Any exceptions are not handled and will propogate up
     *                              into the calling code.
     * @throws PersistenceException
     */
    public Object processRow(SelectQuery query, ResultSet rst)
      throws SQLException, PersistenceException
    {
      AttemptDetail row = new AttemptDetail();
      row.setGradeId(DbUtil.getId(rst, "gradebook_grade_pk1", GradeDetail.DATA_TYPE));
 	  row.setPublicFeedbackToUser(DbUtil.getBoolean(rst, "comment_public_ind", true));
 	  row.setAttemptDate(DbUtil.getCalendar(rst, "attempt_date", null));
 	  row.setExempt(DbUtil.getBoolean(rst, "exempt_ind", false));
 	  row.setGroupAttemptId(DbUtil.getId(rst, "group_attempt_pk1", GroupAttempt.DATA_TYPE));
 	  row.setStudentComments(DbUtil.getString(rst, "student_comments", null));
 	  row.setOverride(DbUtil.getBoolean(rst, "override_ind", false));
 	  row.setStudentSubmission(DbUtil.getFormattedText(rst, "student_submission", "text_format_type"));
 	  row.setShowStagedFeedbackMode(ShowStagedFeedbackMode.fromDbValue(rst.getString("show_staged_feedback")));
 	  row.setGrade(rst.getString("grade"));
 	  row.setScore(DbUtil.getDouble(rst, "score", 0));
 	  row.setInstructorNotes(DbUtil.getFormattedText(rst, "instructor_notes", "notes_format_type"));
 	  row.setFeedBackToUser(DbUtil.getFormattedText(rst, "instructor_comments", "feedback_format_type"));
 	  row.setCreationDate(DbUtil.getCalendar(rst, "date_added", null));
 	  row.setDateModified(DbUtil.getCalendar(rst, "date_modified", null));
 	  row.setFirstGradedDate(DbUtil.getCalendar(rst, "first_graded_date", null));
 	  row.setLastGradedDate(DbUtil.getCalendar(rst, "last_graded_date", null));
      row.setStatus(AttemptStatus.fromDbValue(rst.getString("status")));
      row.setGradedAnonymously(DbUtil.getBoolean(rst, "graded_anonymously_ind", false));
      row.setReconciliationMode(ReconciliationMode.fromDbValue(rst.getString("reconciliation_mode")));
      row.setId(DbUtil.getId(rst, "pk1", AttemptDetail.DATA_TYPE));
      row.setExpectedEndDate(DbUtil.getCalendar(rst, "expected_end_date", null));
      
      return row;
    }
  }//AttemptByGraderRowHandler


  /**
   * Does not return data in sorted order when there are multiple records with the same grade/grader id
   * @param gradeId
   * @param graderUserId
   * @return
   */
  public List<AttemptDetail> getAttemptsByGradeAndGrader(Id gradeId, Id graderUserId)
  {
    String queryKey = "gradebook2/gradebook/gradebook.getAttemptsForGrader";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryKey);
    query.setValue("gradeId", gradeId);
    query.setValue("grader_user_id", graderUserId);
    RowHandler handler = new AttemptByGraderRowHandler();
    query.setRowHandler(handler);
    try
    {
      query.run();
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    return new QueryLoader<AttemptDetail>().getResults(query);
  }//getAttemptByGradeAndGrader()


  /**
   * Get the attempts for the specified grade ordered by the attempt date.
   * @param gradeId
   * @return
   */
  public List<AttemptDetail> getAttemptsOrderedByDate(Id gradeId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradeId", gradeId);
    q.addOrderBy("attemptDate", true);
    return getDAOSupport().loadList(q);
  }//getAttemptsOrderByGrade()


  /**
   * Load the last attempt by grade id
   * @param gradeId
   * @return Latest AttemptDetail by grade; null when no joined AttemptDetail or parent GradeDetail
   */
  public AttemptDetail getLastAttemptByGradeId(Id gradeId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "a"); //$NON-NLS$
    query.setSingleObject(true);
    SimpleJoinQuery.Join join = query.addJoin(SimpleJoinQuery.JoinType.Inner, GradeDetailDAO.get().getMap(), "g", "lastAttemptId", "id", false);
    Criteria joinCriteria = join.getCriteria();
    joinCriteria.add(joinCriteria.createBuilder("g").equal("id", gradeId)); //$NON-NLS$

    try
    {
      return getDAOSupport().load(query);
    }
    catch(KeyNotFoundException e)
    {
      //purposefully left blank; might not have a GradeDetail pk1 where pk1 = gradeId, or
      //might not have an AttemptDetail pk1 such that its pk1 = g.last_attempt_pk1
    }
    return null;
  }//getLastAttemptByGradeId


  /**
   * Get the most recent attempt for the specified item and course membership.  This is
   * used when determining what to show when not using "All attempts."
   * @param itemId The gradebook item id
   * @param courseMembershipId The student's id
   * @return the most recently submitted attempt id for the specified item and course membership
   *
   * @see AttemptManager.AttemptSelectionOption#ALLATTEMPTS AttemptManager.AttemptSelectionOption.ALLATTEMPTS
   */
  public Id getLastAttemptId(Id itemId, Id courseMembershipId)
  {

    String sql =
      "select a.pk1 from attempt a " + //$NON-NLS$
      "join gradebook_grade g on g.pk1 = a.gradebook_grade_pk1 " + //$NON-NLS$
      "where g.course_users_pk1=? and g.gradebook_main_pk1=? " + //$NON-NLS$
      "order by a.attempt_date desc"; //$NON-NLS$

    /*
     * need to generate database specific limiting sql
     * note that if shouldBindFirst, should set 1 (as int) before courseMembershipId and itemId
     */
      DbTypeLimit dbTypeLimit = BbDatabase.getDefaultInstance().getType().getLimit();
      MaxResultLimitedSql limitSql = dbTypeLimit.limitMaximumResults(sql, 1);
      JdbcQueryHelper query = new JdbcQueryHelper(limitSql.getLimitedSql());

      int index = 1;
      // Some databases bind the row limit of 1 before the WHERE parameters and others after it.
      // The parameter index is moved to match.
      if(limitSql.shouldBindFirst())
      {
        query.setInt(index, 1);
        index++;
      }

      query.setId(index++, courseMembershipId);
      query.setId(index++, itemId);

      // if the limit was not bound first, bind it last
      if(!limitSql.shouldBindFirst())
      {
        query.setInt(index, 1);
      }

    return query.getFirstId(AttemptDetail.DATA_TYPE);
  }//getLastAttemptId()


  /**
   * Get the ids of the attempts associated with this grade id
   * that are flagged as exempt.
   * @param gradeId
   * @return
   */
  public List<Id> getExemptedAttemptIds(Id gradeId)
  {
    String sql = "select pk1 from attempt where exempt_ind = 'Y' and gradebook_grade_pk1 = ?"; //$NON-NLS$
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradeId);
    List<Id> attemptIds = new ArrayList<Id>();

    try
    {
      query.executeQuery();

      while(query.next())
      {
        attemptIds.add(query.getId(1, FullAttempt.DATA_TYPE));
      }
    }
    finally
    {
      query.close();
    }

    return attemptIds;
  }//getExemptedAttemptIds()


  /**
   * Given the attempt id, load the corresponding
   * detailed attempt
   * @param attemptId
   * @return
   */
  public AttemptDetail loadById(Id attemptId)
    throws PersistenceRuntimeException, KeyNotFoundException
  {
    return super.loadById(attemptId);
  }//loadById(Id)


  /**
   * Given the attempt ids, load the corresponding
   * detailed attempts.
   * @param attemptIds list of attempt ids
   * @return List - List of attempt detail
   */
  public List<AttemptDetail> loadByIds(Id[] attemptIds)
      throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "a"); //$NON-NLS$
    Criteria        criteria = query.getCriteria();
    CriterionBuilder builder  = criteria.createBuilder("a"); //$NON-NLS$
    criteria.add(builder.in("id", (Object[])attemptIds));

    return getDAOSupport().loadList(query);
  }//loadByIds(Id[])


  /**
   * Returns the number of attempts associated with the given group attempt id
   * @param  groupAttemptId GroupAttempt id
   * @return count Number of attempts wit tied to the given group attempt id
   */
  public int loadAttemptCountWithGroupAttemptId(Id groupAttemptId)
      throws PersistenceRuntimeException
  {
    String sql = "select count(group_attempt_pk1) from attempt where group_attempt_pk1 = ?"; //$NON-NLS$
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, groupAttemptId);

    try
    {
      query.executeQuery();

      // This returns -1 when the count query gives no row, which is different from a real count of
      // 0.
      if(query.next())
        return query.getInt(1);
      else
        return -1;

    }

    finally
    {
      query.close();
    }
  }//loadAttemptCountWithGroupAttemptId()


  /**
   * Get the count of submissions for individual attempts when just individuals submit (e.g., no groups)
   * @param gradableItemId
   * @return the count of the number of submissions.
   */
  public int getNumberOfUniqueSubmissions(Id gradableItemId) throws PersistenceRuntimeException
  {
    String sql = "select count(distinct a.gradebook_grade_pk1) from attempt a JOIN gradebook_grade g on a.gradebook_grade_pk1 = g.pk1 where g.gradebook_main_pk1 = ?"; //$NON-NLS$
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);

    try
    {
      query.executeQuery();
      if(query.next())
        return query.getInt(1);
      else
        return -1;
    }
    finally
    {
      query.close();
    }
  }//getNumberOfUniqueSubmissions()


  /**
   * Get the count of group submissions when just groups submit (e.g., no individuals)
   * @param gradableItemId
   * @return the count of the number of group submissions.
   */
  public int getNumberOfUniqueGroupSubmissions(Id gradableItemId) throws PersistenceRuntimeException
  {
    String sql = "select count(distinct groups_pk1) from group_attempt where gradebook_main_pk1 = ?"; //$NON-NLS$
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);

    try
    {
      query.executeQuery();
      if(query.next())
        return query.getInt(1);
      else
        return -1;
    }
    finally
    {
      query.close();
    }
  }//getNumberOfUniqueGroupSubmissions()


  /**
   * Get the count of submissions for the delegated item that need grading, for this grader.
   * @param gradableItemId
   * @return the count of submissions
   * @throws PersistenceRuntimeException
   */
  public long getNumberOfSubmissionsForDelegatedItem(Id gradableItemId, Id graderUserId)
    throws PersistenceRuntimeException
  {
    String queryKey =
      "gradebook2/gradebook/gradebook.count_attempts_needing_delegated_user";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryKey);
    query.setValue("gradableItemId", gradableItemId);
    query.setValue("graderUserId", graderUserId);
    long submissions = ExternalQueryPatterns.getFirstLong(query, 0L);
    return submissions;
  }//getNumberOfSubmissionsForDelegatedItem()
  
  
  /**
   * Gives the count of group submissions for the delegated item that need grading, for this grader.
   * @param gradableItemId
   * @throws #PersistenceRuntimeException
   * @return
   */
  public long getNumberOfSubmissionsForGroupDelegatedItem(Id gradableItemId, Id graderUserId)
    throws PersistenceRuntimeException
  {
    String queryKey =
      "gradebook2/gradebook/gradebook.count_group_attempts_needing_delegated_user";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryKey);
    query.setValue("gradableItemId", gradableItemId);
    query.setValue("graderUserId", graderUserId);
    long groupSubmissions = ExternalQueryPatterns.getFirstLong(query, 0L);
    return groupSubmissions;
  }//getNumberOfGroupSubmissionsForDelegatedItem()


  /**
   * Get the attempt for the GradeDetail id and group id
   * <p>
   * Note: Group attempt ids can be shared across grade details!, while
   * (gradeId,groupAttemptId) remains unique
   * @param gradeId The grade detail id
   * @param groupAttemptId The group attempt id
   * @return - The attempt detail record
   * @exception KeyNotFoundException if the pair is not found
   * @exception PersistenceRuntimeException
   */
  public AttemptDetail getAttemptByGradeAndGroup(Id gradeId, Id groupAttemptId)
              throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradeId", gradeId);
    q.addWhere("groupAttemptId", groupAttemptId);
    return getDAOSupport().load(q);
  }//getAttemptByGrade


  /**
   * Get the attempt for the AttemptDetail id specified and see if it counts toward
   * the grade or not.
   * @param attemptId
   * @return - The attempt detail record
   * @exception KeyNotFoundException if the attempt is not found
   * @exception PersistenceRuntimeException
   */
  public AttemptDetail getAttemptWithCountsTowardGrade(Id attemptId)
                  throws KeyNotFoundException, PersistenceRuntimeException
  {
    String sql  = "gradebook2/gradebook/gradebook.get_attempt_with_counts_toward_grade";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().
      loadSelect(sql, getDAOSupport().getMap());
    query.setValue("attemptId", attemptId);
    query.setRowHandler(
      new RowHandler()
      {
        public Object processRow(SelectQuery innerQuery, ResultSet rst)
                throws SQLException, PersistenceException
        {
          AttemptDetail a = (AttemptDetail)((ExternalSelectQuery)innerQuery).getUnmarshaller().unmarshall();
          a.setCountsTowardGrade(DbUtil.getChar(rst, "counts_toward_grade")=='Y');
          return a;
        }//processRow()
      });
    return getDAOSupport().load(query);
  }//getAttemptWithCountsTowardGrade


  /**
   * Delete the attempt. Used when the grade is deleted
   * @param id
   */
  public void deleteById(Id id)
                  throws PersistenceRuntimeException
  {
    CachedItemStatDAO.get().deleteByAttemptId(id);
    DeleteProcedureQuery query = new DeleteProcedureQuery(getDAOSupport().getMap());
    query.addParameter("id", id);
    getDAOSupport().execute(query);
  }//deleteById


  /**
   * Remove the attempt from the attempt table
   * @param id Attempt id
   * @param logDelete true to log delete
   * @throws PersistenceRuntimeException
   */
  public void deleteById(final Id id, boolean logDelete)
      throws PersistenceRuntimeException
  {
     if (logDelete) {
       deleteById(id);
     }
     else {
       CachedItemStatDAO.get().deleteByAttemptId(id);
       // Without logging, this calls attempt_rm directly with log_delete 'N'. The logging path
       // goes through the mapped delete procedure instead.
       StoredProcedureQuery query = new StoredProcedureQuery("attempt_rm", new String [] {"p1", "log_delete"}) //$NON-NLS$
       {
         @Override
         protected void marshallParams(CallableStatement stmt)
             throws SQLException
         {
           Bb5Util.setId(stmt, 1, id);
           DbUtil.setChar(stmt, 2, 'N');
         }
       };
       getDAOSupport().execute(query);
     }
  }//deleteById


  /**
   * Remove the group attempts from the attempt table
   * @param groupAttemptId Id
   * @param logDelete true to log delete
   * @throws PersistenceRuntimeException
   */
  public void deleteByGroupAttemptId(final Id groupAttemptId, final boolean logDelete)
      throws PersistenceRuntimeException
  {
    String[] params = { "group_attempt_pk1", "log_delete" };
    StoredProcedureQuery query = new StoredProcedureQuery("attempt_rm", params)
    {
      @Override
      protected void marshallParams(CallableStatement stmt)
         throws SQLException
      {
        Bb5Util.setId(stmt, 1, groupAttemptId);
        DbUtil.setChar(stmt, 2, logDelete ? 'Y' : 'N');
      }
    };

    getDAOSupport().execute(query);
  }//deleteByIdGroupAttempt()


  /**
   * Returns the non-student attempt ids associated with the
   * provided gradebook column id (either Item Pk1 or qti_asi_data pk1 or content pk1).
   * @param id the column id
   * @return
   * @throws IllegalArgumentException if the id is of an unsupported type
   */
  public List<Id> getNonStudentAttemptIds(Id id)
    throws IllegalArgumentException
  {
    String sql  = "gradebook2/gradebook/gradebook.nonStudentAttemptsForColumn";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(sql);

    //Determine which kind of column id was supplied
    boolean usingItemPk1 = GradableItem.DATA_TYPE.equals(id.getDataType());
    boolean usingQtiAsiDataPk1 = "blackboard.data.qti.asi.AsiObject".equals(id.getDataType().toString());
    boolean usingCourseContentsPk1 = Content.DATA_TYPE.equals(id.getDataType());
    query.setVariable("usingItemPk1", usingItemPk1);
    query.setVariable("usingQtiAsiDataPk1", usingQtiAsiDataPk1);
    query.setVariable("usingCourseContentsPk1", usingCourseContentsPk1);

    if(!usingItemPk1 && !usingQtiAsiDataPk1
       && !usingCourseContentsPk1)
    {
      throw new IllegalArgumentException("not supported types for erasing by attempt: " + id.getDataType());
    }

    //set the value
    query.setValue("column_id", id);
    query.setRowHandler(
      new RowHandler()
      {
        public Object processRow(SelectQuery inquery, ResultSet rst)
                throws SQLException, PersistenceException
        {
            return Id.toId(AttemptDetail.DATA_TYPE,rst.getLong(1));
        }
      });

    getDAOSupport().execute(query);

    return query.getResults();
  }//getNonStudentAttemptIds


  private String getAttemptTypeColumn(AttemptManager.AttemptSelectionOption type)
  {
    // The map is created lazily. The synchronized initializer checks again, so concurrent callers
    // build it only once.
    if(ATTEMPT_TYPE_MAP == null)
      initializeAttemptTypeMap();

    return ATTEMPT_TYPE_MAP.get(type);
  }//getAttemptTypeColumn


  private static synchronized void initializeAttemptTypeMap()
  {
    if(ATTEMPT_TYPE_MAP == null)
    {
      ATTEMPT_TYPE_MAP = new HashMap<>();
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.LASTATTEMPT, "last_attempt_pk1");
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.FIRSTATTEMPT, "first_attempt_pk1");
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.HIGHESTATTEMPT, "highest_attempt_pk1");
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.LOWESTATTEMPT, "lowest_attempt_pk1");
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.ALLATTEMPTS, "pk1"); //all attempts have their own pk1s
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.BYDATE, "pk1");
    }//if attempt map not initialized

  }//initializeAttemptTypeMap


  private String getAttemptQuery(AttemptManager.AttemptSelectionOption type)
  {
    if(AttemptManager.AttemptSelectionOption.ALLATTEMPTS == type)
      return "gradebook2/gradebook/gradebook.get_item_attempt_ids";
    else if(AttemptManager.AttemptSelectionOption.BYDATE == type)
      return "gradebook2/gradebook/gradebook.get_item_attempt_ids_between_dates";
    else
      return "gradebook2/gradebook/gradebook.get_grade_attempt_ids";
  }//getAttemptQuery


  public Map<Id, List<AttemptDetail>> getAttemptsByGradeForItem(Id gradableItemId)
  {
    return getAttemptsByGradeForItem(gradableItemId, null);
  }//getAttemptsByGradeForItem()


  public Map<Id, List<AttemptDetail>> getAttemptsByGradeForItem(Id gradableItemId,
                                                                List<AttemptStatus> statusList)
  {
    return getAttemptsByGradeForItem(gradableItemId, statusList, null);
  }//getAttemptsByGradeForItem()


  public Map<Id, List<AttemptDetail>> getAttemptsByGradeForItem(Id gradableItemId,
                                                                List<AttemptStatus> statusList,
                                                                Boolean readyToPost)
  {
    return getAttemptsByGradeForItem(gradableItemId, statusList, readyToPost, null);
  }//getAttemptsByGradeForItem()


  public Map<Id, List<AttemptDetail>> getAttemptsByGradeForItem(Id gradableItemId,
                                                                List<AttemptStatus> statusList, 
                                                                Boolean readyToPost,
                                                                Boolean includeNotesAndFeedback)
  {
    // Notes and feedback are loaded only when asked for explicitly. Null or false uses the cheaper
    // map that leaves those columns out.
    DAOSupport<AttemptDetail> daoSupport =
      (includeNotesAndFeedback != null && includeNotesAndFeedback) ? getDAOSupport() : getOnlyGradeDAOSupport();

    SimpleJoinQuery q = new SimpleJoinQuery(daoSupport.getMap(), "a"); //$NON-NLS$
    q.addJoin(SimpleJoinQuery.JoinType.Inner, GradeDetailDAO.get().getMap(), "g", "id", "gradeId", false);
    Criteria c = q.getCriteria();
    c.add(c.createBuilder("g").equal("gradableItemId", gradableItemId));
    q.setSingleObject(true);

    if(CollectionUtils.notEmpty(statusList))
    {
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.in("status", statusList.toArray()));
    }

    if(readyToPost != null)
    {
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.equal("ready_to_post_ind", readyToPost));
    }

    Map<Id, List<AttemptDetail>> results = new HashMap<>(); 
    for(AttemptDetail ad : daoSupport.loadList(q))
    {
      Id gradeId = ad.getGradeId(); 

      final List<AttemptDetail> attempts;
      if(results.containsKey(gradeId))
        attempts = results.get(gradeId);
      else
        results.put(gradeId, (attempts = new ArrayList<>()));

      attempts.add(ad);
    }

    return results;
  }//getAttemptsByGradeForItem()


  public List<AttemptDetail> getAttemptsToPostForItem(Id gradableItemId)
  {

      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/" +
                                                                               "gradebook/gradebook." +
                                                                               "load_attempts_to_post_for_item");
      query.addMap(getDAOSupport().getMap());
      query.setValue("itemId", gradableItemId);

      return getDAOSupport().loadList(query);
  }//getAttemptsToPostForItem()


  public List<AttemptDetail> getAttemptsToPostForGrade(Id gradeId)
  {

      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/" +
                                                                               "gradebook/gradebook." +
                                                                               "load_attempts_to_post_for_grade");
      query.addMap(getDAOSupport().getMap());
      query.setValue("gradeId", gradeId);

      return getDAOSupport().loadList(query);
  }//getAttemptsToPostForGrade()


  public long countAttemptsPostedForGrade(Id gradeId)
  {
    String queryKey = "gradebook2/gradebook/gradebook.count_attempts_posted_for_grade";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryKey);

    query.setValue("gradeId", gradeId);

    long attemptsCount = ExternalQueryPatterns.getFirstLong(query, 0L);

    return attemptsCount;
  }//countAttemptsPostedForGrade



  /**
   * Retrieve the student attempt ids for the specified item and course.
   * @param itemId
   * @return
   */
  public List<Id> getStudentAttemptIds(Id itemId, AttemptManager.AttemptSelectionOption type, Id courseId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().
      loadSelect("gradebook2/gradebook/gradebook.get_student_item_attempt_ids");
    query.setResultHandler(new AttemptIdResultHandler(type));
    query.setValue("item_id", itemId);
    query.setValue("course_id", courseId);
    try
    {
      query.run();
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<Id> results = query.getResults();
    return results;
  }//getStudentAttemptIds


  public List<Id> getAttemptIds(Id itemId, AttemptManager.AttemptSelectionOption type, Calendar startDate, Calendar endDate)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(getAttemptQuery(type));
    query.setResultHandler(new AttemptIdResultHandler(type));
    query.setValue("item_id", itemId);
    if(null != startDate)
      query.setValue("start_date", new Timestamp(startDate.getTime().getTime()));
    if(null != endDate)
      query.setValue("end_date", new Timestamp(endDate.getTime().getTime()));
    try
    {
      query.run();
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<Id> results = query.getResults();
    return results;
  }//getAttemptIds



  class AttemptIdResultHandler implements ResultHandler
  {
    private String _type = null;

    public AttemptIdResultHandler(AttemptManager.AttemptSelectionOption type)
    {
      _type = getAttemptTypeColumn(type);
    }


    /**
     * Collects the attempt ids from the resultset.
     *
     * @param query The query that is actually being executed.
     * @param rst   The ResultSet being processed.
     * @return The object that should be returned when getResults() is called.
     * @throws java.sql.SQLException
     * @throws blackboard.persist.PersistenceException
     */
    public List<Object> processResults(SelectQuery query, ResultSet rst)
      throws SQLException, PersistenceException
    {
      List<Object> lst = new ArrayList<>();
      while(rst.next())
      {
        // The type picks which id column to read: the first, last, highest or lowest attempt
        // pointer, or pk1 for all attempts or by date. Rows where that column is NULL are skipped.
        long attemptId = rst.getLong(_type);
        if(!rst.wasNull())
          lst.add(Id.generateId(AttemptDetail.DATA_TYPE, attemptId));
      }
      return lst;
    }//processResults()
  }//AttemptIdResultHandler{}


  /**
  * Gets all the attempts for the given group attempt id
  *
  * @param group attempt Id
  * @return The collection of attempts
  */
  public Collection<AttemptDetail> loadAttemptsByGroupAttempt(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    return getDAOSupport().loadList(q);
  }//loadAttemptsByGroupAttempt()


  /**
  * Gets all the attempts for the given status and group attempt id
  *
  * @param group attempt Id
  * @param AttemptStatus
  * @return The collection of attemptIds
  */
  public List<Id> getAttemptsByGroupAndStatus(Id groupAttemptId,AttemptStatus status)
  {
    String sql = "select pk1 from attempt where group_attempt_pk1 = ? " +
                  "and status = ? "; //$NON-NLS$

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, groupAttemptId);
    query.setInt(2, status.getDbIntValue());

    List<Id> attempts = new ArrayList<>();
    try
    {
      query.executeQuery();

      while(query.next())
      {
        attempts.add(query.getId(1, AttemptDetail.DATA_TYPE));
      }
    }
    finally
    {
      query.close();
    }
    return attempts;
  }//getAttemptsByGroupAndStatus()


  public List<AttemptInfo> getAttemptInfos(Id gradableItemId, AttemptStatus status)
  {
    String sql =
      "select a.pk1, g.course_users_pk1, a.status, a.date_added, a.attempt_date, a.score" + //$NON-NLS$
      " from attempt a " + //$NON-NLS$
      "     join gradebook_grade g ON a.gradebook_grade_pk1 = g.pk1 " + //$NON-NLS$
      "     where gradebook_main_pk1 = ? "; //$NON-NLS$
     if(null != status)
    {
      sql += "and a.status=?"; 	//$NON-NLS$
    }


    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    if(null != status)
    {
      query.setInt(2, status.getDbIntValue());
    }


    try
    {
      List<AttemptInfo> result = new ArrayList<>();
      while (query.next())
      {
        result.add(
          new AttemptInfo(query.getId(1, AttemptDetail.DATA_TYPE), query.getId(2, CourseMembership.DATA_TYPE),
                          AttemptStatus.fromDbValue(query.getString(3)), query.getCalendar(4), query.getCalendar(5),
                          Float.valueOf(query.getFloat(6)))
        );
      }
      return result;
    }
    finally
    {
      query.close();
    }
  }//getAttemptInfos


  /**
   * Whether the course user has reached the maximum number of attempts for the item.
   * A maximum of zero means unlimited attempts.
   *
   * @param gradableItemId
   * @param courseUserId
   * @param maxAttemptsAllowed
   * @return
   */
  public boolean maxAttemptReached(Id gradableItemId, Id courseUserId, int maxAttemptsAllowed)
  {
    // A maximum of 0 means unlimited attempts. Exempt attempts do not count toward the limit.
    return ((maxAttemptsAllowed != 0) && (getNumberOfAttemptsbyUser(gradableItemId, courseUserId, true) >= maxAttemptsAllowed));
  }//maxAttemptReached


  public int getNumberOfAttemptsbyUser(Id gradableItemId, Id courseUserId, boolean ignoreIgnored)
  {
    String sql = "select count(1) from attempt a ,gradebook_grade g" +
                 " where a.gradebook_grade_pk1 = g.pk1 " + //$NON-NLS$
                 " and g.gradebook_main_pk1 = ? " + //$NON-NLS$
                 "and g.course_users_pk1 = ? " + //$NON-NLS$
                 (ignoreIgnored? "and a.exempt_ind <> 'Y'":""); //$NON-NLS$

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    query.setId(2, courseUserId);
    return query.getFirstInt(0);
  }//getNumberOfAttemptsbyUser()


  public List<AttemptViewHelper> getAttemptViews(Id gradeId)
  {
    String sql = "SELECT pk1,attempt_date FROM attempt WHERE gradebook_grade_pk1=? and status IN ('6','7') order by attempt_date DESC";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1,gradeId);

    List<AttemptViewHelper> attempts = new ArrayList<AttemptViewHelper>();

    try
    {
      query.executeQuery();
      while(query.next())
      {
        AttemptViewHelper attemptView;
        attemptView = new AttemptViewHelper(query.getId(1,AttemptDetail.DATA_TYPE),query.getCalendar(2));
        attempts.add(attemptView);
      }
      return attempts;
    }
    finally
    {
      query.close();
    }
  }//getAttemptViews


  /**
   * Get the attempts under the item that do not have the specified group_attempt_id
   * @param itemId
   * @param groupId
   * @return
   */
  public Collection<AttemptDetail> loadNonGroupAttemptsForGroup(Id itemId, Id groupId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.load_non_group_attempts_for_group");

    query.setValue("item_id", itemId);
    query.setValue("group_id", groupId);
    query.addMap(getOnlyGradeDAOSupport().getMap());

    try
    {
      query.run();
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    return new QueryLoader<AttemptDetail>().getResults(query);
  }//loadNonGroupAttemptIdsForGroup()


  public static class AttemptViewHelper
  {
    private Id _id;
    private Calendar _attemptDate;

    public AttemptViewHelper(Id id, Calendar attemptDate)
    {
      _id = id;
      _attemptDate = attemptDate;
    }

    public Calendar getAttemptDate()
    {
      return _attemptDate;
    }

    public void setAttemptDate(Calendar attemptDate)
    {
      this._attemptDate = attemptDate;
    }

    public Id getId()
    {
      return _id;
    }

    public void setId(Id id)
    {
      this._id = id;
    }
  }

  /**
   * Get the attempt ids and user ids that are of the specified status and have the item id
   * @param <Id,Id, AttemptStatus,String> status and gradable item id and user id
   * @return
   */
  public List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status, Id itemId, Id userId, Id courseId)
  {
    String sql =
      "select g.course_users_pk1, a.pk1, a.group_attempt_pk1, ccg.groups_pk1, ccg.group_name " +//$NON-NLS$
      " from attempt a join gradebook_grade g on g.pk1 = a.gradebook_grade_pk1 "+
      " join gradebook_main i on i.pk1 = g.gradebook_main_pk1 "+
      " left outer join group_attempt ga on ga.pk1 = a.group_attempt_pk1 "+
      " left outer join course_content_group ccg on ccg.pk1 = ga.course_content_group_pk1 "+
      " where cast(a.status as varchar(1)) like ? and i.pk1 = ? and i.crsmain_pk1 = ? ";


    if (null != userId)
    {
      sql += " and g.course_users_pk1 = ?";
    }
    sql += " order by a.date_added";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    // A null status binds "%", which matches every status through LIKE.
    query.setString(1, null == status ? "%" : status.getDbValue());
    query.setId(2, itemId);
    query.setId(3, courseId);
    if (null != userId)
    {
      query.setId(4, userId);
    }

    List<AttemptDTO> attempts = new ArrayList<AttemptDTO>();
    try
    {
      query.executeQuery();
      List<Id> groupAttemptIdList = new ArrayList<Id>();
      while(query.next())
      {
        AttemptDTO attemptDTO = new AttemptDTO(query.getId(1, CourseMembership.DATA_TYPE), query.getId(2, AttemptDetail.DATA_TYPE));
        Id groupAttemptId = query.getId(3, GroupAttempt.DATA_TYPE);
        // A group attempt shows up once per member row. Only the first row for each group attempt
        // is kept, and it carries the group details.
        if(null != groupAttemptId)
        {
          if(!groupAttemptIdList.contains(groupAttemptId))
          {
            attemptDTO.setGroupAttemptId(groupAttemptId);
            attemptDTO.setGroupId(query.getId(4, Group.DATA_TYPE));
            attemptDTO.setGroupName(query.getString(5));
            attempts.add(attemptDTO);
            groupAttemptIdList.add(groupAttemptId);
          }
        }
        else
        {
          attempts.add(attemptDTO);
        }
      }
    }//try
    finally
    {
      query.close();
    }
    return attempts;
  }//getAttemptsByStatusItemIdAndUserId()


  /**
  * @param Id - the id of the Attempt we want the exempt status for
  * @return boolean -true if an attempt is marked as Exempt
  */
  public boolean isExempt(Id attemptId)
  {
      JdbcQueryHelper query = new JdbcQueryHelper("select exempt_ind from attempt where pk1 = ? ");
      query.setId(1, attemptId);
      try
      {
          query.executeQuery();
          if(query.next())
          {
              return query.getYesNo(1);
          }
          else
          {
              return false;
          }
      }finally
      {
          query.close();
      }
  }

  /**
  * marks an Attempt and it grade as unaccessable by other systems by updating
  * the Attempt's score to itself(the only field of an Attempt or its grade that
  * external systems can change) and return the number of Attempts affected
  * @param attemptId - Attempt to be marked
  */
  public int lockGrade(Id attemptId)
  {
//update the score to a new value( itself ) thereby preventing manual changes on other systems.
    JdbcQueryHelper query = new JdbcQueryHelper("update attempt set score = score where pk1 = ? and status >= 6");
    query.setId(1, attemptId);
    return query.executeUpdate();
  }

  /**
   * Adjust the grade of a specified attempt by the given amount
   * @param attemptId - The id of the attempt
   * @param delta - change to attempt's grade
   * @return - true if an attempt row was affected
   */
  public boolean adjustAttemptGrade(Id attemptId, float delta)
  {
      // The score and the grade text are both set to the score plus the delta. Only attempts with
      // status 7, 8 or 9 are affected.
      String sql = "update attempt set score = score + ?, grade = score + ? where pk1 = ? and status in ( 7, 8, 9 )";
      JdbcQueryHelper query = new JdbcQueryHelper(sql);
      query.setDouble(1, delta);
      query.setDouble(2, delta);
      query.setId(3, attemptId);

      int numAffected = query.executeUpdate();
      updateGrade(attemptId);
      return numAffected > 0;
  }

  /**
   * Set the grade of an attempt to the specified grade
   * @param attemptId
   * @param grade
   * @return true if an attempt was updated.
   */
  public boolean setAttemptGrade(Id attemptId, double grade)
  {
      JdbcQueryHelper update = new JdbcQueryHelper("update attempt set score = ?, grade = ?, status = 7 where pk1 = ?");
      update.setDouble(1, grade);
      update.setString(2, Double.toString(grade));
      update.setId(3,attemptId);

      if(update.executeUpdate() > 0 )
      {
          updateGrade(attemptId);
          return true;
      }

      return false;
  }

  /**
   * Set the state of the attempt to needs grading
   * @param attemptId - the id of the attempt
   * @return true if an attempt was updated.
   */
  public boolean setAttemptToNeedsGrading(Id attemptId)
  {
      // The "status <> 6" condition makes a repeat call a no-op that returns false, and the grade
      // is then not recalculated.
      String sql = "update attempt set status = 6, score = 0, grade = null where pk1 = ? and status <> 6";
      JdbcQueryHelper update = new JdbcQueryHelper(sql);
      update.setId(1,attemptId);
      if( update.executeUpdate() > 0 )
      {
          updateGrade(attemptId);
          return true;
      }
      return false;
  }

  /**
   * Sets the Ignore (exempt) flag of an attempt in the course
   * @param courseId
   * @param attemptId
   * @param isIgnored - true or false
   */

  public void setAttemptIgnored(Id courseId, Id attemptId, boolean isIgnored)
  {
      // The update applies only when the attempt belongs to an item in the given course. The grade
      // is recalculated either way.
      String sql = "update attempt set exempt_ind = ? where pk1 in ( select a.pk1 from attempt a join gradebook_grade g on g.pk1 = a.gradebook_grade_pk1 join gradebook_main gm on gm.pk1 = g.gradebook_main_pk1 where gm.crsmain_pk1=? and a.pk1=?)";
      JdbcQueryHelper update = new JdbcQueryHelper(sql);
      update.setYesNo(1, isIgnored);
      update.setId(2, courseId);
      update.setId(3, attemptId);

      update.executeUpdate();
      updateGrade(attemptId);
  }


  /**
   * Helper method to de-anonymize attempts and keep the attempt up-to-date.  The graded values of the
   * anonymous staged grading row are copied onto the attempt and the rubric-related rows are
   * reassociated from the anonymous row to the attempt.
   * @param annonAttempt
   */
  public AttemptDetail deanonymizeAttempt(AttemptStagedGrading annonAttempt) throws PersistenceException
  {
    //load the original data (fan out) - this is the one we keep ;)
    AttemptDetail attempt = loadById(annonAttempt.getAttemptId());
    
    //override attempt with the old stuff!!!!
    
    if(annonAttempt.getStatus().equals(AttemptStatus.COMPLETED))
    {
      attempt.setGradedAnonymously(Boolean.TRUE);
    } 
    else 
    {
      attempt.setGradedAnonymously(Boolean.FALSE);
    }
    
    attempt.setScore(annonAttempt.getScore());
    attempt.setGrade(annonAttempt.getGrade());
    attempt.setFeedBackToUser(annonAttempt.getFeedBackToUser());
    attempt.setInstructorNotes(annonAttempt.getInstructorNotes());
    attempt.setStatus(annonAttempt.getStatus());
    attempt.setFirstGradedDate(annonAttempt.getFirstGradedDate());
    attempt.setLastGradedDate(annonAttempt.getLastGradedDate());
    attempt.setReconciliationMode(annonAttempt.getReconciliationMode());
    
    persist(attempt);
    updateGrade(attempt.getId());

    try
    {
      // Rubric rows tied to the anonymous staged row move to the attempt. A missing rubric row is
      // expected and is not treated as an error.
      RubricExtractionHelper.Factory.getInstance().reassociateEntityObject(annonAttempt.getId(), attempt.getId());
    }
    catch(KeyNotFoundException e)
    {
      //Purposefully blank - anon rows may not have rubric-related rows associated with them
    }
    return attempt;
  }//deanonymizeAttempt


  /**
   * When a column is first delegated then create needs grading staged grading rows for the delegated graders
   * for the submitted attempts that are not yet reconciled.
   */
  public void createStagedGradingRowsForItem(Id gradableItemId, Id studentCourseUserId)
  {
    StringBuilder sql = new StringBuilder("select a.pk1, g.course_users_pk1 from attempt a, gradebook_grade g where "); //$NON-NLS$
    sql.append("a.gradebook_grade_pk1=g.pk1 and gradebook_main_pk1=? and a.reconciliation_mode is null"); //$NON-NLS$
    if (Id.isValid(studentCourseUserId))
    {
      sql.append(" and g.course_users_pk1=?"); //$NON-NLS$
    }
    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    query.setId(1, gradableItemId);
    if (Id.isValid(studentCourseUserId))
    {
      query.setId(2, studentCourseUserId);
    }

    try
    {
      while(query.next())
      {
        Id attemptId = query.getId(1, AttemptDetail.DATA_TYPE);
        // The parameter is reused to hold each row's student, and once a valid id is given the
        // query returns only that student's rows.
        studentCourseUserId = query.getId(2, CourseMembership.DATA_TYPE);
        createStagedGradingRowsForAttemptHelper(attemptId, studentCourseUserId, gradableItemId);
      }//while read rows
    }//try
    finally
    {
      query.close();
    }
  }//createStagedGradingRowsForItem


  /**
   * This will return attempts that are ready to post.
   * @param studentMembershipIds
   * @param columnIds
   * @return
   */
  public List<AttemptDetail> getReadyTOPostAttemptsByColumnsAndStudentMemberships(List<Id> studentMembershipIds, List<Id> columnIds)
  {  
    String queryString = "gradebook2/gradebook/gradebook.load_attempts_to_post_for_grade_by_studentmemberships_and_columns";
    return getAttemptsByColumnsAndStudentMemberships(studentMembershipIds, columnIds, queryString);
  }


  /**
   * This returns submitted attempts.
   * @param studentMembershipIds
   * @param columnIds
   * @return
   */
  public List<AttemptDetail> getSubmittedAttemptsByColumnsAndStudentMemberships(List<Id> studentMembershipIds, List<Id> columnIds)
  {
    String queryString = "gradebook2/gradebook/gradebook.load_submitted_attempts_for_grade_by_studentmemberships_and_columns";
    return getAttemptsByColumnsAndStudentMemberships(studentMembershipIds, columnIds, queryString);
  }

  private List<AttemptDetail> getAttemptsByColumnsAndStudentMemberships(List<Id> studentMembershipIds, List<Id> columnIds, String externalSql)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(externalSql);
    DbBbObjectMap gradeDbMap = new DbBbObjectMap(GradeDetail.class, "gradebook_grade");
    gradeDbMap.addMapping(new IdMapping("course_users_pk1", CourseMembership.DATA_TYPE, "course_users_pk1",
    Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    gradeDbMap.addMapping(new IdMapping("gradebook_main_pk1", GradableItem.DATA_TYPE, "gradebook_main_pk1",
    Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

    Criteria columnCriteria = QueryUtil.createInCriteria(gradeDbMap, "gg", "gradebook_main_pk1", columnIds);
    Criteria studentMembershipCriteria = QueryUtil.createInCriteria(gradeDbMap, "gg", "course_users_pk1", studentMembershipIds);
    query.setVariable("column_ids", columnCriteria);
    query.setVariable("studentmembership_ids", studentMembershipCriteria);

    // Set the statement preparer.
    query.setStatementPreparer(
    QueryUtil.createStatementPreparer(
                                      query.getHelper(),
                                      new Criteria[] {
                                        columnCriteria,
                                        studentMembershipCriteria}));

    query.addMap(getDAOSupport().getMap());

    List<AttemptDetail> readyToPostAttempts = getDAOSupport().loadList(query);

    return readyToPostAttempts;
  }

  /**
   * This method returns attemptIds from studentmemberships and gradiable item.
   * If needGradingOnly is true, only attempts that need grading are returned.
   *
   * @param <List> studentMembershipIds
   * @param <Id> columnId
   * @param <boolean> needGradingOnly
   * @return List <Id> list of attemptIds
   */
  public List<Id> getAttemptIdsByStudentMembershipsAndColumn(List<Id> studentMembershipIds, Id columnId, boolean needGradingOnly)
  {
    // An empty membership list returns an empty result without running the query.
    if(CollectionUtils.isEmpty(studentMembershipIds))
    {
      return new ArrayList<Id>();
    }

    String sql               = "gradebook2/gradebook/gradebook.get_attempt_id_by_student_and_colum";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(sql);

    DbBbObjectMap gradeDbMap = new DbBbObjectMap(GradeDetail.class, "gradebook_grade");
    gradeDbMap.addMapping(new IdMapping("course_users_pk1", CourseMembership.DATA_TYPE, "course_users_pk1",
                                          Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

    Criteria studentMembershipCriteria = QueryUtil.createInCriteria(gradeDbMap, "gg", "course_users_pk1", studentMembershipIds);
    query.setValue("columnId", columnId);
    query.setVariable("studentcmIds", studentMembershipCriteria);
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(),studentMembershipCriteria));
    query.setVariable("needGradingOnly", needGradingOnly);
    query.addMap(getDAOSupport().getMap());

    return ExternalQueryPatterns.getIdList(query, AttemptDetail.DATA_TYPE);
  }


  public void updateAttemptDate(Id attemptId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("update attempt set attempt_date = ? where pk1 = ?");
    query.setId(2, attemptId);
    query.setCalendar(1, Calendar.getInstance());

    query.executeUpdate();
  }

  /**
   * 
   * @param courseId
   * @return List<AttemptDetail> of the ultra assignment attempts without a qti result in the course
   * 
   * Note: that these attempts contains only attempt id, score, grade, status, gradebook grade pk1,
   * instructor notes and first graded date
   * 
   */
  public List<AttemptDetail> getFakeAttemptsByCourse(Id courseId)
  {
    String sql =  "select a.pk1, a.score, a.grade ,a.status," +
                  "  gg.pk1 as gradebook_grade_pk1 ," +
                  "a.instructor_notes, a.first_graded_date" +
                  " from gradebook_grade gg, attempt a , gradebook_main gm where a.status in (6,7) and a.gradebook_grade_pk1=gg.pk1" +
                  " and gg.gradebook_main_pk1 =gm.pk1 and  a.qti_result_data_pk1 is null" +
                  " and gm.score_provider_handle = 'resource/x-bb-assessment-ultraassignment' and gm.crsmain_pk1= ?";


    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);
    
    List<AttemptDetail> attempts = new ArrayList<AttemptDetail>();
    
    try
    {
      query.executeQuery();

      while(query.next())
      {
        AttemptDetail  detail = new AttemptDetail();
         detail.setId(query.getId(1, AttemptDetail.DATA_TYPE));
         detail.setScore(query.getDouble(2));
         detail.setGrade(query.getString(3));
         detail.setStatus(AttemptStatus.fromDbValue(query.getInt(4)+""));
         detail.setGradeId(query.getId(5, GradeDetail.DATA_TYPE));
         detail.setInstructorNotes(FormattedText.toFormattedText(query.getString(6)));
         detail.setFirstGradedDate(query.getCalendar(7));
          attempts.add(detail);
      }
    }
    finally
    {
      query.close();
    }
    return attempts;
  }//getFakeAttemptsByCourse

  public Id getUserIdFromAttemptId(Id attemptId)
  {
      String sql = "select cu.users_pk1 from course_users cu, gradebook_grade gg, attempt a where gg.pk1 = a.gradebook_grade_pk1 and gg.course_users_pk1 = cu.pk1 and a.pk1=?";
      JdbcQueryHelper query = new JdbcQueryHelper(sql);
      query.setId(1, attemptId);
      return query.getFirstId(User.DATA_TYPE);
  }

  @Deprecated
  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey, boolean exemptChanged,
                                                boolean notesChanged, boolean commentsChanged)
  {
    return persistAttemptGradeWithHistoryLog(attempt, eventKey, exemptChanged, notesChanged, commentsChanged, null);
  }//persistAttemptGradeWithHistoryLog()


  @Deprecated
  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey, boolean exemptChanged,
                                                boolean notesChanged, boolean commentsChanged,
                                                CoreGradedRubricRequest gradedRubric)
  {
    return persistAttemptGradeWithHistoryLog(attempt, eventKey, exemptChanged, notesChanged, commentsChanged, null,
                                             gradedRubric, true, true);
  }//persistAttemptGradeWithHistoryLog()


  @Deprecated
  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey, boolean exemptChanged,
                                                boolean notesChanged, boolean commentsChanged, Calendar lastViewedTime,
                                                CoreGradedRubricRequest gradedRubric)
  {
    return persistAttemptGradeWithHistoryLog(attempt, eventKey, exemptChanged, notesChanged, commentsChanged,
                                             lastViewedTime, gradedRubric, true, true);
  }//persistAttemptGradeWithHistoryLog()

}//AttemptDAO{}
