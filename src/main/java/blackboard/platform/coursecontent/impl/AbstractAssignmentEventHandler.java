/*
 * Gives AssignmentEventHandler implementations a base in which every callback does nothing. A
 * subclass overrides only the events it cares about. AssignmentEventManager calls each of these
 * methods on every registered handler, so any event a subclass leaves alone is silently ignored.
 * The five grader callbacks repeat the interface's own do-nothing defaults, so extending this
 * class changes nothing for them.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * 
 * An abstract base class implementation for assignment event handlers. This class takes
 * no action on the invoked events.
 * 
 */

public abstract class AbstractAssignmentEventHandler implements AssignmentEventHandler {

	/**
	 * When AssignmentEventManager calls this, gradableItemId is never null, because the manager
	 * returns early if there is no gradable item. oldDueDate is null when no previous gradable
	 * item was passed in.
	 */
	@Override
	public void handleAssignmentOperation(AssignmentEventHandler.Operation operation,
	    blackboard.data.content.Content content, blackboard.data.content.Content oldContent,
	    boolean isGroupAssignment, boolean groupIdsChanged, Id gradableItemId, Calendar oldDueDate, Calendar newDueDate) {
		// default: do nothing
	}

	@Override
	public void handleGroupAssignmentAttemptSubmission(blackboard.data.content.Content content, GroupAttempt attempt,
	    CourseMembership courseMembership) {
		// default: do nothing
	}

	@Override
	public void handleGroupAssignmentDraftSaved(blackboard.data.content.Content content, GroupAttempt groupAttempt,
	    CourseMembership courseMembership) {
		// default: do nothing
	}

	@Override
	public void handleAssignmentAttemptSubmission(blackboard.data.content.Content content, GradableItem gradableItem,
	    AttemptDetail attempt) {
		// default: do nothing
	}

	@Override
	public void handleAssignmentDraftSaved(blackboard.data.content.Content content, GradableItem gradableItem,
	    AttemptDetail attempt) {
		// default: do nothing
	}

    /**
     * This and the four grader callbacks below it behave exactly like the interface defaults they
     * override.
     */
    @Override
    public void handleAddGraderForAssignmentAttempt(Content content, GradableItem gradableItem, Id graderUserId, Set<Id> addedAttemptDetailIds, Set<Id> unchangedAttemptDetailIds) {
        // do nothing
    }

    @Override
	public void handleRemoveGraderFromSomeAttempts(Id gradableItemId, Id graderUserId, Set<Id> attemptDetailIds) {
		// do nothing
	}

    @Override
    public void handleAddGraderForGroupAssignmentAttempt(Content content, GradableItem gradableItem, Id graderUserId, List<GroupAttempt> groupAttempts) {
        // do nothing
    }

    @Override
	public void handleRemoveGraderFromSomeGroupAttempts(Id gradableItemId, Id graderUserId, Set<Id> groupAttemptIds) {
		// do nothing
	}

    /**
     * Called when a grader is removed from the whole assignment, so only the item id and the
     * grader id are given, with no attempt ids.
     */
    @Override
	public void handleRemoveGraderFromAllAttempts(Id gradableItemId, Id graderUserId) {
        // do nothing
	}
}
