package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.impl.AssignmentEventManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManager;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupAttemptManagerImpl implements GroupAttemptManager {

    /**
     * This is an internal method that is used to create a new group attempt.
     * The progress status will be set to 'NotAttempted'.
     *
     * @param groupId
     * @param gradableItemId
     * @return a GroupAttempt object.
     */
    public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId) {
        // This creates an attempt with no group assignment or user, and still persists it and
        // sends the new-attempt notification.
        return createGroupAttempt(groupId, gradableItemId, null, null);
    }

    public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId, Id groupAssignmentId, Id userId)
    {
        GroupAttempt attempt = new GroupAttempt();

        try
        {
            Group group = GroupDAO.get().loadById(groupId);
            attempt.setGroupName(group.getTitle());
        }
        catch(Exception e)
        {
            attempt.setGroupName("--");
        }

        attempt.setGroupId(groupId);
        attempt.setGradableItemId(gradableItemId);
        attempt.setStatus(AttemptStatus.NOT_ATTEMPTED);
        attempt.setCreationDate(Calendar.getInstance());
        attempt.setModifiedDate(Calendar.getInstance());
        attempt.setGroupAssignmentId(groupAssignmentId);
        attempt.setUserId(userId);

        GroupAttemptDAO.get().persist(attempt);
        handleNewGroupAttemptNotification(attempt);

        return attempt;
    }

    private GroupAttemptStagedGrading createNeedsGradingStagedRow(Id attemptId, Id graderUserId) {
        GroupAttemptStagedGrading stagedRow = new GroupAttemptStagedGrading();
        stagedRow.setGroupAttemptId(attemptId);
        stagedRow.setGraderUserId(graderUserId);
        stagedRow.setStatus(AttemptStatus.NEEDS_GRADING); //default status, can be overriden
        return stagedRow;
    }

    /**
     * Persist the group attempt, and for anonymous or delegated (not yet reconciled) grading
     * persist the grade as a staged grading row.
     *
     * @param groupAttempt
     * @param contextUserIsGrader if the context user is the grader, otherwise, null 
     */
    @Transaction
    @Override
    public void saveGroupAttempt(GroupAttempt groupAttempt, boolean contextUserIsGrader)
    {
        // The grader id is null when the context user is not the grader. That sends delegated
        // saves to the branch that seeds rows for all graders, instead of one grader's row.
        Id graderUserId = (contextUserIsGrader) ? ContextManagerFactory.getInstance().getContext().getUserId() : null;
        GradableItem gradableItem = groupAttempt.getGradebookItem();
        boolean isAnonymous = false, isDelegated = false, isReconciled = true;
        GroupAttemptStagedGrading stagedHolder = null;
        // With no gradable item loaded, all flags keep their defaults. The attempt is then saved
        // directly, with no staged row and no reconciliation hooks.
        if(gradableItem != null) {
            isAnonymous = gradableItem.isAnonymousGrading();
            isDelegated = gradableItem.isDelegatedGrading();
            if(isDelegated) {
                ReconciliationMode reconMode = groupAttempt.getReconciliationMode();
                if(reconMode == null) {
                    isReconciled = false;
                } else {
                    // Saving with a reconciliation mode set is refused outright without the
                    // reconcile entitlement. The exception also rolls back the surrounding
                    // transaction.
                    if(!GradebookSecurityUtil.userCanReconcileGrades())
                        throw new PersistenceRuntimeException("Attempted to save a reconciled grade without" +
                                                                " the reconciled-grades entitlement");
                    // An empty grade with NEEDS_GRADING on a reconciled attempt means a posted or
                    // reconciled grade is being unposted. Clearing the mode makes the attempt
                    // count as unreconciled again for this and later saves.
                    if (""
                        .equals(groupAttempt.getGrade()) && AttemptStatus.NEEDS_GRADING.equals(groupAttempt.getStatus()) ){
                        //this is Unposting processing the Reconciled or Auto Posted grade,
                        //we need to reset the reconciliationMode to null so this column/pending grade
                        //shows up as need reconciling 
                        //under both delegate grading and anon grading unposting allows the grades to show up again.
                        groupAttempt.setReconciliationMode(null);
                    }
                }
            }
            // Only non-anonymous items that are either not delegated or already reconciled write
            // the grade straight to the group attempt. Every other combination goes through a
            // staged row.
            if(!isAnonymous && (!isDelegated || isReconciled)) {
                groupAttempt.setGradedAnonymously(false);
            } else {
                stagedHolder = new GroupAttemptStagedGrading();
                // The grade values are moved off the group attempt into the staged holder before
                // the persist below. This keeps an anonymous or unreconciled delegated grade from
                // being written onto the shared group attempt row. They are put back below,
                // after the row has been saved.
                stagedHolder.stealAttemptValues(groupAttempt);
            }
        }
    	/*
    	 * in order to keep track of actual creation versus reuse of in-memory objects
    	 * we'll be checking this unusual condition over and over...  note that this is only relevant
    	 * for non-staged values, currently most notably Reconciled grades
    	 */
        Id oldGroupAttemptId = groupAttempt.getId();
        GroupAttemptDAO.get().persist(groupAttempt); // UPDATE DB GroupAttempt
        // The id is compared before and after the persist, so the new-attempt notification fires
        // only when this save actually inserted the row. It does not fire when an already saved
        // object is reused.
        if(Id.isNewObject(oldGroupAttemptId, groupAttempt.getId())) {
            handleNewGroupAttemptNotification(groupAttempt);
        }
        if(stagedHolder != null) {
            // This restores the values taken above, so callers still see the grade they set.
            // It must run after the persist, or the staged grade would be saved onto the group
            // attempt row.
            stagedHolder.restoreStolenValues(groupAttempt);
            Id groupAttemptId = groupAttempt.getId(); // established by the persist call above
            stagedHolder.setRelatedAttemptId(groupAttemptId);
            boolean hasValidStagedAttempt = false;
        	//If you get here, you are either a grader grading a delegated attempt or an anonymous grader grading an attempt
            if(isDelegated && !isReconciled) { //First case
                // A grader is in context, so this grader's staged row is updated or created. The
                // row's default status is NEEDS_GRADING until the holder values overwrite it.
                if(Id.isValid(graderUserId)) {
                    GroupAttemptStagedGrading stagedRow = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(    //  SELECT DB
                        groupAttemptId, graderUserId);
                    if(stagedRow == null) {
                        stagedRow = createNeedsGradingStagedRow(groupAttemptId, graderUserId);
                    }
                    stagedHolder.setFromExistingRow(stagedRow);
                    stagedHolder.updateGradedDates();
                    if(isAnonymous) {
                        stagedHolder.setGradedAnonymously(true);
                    }
                    GroupAttemptStagedGradingDAO.get().persist(stagedHolder);   // INSERT/UPDATE DB and stagedHolder is updated with the new ID
                    /*
                     * If this was the last grader to do the staged grading,
                     * reconciliation may start here.
                     */
                    groupAttempt.setStagedAttemptId(stagedRow.getId());
                    // This runs after the staged row is saved, so the completeness check sees this
                    // grader's grade. It may reconcile automatically through reconcileGrade.
                    handlePotentialStartOfReconciliation(groupAttempt, gradableItem);
                    // only update groupAttempt if we actually acted on it, otherwise there was processing error that we must leave unflagged
                    hasValidStagedAttempt = true;
                } else {
                    // no grader in context: make sure every delegated grader has a staged row
                    AttemptStatus attemptStatus = groupAttempt.getStatus();
                    // Rows are seeded only while the attempt is still pending. A completed attempt
                    // with no grader in context gets no new staged rows.
                    if(attemptStatus.equals(AttemptStatus.NEEDS_GRADING) || attemptStatus.equals(AttemptStatus.NEEDS_MORE_GRADING)) {
                    	createStagedGradingRowsHelper(groupAttempt.getGroupId(), gradableItem, groupAttemptId);
                    }
                }
            } else if(isAnonymous) { //Second case
                // Anonymous, non-delegated grading keeps a single anonymous staged row per
                // attempt. It is marked pending so the grade stays hidden until released.
                GroupAttemptStagedGrading anonRow = loadAnonymousRowByAttemptId(groupAttemptId);   //SELECT DB
                stagedHolder.setFromExistingRow(anonRow);
                stagedHolder.updateGradedDates();
                stagedHolder.setPendingAnonymous(true);
                stagedHolder.setGradedAnonymously(true);
                 GroupAttemptStagedGradingDAO.get().persist(stagedHolder);  //INSERT/UPDATE DB
                hasValidStagedAttempt = true;
            } else {
                LogServiceFactory.getInstance().logError("Should never get here: !anon && !(isDelegated && !isReconciled) ? - not saving the staged grade - lost.");
            }
            // if we successfully created a staged grade, then we are to refer to it from our groupAttempt
            if(hasValidStagedAttempt && Id.isValid(stagedHolder.getId())) {
                groupAttempt.setStagedAttemptId(stagedHolder.getId());
            }
        }
        // This runs after any staged work, and only for reconciled delegated saves. The hook is
        // currently empty.
        if(isDelegated && isReconciled) {
        	handlePotentialEndOfReconciliation(gradableItem);
        }
    }

    /**
     * For a delegated-grading item, create a staged grading row with a status of NeedsGrading
     * for each delegated grader of the group that does not have one yet.
     */
    private void createStagedGradingRowsHelper(Id groupId, GradableItem gradableItem, Id groupAttemptId) {
    	try {
            List<Id> delegatedGraders
                = DelegatedGraderDAO.get().loadAllForColumnAndGroup(gradableItem.getId(), groupId);

            // put all the grader staged grading rows into the DB with a status of NeedsGrading , it's possible to have empty groups...
            if(delegatedGraders != null) {
                for(Id grader : delegatedGraders) {
                    // make sure it does not exist first
                    GroupAttemptStagedGrading stagedRow
                        = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(groupAttemptId, grader);  //SELECT DB
                    if(stagedRow == null) {
                        stagedRow = createNeedsGradingStagedRow(groupAttemptId, grader);
                        // save it if it did not exist
                        GroupAttemptStagedGradingDAO.get().persist(stagedRow);   //INSERT DB
        	        }
                }
            }
    	}catch(PersistenceRuntimeException e) {
            LogServiceFactory.getInstance().logError("Failed to create staged grading rows", e);
    	}
    }


    /**
     * Hook for End Of Reconciliation processing; currently does nothing.
     */
    private void handlePotentialEndOfReconciliation(GradableItem gradableItem) {
    }

	/**
     * If everyone has entered their staged grades for the group attempt, then either
     * automatically reconcile the grade (when an automatic reconciliation mode other than CUSTOM is set)
     * or create/update the NeedsReconciliation notification for this column.
     */
    private void handlePotentialStartOfReconciliation(GroupAttempt groupAttempt, GradableItem gradableItem) {
        // Nothing happens until every staged row for the attempt is complete. With auto mode null
        // or CUSTOM, only a needs-reconciliation notification is raised.
        if(GroupAttemptStagedGradingDAO.get().isAllCompletedForGroupAttempt(groupAttempt.getId())) {
            ReconciliationMode autoRecon = gradableItem.getAutomaticReconciliationMode();
            if(autoRecon != null && !ReconciliationMode.CUSTOM.equals(autoRecon)) {
                // The automatic modes are passed a fixed text of "0", with no notes and no rubric.
                // The mode passed alongside decides the reconciled result.
                String gradeTextInput = "0";
                // A security failure during automatic reconciliation is ignored. The staged grade
                // stays saved, and the attempt is left for manual reconciliation.
                try {
                    reconcileGrade(
                        groupAttempt.getId(), groupAttempt.getGroupId(), gradableItem.getId(), gradableItem,
                        gradeTextInput,
                        autoRecon, null, null,true);
                } catch (BbSecurityException e) {
                    // ignored
                }
            } else {
                // create/event for needs reconciling
                GradebookManagerFactory.getInstanceWithoutSecurityCheck().createOrUpdateNeedsReconciliationNotification(gradableItem);
            }
        }
    }

	@Override
	public List<GroupAttempt> getGroupAttemptsByContent(Id contentId) {
		return GroupAttemptDAO.get().loadByContent(contentId);
	}


	/**
	 * @param groupAttempt
	 * @param gradeItemId
	 * @param courseMembershipId
	 * @return AttemptDetail for course member of this group attempt
	 */
	@Override
    public AttemptDetail getIndividualAttemptByGroupAttempt(GroupAttempt groupAttempt, Id gradeItemId, Id courseMembershipId) {
        // We don't validate this because we assume groupAttempt is already valid
        Id gradeDetailId = GradeDAO.get().getGradeId(courseMembershipId, gradeItemId);
        if(! Id.isValid(gradeDetailId)) {
            return null;
        }
        try {
            AttemptDetail attempt = AttemptDAO.get().getAttemptByGradeAndGroup(gradeDetailId, groupAttempt.getId());
            return attempt;
        } catch(Exception e) {
            return null;
        }
	}

	@Override
	public Collection<AttemptDetail> getAllIndividualAttemptsByGroupAttempt(GroupAttempt groupAttempt) {
		return AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
	}

    /**
     * @param groupAttemptId
     * @return group attempt
     */
	@Override
	public GroupAttempt getGroupAttempt(Id groupAttemptId) {
    	return GroupAttemptDAO.get().loadById(groupAttemptId);
	}


	/**
	 * @param individualAttemptId
	 * @return revert individual attempts-applicable grade attributes to group attempt-grade 
	 */
	@Override
    public AttemptDetail revertAttemptToGroupGrade(Id individualAttemptId) {
		AttemptDetail attempt = null;
		try {
			// A missing attempt returns null. That is the initial value of attempt.
			attempt = AttemptDAO.get().loadById(individualAttemptId);
		} catch (KeyNotFoundException e) {
			return attempt;
		}
		GroupAttempt groupAttempt = attempt.getGroupAttempt();
		if(groupAttempt != null) {
			attempt.setGrade(groupAttempt.getGrade());
			attempt.setScore(groupAttempt.getScore());
			attempt.setStatus(groupAttempt.getStatus());
			// A group attempt awaiting grading gives the individual a blank grade rather than the
			// group's grade text.
			if(groupAttempt.getStatus() == AttemptStatus.NEEDS_GRADING) {
				attempt.setGrade("");
			}
			attempt.setInstructorNotes(groupAttempt.getInstructorNotes());
			attempt.setFeedBackToUser(groupAttempt.getFeedBackToUser());
			// override accounting
			attempt.setExempt(false);
			attempt.setOverride(false);
			// persist with history using "Revert to group grade" string
			AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "revert_to_grp_grade",
                true,   // exemptChanged
                true,   // notesChanged
                true,   // commentsChanged
                null,
                null,
                true,
                true);
		}
        return attempt;
	}

	@Override
	public GroupAttempt clearGroupAttempt(Id groupAttemptId) {
		GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);

		groupAttempt.setScore(0.0);
		groupAttempt.setGrade("");
		groupAttempt.setFeedBackToUser(null);
		groupAttempt.setInstructorNotes(null);
		groupAttempt.setStatus(AttemptStatus.NEEDS_GRADING);
        // The cleared group grade is saved as the context user's grading, so for delegated items
        // it lands on that grader's staged row.
        saveGroupAttempt(groupAttempt, true);

    	Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
		for(AttemptDetail attempt : attempts) {
			// Overridden individual attempts keep their grades. Only their version is bumped so
			// views reload.
			if(attempt.isOverride() == true) {
				// if the attempt is 'overriden', we can't update it, but we can enable the user to refresh the view
				GradeDetailDAO.get().increaseVersion(attempt.getGradeId());
			} else {
				// if the attempt is not 'overriden', we can clear grade values
				attempt.setScore(0.0);
				attempt.setGrade("");
				attempt.setStatus(AttemptStatus.NEEDS_GRADING);
				attempt.setFeedBackToUser(null);
				attempt.setInstructorNotes(null);
		        // any copy we keep in extra local history table is done through AttemptDAO.update method call if history is true
		        AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "grp_grade_update",
                    false,  // exemptChanged
                    true,   // notesChanged
                    true,   // commentsChanged
                    null,
                    null,
                    true,
                    true);
			}
		}

		return groupAttempt;
	}
    
    public GroupAttempt gradeGroupAttempt(Id groupAttemptId, String grade, 
        FormattedText instructorNotes, FormattedText feedbackToGroup,
        boolean isSubmit, CoreGradedRubricRequest coreGradedRubric,
        ReconciliationMode reconciliationMode, GradableItem gradableItem,
        Boolean showStagedFeedbackToStudent)
        throws BbSecurityException {
        return gradeGroupAttempt(groupAttemptId, grade, instructorNotes, 
                                 feedbackToGroup, isSubmit, coreGradedRubric, 
                                 reconciliationMode, gradableItem, 
                                 showStagedFeedbackToStudent, null, false, 
                                 false,true);
    }

