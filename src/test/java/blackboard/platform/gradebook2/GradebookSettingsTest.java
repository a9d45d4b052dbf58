/*
 * Saves gradebook settings for a fresh course through their managers and reads them back: a
 * grading period that picks up a quiz due within it, a favourite custom view, an enabled grid
 * colour scheme with one grade range, and a performance code whose description is then changed. A
 * second test loads one code twice. It checks that writing the older copy, or a copy with no
 * version, is refused with PersistenceConflictException and leaves the stored row as the newer
 * write made it.
 */
package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.persist.PersistenceConflictException;
import blackboard.persist.RowVersion;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.platform.gradebook2.performancecode.PerformanceCodeManager;
import blackboard.platform.gradebook2.performancecode.PerformanceCodeManagerFactory;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/**
 * A grading period with its columns, a custom view, a colour scheme and a performance code
 * are saved and read back through their managers, and the code is changed.
 */
public class GradebookSettingsTest
{
  @Test
  public void periodsViewsColoursAndCodesAreKept() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    GradableItem quiz = data.column("Quiz", 10, null);
    // The quiz is due now and saved again, so the period created below can find it by its due
    // date.
    quiz.setDueDate(Calendar.getInstance());
    data.mgr.persistGradebookItem(quiz);

    // the period takes the columns due within it
    GradingPeriod period = new GradingPeriod();
    period.setCourseId(data.course.getId());
    period.setTitle("First half");
    // The period runs from one day before now to one day after, so the quiz's due date falls
    // inside it.
    Calendar start = Calendar.getInstance();
    start.add(Calendar.DAY_OF_MONTH, -1);
    Calendar end = Calendar.getInstance();
    end.add(Calendar.DAY_OF_MONTH, 1);
    period.setStartDate(start);
    period.setEndDate(end);
    data.mgr.createGradingPeriod(period, true);
    assertEquals("First half", data.mgr.getGradingPeriods(data.course.getId()).get(0).getTitle());
    assertEquals(quiz.getId(), data.mgr.getGradebookItemsByGradingPeriod(period.getId(), 0).get(0).getId());

    GradebookCustomView view = new GradebookCustomView();
    view.setCourseId(data.course.getId());
    view.setTitle("Failing");
    view.setViewType(GradebookCustomView.SmartViewType.CUSTOM);
    view.setJsonText("{}");
    data.mgr.createCustomView(view);
    data.mgr.setFavoriteCustomView(view.getId(), true);
    assertEquals("Failing", data.mgr.getFavoriteCustomViews(data.course.getId()).get(0).getTitle());

    GridColorSchemeManager colours = GradebookManagerFactory.getGridColorSchemeManager();
    GridColorScheme scheme = new GridColorScheme();
    scheme.setCourseId(data.course.getId());
    // Enabled, since the read below goes through getGridColorSchemeByCourseIdIfEnabled; its one
    // range covers 0 to 50 with a red background and black text.
    scheme.setEnabled(true);
    scheme.setExempt("#cccccc");
    GradeRangeColor low = new GradeRangeColor();
    low.setLowerBound(0d);
    low.setUpperBound(50d);
    low.setBgColor("#ff0000");
    low.setFgColor("#000000");
    scheme.setGradeRangeColorList(Arrays.asList(low));
    colours.saveGridColorScheme(scheme);
    GridColorScheme loaded = colours.getGridColorSchemeByCourseIdIfEnabled(data.course.getId());
    assertEquals("#cccccc", loaded.getExempt());
    assertEquals(1, loaded.getGradeRangeColorList().size());

    PerformanceCodeManager codes = PerformanceCodeManagerFactory.getInstance();
    PerformanceCode absent = new PerformanceCode();
    absent.setCourseId(data.course.getId());
    absent.setCode("ABS");
    absent.setDescription("Absent");
    codes.createPerformanceCode(absent);
    assertTrue(codes.getPerformanceCodesByCourseId(data.course.getId()).get(0).getCode().equals("ABS"));
    // The code is reloaded before its description changes, so the update starts from the stored
    // row.
    PerformanceCode stored = codes.getPerformanceCodesByCourseId(data.course.getId()).get(0);
    stored.setDescription("Away");
    codes.updatePerformanceCode(stored);
    assertEquals("Away", codes.getPerformanceCodesByCourseId(data.course.getId()).get(0).getDescription());
  }

  @Test
  public void staleCodeIsRefusedAndKeepsItsVersion() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    PerformanceCodeManager codes = PerformanceCodeManagerFactory.getInstance();
    PerformanceCode code = new PerformanceCode();
    code.setCourseId(data.course.getId());
    code.setCode("LTE");
    code.setDescription("Late");
    codes.createPerformanceCode(code);
    // Two copies of the same row are loaded; updating the first moves the stored row past the
    // version that the second still holds.
    PerformanceCode first = codes.getPerformanceCodesByCourseId(data.course.getId()).get(0);
    PerformanceCode stale = codes.getPerformanceCodesByCourseId(data.course.getId()).get(0);
    first.setDescription("First");
    codes.updatePerformanceCode(first);

    RowVersion version = stale.getVersion();
    stale.setDescription("Stale");
    try
    {
      codes.updatePerformanceCode(stale);
      fail("a stale version was written");
    }
    catch (PersistenceConflictException e)
    {
      // The refused write must leave the stale copy's version untouched.
      assertEquals(version, stale.getVersion());
    }
    // With no version at all the write is refused too, and the stored description stays First.
    stale.setVersion(null);
    try
    {
      codes.updatePerformanceCode(stale);
      fail("a code without a version was written over a versioned row");
    }
    catch (PersistenceConflictException e)
    {
      assertEquals("First", codes.getPerformanceCodesByCourseId(data.course.getId()).get(0).getDescription());
    }
  }
}
