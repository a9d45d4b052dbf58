/*
 * Persists one grader assignment for a gradable item in the delegated_grader table: which user
 * grades, how students are picked (GraderType), a random count and whether the grader may view
 * others' grades. Group and course-user lists are not columns here; they are loaded lazily through
 * their DAOs by grader id, or started empty, then added to with duplicate checks. Which lists are
 * reachable depends on the type: groups only for GROUPS, course users for RANDOM or GROUPS, so the
 * type must be set before these methods are used.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.DelegatedGraderGroupDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderUserDAO;

import java.util.HashSet;
import java.util.Set;

@Table(value = "delegated_grader")
public class DelegatedGrader extends AbstractIdentifiable {
	/**
	 * This is the data type description for the "delegated_grader" table.
	 */
	public static final DataType DATA_TYPE = new DataType(DelegatedGrader.class);

	@Column(value = "gradebook_main_pk1")
	@RefersTo(value = GradableItem.class)
	private Id _gradableItemId;

	@Column(value = "users_pk1")
	@RefersTo(value = User.class)
	private Id _userId;

	@Column(value = "type")
	private GraderType _type;

	/**
	 * Defaults to 0 and is compared and hashed like the other columns.
	 */
	@Column(value = "random_count")
	private int _randomCount;

	/**
	 * Each constant maps, in declared order, to a stored code in the values array: NONE to "N",
	 * ALL to "A", GROUPS to "G", RANDOM to "R".
	 */
	@EnumValueMapping(values = { "N", "A", "G", "R" })
	public static enum GraderType {
		NONE, ALL, GROUPS, RANDOM
	}

	/**
	 * Defaults to true for a newly built grader.
	 */
	@Column(value = "can_view_others_ind")
	private boolean _canViewOthers = true;

	/**
	 * Null until loaded or started by addGroup; left out of equals and hashCode.
	 */
	private Set<DelegatedGraderGroup> _delegatedGroups;

	private Set<DelegatedGraderUser> _delegatedUsers;

	public Id getGradableItemId() {
		return _gradableItemId;
	}

	public void setGradableItemId(Id gradableItemId) {
		this._gradableItemId = gradableItemId;
	}

	public Id getUserId() {
		return _userId;
	}

	public void setUserId(Id userId) {
		this._userId = userId;
	}

	public GraderType getType() {
		return _type;
	}

	public void setType(GraderType type) {
		_type = type;
	}

	public int getRandomCount() {
		return _randomCount;
	}

	public void setRandomCount(int randomCount) {
		this._randomCount = randomCount;
	}

	public boolean isCanViewOthers() {
		return _canViewOthers;
	}

	public void setCanViewOthers(boolean canViewOthers) {
		this._canViewOthers = canViewOthers;
	}

	/**
	 * Throws IllegalArgumentException unless the type is GROUPS. When no set is held yet,
	 * primeFromDbIfRequired chooses between loading the grader's saved groups first and starting
	 * empty, in which case saved groups are absent from the set. A group id already present is
	 * ignored, so adding the same id twice leaves one entry. The new entry carries only the group
	 * id.
	 */
	public void addGroup(Id groupId, boolean primeFromDbIfRequired) {
		if (_type != GraderType.GROUPS) {
			throw new IllegalArgumentException("Trying to add a group to a grader not configured to grade by groups");
		}

		if (_delegatedGroups == null) {
			if (primeFromDbIfRequired) {
				getDelegatedGroups();
			} else {
				_delegatedGroups = new HashSet<DelegatedGraderGroup>();
			}
		}

		for (DelegatedGraderGroup dgg : _delegatedGroups) {
			if (dgg.getGroupId().equals(groupId)) {
				return;
			}
		}

		DelegatedGraderGroup dg = new DelegatedGraderGroup();
		dg.setGroupId(groupId);
		_delegatedGroups.add(dg);
	}

	/**
	 * Returns null for any type but GROUPS; otherwise loads the groups for this grader's id on the
	 * first call and returns the same cached set afterwards.
	 */
	public Set<DelegatedGraderGroup> getDelegatedGroups() {
		if (_type != GraderType.GROUPS) {
			return null;
		}

		if (_delegatedGroups == null) {
			_delegatedGroups = DelegatedGraderGroupDAO.get().loadAllByGrader(getId());
		}

		return _delegatedGroups;
	}

	/**
	 * Adds a user who is not fixed.
	 */
	public void addCourseUser(Id courseUserId, boolean primeFromDbIfRequired) {
		addCourseUser(courseUserId, false, primeFromDbIfRequired);
	}

	/**
	 * Allowed only for RANDOM or GROUPS graders, else IllegalArgumentException. Priming works as
	 * in addGroup. Duplicates are found by course user id alone, so adding an id again with a
	 * different isFixedUser keeps the first entry and its flag.
	 */
	public void addCourseUser(Id courseUserId, boolean isFixedUser, boolean primeFromDbIfRequired) {
		if ((_type != GraderType.RANDOM) && (_type != GraderType.GROUPS)) {
			throw new IllegalArgumentException(
					"Trying to add a user to a grader not configured to grade by random or group users");
		}

		if (_delegatedUsers == null) {
			if (primeFromDbIfRequired) {
				getDelegatedUsers();
			} else {
				_delegatedUsers = new HashSet<DelegatedGraderUser>();
			}
		}

		for (DelegatedGraderUser dgu : _delegatedUsers) {
			if (dgu.getCourseUserId().equals(courseUserId)) {
				return;
			}
		}

		DelegatedGraderUser dg = new DelegatedGraderUser();
		dg.setCourseUserId(courseUserId);
		dg.setFixedUser(isFixedUser);
		_delegatedUsers.add(dg);
	}

	/**
	 * Null for NONE, ALL or an unset type; otherwise loaded once by grader id and cached.
	 */
	public Set<DelegatedGraderUser> getDelegatedUsers() {
		if ((_type != GraderType.RANDOM) && (_type != GraderType.GROUPS)) {
			return null;
		}

		if (_delegatedUsers == null) {
			_delegatedUsers = DelegatedGraderUserDAO.get().loadAllByGrader(getId());
		}

		return _delegatedUsers;
	}

	/**
	 * Combines the superclass hash with every mapped column; 1231 and 1237 are the values
	 * Boolean.hashCode uses for true and false. The lazily loaded group and user sets are left
	 * out, so loading them never changes the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (_canViewOthers ? 1231 : 1237);
		result = prime * result + ((_gradableItemId == null) ? 0 : _gradableItemId.hashCode());
		result = prime * result + _randomCount;
		result = prime * result + ((_type == null) ? 0 : _type.hashCode());
		result = prime * result + ((_userId == null) ? 0 : _userId.hashCode());
		return result;
	}

	/**
	 * Compares the same fields hashCode uses, after the superclass check and an exact class match,
	 * so two graders with equal settings but different group or user lists are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DelegatedGrader other = (DelegatedGrader) obj;
		if (_canViewOthers != other._canViewOthers)
			return false;
		if (_gradableItemId == null) {
			if (other._gradableItemId != null)
				return false;
		} else if (!_gradableItemId.equals(other._gradableItemId))
			return false;
		if (_randomCount != other._randomCount)
			return false;
		if (_type != other._type)
			return false;
		if (_userId == null) {
			if (other._userId != null)
				return false;
		} else if (!_userId.equals(other._userId))
			return false;
		return true;
	}
}
