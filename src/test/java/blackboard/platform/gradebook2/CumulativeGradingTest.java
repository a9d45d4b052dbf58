/*
 * Builds one student's grades in a category of three quizzes, then defines three calculated
 * columns from JSON formulas. Each formula names columns and the category by alias, and the
 * aliases map turns those aliases into ids. Loading the book computes each calculated cell, and
 * the test compares the cells with totals worked out by hand.
 */
package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A running total, a total with the lowest grade of a category dropped and a maximum are
 * computed from a student's grades when the book is loaded.
 */
public class CumulativeGradingTest
{
  @Test
  public void calculatedColumnsAreComputedFromTheGrades() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    GradebookType quizzes = new GradebookType();
    quizzes.setCourseId(data.course.getId());
    quizzes.setTitle("Quizzes");
    quizzes.setScorable(true);
    data.mgr.persist(quizzes);
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem q1 = data.column("Q1", 10, quizzes.getId());
    GradableItem q2 = data.column("Q2", 10, quizzes.getId());
    GradableItem q3 = data.column("Q3", 10, quizzes.getId());
    data.mgr.updateGrade(4, "4", ann.getId(), q1.getId(), true);
    data.mgr.updateGrade(8, "8", ann.getId(), q2.getId(), true);
    data.mgr.updateGrade(6, "6", ann.getId(), q3.getId(), true);
    // Q3 has no alias of its own, so it counts only through the category alias c_q.
    Map<String, Id> aliases = new HashMap<String, Id>();
    aliases.put("i_a", q1.getId());
    aliases.put("i_b", q2.getId());
    aliases.put("c_q", quizzes.getId());

    String items = "\"elements\":[{\"type\":\"item\",\"alias\":\"i_a\"},{\"type\":\"item\",\"alias\":\"i_b\"}]";
    GradableItem running = calculated(data, "Running", GradableItem.CalculationType.TOTAL,
                                      "{\"running\":true,\"selected\":{\"average\":false," + items + "}}", aliases);
    GradableItem dropped = calculated(data, "Dropped", GradableItem.CalculationType.TOTAL,
                                      "{\"running\":true,\"selected\":{\"average\":false,\"elements\":"
                                      + "[{\"type\":\"cat\",\"alias\":\"c_q\",\"drop_low\":1}]}}", aliases);
    GradableItem max = calculated(data, "Best", GradableItem.CalculationType.MINMAX,
                                  "{\"running\":true,\"maxmin\":\"max\",\"selected\":{" + items + "}}", aliases);

    BookData book = data.book();
    // The running total of i_a and i_b is 4 + 8 = 12, out of 10 + 10 = 20 possible points.
    assertEquals(12d, book.get(ann.getId(), running.getId()).getManualScore(), 0.001);
    assertEquals(20d, book.get(ann.getId(), running.getId()).getPointsPossible(), 0.001);
    // Category c_q holds Q1 to Q3 with grades 4, 8 and 6. Dropping the lowest, 4, leaves 8 + 6 =
    // 14, so Q3's grade is included here.
    assertEquals(14d, book.get(ann.getId(), dropped.getId()).getManualScore(), 0.001);
    // The maximum over i_a and i_b is max(4, 8) = 8.
    assertEquals(8d, book.get(ann.getId(), max.getId()).getManualScore(), 0.001);
  }

  /**
   * Creates a calculated column of the given type from the formula. The manager gives the passed
   * item its id, and the assertions read that id from the returned item.
   */
  private static GradableItem calculated(GradebookTestData data, String title, GradableItem.CalculationType type,
                                         String formula, Map<String, Id> aliases) throws Exception
  {
    GradableItem item = new GradableItem();
    item.setCourseId(data.course.getId());
    item.setTitle(title);
    item.setCalculatedInd(type);
    data.mgr.createCumulativeFormulaItem(item, formula, aliases);
    return item;
  }
}
