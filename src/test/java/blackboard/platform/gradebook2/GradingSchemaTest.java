/*
 * Saves a three-band letter schema through GradingSchemaDAO, reloads it, and maps scores to
 * letters as a percentage of the points possible. Other tests compare a new course's letter schema
 * with the system default and format a zero under the plain score type.
 */
package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.TestProgram;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;

import java.util.Arrays;

import org.junit.Test;

/**
 * A new letter schema is saved with its symbols, and a score is shown as a letter through
 * it (a score above the highest band takes the first symbol); a new course's letter schema has the
 * bands of the system default schema.
 */
public class GradingSchemaTest
{
  @Test
  public void savedLetterSchemaTranslatesScores() throws Exception
  {
    TestProgram.start();
    GradingSchema schema = new GradingSchema();
    // The course id is generated directly from a number, not taken from a saved course.
    schema.setCourseId(Id.generateId(Course.DATA_TYPE, 990001L));
    schema.setTitle("Letters");
    schema.setScaleType(BaseGradingSchema.Type.TABULAR);
    schema.setTabular(true);
    schema.setSymbols(Arrays.asList(symbol("A", 80, 100), symbol("B", 50, 80), symbol("F", 0, 50)));
    GradingSchemaDAO.get().createGradingSchema(schema);

    GradingSchema loaded = GradingSchemaDAO.get().loadById(schema.getId());
    // Symbols are initialised after loading, before they are counted or used.
    loaded.initSymbols();
    assertEquals(3, loaded.getSymbols().size());
    // 14 of 20 is 70%, inside B's 50 to 80 band; 2 of 20 is 10%, inside F's 0 to 50 band.
    assertEquals("B", loaded.getSchemaValue(14d, 20d));
    assertEquals("A", loaded.getSchemaValue(25d, 20d));
    assertEquals("F", loaded.getSchemaValue(2d, 20d));
  }

  @Test
  public void newCourseLettersFollowTheDefaultSchema() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    GradingSchema letters = data.mgr.getGradingSchemaIdForCourseAndType(data.course.getId(), BaseGradingSchema.Type.TABULAR);
    letters.initSymbols();
    assertEquals(data.mgr.getDefaultGradingSchema().getSymbols().size(), letters.getSymbols().size());
    // 17 of 20 is 85%, which the test expects the default bands to grade as B.
    assertEquals("B", letters.getSchemaValue(17d, 20d));
  }

  @Test
  public void zeroScoreShowsWithoutASign() throws Exception
  {
    TestProgram.start();
    // The SCORE type formats with five decimals, and a zero gives "0.00000" with no minus sign.
    assertEquals("0.00000", BaseGradingSchema.Type.SCORE.getSchemaValue(0d, 20d, null));
  }

  private static GradingSchemaSymbol symbol(String letter, double lower, double upper)
  {
    GradingSchemaSymbol symbol = new GradingSchemaSymbol();
    symbol.setSymbol(letter);
    symbol.setLowerBound(lower);
    symbol.setUpperBound(upper);
    // The translation is the band's midpoint; for B, (50 + 80) / 2 = 65.
    symbol.setAbsoluteTranslation((lower + upper) / 2);
    return symbol;
  }
}