/**
     * Grade the group attempt
     *
     * @param groupAttemptId
     * @param grade
     * @param instructorNotes 
     * @param feedbackToGroup 
     * @param isSubmit
     * @param isGrader
     * @param coreGradedRubric
     * @param readyToPost - null means not changed. 
     * @return GroupAttempt
     */
    @Override
    public GroupAttempt gradeGroupAttempt(Id groupAttemptId, String grade, FormattedText instructorNotes,
        FormattedText feedbackToGroup, boolean isSubmit, CoreGradedRubricRequest coreGradedRubric,
        ReconciliationMode reconciliationMode, GradableItem gradableItem,
        Boolean showStagedFeedbackToStudent, Boolean readyToPost, boolean alwaysUpdateIndividuals,
        boolean clearOverride, boolean isGrader)
        throws BbSecurityException {

        // The attempt must exist. The course check below runs only after readyToPost is applied to
        // the loaded object, but before anything is persisted.
        GroupAttempt attempt = GroupAttemptDAO.get().loadById(groupAttemptId);
        boolean isPostingGrade = false;
        if (null != readyToPost) {
            attempt.setReadyToPost(readyToPost);
        }

        GradebookSecurityUtil.confirmThatCourseMatchesContext(attempt.getGradebookItem());
        
        if (reconciliationMode != null) {
            attempt.setReconciliationMode(reconciliationMode);
        }

        // score cannot be null for attempt, use blank grade to null out score
        double score =
            GradebookManagerFactory.getAttemptManager().translateTextToScore(gradableItem, grade);

        attempt.setScore(score);
        
        // Both "-" and an empty string clear the grade and return the attempt to NEEDS_GRADING.
        // The score still comes from translateTextToScore, because the score can never be null.
        if ("-".equals(grade) || "".equals(grade) ) {
            grade = "";
            attempt.setStatus(AttemptStatus.NEEDS_GRADING);
        } else {
            // set the grade to the same value as what is stored in the score column
            grade = Double.toString(score);
            if (isSubmit) {
                // A grade counts as newly posted only when the status moves to COMPLETED from some
                // other status. Re-submitting a completed attempt does not post again.
                isPostingGrade = AttemptStatus.COMPLETED != attempt.getStatus();
                attempt.setStatus(AttemptStatus.COMPLETED);
            }
        }
        attempt.setGrade(grade);
        /*
         * Make sure that we save a blank notes/feedback rather than null
         */
        if (StringUtil.isEmptyEx(feedbackToGroup)) {
            feedbackToGroup = new FormattedText("",FormattedText.Type.HTML);
        }
        if (StringUtil.isEmptyEx(instructorNotes)) {
            instructorNotes = new FormattedText("", FormattedText.Type.HTML);
        }
        
        attempt.setFeedBackToUser(feedbackToGroup);
        attempt.setInstructorNotes(instructorNotes);

        if (null != showStagedFeedbackToStudent) {
            ShowStagedFeedbackMode showStagedFeedbackMode = showStagedFeedbackToStudent ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE;
            attempt.setShowStagedFeedbackMode(showStagedFeedbackMode);
        }

        // This captures the mode after any caller-supplied mode is applied, but before
        // saveGroupAttempt. An unposting save may set it to null, and the individuals must still
        // be updated with the mode in effect here.
        ReconciliationMode origMode = attempt.getReconciliationMode();

        // isGrader decides whether the context user's staged row is used or all delegated graders
        // are seeded.
        saveGroupAttempt(attempt, isGrader);

        GradableItem gradableItemForSubmit = attempt.getGradebookItem();
        // When alwaysUpdateIndividuals is set, individuals are updated with status trusted and any
        // pending grade posted. This happens whether or not this is a submit, so the plain update
        // below is skipped.
        if (alwaysUpdateIndividuals) {
            updateIndividualAttempts(attempt, coreGradedRubric, origMode,
                gradableItemForSubmit.isDelegatedGrading(), false, true, isPostingGrade, clearOverride);
        }
        if (isSubmit) {
            if (!alwaysUpdateIndividuals) {
                // allow individual attempts to be updated when group's grade attempt changes
                updateIndividualAttempts(attempt, coreGradedRubric, origMode, gradableItemForSubmit.isDelegatedGrading(), false);
            }
            // De-anonymising is tried only for completed grades that are final. That means
            // non-delegated items, or delegated items being reconciled in this call.
            if (AttemptStatus.COMPLETED.equals(attempt.getStatus()) &&
                (!gradableItemForSubmit.isDelegatedGrading() || reconciliationMode != null)) {
                try {
                    GradebookManagerFactory.getInstanceWithoutSecurityCheck().deanonymizeItemIfReleasable(gradableItemForSubmit, true);
                } 
                catch (BbSecurityException e) {
                    LogServiceFactory.getInstance().logError("Failed to deanonymize item", e);
                }
            }
        }
        // save the rubric if we have one
        if (coreGradedRubric != null) {
            GroupAttemptDAO.get().persistRubricEvaluationForGroupAttempt(attempt, coreGradedRubric);
        }
        
        return attempt;
    }

    // convenience overload with the remaining flags set to false
	private void updateIndividualAttempts(GroupAttempt groupAttempt,
			CoreGradedRubricRequest gradedRubric, ReconciliationMode reconMode, boolean isDelegatedGrading,
            boolean updateStagedFeedbackOnly) {
        updateIndividualAttempts(groupAttempt, gradedRubric, reconMode, isDelegatedGrading, updateStagedFeedbackOnly, false, false, false);
    }

    /**
     * @param groupAttempt
     * @param gradedRubric
     * @param reconMode reconciliation mode applied to the individual attempts; null when not reconciling
     * @param isDelegatedGrading
     * @param updateStagedFeedbackOnly
     * @param trustAttemptStatus - if a complete status came in with a group grade then everyone is complete
     * @param postGradeForIndividuals just releasing pending grades, so post for all that are able and ready to post
     */
    @Override
    public void updateIndividualAttempts(GroupAttempt groupAttempt, CoreGradedRubricRequest gradedRubric, ReconciliationMode reconMode,
            boolean isDelegatedGrading, boolean updateStagedFeedbackOnly, boolean trustAttemptStatus, boolean postGradeForIndividuals, boolean clearOverride) {
        Collection<AttemptDetail> attempts =
                AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
        for(AttemptDetail attempt : attempts) {
            boolean isOverride = false;
            // For unreconciled delegated grading, the individual attempt holds a merge of all
            // graders' work. So the override flag is read from the context grader's own staged
            // row, and a missing row counts as not overridden.
            if(isDelegatedGrading && null == reconMode) {
                // need to check the staged row for this grader since attempt record is union of everyone's grade
                AttemptStagedGrading stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(attempt.getId(),
                    ContextManagerFactory.getInstance().getContext().getUserId());
                if (stagedRow != null) {
                    // set isOverride based on the staged row for this grader
                    isOverride = stagedRow.isOverride();
                }
            } else {
                // either delegated grading with reconciling or not delegated grading
                isOverride = attempt.isOverride();
            }

            // Overridden attempts are left untouched unless the caller clears overrides or is
            // posting. Bumping the grade version still lets open views refresh.
            if (isOverride && !clearOverride && !postGradeForIndividuals) {
                // if the attempt is 'overriden', we can't update it, but we can enable the user to refresh the view
                GradeDetailDAO.get().increaseVersion(attempt.getGradeId());
            } else {
                attempt.setShowStagedFeedbackMode(groupAttempt.getShowStagedFeedBackMode());
                // A feedback-visibility-only update saves the mode and skips the history log and
                // all grade fields.
                if (updateStagedFeedbackOnly) {
                    AttemptDAO.get().persist(attempt);
                    continue;
                }
                String eventKey = null;
                boolean exemptChanged = false;
                boolean gradeChanged = false;
                boolean notesChanged = false;
                boolean commentsChanged = false;
                if (postGradeForIndividuals) {
                    AttemptStatus curStatus = attempt.getStatus();
                    // only pending grades that are ready to post are eligible
                    if ((AttemptStatus.NEEDS_GRADING != curStatus && AttemptStatus.NEEDS_MORE_GRADING != curStatus) || !attempt.isReadyToPost()) {
                        continue;
                    }
                    attempt.setStatus(AttemptStatus.COMPLETED);
                    gradeChanged = true;
                    notesChanged = true;
                    commentsChanged = true;
                }

                else {
                    // Clearing an override also clears the exempt flag and logs the change as a
                    // revert to the group grade.
                    if (isOverride && clearOverride) {
                        attempt.setOverride(false);
                        attempt.setExempt(false);
                        eventKey = "revert_to_grp_grade";
                        exemptChanged = true;
                    }
        		
                    // Every group grade field is copied, including the staged attempt link. For an
                    // attempt that is still overridden, this branch is reached only when
                    // clearOverride is set.
                    if (!isOverride || clearOverride ) {
                        // if the attempt is not 'overriden' or clearOverride is requested (groups tab), we can fully update it
                        attempt.setReconciliationMode(reconMode);
                        attempt.setScore(groupAttempt.getScore());
                        attempt.setGrade(groupAttempt.getGrade());
                        attempt.setStatus(groupAttempt.getStatus());
                        attempt.setReadyToPost(groupAttempt.isReadyToPost());
                        attempt.setFeedBackToUser(groupAttempt.getFeedBackToUser());
                        attempt.setInstructorNotes(groupAttempt.getInstructorNotes());
                        attempt.setAttemptDate(groupAttempt.getAttemptedDate());
                        attempt.setGroupAttemptStagedId(groupAttempt.getStagedAttemptId());
                        gradeChanged = true;
                        notesChanged = true;
                        commentsChanged = true;
                    }
                }
                // any copy we keep in extra local history table is done through AttemptDAO.update method call if history is true
                if (null == eventKey) {
                    eventKey = null != reconMode ? "grp_reconcile_grade" : "grp_grade_update";
                }
            // History is written even when no field changed in the else branch. In that case the
            // changed flags stay false.
            AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, eventKey,
    		    exemptChanged,  								// exemptChanged
                    notesChanged,								// notesChanged
                    commentsChanged,								// commentsChanged
                    null,
                    gradedRubric,
                    true,
                    gradeChanged, trustAttemptStatus);
            }
        }
    }
    
    

	/**
	 * Given a grouped attempt id, is the user a member.
	 *
	 *@param groupAttemptId
	 *@param userId
	 *
	 *return true if the user is a member
	 */
     
    @Override
	public boolean isUserMemberOfGroupAttempt(Id groupAttemptId, Id userId)
	{
        Collection<GroupAttempt.Submitter> submitters =
		GroupAttemptDAO.get().getSubmitters(groupAttemptId);
	
		for(GroupAttempt.Submitter submitter : submitters)
		{
		// Ids are compared through their external string form rather than by object equality. The
		// loop ends at the first match, and no submitters means false.
		if(submitter.getUserId().toExternalString().equals(userId.toExternalString()))
			{
			return true;
			}
		}
	
		return false; //must not be a member
	}


	/**
	 * Given a grouped attempt, is the user a member.
	 *
	 * @param groupAttemptViewHelper
	 * @param user
	 *
	 * @deprecated
	 * 
	 * return true if the user is a member
	 */
	@Deprecated
	@Override
	public boolean isUserMemberOfGroupAttempt(GroupAttemptDAO.GroupAttemptViewHelper groupAttemptViewHelper, User user)
	{
		// The helper's id is treated as the group attempt id.
		return isUserMemberOfGroupAttempt(groupAttemptViewHelper.getId(), user.getId());
	}

    /**
     * Notify people who care that a user has submitted a new group attempt to the assignment associated 
     * with this submission
     *
     * @param groupAttempt
     * @param courseMembership
     * @param content
     */
	public void handleAttemptNotification(GroupAttempt groupAttempt,
			CourseMembership courseMembership, Content content) {
		
		AssignmentEventManager.Factory.getInstance().handleGroupAssignmentAttemptSubmission(
				groupAttempt, courseMembership, content);
	}



	/**
	 * Registers that the grade of the group attempt changed.
	 * 
	 * @param groupAttempt
	 */
     @Override
     public void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt)
     {
         if(groupAttempt != null)
         {
        	 GradeEventManager.Factory.getInstance().registerGroupGradeAttemptChanged(groupAttempt);
         }
     }

     /**
      * The group attempt was cleared, notify users of that change.
      */
	public void handleClearGroupAttemptNotification(GradableItem gradeItem,
			GroupAttempt groupAttempt,
			Collection<AttemptDetail> individualAttempts)
	{
		if(gradeItem != null
				&& groupAttempt != null
				&& individualAttempts != null
				&& individualAttempts.size() > 0)
		{
			GradeEventManager.Factory.getInstance().registerGroupAttemptCleared(
					gradeItem,
					groupAttempt,
					individualAttempts);
		}
	}

    /**
     * This method is called when a new group attempt has been saved.
     *
     * @param groupAttempt
     */
	public void handleNewGroupAttemptNotification(GroupAttempt groupAttempt)
    {
        if(groupAttempt != null)
        {
            GradeEventManager.Factory.getInstance().registerNewGroupAttemptSaved(groupAttempt);
        }
    }

	@Override
	public GroupAttempt gradeGroupAttemptAndLogGradeChange(Id groupAttemptId, 
																	 Id groupId,
																	 Id gradableItemId,
																	 String gradeTextInput, 
																	 FormattedText instructorNotes,
																	 FormattedText feedbackToGroup,
																	 Calendar lastViewedTime,
                                                                     CoreGradedRubricRequest gradedRubric) {
        return gradeGroupAttemptAndLogGradeChange(groupAttemptId, groupId, gradableItemId, null, gradeTextInput,
                                                  instructorNotes, feedbackToGroup, lastViewedTime, gradedRubric, null, false, true);
	}

    @Override
    public GroupAttempt saveDraftGroupAttempt(Id groupAttemptId, 
                                              Id groupId,
                                              Id gradableItemId,
                                              String gradeTextInput, 
                                              FormattedText instructorNotes,
                                              FormattedText feedbackToGroup,
                                              Calendar lastViewedTime,
                                              CoreGradedRubricRequest gradedRubric) {
        return gradeGroupAttemptAndLogGradeChange(groupAttemptId, groupId, gradableItemId, null, gradeTextInput,
                                                  instructorNotes, feedbackToGroup, lastViewedTime, gradedRubric, null, false, false);
    }


    private GroupAttempt gradeGroupAttemptAndLogGradeChange(Id groupAttemptId, 
                                                            Id groupId,
                                                            Id gradableItemId,
                                                            GradableItem gradableItem,
                                                            String gradeTextInput, 
                                                            FormattedText instructorNotes,
                                                            FormattedText feedbackToGroup,
                                                            Calendar lastViewedTime,
                                                            CoreGradedRubricRequest gradedRubric,
                                                            ReconciliationMode reconciliationMode,
                                                            Boolean showStagedFeedbackToStudent,
                                                            boolean isSubmit) {
		try {
            // CREATE ATTEMPT for all of it's individuals if they don't exist
            if (Id.isValid(gradableItemId)) {
                createIndividualAttemptsIfRequired(gradableItemId, groupAttemptId, groupId);
            }
            
            GroupAttempt groupAttempt =  gradeGroupAttempt(groupAttemptId, 
                                                                        gradeTextInput, 
                                                                        instructorNotes,
                                                                        feedbackToGroup,
                                                                        isSubmit, 
                                                                        gradedRubric,
                                                                        reconciliationMode,
                                                                        gradableItem,
                                                                        showStagedFeedbackToStudent);

            // Interactive activity counts are reset only on submit, using the caller's last-viewed
            // time. Drafts leave them alone.
            if(isSubmit)
            {
	    		// clear out interactive activity counts for activities and archives associated with this group
	    		InteractiveActivityManagerFactory.getInstance().resetGroupActivityCounts(groupAttemptId, lastViewedTime);
            }
            return groupAttempt;
		} catch (Exception e) {
            LogServiceFactory.getInstance().logError("Error saving grade for group attempts", e);
			throw new PersistenceRuntimeException(e);
		}
	}

    /**
     * Reconcile the grade of a group attempt with the given reconciliation mode.
     * Requires the reconcile-grades access.
     *
     * @param groupAttemptId
     * @param groupId
     * @param gradableItemId must match gradableItem if both are given
     * @param gradableItem
     * @param gradeTextInput
     * @param reconciliationMode
     * @param coreGradedRubric
     * @param reconciledFeedback
     * @param showStagedFeedbackToStudent
     * @return GroupAttempt
     * @throws BbSecurityException
     */
    @Override
    public GroupAttempt reconcileGrade(Id groupAttemptId, Id groupId, Id gradableItemId, GradableItem gradableItem,
                                             String gradeTextInput,
                                             ReconciliationMode reconciliationMode,
                                             CoreGradedRubricRequest coreGradedRubric,
                                             FormattedText reconciledFeedback, Boolean showStagedFeedbackToStudent)
        throws BbSecurityException {
        // Access is checked before any validation or loading, so an unauthorised caller learns
        // nothing about the ids.
        GradebookSecurityUtil.checkReconcileGradesAccess(true);
        // Both are needed only for the mismatch check. Either one may be null, and then the check
        // is skipped.
        if(gradableItem != null && gradableItemId != null && !gradableItemId.equals(gradableItem.getId())) {
            throw new IllegalArgumentException("GradableItem did not match passed id");
        }
        return gradeGroupAttemptAndLogGradeChange(groupAttemptId, 
                                                               groupId,
                                                               gradableItemId,
                                                               gradableItem,
                                                               gradeTextInput,
                                                               null,  // instructorNotes
                                                               reconciledFeedback,
                                                               null,  // lastViewedTime
                                                               coreGradedRubric,
                                                               reconciliationMode,
                                                               showStagedFeedbackToStudent,
                                                               true);
    }

    /**
     *
     * @param gradableItemId
     * @param groupAttemptId
     * @param groupId
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
		private void createIndividualAttemptsIfRequired(Id gradableItemId, Id groupAttemptId, Id groupId) throws KeyNotFoundException,
              PersistenceException {
		
		// 1. load the group members
		// 2. for each group member
		// 	  a. has an individual attempt been created for this group member?
		//	  b. if not, create an attempt
        List<GroupMembership> groupMems
            = GroupMembershipDbLoader.Default.getInstance().loadByGroupAndRole(groupId, CourseMembership.Role.STUDENT);
		GradableItem gradableItem = GradableItemDAO.get().loadById(gradableItemId);
		for (GroupMembership groupMember : groupMems)
        {
            GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItemId,
                                                                      groupMember.getCourseMembershipId());

			// A missing grade row is created first, because the individual attempt must reference
			// a persisted grade id.
			if (gradeDetail == null) {
				gradeDetail = new GradeDetail();
				gradeDetail.setCourseUserId(groupMember.getCourseMembershipId());
				gradeDetail.setGradableItemId(gradableItemId);
                GradeDetailDAO.get().persist(gradeDetail);
            }
	
            Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);
			
			AttemptDetail attempt = null;

			if(Id.isValid(attemptId)) {
				attempt = AttemptDAO.get().loadById(attemptId);
			}

            boolean persist = false;
            // New individual attempts start IN_PROGRESS and are linked to the group attempt and
            // its grade.
            if (null == attempt) {
				attempt = new AttemptDetail();
                attempt.setGroupAttemptId(groupAttemptId);
                attempt.setGradeId(gradeDetail.getId());
                attempt.setStatus(AttemptStatus.IN_PROGRESS);
                persist = true;
            } else {
				// This code is here in case the gradeDetail Id was deleted and replaced
                if (!Id.isValid(attempt.getGroupAttemptId())) {
                    attempt.setGroupAttemptId(groupAttemptId);
	      			persist = true;
                }
                if (!gradeDetail.getId().equals(attempt.getGradeId())) {
                    attempt.setGradeId(gradeDetail.getId());
	      			persist = true;
                }
    		}
            if (persist) {
                AttemptDAO.get().persist(attempt);
    		}
		}
	}

	/**
	 * sync group name to all group attempts and save it to db
	 * @param groupId
	 */
	@Override
	public void syncGroupName(Id groupId, String title) {
		// A null or empty title is ignored, so stored names are never blanked. Otherwise every
		// group attempt row of the group gets the new name.
		if(title != null && title.length() != 0) {
			// set groupName
		    JdbcQueryHelper update =
		        new JdbcQueryHelper("update group_attempt set group_name = ? where groups_pk1 = ?");
		    update.setNString(1,title);
		    update.setId(2, groupId);  	    
	    	update.executeUpdate();
		}
	}

	  /**
     * Create delegated attempts for the GroupAttempts in the specified GradableItem. This is intended to allow
     * the creation of attempts after switching from AverageGrade to DelegatedGrading. This method will only
     * create staged attempts if one does not already exist.
     *
     * @param gradableItem
     */
    @Override
    public void createDelegatedAttempts(GradableItem gradableItem) {
        // This does nothing unless the item is delegated and linked to group content.
        if(gradableItem.isDelegatedGrading()) {
            Content content = gradableItem.getCourseContent();
            if(content != null && content.getIsGroupContent()) {
                StringBuilder sql = new StringBuilder("select ga.pk1, ga.groups_pk1 from group_attempt ga where "
                    + "ga.gradebook_main_pk1=? and ga.reconciliation_mode is null");
                JdbcQueryHelper query =
                        new JdbcQueryHelper(sql.toString()); 
                query.setId(1, gradableItem.getId());
                while(query.next()) {
	    	        Id groupAttemptId = query.getId(1, GroupAttempt.DATA_TYPE);
	    	    	Id groupId = query.getId(2, Group.DATA_TYPE);
	    	        // log staged grading rows only for non-reconciled attempt
	    	    	createStagedGradingRowsHelper(groupId, gradableItem, groupAttemptId);
	    	    }
	        }
	    }
	}

	@Override
	public void updateShowStagedFeedbackToStudent(Id groupAttemptId, Boolean showStagedFeedbackToStudent) throws BbSecurityException {
		// A null flag means no change, and nothing is loaded or checked. The course check runs
		// before the save.
		if (null != showStagedFeedbackToStudent) {
			GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
			GradebookSecurityUtil.confirmThatCourseMatchesContext(groupAttempt.getGradebookItem());
			ShowStagedFeedbackMode showStagedFeedbackMode = showStagedFeedbackToStudent ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE;
			groupAttempt.setShowStagedFeedbackMode(showStagedFeedbackMode);
			GroupAttemptDAO.get().persist(groupAttempt);

            // Only the feedback visibility mode is pushed to the individuals. Grades and history
            // are left as they are.
            updateIndividualAttempts(
                groupAttempt, null, null, groupAttempt.getGradebookItem().isDelegatedGrading(), true);
		}
	}

	/**
	 * delegate to GroupAttemptStagedGradingDAO.loadAnonymousRowByAttemptId
	 * @param groupAttemptId
	 */
	@Override
	public GroupAttemptStagedGrading loadAnonymousRowByAttemptId(Id groupAttemptId){
        GroupAttemptStagedGrading anonRow = GroupAttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(groupAttemptId);
		return anonRow;
	}

    @Override
    public Map<Id, List<GroupAttempt>> getGroupAssociationIdToGroupAttemptsLookup(
        GradableItem gradableItem,
        List<AttemptStatus> statusList,
        boolean filterOutNeedsGradingAttempts)
            throws BbSecurityException {

        // 1. use statusList to limit list of attempts returned from the DB
        // 2. build a lookup by group association id
        List<GroupAttempt> groupAttempts =
            GroupAttemptDAO.get().loadByColumnAndStatus(gradableItem.getId(), statusList);
        Map<Id,List<GroupAttempt>> lookup = new HashMap<Id,List<GroupAttempt>>();
    
        boolean isColumnOwnedByGradeBook = gradableItem.isManual();
        for (GroupAttempt groupAttempt : groupAttempts) {
            // Attempts needing grading are dropped for manual (gradebook-owned) columns, or when
            // the caller asks for it. Attempts with no group assignment id are always skipped.
            if ((!isColumnOwnedByGradeBook && !filterOutNeedsGradingAttempts) ||
                !groupAttempt.getStatus().equals(AttemptStatus.NEEDS_GRADING)) {
                Id gaId = groupAttempt.getGroupAssignmentId();
                if(null==gaId) {
                    continue;
                }
                List<GroupAttempt> gaList = null;
                if(lookup.containsKey(gaId)) {
                    gaList = lookup.get(gaId);
                } else {
                    gaList = new ArrayList<GroupAttempt>();
                    lookup.put(gaId, gaList);
                }
                gaList.add(groupAttempt);
            }
        }
        return lookup;
    }

    @Override
    public Map<Id, List<GroupAttempt>> getGroupAssociationIdToGroupAttemptsLookup(
        GradableItem gradableItem,
        List<AttemptStatus> statusList)
            throws BbSecurityException {
        return getGroupAssociationIdToGroupAttemptsLookup(gradableItem, statusList, false);
    }

    @Override
    public List<GroupAttempt> getGroupAttemptsBySearch(GroupAttemptSearch search) throws BbSecurityException {

        return GroupAttemptDAO.get().loadBySearchCriteria(search);
    }


    /**
     * if this SubmissionAttempt is actually a GroupAttempt return it.  Otherwise this was an 
     * AttemptDetail masquerading as a SubmissionAttempt, so return its associated GroupAttempt
     * @param attempt The SubmissionAttempt to check for an associated GroupAttempt
     * @return The associated GroupAttempt
     */
    @Override
    public GroupAttempt getAssociatedGroupAttempt(SubmissionAttempt attempt)
    {
        // This assumes any attempt that is not the actual group attempt is an AttemptDetail.
        // Another type would cause a ClassCastException.
        return attempt.isTheActualGroupAttempt() ? (GroupAttempt)attempt : ((AttemptDetail)attempt).getGroupAttempt();
    }
    
    /**
     * for a given group, for a given gradeable item, post overridden grades 
     * and any grades that may be waiting to be posted.
     * 
     * @param courseContentGroup
     * @param gItem
     * 
     * @return number of grades posted
     */
    @Override 
    public long postOverriddenAndPendingGradesForCourseContentGroup(GroupAssignment courseContentGroup, GradableItem gItem)
    {
        List<Id> groupAttemptIdsPosted = GroupAttemptDAO.get().getGroupAttemptsPostedByCourseContentGroupId(courseContentGroup.getId());
        // The single group assignment is wrapped in a mutable list for the shared helper.
        return postOverriddenAndPendingGradesForGroupAssociations(groupAttemptIdsPosted, 
        new ArrayList<GroupAssignment>(Arrays.asList(courseContentGroup)), gItem.getId());
    }
    
    /**
     * @param gAList
     * @param gItem
     * 
     * @return number of grades posted
     */
    @Override 
    public long postOverriddenAndPendingGradesForGradableItem(List<GroupAssignment> gAList,GradableItem gItem)
    {
        List<Id> groupAttemptIdsPosted = GroupAttemptDAO.get().getGroupAttemptsPostedByGradableItemId(gItem.getId());
        return postOverriddenAndPendingGradesForGroupAssociations(groupAttemptIdsPosted, gAList, gItem.getId());
    }
    
    
    /**
     *
     * @param groupAttemptIdsPosted
     * @param courseContentGroups
     * @param gItemId
     * @return number of grades posted
     */
    private long postOverriddenAndPendingGradesForGroupAssociations(
        List<Id> groupAttemptIdsPosted, List<GroupAssignment> courseContentGroups, Id gItemId) {
        
        GradebookManager gradeBookMgr = GradebookManagerFactory.getInstance();
        AttemptDAO attemptDao = AttemptDAO.get();
        GradeDetailDAO gdDao = GradeDetailDAO.get();
        GroupMembershipDAO gmDao = GroupMembershipDAO.get();
        long count = 0;
    
        // only for the group attempt already posted, post any overridden or pending grades
        for(Id groupAttemptId : groupAttemptIdsPosted) {
            Collection<AttemptDetail> attempts = attemptDao.loadAttemptsByGroupAttempt(groupAttemptId);
            for (AttemptDetail attempt : attempts) {
                if (gradeBookMgr.postGradeDetailIfOverriddenAndPending(gdDao.getGradeDetailByAttempt(attempt.getId()))) {
                    ++count;
                }
            }
        }
    
        // for newly added groups or individuals (coming from the groups not posted perhaps)
        for (GroupAssignment courseContentGroup : courseContentGroups) {
    
            // post only if all members of the group have overridden grades
            List<GradeDetail> gdList =
                getNotEmptyGradeListIfAllGroupMembersAreOverridden(
                gmDao, gdDao, courseContentGroup, gItemId);
            for (GradeDetail gd : gdList) {
                if (gradeBookMgr.postGradeDetailIfOverriddenAndPending(gd)) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    /**
     * if all of the students that belong to the 'groupId' group have overridden grades, then return all of
     * the grades as a list.  The caller can then send everyone's grades.
     * 
     * @param gmDao
     * @param gdDao
     * @param courseContentGroup
     * @param gItemId
     * 
     * @return non-empty list of grades if all contain overriden grades
     */
    private List<GradeDetail> getNotEmptyGradeListIfAllGroupMembersAreOverridden(
    GroupMembershipDAO gmDao, GradeDetailDAO gdDao, GroupAssignment courseContentGroup, Id gItemId) {
    
        List<GradeDetail> gdList = new ArrayList<GradeDetail>();
        for (GroupMembership groupMembership : gmDao.loadByGroupId(courseContentGroup.getGroupId())) {
            GradeDetail gd = gdDao.getGradeDetail(gItemId, groupMembership.getCourseMembershipId());                   
            // One member with no grade row, or with neither a manual nor a pending grade, makes
            // the whole group yield nothing. A group with no members also yields an empty list.
            if (null == gd || (null == gd.getManualGrade() && null == gd.getPendingManualGrade())) {
                return Collections.emptyList();
            }
            gdList.add(gd);
        }
        return gdList;
    }

    @Override
    public List<Id> loadGroupsWithGroupAttempts(Id courseId) {
        return GroupAttemptDAO.get().groupsWithGroupAttempts(courseId);
    }

}
