package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.util.singleton.OneTimeSingletonOperation;

/**
 * One-time per course upgrade that recomputes every grade of the course from its graded attempts
 * only (update_gradebook_grade), then records the course's upgrade version.
 */
public class UseOnlyGradedForGradingUpgradeOperation implements OneTimeSingletonOperation
{
  private final Id _courseId;
  private final int _version;

  public UseOnlyGradedForGradingUpgradeOperation(Id courseId, int version)
  {
    _courseId = courseId;
    _version = version;
  }

  @Override
  public void execute() throws Exception
  {
    GradeDetailDAO gradeDetailDao = GradeDetailDAO.get();
    for (GradeDetail grade : gradeDetailDao.getGradeDetailByCourse(_courseId))
    {
      // Grades are recomputed one at a time. An exception stops the loop, leaving the earlier
      // grades updated.
      gradeDetailDao.updateGrade(grade.getId());
    }
    // The upgrade version is recorded only after every grade has been updated. A failure above
    // leaves it unset.
    GradebookSettingsDAO.get().setUpgradeVersion(_courseId, _version);
  }

  @Override
  public String getLockId()
  {
    // The lock is per course. Runs for different courses do not block each other; runs for the
    // same course share one lock.
    return "USE_ONLY_GRADED_FOR_GRADING" + _courseId.toExternalString();
  }
}
