package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.CourseMembership;

import org.junit.Test;

/**
 * Job 2: a student's attempt is recorded and graded, its grade is overridden and then exempted.
 */
public class AttemptJobTest
{
  @Test
  public void attemptIsGradedOverriddenAndExempted() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem paper = data.column("Paper", 10, null);

    AttemptDetail attempt = data.mgr.createAttempt(paper.getId(), ann.getId());
    assertEquals(AttemptStatus.IN_PROGRESS, data.mgr.getAttempt(attempt.getId()).getStatus());
    data.mgr.updateAttemptGrade(ann.getId(), paper.getId(), attempt.getId(), 6, "6");
    assertEquals(6d, data.mgr.getGrade(paper.getId(), ann.getId()).getScoreValue(), 0.001);
    assertEquals(1, data.mgr.getAttempts(paper.getId(), ann.getId()).size());

    data.mgr.updateOverride(ann.getId(), paper.getId(), 9, "9", true);
    assertEquals(9d, data.mgr.getGrade(paper.getId(), ann.getId()).getScoreValue(), 0.001);

    data.mgr.updateExemption(ann.getId(), paper.getId(), true);
    assertTrue(data.mgr.getGrade(paper.getId(), ann.getId()).isExempt());
  }
}
