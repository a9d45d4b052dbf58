/*
 * Puts an external link into the system course, under the content area named after a generated tab
 * id, and checks that the tab-link loader lists it while its end date is a week away. It then
 * moves the end date into the past with direct SQL, and the same loader call must return no links.
 */
package blackboard.persist.navigation;

import static org.junit.Assert.assertEquals;

import blackboard.data.content.ExternalLink;
import blackboard.data.course.Course;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.TestProgram;
import blackboard.platform.coursemenu.CourseTocManagerFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.Calendar;

import org.junit.Test;

/**
 * A tab's links, kept in the system course's folder for the tab, are listed while they are available.
 */
public class TabLinkDbLoaderTest
{
  @Test
  public void linkIsNoLongerListedOnceItsEndDateHasPassed() throws Exception
  {
    TestProgram.start();
    Course sys = CourseDbLoader.Default.getInstance().loadSystemCourse();
    // The tab id is only generated, from nanoTime mod 1000000000; it ties the content area's name
    // to the id passed to loadByTabId.
    Id tabId = Id.generateId( Tab.DATA_TYPE, System.nanoTime() % 1000000000L );
    ExternalLink link = new ExternalLink();
    link.setCourseId( sys.getId() );
    // The content area is named "oc_tab" plus the tab id's external string, and it becomes the
    // link's parent.
    link.setParentId( CourseTocManagerFactory.getInstance()
        .createContentArea( sys.getId(), "oc_tab" + tabId.toExternalString(), true ).getContentId() );
    link.setTitle( "Until next week" );
    link.setUrl( "http://example.com/" );
    Calendar end = Calendar.getInstance();
    end.add( Calendar.DATE, 7 );
    link.setEndDate( end );
    ContentDbPersister.Default.getInstance().persist( link );
    // The loader is looked up by its TYPE key in the persistence manager and cast to the concrete
    // loader.
    TabLinkDbLoader loader = (TabLinkDbLoader) PersistenceServiceFactory.getInstance().getDbPersistenceManager()
        .getLoader( TabLinkDbLoader.TYPE );
    assertEquals( 1, loader.loadByTabId( tabId ).size() );

    // The end date is set to one day ago with SQL straight on course_contents, bypassing the
    // persister, with the link's id bound to the single parameter.
    new JdbcQueryHelper( "UPDATE course_contents SET end_date = now() - interval '1 day' WHERE pk1 = ?" )
        .setId( 1, link.getId() ).executeUpdate();
    assertEquals( 0, loader.loadByTabId( tabId ).size() );
  }
}
