/*
 * Sets a theme for a course through the theme manager, and creates, finds, searches for and
 * removes data sources through a directly built data source manager. It also checks that the
 * course map lists the one item in a folder and that the course's work context loads by batch uid,
 * by id and by owner. A last test, with no program started, checks that two work contexts with the
 * same id count as one set entry.
 */
package blackboard.platform.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.data.coursemap.MapItem;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.impl.CourseThemeDAO;
import blackboard.persist.datasource.DataSourceSearch;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.datasource.DataSourceManager;
import blackboard.platform.datasource.impl.DataSourceManagerImpl;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * A theme is set for a course through the theme manager, and a data source is created, found by its
 * batch uid and removed through the data source manager. The course map lists a folder's item, and the
 * course's work context is loaded through the work context loader.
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
    // The theme is persisted through its DAO before the manager can find its id by name key.
    CourseThemeDAO.get().persist(theme);
    CourseThemeManager themes = CourseThemeManager.Factory.getInstance();
    assertEquals(theme.getId(), themes.getThemeIdByNameKey("theme." + suffix));
    themes.setThemeForCourse(course.getId(), theme.getId());
    // The course is loaded again after setThemeForCourse, and getThemeForCourse is given that
    // loaded course.
    Course loaded = CourseDbLoader.Default.getInstance().loadById(course.getId());
    assertEquals("theme." + suffix, themes.getThemeForCourse(loaded).getNameKey());

    // The manager is built directly with new instead of through a factory.
    DataSourceManager sources = new DataSourceManagerImpl();
    BbDataSource source = sources.createDataSource("DS" + suffix, "Feed " + suffix);
    assertTrue(sources.isExistingDataSource("DS" + suffix));
    assertEquals(source.getId(), sources.loadByBatchUid("DS" + suffix).getId());
    // After removal, the same batch uid no longer counts as an existing data source.
    sources.removeDataSource(source.getId());
    assertFalse(sources.isExistingDataSource("DS" + suffix));

    Content folder = new Content();
    folder.setCourseId(course.getId());
    folder.setTitle("Folder");
    folder.setIsFolder(true);
    folder.setContentHandler("resource/x-bb-folder");
    ContentDbPersister.Default.getInstance().persist(folder);
    Content item = new Content();
    item.setCourseId(course.getId());
    // The item's parent is the folder, so it is the folder's only child.
    item.setParentId(folder.getId());
    item.setTitle("Mapped item");
    item.setContentHandler("resource/x-bb-document");
    ContentDbPersister.Default.getInstance().persist(item);
    User user = new User();
    user.setUserName("map-" + suffix);
    user.setBatchUid("map-" + suffix);
    user.setGivenName("Map");
    user.setFamilyName("Reader");
    UserDbPersister.Default.getInstance().persist(user);
    // The map is asked for the folder's items on behalf of the new user; the single result is the
    // child item.
    List<MapItem> items = CourseMapManagerFactory.getInstance().getItems(folder.getId(), loaded, user, null, false);
    assertEquals(1, items.size());
    assertEquals("Mapped item", items.get(0).getTitle());

    WorkContextInfoDbLoader contexts = WorkContextInfoDbLoader.Default.getInstance();
    // The course's work context is found by its type and the course's batch uid, and it carries
    // the course title.
    WorkContextInfo context = contexts.loadByTypeAndBatchUid(WorkContextInfo.Type.Course, "H" + suffix);
    assertEquals("Themed course", context.getTitle());
    assertEquals(context.getId(), contexts.loadById(context.getId()).getId());
    // Loading by id and by the course as owner both give the same context.
    assertEquals(context.getId(), contexts.loadByOwnerId(course.getId()).getId());
  }

  @Test
  public void dataSourceFoundByASearchWithTwoParameters() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    DataSourceManager sources = new DataSourceManagerImpl();
    BbDataSource source = sources.createDataSource("ds-search-" + suffix, "Feed " + suffix);
    DataSourceSearch search = new DataSourceSearch();
    // Both parameters select the same source, one by Contains on the suffix and one by Equals on
    // the full batch uid.
    search.addParameter(new DataSourceSearch.SearchParameter(DataSourceSearch.SearchKey.BatchUid, suffix, SearchOperator.Contains));
    search.addParameter(new DataSourceSearch.SearchParameter(DataSourceSearch.SearchKey.BatchUid, "ds-search-" + suffix, SearchOperator.Equals));
    List<BbDataSource> found = sources.loadByDataSourceSearch(search);
    // The source is removed before the assertions, so it is gone even if one fails.
    sources.removeDataSource(source.getId());
    // Exactly one result shows that the source matched by both parameters is listed once.
    assertEquals(1, found.size());
    assertEquals(source.getId(), found.get(0).getId());
  }

  /** A work context renamed after it was loaded is still the one in a set of loaded contexts. */
  @Test
  public void workContextsWithTheSameIdAreOneSetEntry()
  {
    // Only objects in memory are built here; nothing is persisted.
    Id id = Id.newId(WorkContextInfo.DATA_TYPE);
    WorkContextInfo loaded = new WorkContextInfo();
    loaded.setId(id);
    loaded.setTitle("Course");
    WorkContextInfo renamed = new WorkContextInfo();
    renamed.setId(id);
    renamed.setTitle("Renamed course");
    Set<WorkContextInfo> contexts = new HashSet<WorkContextInfo>(Collections.singleton(loaded));
    // HashSet.contains checks hashCode and then equals, so both must depend on the id and not on
    // the title for this to hold.
    assertTrue(contexts.contains(renamed));
  }
}
