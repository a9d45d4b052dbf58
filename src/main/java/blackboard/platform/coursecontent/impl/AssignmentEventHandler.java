package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.events.EventHandler;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * 
 * Handler interface for assignment events. Assignment events are raised due to
 * assignment operations and also due to potential users gradable content 
 * interaction with those assignments. 
 * 
 */
public interface AssignmentEventHandler extends EventHandler {

	/**
	 * Extension point name that AssignmentEventManager uses to discover registered handlers.
	 */
	public static final String EXTENSION_POINT = "blackboard.platform.assignmentEventHandler";

	/**
	 * Kind of change reported to handleAssignmentOperation.
	 */
	public static enum Operation { ADD, MODIFY, DELETE };

	/**
	 * called whenever an assignment action is performed (ie. add, modify, delete)
	 */
	public void handleAssignmentOperation(Operation operation, Content content, Content oldContent,
	    boolean isGroupAssignment, boolean groupIdsChanged, Id gradableItemId, Calendar oldDueDate, Calendar newDueDate);

	/**
	 * 
	 * Called whenever a group assignment attempt is submitted for grading. 
	 * 
	 * @param content
	 *            the content associated with assignment
	 * @param attempt
	 *            the group attempt that was added as a result of the submission
	 * @param membership
	 *            the course membership for the user who is submitting
	 */
	public void handleGroupAssignmentAttemptSubmission(Content content, GroupAttempt attempt, CourseMembership membership);

	/**
	 * 
	 * Called whenever a group assignment attempt is saved as a draft. 
	 * 
	 * @param content
	 *            the content associated with assignment
	 * @param groupAttempt
	 *            the group attempt that was saved as a draft
	 * @param user
	 *            the course membership for the user who is submitting
	 */
	public void handleGroupAssignmentDraftSaved(Content content, GroupAttempt groupAttempt, CourseMembership user);

	/**
	 * 
	 * Called whenever an assignment attempt (ie: an individual or group attempt) is submitted for grading. 
	 * 
	 * @param content
	 *            the content associated with assignment
	 * @param column
	 *            the column associated with the content and for which the attempt
	 *            is being submitted.
	 * @param attempt
	 *            the attempt that was added as a result of the submission
	 */
	public void handleAssignmentAttemptSubmission(Content content, GradableItem column, AttemptDetail attempt);

	/**
	 * 
	 * Called whenever an assignment attempt (ie: an individual or group attempt) is saved as a draft. 
	 * 
	 * @param content
	 *            the content associated with assignment
	 * @param column
	 *            the column associated with the content and for which the attempt
	 *            is being saved.
	 * @param attempt
	 *            the attempt that was saved as a draft
	 */
	public void handleAssignmentDraftSaved(Content content, GradableItem column, AttemptDetail attempt);

	/**
	 * fired when a grader is added to an assignment's attempt(s) via the Roles Dialog
	 * @param content the assignment being edited
	 * @param gradableItem the assignment for the grader
	 * @param graderUserId the new grader
	 * @param addedAttemptDetailIds the attempts that have been added to this grader
	 * @param unchangedAttemptDetailIds the attempts that already had this grader
	 */
    public default void handleAddGraderForAssignmentAttempt(Content content,
            GradableItem gradableItem, Id graderUserId, Set<Id> addedAttemptDetailIds,
            Set<Id> unchangedAttemptDetailIds) {
        // do nothing
	}

	/**
	 * fired when a grader is removed from some the assignment's attempt(s)
	 *
	 * The assignment is known as the grader is being removed from the assignment but not all the
	 * attempts handled by the grader.
	 *
	 * @param gradableItemId the id of the assignment for the grader
	 * @param graderUserId the grader being removed
	 * @param attemptDetailIds the attempts that were removed from the grader
	 */
    public default void handleRemoveGraderFromSomeAttempts(Id gradableItemId,
            Id graderUserId, Set<Id> attemptDetailIds) {
		// do nothing
	}

    /**
     * fired when a grader is added to a group assignment's attempts via the Roles Dialog
     * @param content the assignment being edited
     * @param gradableItem the assignment column
     * @param graderUserId the new grader
     * @param addedGroupAttempts the group attempts that have been added to the new grader
     */
    public default void handleAddGraderForGroupAssignmentAttempt(Content content,
            GradableItem gradableItem, Id graderUserId, List<GroupAttempt> addedGroupAttempts) {
        // do nothing
    }

    /**
	 * fired when a grader is removed from some the assignment's attempt(s)
	 *
	 * The assignment is known as the grader is being removed from the assignment but not all the
	 * attempts handled by the grader.
	 *
	 * @param gradableItemId the id of the assignment for the grader
	 * @param graderUserId the grader being removed
	 * @param groupAttemptIds the group attempts that were removed from the grader
	 */
    public default void handleRemoveGraderFromSomeGroupAttempts(Id gradableItemId,
            Id graderUserId, Set<Id> groupAttemptIds) {
		// do nothing
	}

	/**
	 * fired when a grader is removed from the assignment entirely, removing all the
	 * attempts from this grader.
	 *
	 * The assignment is unknown as the grader is being completely removed from the assignment
	 *
	 * @param gradableItemId the assignment ID from which the grader is being removed
	 * @param graderUserId the grader being removed from the assignment entirely
	 */
    public default void handleRemoveGraderFromAllAttempts(Id gradableItemId, Id graderUserId) {
        // do nothing
	}
}
