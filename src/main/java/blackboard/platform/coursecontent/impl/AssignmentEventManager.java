package blackboard.platform.coursecontent.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * 
 * Manager for assignment events. External clients can register as handlers via
 * registering the assignment event handler extension point.
 * 
 */

public class AssignmentEventManager extends BaseEventManager<AssignmentEventHandler> {

	/**
	 * Single shared manager reached through this factory.
	 */
	public static final IFactory<AssignmentEventManager> Factory = SingletonFactory
	        .getFactory(new AssignmentEventManager());

	/**
	 * 
	 * called when an assignment action is performed (ie. add, modify, delete)
	 * 
	 * @param notificationOperation the operation being performed on the assignment (ie: ADD, MODIFY, DELETE)
	 * @param content the content associated with assignment
	 * @param gradableItem the assignment column associated with the content
	 * @param oldContent the content as it was prior to the edit
	 * @param oldGradableItem the assignment column as it was prior to the edit (if any)
	 * @param isGroupAssignment 
	 * @param groupIdsChanged 
	 * 
	 */
	public void handleAssignmentOperation(AssignmentEventHandler.Operation notificationOperation,
	        blackboard.data.content.Content content, GradableItem gradableItem, blackboard.data.content.Content oldContent,
	        GradableItem oldGradableItem, boolean isGroupAssignment, boolean groupIdsChanged) {

	    // Read before the null check on gradableItem, so a missing old column simply gives a null
	    // old due date.
	    Calendar oldDueDate = oldGradableItem == null ? null : oldGradableItem.getDueDate();

	    // short-circuit if the assignment doesn't have a backing assignment column
	    if (gradableItem == null)
            return;

		// Handlers run in the order getHandlers returns them. An exception from one handler stops
		// the loop, so later handlers do not see the event.
		for (AssignmentEventHandler handler : getHandlers()) {
		    // Handlers get only the column id and both due dates, never the GradableItem objects
		    // themselves.
		    handler.handleAssignmentOperation(notificationOperation, content, oldContent, isGroupAssignment, groupIdsChanged, gradableItem.getId(), oldDueDate, gradableItem.getDueDate());
		}
	}


	/**
	 * 
	 * Called whenever a group assignment attempt is submitted for grading. 
	 * 
	 * @param groupAttempt
	 *            the group attempt that was added as a result of the submission
	 * @param courseMembership
	 *            the course membership for the user who is submitting
	 * @param content
	 *            the content associated with assignment
	 */
	public void handleGroupAssignmentAttemptSubmission(GroupAttempt groupAttempt,
	        CourseMembership courseMembership, Content content) {

		// Reorders the arguments to the handler's order: content, attempt, membership.
		for (AssignmentEventHandler handler : getHandlers()) {
			handler.handleGroupAssignmentAttemptSubmission(content, groupAttempt, courseMembership);
		}
	}


	/**
	 * 
	 * Called whenever a group assignment attempt is saved as a draft. 
	 * 
	 * @param groupAttempt
	 *            the group attempt that was saved as a draft
	 * @param user
	 *            the course membership for the user who is submitting
	 * @param content
	 *            the content associated with assignment
	 */
	public void handleGroupAssignmentDraftSaved(GroupAttempt groupAttempt, CourseMembership user, Content content) {

		// Reorders the arguments to the handler's order: content, attempt, user.
		for (AssignmentEventHandler handler : getHandlers()) {
			handler.handleGroupAssignmentDraftSaved(content, groupAttempt, user);
		}
	}

	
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
	 *            the new attempt that was added as a result of the submission
	 */
	public void handleAssignmentAttemptSubmission(Content content, GradableItem column, AttemptDetail attempt) {

		// Passes the arguments through in the same order they arrive.
		for (AssignmentEventHandler handler : getHandlers()) {
			handler.handleAssignmentAttemptSubmission(content, column, attempt);
		}
	}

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
	public void handleAssignmentDraftSaved(Content content, GradableItem column, AttemptDetail attempt) {

		// Passes the arguments through in the same order they arrive.
		for (AssignmentEventHandler handler : getHandlers()) {
			handler.handleAssignmentDraftSaved(content, column, attempt);
		}
	}

	/**
	 * Ties this manager to the handlers registered under AssignmentEventHandler.EXTENSION_POINT.
	 */
	@Override
	protected String getExtensionName() {
		return AssignmentEventHandler.EXTENSION_POINT;
	}

    /**
     * fired when a grader is added to an assignment's attempt(s) via the Roles Dialog
     * @param content the assignment being edited
     * @param gradableItem the assignment column
     * @param graderUserId the new grader
     * @param addedAttemptDetailIds the attempts that were not already handled by this grader and have been added to this grader
     * @param unchangedAttemptDetailIds the attempts that already had this grader
     */
    public void handleAddGraderForAssignmentAttempt(Content content, GradableItem gradableItem,
            Id graderUserId, Set<Id> addedAttemptDetailIds, Set<Id> unchangedAttemptDetailIds) {
        // The added and unchanged id sets are handed to every handler as the same instances the
        // caller supplied.
        for (AssignmentEventHandler handler : getHandlers()) {
            handler.handleAddGraderForAssignmentAttempt(content, gradableItem, graderUserId,
                    addedAttemptDetailIds, unchangedAttemptDetailIds);
        }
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
    public void handleRemoveGraderFromSomeAttempts(Id gradableItemId, Id graderUserId, Set<Id> attemptDetailIds) {
		// Handlers only receive ids here, no content or column objects.
		for (AssignmentEventHandler handler : getHandlers()) {
			handler.handleRemoveGraderFromSomeAttempts(gradableItemId, graderUserId, attemptDetailIds);
		}
	}

    /**
     * fired when a grader is added to a group assignment's attempts via the Roles Dialog
     * @param content the assignment being edited
     * @param gradableItem the assignment column
     * @param graderUserId the new grader
     * @param addedGroupAttempts the group attempts that have been added to the new grader
     */
    public void handleAddGraderForGroupAssignmentAttempt(Content content, GradableItem gradableItem,
            Id graderUserId, List<GroupAttempt> addedGroupAttempts) {
        // Forwards the same list instance to every handler.
        for (AssignmentEventHandler handler : getHandlers()) {
            handler.handleAddGraderForGroupAssignmentAttempt(content,
                    gradableItem, graderUserId, addedGroupAttempts);
        }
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
    public void handleRemoveGraderFromSomeGroupAttempts(Id gradableItemId, Id graderUserId, Set<Id> groupAttemptIds) {
		// Group variant of the partial grader removal; handlers receive group attempt ids.
		for (AssignmentEventHandler handler : getHandlers()) {
			handler.handleRemoveGraderFromSomeGroupAttempts(gradableItemId, graderUserId, groupAttemptIds);
		}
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
	public void handleRemoveGraderFromAllAttempts(Id gradableItemId, Id graderUserId) {
		// Only the column id and the grader's id are sent, since no specific attempts are named in
		// this event.
		for (AssignmentEventHandler handler : getHandlers()) {
			handler.handleRemoveGraderFromAllAttempts(gradableItemId, graderUserId);
		}
	}
}
