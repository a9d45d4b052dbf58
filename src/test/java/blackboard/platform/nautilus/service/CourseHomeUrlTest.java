package blackboard.platform.nautilus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.navigation.TabTabGroup;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.TestProgram;
import blackboard.portal.view.FramesetUtil;

import org.junit.Test;

/**
 * The course link of a notification mail opens an organization under the built-in Community tab and a course
 * under the Courses tab, each with its link to the default tab group.
 */
public class CourseHomeUrlTest
{
  /**
   * Both kinds of course are made in one test, so the organization and the course URLs are built
   * under the same program state.
   */
  @Test
  public void courseLinksCarryTheTabGroupOfTheirTab() throws Exception
  {
    TestProgram.start();
    Course org = course( "ORG", Course.ServiceLevel.COMMUNITY );
    Course course = course( "CRS", Course.ServiceLevel.FULL );
    String orgUrl = NautilusUtils.getCourseHomeUrl( org.getId() );
    String courseUrl = NautilusUtils.getCourseHomeUrl( course.getId() );
    assertEquals( FramesetUtil.getTabTabGroupIdUrl( link( "lf_community" ), "/webapps/blackboard/execute/courseMain?course_id="
                                                                            + org.getId().toExternalString() ), orgUrl );
    // Only the part up to "&" is pinned for the course. What follows is not checked.
    assertTrue( courseUrl, courseUrl.startsWith( FramesetUtil.getTabTabGroupIdUrl( link( "lf_courses" ), "" ) + "&" ) );
  }

  private static Course course( String prefix, Course.ServiceLevel level ) throws Exception
  {
    Course course = new Course();
    // The nanoTime suffix keeps ids apart across runs. The modulo caps it at nine digits, e.g.
    // "ORG" + 123456789.
    course.setCourseId( prefix + System.nanoTime() % 1000000000L );
    // The batch uid reuses the course id, so it is just as unique.
    course.setBatchUid( course.getCourseId() );
    course.setTitle( prefix );
    course.setServiceLevelType( level );
    CourseDbPersister.Default.getInstance().persist( course );
    return course;
  }

  /** the link of the tab with the given navigation item handle to the default tab group */
  private static String link( String handle )
  {
    // getFirstId takes the first row if the tab is linked to more than one group with ext_ref
    // 'default'.
    return new JdbcQueryHelper( "SELECT l.pk1 FROM tab_tab_group l JOIN tab t ON t.pk1 = l.tab_pk1"
        + " JOIN tab_group g ON g.pk1 = l.tab_group_pk1 WHERE t.internal_handle = ? AND g.ext_ref = 'default'" )
        .setString( 1, handle ).getFirstId( TabTabGroup.DATA_TYPE ).toExternalString();
  }
}
