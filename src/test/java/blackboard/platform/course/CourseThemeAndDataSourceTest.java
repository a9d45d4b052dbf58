package blackboard.platform.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.impl.CourseThemeDAO;
import blackboard.platform.TestProgram;
import blackboard.platform.datasource.DataSourceManager;
import blackboard.platform.datasource.impl.DataSourceManagerImpl;

import org.junit.Test;

/**
 * Job 10: a theme is set for a course through the theme manager, and a data source is created, found by its
 * batch uid and removed through the data source manager.
 */
public class CourseThemeAndDataSourceTest
{
  @Test
  public void courseThemeAndDataSource() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("H" + suffix);
    course.setBatchUid("H" + suffix);
    course.setTitle("Themed course");
    CourseDbPersister.Default.getInstance().persist(course);

    CourseTheme theme = new CourseTheme();
    theme.setNameKey("theme." + suffix);
    theme.setCssPath("/themes/" + suffix + "/theme.css");
    CourseThemeDAO.get().persist(theme);
    CourseThemeManager themes = CourseThemeManager.Factory.getInstance();
    assertEquals(theme.getId(), themes.getThemeIdByNameKey("theme." + suffix));
    themes.setThemeForCourse(course.getId(), theme.getId());
    Course loaded = CourseDbLoader.Default.getInstance().loadById(course.getId());
    assertEquals("theme." + suffix, themes.getThemeForCourse(loaded).getNameKey());

    DataSourceManager sources = new DataSourceManagerImpl();
    BbDataSource source = sources.createDataSource("DS" + suffix, "Feed " + suffix);
    assertTrue(sources.isExistingDataSource("DS" + suffix));
    assertEquals(source.getId(), sources.loadByBatchUid("DS" + suffix).getId());
    sources.removeDataSource(source.getId());
    assertFalse(sources.isExistingDataSource("DS" + suffix));
  }
}
