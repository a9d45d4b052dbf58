/*
 * Checks that the older Lineitem and Score classes and the outcome definition loaders and
 * persisters work on the same rows as the grade center. Line items and scores saved through the
 * old classes are read back as outcome definitions and outcomes, and also as gradebook items and
 * grades. A single save of line items from two courses must give each one its own course's Score
 * schema. Categories, grading schemas, score providers and schema symbols are saved through their
 * persisters, then deleted or edited and read again. The scale tests that build no course data
 * call TestProgram.start() first.
 */
package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.Score;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.data.gradebook.impl.OutcomeDefinitionGpaScale;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.data.gradebook.impl.OutcomeDefinitionScaleSymbol;
import blackboard.data.gradebook.impl.ScoreProvider;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ext.OutcomeDbPersister;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbPersister;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbPersister;
import blackboard.persist.gradebook.ext.ScoreProviderDbLoader;
import blackboard.persist.gradebook.ext.ScoreProviderDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.TestProgram;

import java.util.Arrays;

import org.junit.Test;

/**
 * A line item and a score saved through the old outcome API are read back as an outcome
 * definition (with its class average) and outcome, and the grade center sees the same column and
 * grade; line items saved together each take their own course's Score schema; a category, a grading schema and a
 * score provider saved through it are deleted again.
 */
