/*
 * Abstract persisted record of a grading held apart from its attempt, adding a grader, a
 * pending-anonymous flag and a show-feedback flag to BaseAttempt. stealAttemptValues moves the
 * grading values from a StageableAttempt into this record and clears them on the attempt.
 * restoreStolenValues and copyOverAttempt write those values back. setFromExistingRow carries
 * identity and dates over from a stored row, and updateGradedDates stamps the graded dates.
 * Subclasses hold the override flag and the related attempt id.
 */
package blackboard.platform.gradebook2;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;

import java.util.Calendar;

@SuppressWarnings("serial")
public abstract class BaseStagedGrading extends BaseAttempt
{
	
	@Column("grader_user_pk1")
	@RefersTo(User.class)
	protected Id _graderUserId;
	
	/**
	 * Both flags are column-mapped; feedback is shown by default and anonymous grading is not
	 * pending.
	 */
	@Column("pending_anonymous_ind")
	protected boolean _pendingAnonymous = false;

	@Column("show_fb_to_stu_ind")
	protected boolean _showFeedbackToStudent = true;


	public Id getGraderUserId()
	{
		return _graderUserId;
	}
	public void setGraderUserId(Id graderUserId)
	{
		this._graderUserId = graderUserId;
	}
	public boolean isPendingAnonymous()
	{
		return _pendingAnonymous;
	}
	public void setPendingAnonymous(boolean pendingAnonymous)
	{
		this._pendingAnonymous = pendingAnonymous;
	}
	
	public boolean isShowFeedbackToStudent()
	{
		return _showFeedbackToStudent;
	}
	
	public void setShowFeedbackToStudent(boolean sendFeedbackToStudent)
	{
		this._showFeedbackToStudent = sendFeedbackToStudent;
	}

	abstract public void setOverride(boolean override);
	abstract public boolean isOverride();
	abstract public Id getRelatedAttemptId();
	abstract public void setRelatedAttemptId(Id relatedAttemptId);
	
	/**
	 * Move the grading values of the given attempt into this staged grading, clearing them on the attempt.
	 * A completed attempt is set back to needs grading.
	 * @param attempt
	 */
	public void stealAttemptValues(StageableAttempt attempt) 
	{
		// Each value is read here before it is cleared on the attempt; reversing any pair would
		// lose that value.
		setOverride(attempt.isOverride());
		attempt.setOverride(false);
		setRelatedAttemptId(attempt.getId());
		setFeedBackToUser(attempt.getFeedBackToUser());
		attempt.setFeedBackToUser(null);
		setInstructorNotes(attempt.getInstructorNotes());
		attempt.setInstructorNotes(null);
		setGrade(attempt.getGrade());
		attempt.setGrade(null);
		setScore(attempt.getScore());
		// The score is reset to 0.0 because it is a number, while the other cleared values become
		// null.
		attempt.setScore(0.0);
		setReconciliationMode(attempt.getReconciliationMode());
		attempt.setReconciliationMode(null);
		// The status is copied but not cleared. Only a completed status sends the attempt back to
		// NEEDS_GRADING, so a status that is not completed stays on both objects. A null status
		// would throw at isCompleted.
		AttemptStatus desiredNewStatus = attempt.getStatus();
		setStatus(desiredNewStatus);
		if (desiredNewStatus.isCompleted())
		{
			attempt.setStatus(AttemptStatus.NEEDS_GRADING);
		}
	}

	/**
	 * Puts back every value stealAttemptValues cleared, including the status and override flag.
	 * This record keeps its copies, and the related attempt id is not touched.
	 */
	public void restoreStolenValues(StageableAttempt attempt) 
	{
		attempt.setFeedBackToUser(getFeedBackToUser());
		attempt.setInstructorNotes(getInstructorNotes());
		attempt.setGrade(getGrade());
		attempt.setScore(getScore());
		attempt.setStatus(getStatus());
		attempt.setOverride(isOverride());
		attempt.setReconciliationMode(getReconciliationMode());
	}
	
	public void setFromExistingRow(BaseStagedGrading existingRow)
	{
		// With no stored row this is a new record, so only the creation date is set, to now, and
		// nothing else is copied.
		if (existingRow == null)
		{
			setCreationDate(Calendar.getInstance());
			return;
		}
		// Copies the id, grader and the three dates from the stored row; grading values and the
		// two flags on this object stay as they are.
		setGraderUserId(existingRow.getGraderUserId());
		setId(existingRow.getId());
		setCreationDate(existingRow.getCreationDate());
		setFirstGradedDate(existingRow.getFirstGradedDate());
		setLastGradedDate(existingRow.getLastGradedDate());
	}
	
	public void updateGradedDates()
	{
		Calendar now = Calendar.getInstance();
		// The first graded date is set only once; later calls move just the last graded date, so
		// on the first call both hold the same instant.
		if (null == getFirstGradedDate())
		{
			setFirstGradedDate(now);
		}
		setLastGradedDate(now);
	}

	/**
	 * Writes the same values as restoreStolenValues and also copies the graded-anonymously flag
	 * onto the attempt.
	 */
	public void copyOverAttempt(StageableAttempt attemptDetail) {
		attemptDetail.setFeedBackToUser(getFeedBackToUser());
		attemptDetail.setInstructorNotes(getInstructorNotes());
		attemptDetail.setGrade(getGrade());
		attemptDetail.setScore(getScore());
		attemptDetail.setStatus(getStatus());
		attemptDetail.setOverride(isOverride());
		attemptDetail.setReconciliationMode(getReconciliationMode());
		attemptDetail.setGradedAnonymously(isGradedAnonymously());
	}

	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Only the grader and the pending-anonymous flag join the superclass hash, matching
		// equals; the show-feedback flag takes part in neither.
		int result = super.hashCode();
		result = prime * result + ((_graderUserId == null) ? 0 : _graderUserId.hashCode());
		// 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
		result = prime * result + (_pendingAnonymous ? 1231 : 1237);
		return result;
	}
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An exact class match is required, so instances of two different subclasses are never
		// equal, even with the same field values.
		if (getClass() != obj.getClass())
			return false;
		BaseStagedGrading other = (BaseStagedGrading) obj;
		if (_graderUserId == null)
		{
			if (other._graderUserId != null)
				return false;
		}
		else if (!_graderUserId.equals(other._graderUserId))
			return false;
		if (_pendingAnonymous != other._pendingAnonymous)
			return false;
		return true;
	}


	
}
