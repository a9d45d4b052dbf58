/*
 * Declares what an attempt must expose so a grade can be shown: its status, score, grade text,
 * gradable item, grade id, and a DisplayGrade built against a GradeDetail.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;

public abstract interface GradeDisplayableAttempt
{
  public abstract AttemptStatus getStatus();
  
  public abstract double getScore();
  
  public abstract String getGrade();
  
  public abstract boolean haveGradableItem();
  
  public abstract GradableItem getGradebookItem();
  
  public abstract Id getGradeId();
  
  public abstract DisplayGrade getDisplayGrade(GradeDetail gradeDetail, GradableItem gradableItem, boolean forPostedGrade);
}
