/*
 * Wraps a grader's user id, which is given directly or taken from a DelegatedGrader's getUserId.
 */
package blackboard.platform.gradebook2.reconcile;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.DelegatedGrader;

public class ReconcileGradesGrader {

  private Id _graderUserId;
  
  public ReconcileGradesGrader(Id graderUserId) {
    _graderUserId = graderUserId;
  }

  public ReconcileGradesGrader(DelegatedGrader grader) {
    _graderUserId = grader.getUserId();
  }

  public Id getGraderUserId() {
    return _graderUserId;
  }

}
