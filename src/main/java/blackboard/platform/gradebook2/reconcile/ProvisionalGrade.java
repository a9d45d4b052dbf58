/*
 * Holds one grader's staged grade for an attempt: the status, the score, the grader's user id,
 * whether feedback or notes exist, and an override flag. The constructor sets all six values, and
 * each one can be changed later through its setter. Equality and hashing cover all six fields, so
 * in the HashSet kept by ReconcileGradesAttempt two rows with identical values count as one grade.
 * Because the setters change hashed fields, change a grade only before it is added to a hash set,
 * or the set will no longer find it.
 */
package blackboard.platform.gradebook2.reconcile;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;

public class ProvisionalGrade {

  private AttemptStatus _status;
  private double _score;
  private Id _graderUserId;
  private boolean _hasFeedback;
  private boolean _hasNotes;
  private boolean _override;

  public ProvisionalGrade(
      AttemptStatus status, 
      double score, 
      Id graderUserId, 
      boolean hasFeedback, 
      boolean hasNotes, 
      boolean override) {
    _status = status;
    _score = score;
    _graderUserId = graderUserId;
    _hasFeedback = hasFeedback;
    _hasNotes = hasNotes;
    _override = override;
  }
  
  public AttemptStatus getStatus() {
    return _status;
  }

  public double getScore() {
    return _score;
  }

  public Id getGraderUserId() {
    return _graderUserId;
  }

  public boolean isHasFeedback() {
    return _hasFeedback;
  }

  public boolean isHasNotes() {
    return _hasNotes;
  }

  public boolean isOverride() {
    return _override;
  }
  
  /**
   * Mixes every field into the hash with multiplier 31. Booleans contribute 1231 or 1237, and the
   * score's bit pattern is folded by XORing its high 32 bits into its low 32 bits, which matches
   * the bitwise score comparison in equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_graderUserId == null) ? 0 : _graderUserId.hashCode());
    result = prime * result + (_hasFeedback ? 1231 : 1237);
    result = prime * result + (_hasNotes ? 1231 : 1237);
    result = prime * result + (_override ? 1231 : 1237);
    long temp;
    temp = Double.doubleToLongBits(_score);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    result = prime * result + ((_status == null) ? 0 : _status.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if(obj == null) {
      return false;
    }
    if(getClass() != obj.getClass()) {
      return false;
    }
    ProvisionalGrade other = (ProvisionalGrade)obj;
    if(_graderUserId == null) {
      if(other._graderUserId != null) {
        return false;
      }
    } else if(!_graderUserId.equals(other._graderUserId)) {
      return false;
    }
    if(_hasFeedback != other._hasFeedback) {
      return false;
    }
    if(_hasNotes != other._hasNotes) {
      return false;
    }
    if(_override != other._override) {
      return false;
    }
    // Comparing raw bit patterns rather than using == makes a NaN score equal to another NaN score
    // and makes 0.0 differ from -0.0, which keeps equals consistent with hashCode.
    if(Double.doubleToLongBits(_score) != Double.doubleToLongBits(other._score)) {
      return false;
    }
    if(_status != other._status) {
      return false;
    }
    return true;
  }

  public void setStatus(AttemptStatus status) {
    _status = status;
  }

  public void setScore(double score) {
    _score = score;
  }

  public void setGraderUserId(Id graderUserId) {
    _graderUserId = graderUserId;
  }

  public void setHasFeedback(boolean hasFeedback) {
    _hasFeedback = hasFeedback;
  }

  public void setHasNotes(boolean hasNotes) {
    _hasNotes = hasNotes;
  }

  public void setOverride(boolean override) {
    _override = override;
  }

  /**
   * Status and grader id appear only when they are non-null, and the grader id is printed through
   * toExternalString. The score and the three flags are always printed.
   */
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ProvisionalGrade [");
    if(_status != null) {
      builder.append("_status=");
      builder.append(_status);
      builder.append(", ");
    }
    builder.append("_score=");
    builder.append(_score);
    builder.append(", ");
    if(_graderUserId != null) {
      builder.append("_graderUserId=");
      builder.append(_graderUserId.toExternalString());
      builder.append(", ");
    }
    builder.append("_hasFeedback=");
    builder.append(_hasFeedback);
    builder.append(", _hasNotes=");
    builder.append(_hasNotes);
    builder.append(", _override=");
    builder.append(_override);
    builder.append("]");
    return builder.toString();
  }
  
}
