/*
 * Data object for one row of delegated_grader_group, linking a delegated grader to a course group
 * through two mapped Id columns. Equality and hashing add both ids to the identity from
 * AbstractIdentifiable, so two objects are equal only when the base comparison and both ids agree.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One course group assigned to a delegated grader of type GROUPS.
 */
@Table(value = "delegated_grader_group")
public class DelegatedGraderGroup extends AbstractIdentifiable {
	public static final DataType DATA_TYPE = new DataType(DelegatedGraderGroup.class);

	@Column(value = "delegated_grader_pk1")
	@RefersTo(value = DelegatedGrader.class)
	private Id _delegatedGraderId;

	@Column(value = "groups_pk1")
	@RefersTo(value = Group.class)
	private Id _groupId;

	public Id getDelegatedGraderId() {
		return _delegatedGraderId;
	}

	public void setDelegatedGraderId(Id delegatedGraderId) {
		this._delegatedGraderId = delegatedGraderId;
	}

	public Id getGroupId() {
		return _groupId;
	}

	public void setGroupId(Id groupId) {
		this._groupId = groupId;
	}

	/**
	 * Equality compares the grader and group ids besides the base identity, so that the sets of
	 * DelegatedGraderGroupDAO.persist can tell stored groups from new ones.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null id contributes 0. For example, with base hash h, group hash g and grader hash d,
		// the result is 31*(31*h+g)+d.
		result = prime * result + ((_groupId == null) ? 0 : _groupId.hashCode());
		result = prime * result + ((_delegatedGraderId == null) ? 0 : _delegatedGraderId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An exact class match rather than instanceof, so an instance of a subclass is never equal
		// to this one.
		if (getClass() != obj.getClass())
			return false;
		DelegatedGraderGroup other = (DelegatedGraderGroup) obj;
		// Two null group ids count as equal, while a null on only one side does not; the grader id
		// check below follows the same rule.
		if (_groupId == null) {
			if (other._groupId != null)
				return false;
		} else if (!_groupId.equals(other._groupId))
			return false;
		if (_delegatedGraderId == null) {
			if (other._delegatedGraderId != null)
				return false;
		} else if (!_delegatedGraderId.equals(other._delegatedGraderId))
			return false;
		return true;
	}
}
