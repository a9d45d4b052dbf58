/*
 * Gathers everything known about one attempt or group attempt: the reconciled outcome (status,
 * score, mode and override flag), the set of provisional grades from the individual graders, and
 * the student, course membership and group ids. The row handler in ReconcileGradesView fills one
 * instance from several query rows and calls the four reconciled setters on every row. After
 * setReconciledFromAnonymous is called, those four setters do nothing, so the values written by a
 * pending-anonymous row stay fixed for any later rows. Provisional grades live in a HashSet, so
 * grades equal in every field are stored only once.
 */
package blackboard.platform.gradebook2.reconcile;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.ReconciliationMode;

import java.util.HashSet;
import java.util.Set;

public class ReconcileGradesAttempt {

  private Id _attemptId;
  /**
   * Course membership id of the student. getStudentId returns this value, not _studentUserId.
   */
  private Id _studentCourseUsersId;
  private Id _groupAttemptId;
  private Id _groupId;
  private AttemptStatus _status;
  private double _reconciledScore;
  private ReconciliationMode _reconciliationMode;
  private Set<ProvisionalGrade> _provisionalGrades;
  private Id _studentUserId;
  /**
   * One-way latch turned on by setReconciledFromAnonymous. Nothing in this class turns it off
   * again.
   */
  private boolean _reconciledFromAnonymous;
  private boolean _isReconciledOverride;

  /**
   * Starts with an empty provisional grade set, and no setter replaces it, so getProvisionalGrades
   * returns the same set for the whole life of the object. The status, mode and student and group
   * ids start as null, the score as 0.0 and the flags as false.
   */
  public ReconcileGradesAttempt(Id attemptId, Id groupAttemptId) {
    _attemptId = attemptId;
    _groupAttemptId = groupAttemptId;
    _provisionalGrades = new HashSet<ProvisionalGrade>();
  }
  
  public Id getAttemptId() {
    return _attemptId;
  }

  /**
   * Returns the course membership id set through setStudentCourseUsersId; the user id comes from
   * getStudentUserId.
   */
  public Id getStudentId() {
    return _studentCourseUsersId;
  }

  public Id getGroupAttemptId() {
    return _groupAttemptId;
  }
  
  public Id getGroupId() {
    return _groupId;
  }
  
  public double getReconciledScore() {
    return _reconciledScore;
  }

  public ReconciliationMode getReconciliationMode() {
    return _reconciliationMode;
  }
  
  /**
   * Returns the internal set itself, so any change a caller makes to it also changes this attempt
   * and its hashCode.
   */
  public Set<ProvisionalGrade> getProvisionalGrades() {
    return _provisionalGrades;
  }

  public AttemptStatus getStatus() {
    return _status;
  }

  public void setStudentCourseUsersId(Id studentCourseUsersId) {
    _studentCourseUsersId = studentCourseUsersId;
  }

  public void setGroupId(Id groupId) {
    _groupId = groupId;
  }
  
  public void setGroupAttemptId(Id groupAttemptId) {
    _groupAttemptId = groupAttemptId;
  }
  
  public void setStatus(AttemptStatus status) {
    // Once the values were taken from a pending anonymous reconciliation,
    // later reconciled values are ignored.
    if(_reconciledFromAnonymous) {
      return;
    }
    
    _status = status;
  }

  public void setReconciledScore(double reconciledScore) {
    // Once the values were taken from a pending anonymous reconciliation,
    // later reconciled values are ignored.
    if(_reconciledFromAnonymous) {
      return;
    }
    
    _reconciledScore = reconciledScore;
  }

  public void setReconciliationMode(ReconciliationMode reconciliationMode) {
    // Once the values were taken from a pending anonymous reconciliation,
    // later reconciled values are ignored.
    if(_reconciledFromAnonymous) {
      return;
    }    
    
    _reconciliationMode = reconciliationMode;
  }

  /**
   * A grade equal in all six fields to one already in the set is not added a second time.
   */
  public void addProvisionalGrade(ProvisionalGrade pg) {
    _provisionalGrades.add(pg);
  }

  public void setStudentUserId(Id studentUserId) {
    _studentUserId = studentUserId;
  }

  public Id getStudentUserId() {
    return _studentUserId;
  }

  /**
   * Call this only after writing the reconciled values, as the view does. Calling it first would
   * make this row's own values be ignored as well.
   */
  public void setReconciledFromAnonymous() {
    _reconciledFromAnonymous = true;
  }
  
  public boolean isReconciledOverride() {
    return _isReconciledOverride;
  }

  public void setReconciledOverride(boolean isReconciledOverride) {
    // Once the values were taken from a pending anonymous reconciliation,
    // later reconciled values are ignored.
    if(_reconciledFromAnonymous) {
      return;
    }
    
    _isReconciledOverride = isReconciledOverride;
  }

