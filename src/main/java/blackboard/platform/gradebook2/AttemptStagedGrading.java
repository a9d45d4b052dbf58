/*
 * Persistent row of the attempt_staged_grading table that ties a staged grade to one individual
 * attempt before the grade is published to students. It extends BaseStagedGrading with the attempt
 * reference and an override flag, and exposes the attempt through getRelatedAttemptId so code
 * written against the base type can reach it without knowing the concrete class.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Data object to store attempt staged grading data.
 * This is used to store grading data (staged grading) before publishing and exposing to students.
 */
@Table("attempt_staged_grading")
public class AttemptStagedGrading extends BaseStagedGrading
{
  public static final DataType DATA_TYPE = new DataType(AttemptStagedGrading.class);
  
  
  /**
   * Stored in column attempt_pk1 and mapped as a reference to an AttemptDetail row.
   */
  @Column("attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;
  
  @Column("override_ind")
  protected boolean _override;

  public Id getAttemptId() {
    return _attemptId;
  }
  public void setAttemptId(Id attemptId) {
    _attemptId = attemptId;
  }
  @Override
  public boolean isOverride()
  {
    return _override;
  }

  @Override
  public void setOverride(boolean override)
  {
    _override = override;
  }

  @Override
  public Id getRelatedAttemptId()
  {
    return getAttemptId();
  }

  @Override
  public void setRelatedAttemptId(Id attemptId)
  {
    setAttemptId(attemptId);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Starts from the superclass hash so fields from BaseStagedGrading count too; 1231 and 1237
    // are the values Boolean.hashCode gives for true and false.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((_attemptId == null) ? 0 : _attemptId.hashCode());
    result = prime * result + (_override ? 1231 : 1237);
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // Exact class comparison, so an instance never equals a subclass instance even when all fields
    // match.
    if (getClass() != obj.getClass())
      return false;
    AttemptStagedGrading other = (AttemptStagedGrading) obj;
    if (_attemptId == null)
    {
      if (other._attemptId != null)
        return false;
    }
    else if (!_attemptId.equals(other._attemptId))
      return false;
    if (_override != other._override)
      return false;
    return true;
  }

}
