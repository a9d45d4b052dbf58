package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Holds information on the staged grade and status of the underlying submission(s), if any.
 *
 */
@Table(value = "group_attempt_staged_grading", primarySequence = "grp_attempt_staged_grading_seq")
public class GroupAttemptStagedGrading extends BaseStagedGrading {

  /**
   * Staged grade rows for group attempts, keyed by group_attempt_pk1 with ids from
   * grp_attempt_staged_grading_seq.
   */
  public static final DataType DATA_TYPE = new DataType(GroupAttemptStagedGrading.class);

  /**
   * @return database id for group attempt associated with this staged grade
   */
  public Id getGroupAttemptId() {
    return _groupAttemptId;
  }

  /**
   * @param groupAttemptId
   */
  public void setGroupAttemptId(Id groupAttemptId) {
    _groupAttemptId = groupAttemptId;
  }

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  // Overriding superclass methods because GroupAttemptStagedGrading does not persist these properties
  @Override
  public void setOverride(boolean override) {}

  /**
   * Always false, whatever was passed to setOverride, because no override column is mapped here.
   */
  @Override
  public boolean isOverride() {
    return false;
  }

  // Generic getter and setter methods to use for iterating over all staged grades for an attempt
  @Override
  public Id getRelatedAttemptId() {
    // Lets generic code over BaseStagedGrading read the group attempt id without knowing the
    // subtype.
    return getGroupAttemptId();
  }

  @Override
  public void setRelatedAttemptId(Id attemptId) {
    setGroupAttemptId(attemptId);
  }

  @Override
  public int hashCode() {
    // Extends the superclass hash with the group attempt id so equal objects still hash alike; a
    // null id adds 0.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((_groupAttemptId == null) ? 0 : _groupAttemptId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    // The superclass check runs first, so the class comparison below also assumes a non-null obj
    // got past it.
    if (!super.equals(obj)) return false;

    // Exact class match keeps equals symmetric with other BaseStagedGrading subtypes that share
    // superclass fields.
    if (getClass() != obj.getClass()) return false;
    GroupAttemptStagedGrading other = (GroupAttemptStagedGrading) obj;
    if (_groupAttemptId == null) {
      if (other._groupAttemptId != null) return false;
    } else if (!_groupAttemptId.equals(other._groupAttemptId)) return false;
    return true;
  }
}
