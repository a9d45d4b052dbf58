package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.Score;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ext.OutcomeDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;

import org.junit.Test;

/**
 * Job 7: a line item and a score saved through the old outcome API are read back as an outcome
 * definition (with its class average) and outcome, and the grade center sees the same column and
 * grade.
 */
public class OutcomeApiJobTest
{
  @Test
  public void lineitemAndScoreShareTheGradeCenterTables() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    Lineitem lineitem = new Lineitem();
    lineitem.setCourseId(data.course.getId());
    lineitem.setName("Participation");
    lineitem.setType("Attendance");
    lineitem.setPointsPossible(10f);
    lineitem.setIsAvailable(true);
    LineitemDbPersister.Default.getInstance().persist(lineitem);

    OutcomeDefinition definition = OutcomeDefinitionDbLoader.Default.getInstance().loadById(lineitem.getId());
    assertEquals("Participation", definition.getTitle());
    assertEquals(10f, definition.getPossible(), 0.001);

    Score score = new Score();
    score.setLineitemId(lineitem.getId());
    score.setCourseMembershipId(ann.getId());
    score.setGrade("7");
    OutcomeDbPersister.Default.getInstance().persist(score.getOutcome());

    assertEquals(7f, OutcomeDbLoader.Default.getInstance()
        .loadByOutcomeDefinitionIdAndCourseUserId(lineitem.getId(), ann.getId()).getScore(), 0.001);
    assertEquals(7f, OutcomeDefinitionDbLoader.Default.getInstance().loadClassAverageById(lineitem.getId()), 0.001);
    Id itemId = Id.generateId(GradableItem.DATA_TYPE, lineitem.getId().getExternalString());
    assertEquals("Participation", data.mgr.getGradebookItem(itemId).getTitle());
    assertEquals(7d, data.book().get(ann.getId(), itemId).getScoreValue(), 0.001);
  }
}
