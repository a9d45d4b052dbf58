package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.events.EventHandler;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Collection;

/**
 * Extension point that is notified of grade center events.
 */
public interface GradeEventHandler extends EventHandler
{
  /**
   * Extension point id under which handlers are registered.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.gradeEventHandler";

  /**
   * gi is the item as saved, isNew tells whether it was just created, and previousItem is the item
   * before the save.
   */
  public void gradeableItemSaved(GradableItem gi, boolean isNew, GradableItem previousItem); // gradeable item saved

  public void gradeColumnRemoved(GradableItem gradableItem);

  public void gradeAttemptChanged(GradableItem gi, AttemptDetail ad, CourseMembership cm, GradeDetail gd, boolean autoGrade);

  /**
   * attId is the Id of the attempt that was cleared and grdId the GradeDetail Id.
   */
  public void gradeAttemptCleared(GradableItem gi, Id attId, Id grdId, CourseMembership cm);

  public void gradeDetailChanged(GradableItem gi, GradeDetail gd, CourseMembership cm);

  public void groupGradeAttemptChanged(GroupAttempt ga);

  /**
   * 
   * @param gi Gradable Item the attempt belongs to
   * @param attId Id of the attempt that was cleared
   * @param cm Course membership of the changed attempt
   * @param hasAttemptsRemaining flag indicating whether attempts are still stored for the user's grade
   */
  public void attemptCleared(GradableItem gi, Id attId, CourseMembership cm, boolean hasAttemptsRemaining);

  public void groupAttemptCleared(GradableItem gi, GroupAttempt ga, Collection<AttemptDetail> attemptDetails);

  public void createOrUpdateNeedsReconciliationNotification(GradableItem gi);

  
  public void deleteNeedsReconciliationNotification(GradableItem gi);

  /**
   * Calls when an AttemptDetail with COMPLETED status is saved either during attempt creation (add/update) or export.
   *
   * ONLY called for gradeable items which aren't externally graded.
   */
  public void newAttemptSaved(AttemptDetail attempt);

  /**
   * Calls when an GroupAttempt with COMPLETED status is saved either during attempt creation (add/update) or export.
   *
   * ONLY called for gradeable items which aren't externally graded.
   */
  public void newGroupAttemptSaved(GroupAttempt attempt);
}