  /**
   * True only when the group id set through setGroupId passes Id.isValid.
   */
  public boolean isForGroup() {
    return Id.isValid(_groupId);
  }

  /**
   * The hash includes the provisional grade set and the mutable reconciled fields, so adding a
   * grade or calling a setter changes it.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_attemptId == null) ? 0 : _attemptId.hashCode());
    result = prime * result + ((_groupAttemptId == null) ? 0 : _groupAttemptId.hashCode());
    result = prime * result + ((_groupId == null) ? 0 : _groupId.hashCode());
    result = prime * result + (_isReconciledOverride ? 1231 : 1237);
    result = prime * result + ((_provisionalGrades == null) ? 0 : _provisionalGrades.hashCode());
    result = prime * result + (_reconciledFromAnonymous ? 1231 : 1237);
    long temp;
    temp = Double.doubleToLongBits(_reconciledScore);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    result = prime * result + ((_reconciliationMode == null) ? 0 : _reconciliationMode.hashCode());
    result = prime * result + ((_status == null) ? 0 : _status.hashCode());
    result = prime * result + ((_studentCourseUsersId == null) ? 0 : _studentCourseUsersId.hashCode());
    result = prime * result + ((_studentUserId == null) ? 0 : _studentUserId.hashCode());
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
    ReconcileGradesAttempt other = (ReconcileGradesAttempt)obj;
    if(_attemptId == null) {
      if(other._attemptId != null) {
        return false;
      }
    } else if(!_attemptId.equals(other._attemptId)) {
      return false;
    }
    if(_groupAttemptId == null) {
      if(other._groupAttemptId != null) {
        return false;
      }
    } else if(!_groupAttemptId.equals(other._groupAttemptId)) {
      return false;
    }
    if(_groupId == null) {
      if(other._groupId != null) {
        return false;
      }
    } else if(!_groupId.equals(other._groupId)) {
      return false;
    }
    if(_isReconciledOverride != other._isReconciledOverride) {
      return false;
    }
    if(_provisionalGrades == null) {
      if(other._provisionalGrades != null) {
        return false;
      }
    } else if(!_provisionalGrades.equals(other._provisionalGrades)) {
      return false;
    }
    if(_reconciledFromAnonymous != other._reconciledFromAnonymous) {
      return false;
    }
    // Bitwise comparison, as in ProvisionalGrade, so NaN equals NaN and 0.0 differs from -0.0.
    if(Double.doubleToLongBits(_reconciledScore) != Double.doubleToLongBits(other._reconciledScore)) {
      return false;
    }
    if(_reconciliationMode != other._reconciliationMode) {
      return false;
    }
    if(_status != other._status) {
      return false;
    }
    if(_studentCourseUsersId == null) {
      if(other._studentCourseUsersId != null) {
        return false;
      }
    } else if(!_studentCourseUsersId.equals(other._studentCourseUsersId)) {
      return false;
    }
    if(_studentUserId == null) {
      if(other._studentUserId != null) {
        return false;
      }
    } else if(!_studentUserId.equals(other._studentUserId)) {
      return false;
    }
    return true;
  }

  /**
   * Fields that are null are left out. The provisional grades are printed through the set's own
   * toString, which in turn uses ProvisionalGrade.toString.
   */
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ReconcileGradesAttempt [");
    if(_attemptId != null) {
      builder.append("_attemptId=");
      builder.append(_attemptId.toExternalString());
      builder.append(", ");
    }
    if(_studentCourseUsersId != null) {
      builder.append("_studentCourseUsersId=");
      builder.append(_studentCourseUsersId.toExternalString());
      builder.append(", ");
    }
    if(_groupAttemptId != null) {
      builder.append("_groupAttemptId=");
      builder.append(_groupAttemptId.toExternalString());
      builder.append(", ");
    }
    if(_groupId != null) {
      builder.append("_groupId=");
      builder.append(_groupId.toExternalString());
      builder.append(", ");
    }
    if(_status != null) {
      builder.append("_status=");
      builder.append(_status);
      builder.append(", ");
    }
    builder.append("_reconciledScore=");
    builder.append(_reconciledScore);
    builder.append(", ");
    if(_reconciliationMode != null) {
      builder.append("_reconciliationMode=");
      builder.append(_reconciliationMode);
      builder.append(", ");
    }
    if(_provisionalGrades != null) {
      builder.append("_provisionalGrades=");
      builder.append(_provisionalGrades);
      builder.append(", ");
    }
    if(_studentUserId != null) {
      builder.append("_studentUserId=");
      builder.append(_studentUserId.toExternalString());
      builder.append(", ");
    }
    builder.append("_reconciledFromAnonymous=");
    builder.append(_reconciledFromAnonymous);
    // This label prints the reconciled override flag, _isReconciledOverride.
    builder.append(", _isOverride=");
    builder.append(_isReconciledOverride);
    builder.append("]");
    return builder.toString();
  }

}
