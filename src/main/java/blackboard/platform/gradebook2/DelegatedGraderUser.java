/*
 * Maps one row of delegated_grader_user, tying a course membership to a DelegatedGrader and
 * flagging whether that user is fixed for the grader. DelegatedGrader creates these in
 * addCourseUser with only the course user id and fixed flag set and holds them in a HashSet, so
 * the equality rules below decide which entries that set treats as the same.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table(value = "delegated_grader_user")
public class DelegatedGraderUser extends AbstractIdentifiable {
	/**
	 * This is the data type description for the "delegated_grader_user" table.
	 */
	public static final DataType DATA_TYPE = new DataType(DelegatedGraderUser.class);

	@Column(value = "delegated_grader_pk1")
	@RefersTo(value = DelegatedGrader.class)
	private Id _delegatedGraderId;

	@Column(value = "course_users_pk1")
	@RefersTo(value = CourseMembership.class)
	private Id _courseUserId;

	/**
	 * Defaults to false; the two-argument addCourseUser on DelegatedGrader leaves it that way.
	 */
	@Column(value = "fixed_user_ind")
	private boolean _fixedUser = false;

	public Id getDelegatedGraderId() {
		return _delegatedGraderId;
	}

	public void setDelegatedGraderId(Id delegatedGraderId) {
		this._delegatedGraderId = delegatedGraderId;
	}

	public Id getCourseUserId() {
		return _courseUserId;
	}

	public void setCourseUserId(Id courseUserId) {
		this._courseUserId = courseUserId;
	}

	public boolean isFixedUser() {
		return _fixedUser;
	}

	public void setFixedUser(boolean fixedUser) {
		_fixedUser = fixedUser;
	}

	/**
	 * Uses the superclass hash plus the course user and grader ids; the fixed flag is left out, so
	 * changing it does not move an entry within a hash set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_courseUserId == null) ? 0 : _courseUserId.hashCode());
		result = prime * result + ((_delegatedGraderId == null) ? 0 : _delegatedGraderId.hashCode());
		return result;
	}

	/**
	 * Equal when the superclass check passes, the classes match exactly, and both ids match or are
	 * both null; two entries differing only in the fixed flag are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DelegatedGraderUser other = (DelegatedGraderUser) obj;
		if (_courseUserId == null) {
			if (other._courseUserId != null)
				return false;
		} else if (!_courseUserId.equals(other._courseUserId))
			return false;
		if (_delegatedGraderId == null) {
			if (other._delegatedGraderId != null)
				return false;
		} else if (!_delegatedGraderId.equals(other._delegatedGraderId))
			return false;
		return true;
	}
}