public class OutcomeApiTest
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
    // The line item's id is used unchanged to load the outcome definition, whose title and
    // possible points mirror the line item.
    LineitemDbPersister.Default.getInstance().persist(lineitem);

    OutcomeDefinition definition = OutcomeDefinitionDbLoader.Default.getInstance().loadById(lineitem.getId());
    assertEquals("Participation", definition.getTitle());
    assertEquals(10f, definition.getPossible(), 0.001);

    Score score = new Score();
    score.setLineitemId(lineitem.getId());
    score.setCourseMembershipId(ann.getId());
    score.setGrade("7");
    // The score is saved through its outcome; with ann's 7 the only score on the item, the class
    // average is 7 as well.
    OutcomeDbPersister.Default.getInstance().persist(score.getOutcome());

    assertEquals(7f, OutcomeDbLoader.Default.getInstance()
        .loadByOutcomeDefinitionIdAndCourseUserId(lineitem.getId(), ann.getId()).getScore(), 0.001);
    assertEquals(7f, OutcomeDefinitionDbLoader.Default.getInstance().loadClassAverageById(lineitem.getId()), 0.001);
    // The gradebook item id reuses the line item's external id under GradableItem's data type, so
    // the grade center reads the same column and ann's 7.
    Id itemId = Id.generateId(GradableItem.DATA_TYPE, lineitem.getId().getExternalString());
    assertEquals("Participation", data.mgr.getGradebookItem(itemId).getTitle());
    assertEquals(7d, data.book().get(ann.getId(), itemId).getScoreValue(), 0.001);
  }

  @Test
  public void lineitemsSavedTogetherEachTakeTheirCoursesScoreSchema() throws Exception
  {
    GradebookTestData without = new GradebookTestData();
    GradebookTestData with = new GradebookTestData();
    // Renames the first course's Score schema, so that course has no schema titled SCORE while the
    // second keeps its own.
    new JdbcQueryHelper("UPDATE gradebook_translator SET title = 'Points.title' WHERE crsmain_pk1 = ? AND title = ?")
        .setParameters(without.course.getId(), OutcomeDefinitionScale.SCORE).executeUpdate();
    Lineitem first = new Lineitem();
    first.setCourseId(without.course.getId());
    first.setName("Quiz");
    Lineitem second = new Lineitem();
    second.setCourseId(with.course.getId());
    second.setName("Quiz");
    // Both line items go through one persist call; the check requires the second one to take the
    // SCORE schema of its own course.
    LineitemDbPersister.Default.getInstance().persist(Arrays.asList(first, second));

    assertEquals(OutcomeDefinitionScaleDbLoader.Default.getInstance()
        .loadByCourseIdAndTitle(with.course.getId(), OutcomeDefinitionScale.SCORE).getId(),
                 OutcomeDefinitionDbLoader.Default.getInstance().loadById(second.getId()).getScaleId());
  }

  @Test
  public void newScoreShowsItsGradeBeforeTheDefinitionIsLoaded() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    Lineitem lineitem = new Lineitem();
    lineitem.setCourseId(data.course.getId());
    lineitem.setName("Essay");
    lineitem.setType("Test");
    lineitem.setPointsPossible(10f);
    LineitemDbPersister.Default.getInstance().persist(lineitem);
    OutcomeDefinition definition = OutcomeDefinitionDbLoader.Default.getInstance().loadById(lineitem.getId());

    // The score is never persisted; with a TEXT scale its outcome gives back the text grade Good,
    // and so does getGrade.
    Score score = new Score();
    score.setLineitemId(lineitem.getId());
    score.setCourseMembershipId(ann.getId());
    score.setGrade("Good");
    assertEquals("Good", score.getOutcome().getTextGrade(definition, OutcomeDefinitionScale.Type.TEXT.newInstance()));
    assertEquals("Good", score.getGrade());
  }

  @Test
  public void gpaScaleShowsItsViewString() throws Exception
  {
    TestProgram.start();
    OutcomeDefinition definition = new OutcomeDefinition();
    definition.setPossible(4f);
    // A GPA scale over a 4-point definition shows a score of 3 as the plain string 3.
    assertEquals("3", new OutcomeDefinitionGpaScale(definition, 4f, 0f).getViewString(3f));
  }

  @Test
  public void tabularScaleShowsNoGradeAsEmptyText() throws Exception
  {
    TestProgram.start();
    // With no definition and zero values, the tabular scale gives the empty string.
    assertEquals("", OutcomeDefinitionScale.Type.TABULAR.newInstance().getTextGrade(null, 0f, 0f));
  }

  @Test
  public void categoryScaleAndScoreProviderAreDeleted() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    OutcomeDefinitionCategory category = new OutcomeDefinitionCategory();
    category.setCourseId(data.course.getId());
    category.setTitle("Labs");
    category.setUserDefined(true);
    OutcomeDefinitionCategoryDbPersister.Default.getInstance().persist(category);
    OutcomeDefinitionCategoryDbPersister.Default.getInstance().deleteById(category.getId());
    // Zero remaining categories means the course had none apart from the one just deleted.
    assertEquals(0, OutcomeDefinitionCategoryDbLoader.Default.getInstance().loadByCourseId(data.course.getId()).size());

    // Schemas are counted first because the course already has some; after Pass is persisted and
    // deleted, the count must be back where it started.
    int scales = OutcomeDefinitionScaleDbLoader.Default.getInstance().loadByCourseId(data.course.getId()).size();
    OutcomeDefinitionScale scale = OutcomeDefinitionScale.Type.TEXT.newInstance();
    scale.setCourseId(data.course.getId());
    scale.setTitle("Pass");
    scale.setUserDefined(true);
    OutcomeDefinitionScaleDbPersister.Default.getInstance().persist(scale);
    OutcomeDefinitionScaleDbPersister.Default.getInstance().deleteById(scale.getId());
    assertEquals(scales, OutcomeDefinitionScaleDbLoader.Default.getInstance().loadByCourseId(data.course.getId()).size());

    ScoreProvider provider = new ScoreProvider();
    // System.nanoTime makes the handle differ from run to run.
    String handle = "resource/x-test-" + System.nanoTime();
    provider.setHandle(handle);
    provider.setName("Test tool");
    ScoreProviderDbPersister.Default.getInstance().persist(provider);
    assertEquals("Test tool", ScoreProviderDbLoader.Default.getInstance().loadByHandle(handle).getName());
    ScoreProviderDbPersister.Default.getInstance().deleteById(provider.getId());
    try
    {
      // After deletion, loading by handle must throw KeyNotFoundException; if it returns normally,
      // the test reaches fail().
      ScoreProviderDbLoader.Default.getInstance().loadByHandle(handle);
      fail("the score provider was not deleted");
    }
    catch (KeyNotFoundException e)
    {
      // deleted
    }
  }

  @Test
  public void editedScaleSymbolIsKept() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    OutcomeDefinitionScale scale = OutcomeDefinitionScale.Type.TEXT.newInstance();
    scale.setCourseId(data.course.getId());
    scale.setTitle("Pass");
    scale.setUserDefined(true);
    OutcomeDefinitionScaleSymbol symbol = new OutcomeDefinitionScaleSymbol();
    // One symbol, Pass, covering 50 to 100, is saved with the scale.
    symbol.setSymbol("Pass", 50f, 100f);
    scale.addSymbol(symbol);
    OutcomeDefinitionScaleDbPersister.Default.getInstance().persist(scale);

    OutcomeDefinitionScale loaded = OutcomeDefinitionScaleDbLoader.Default.getInstance().loadById(scale.getId());
    // Only the symbol text of the loaded copy changes before it is persisted again.
    loaded.getSymbol(0).setSymbol("Passed");
    OutcomeDefinitionScaleDbPersister.Default.getInstance().persist(loaded);

    OutcomeDefinitionScale reloaded = OutcomeDefinitionScaleDbLoader.Default.getInstance().loadById(scale.getId());
    // The scale is deleted before the assertions run, so it is gone even when they fail.
    OutcomeDefinitionScaleDbPersister.Default.getInstance().deleteById(scale.getId());
    assertEquals(1, reloaded.getSymbolCount());
    assertEquals("Passed", reloaded.getSymbol(0).getSymbol());
  }
}
