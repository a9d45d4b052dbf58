/*
 * Each test builds its own course through GradebookTestData. It changes columns, categories or
 * grading schemas through the gradebook manager, then checks the result by reading back through
 * the manager or by counting rows with direct SQL.
 */
package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A category, two columns in it and a total column are defined, a column is moved before
 * another, a column is deleted, and the category is deleted from under its remaining column; a column whose
 * attempt has a file is deleted with the file's record.
 */
public class GradableItemTest
{
  @Test
  public void columnsAreDefinedReorderedAndDeleted() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    GradebookType quizzes = new GradebookType();
    quizzes.setCourseId(data.course.getId());
    quizzes.setTitle("Quizzes");
    quizzes.setScorable(true);
    data.mgr.persist(quizzes);

    GradableItem quiz1 = data.column("Quiz 1", 10, quizzes.getId());
    GradableItem quiz2 = data.column("Quiz 2", 20, quizzes.getId());
    GradableItem total = new GradableItem();
    total.setCourseId(data.course.getId());
    total.setTitle("Quiz total");
    total.setCalculatedInd(GradableItem.CalculationType.TOTAL);
    // An "all" formula names no alias, so an empty map is enough. The total belongs to no
    // category, so the category count below stays at 2.
    data.mgr.createCumulativeFormulaItem(total, "{\"running\":false,\"all\":{\"average\":false}}",
                                         Collections.<String, Id>emptyMap());
    assertTrue(data.mgr.getCumulativeFormulaForItem(total.getId()).getJsonFormula().contains("all"));
    assertEquals(2, data.mgr.getGradebookItemsByCategory(quizzes.getId()).size());

    GradableItem moved = data.mgr.getGradebookItem(quiz2.getId());
    // Quiz 2 takes the position Quiz 1 holds, so once saved it comes before Quiz 1.
    moved.setNewPosition(data.mgr.getGradebookItem(quiz1.getId()).getPosition());
    data.mgr.persistGradebookItem(moved);
    assertTrue(data.mgr.getGradebookItem(quiz2.getId()).getPosition() < data.mgr.getGradebookItem(quiz1.getId()).getPosition());

    data.mgr.deleteGradebookItem(quiz1.getId());
    List<String> titles = new ArrayList<String>();
    for (GradableItem item : data.mgr.getGradebookItems(data.course.getId()))
    {
      titles.add(item.getTitle());
    }
    // The course has only the three columns made above, so after the delete only Quiz 2 and the
    // total remain.
    assertEquals(2, titles.size());
    assertTrue(titles.contains("Quiz 2") && titles.contains("Quiz total"));

    // Deleting the category keeps its remaining column but clears that column's category id.
    data.mgr.removeUserDefinedGradebookType(quizzes.getId(), data.course.getId());
    assertNull(data.mgr.getGradebookItem(quiz2.getId()).getCategoryId());
  }

  @Test
  public void columnWithAFileAttemptIsDeleted() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem paper = data.column("Paper", 10, null);
    AttemptDetail attempt = data.mgr.createAttempt(paper.getId(), ann.getId());
    File file = File.createTempFile("paper", ".txt");
    Files.write(file.toPath(), "my paper".getBytes("UTF-8"));
    // The file record is tied to the attempt in this course. Its id is checked after the column is
    // deleted.
    AttemptFile af = AssignmentAttemptManagerFactory.getInstance().addAttemptFile(data.course.getId(), attempt.getId(),
        file, "paper.txt", "Paper", AttemptFile.FileType.STUDENT);

    data.mgr.deleteGradebookItem(paper.getId());
    // count(*) is read as a string, so "0" means the files row was removed together with the
    // column.
    assertEquals("0", new JdbcQueryHelper("SELECT count(*) FROM files WHERE pk1 = ?").setId(1, af.getId())
        .getFirstString(null));
  }

  @Test
  public void textGradesAreScoredWhenTheColumnLeavesTheTextSchema() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem essay = data.column("Essay", 20, null);
    // Essay starts under the course's text schema, where "B" is kept as text with a score of 0.
    essay.setGradingSchemaId(data.mgr.getGradingSchemaIdForCourseAndType(data.course.getId(), BaseGradingSchema.Type.TEXT).getId());
    data.mgr.persistGradebookItem(essay);
    data.mgr.updateGrade(0, "B", ann.getId(), essay.getId(), true);

    GradingSchema letters = data.mgr.getGradingSchemaIdForCourseAndType(data.course.getId(), BaseGradingSchema.Type.TABULAR);
    GradableItem lettered = data.mgr.getGradebookItem(essay.getId());
    lettered.setGradingSchemaId(letters.getId());
    data.mgr.persistGradebookItem(lettered);
    // The symbols are initialised before getScore reads them.
    letters.initSymbols();
    // After the switch to the letter schema, the stored "B" is scored against the column's 20
    // points. It must equal the schema's own score for B out of 20.
    assertEquals(letters.getScore("B", 20), data.mgr.getGrade(essay.getId(), ann.getId()).getScoreValue(), 0.001);
  }

  @Test
  public void refusedCategoryDeleteKeepsTheCategorysAliases() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    GradebookType quizzes = new GradebookType();
    quizzes.setCourseId(data.course.getId());
    quizzes.setTitle("Quizzes");
    // Scorable is left unset here; this category is used only through its id in the alias row.
    data.mgr.persist(quizzes);
    // The alias row is written straight to the table, so the category has a formula alias that a
    // delete could remove.
    new JdbcQueryHelper("INSERT INTO gradebook_formula_alias (pk1, alias, gradebook_type_pk1) "
        + "VALUES (nextval('gradebook_formula_alias_seq'), 'quizzes', ?)").setId(1, quizzes.getId()).executeUpdate();

    try
    {
      // A second GradebookTestData makes another course, which does not own the category. The
      // removal must throw KeyNotFoundException, and fail() catches a removal that goes through
      // instead.
      data.mgr.removeUserDefinedGradebookType(quizzes.getId(), new GradebookTestData().course.getId());
      fail();
    }
    catch (KeyNotFoundException expected)
    {
    }
    // The alias row is still there after the refused delete.
    assertEquals("1", new JdbcQueryHelper("SELECT count(*) FROM gradebook_formula_alias WHERE gradebook_type_pk1 = ?")
        .setId(1, quizzes.getId()).getFirstString(null));
  }
}
