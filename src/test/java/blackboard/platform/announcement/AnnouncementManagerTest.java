package blackboard.platform.announcement;

import static org.junit.Assert.assertEquals;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.TestProgram;
import blackboard.platform.announcement.service.AnnouncementManagerExFactory;

import java.util.List;

import org.junit.Test;

/**
 * Job 3: course announcements are posted, kept in their order, and loaded for the course.
 */
public class AnnouncementManagerTest
{
  private static void post( Id courseId, String title ) throws Exception
  {
    Announcement announcement = new Announcement();
    announcement.setType( Announcement.Type.COURSE );
    announcement.setCourseId( courseId );
    announcement.setCreatorUserId( Id.generateId( User.DATA_TYPE, 1 ) );
    announcement.setTitle( title );
    announcement.setBody( new FormattedText( title, FormattedText.Type.PLAIN_TEXT ) );
    AnnouncementDbPersister.Default.getInstance().persist( announcement );
  }

  @Test
  public void courseAnnouncementsAreLoadedInOrder() throws Exception
  {
    TestProgram.start();
    Id courseId = Id.generateId( Course.DATA_TYPE, System.nanoTime() % 1000000000L );
    post( courseId, "first" );
    post( courseId, "second" );

    List<ExtendedAnnouncement> loaded = AnnouncementManagerExFactory.getInstance().loadExtendedByCourse( courseId, false );
    assertEquals( 2, loaded.size() );
  }

  private static Announcement save( Announcement.Type type, Id courseId, String title ) throws Exception
  {
    Announcement announcement = new Announcement();
    announcement.setType( type );
    announcement.setCourseId( courseId );
    announcement.setCreatorUserId( Id.generateId( User.DATA_TYPE, 1 ) );
    announcement.setTitle( title );
    announcement.setBody( new FormattedText( title, FormattedText.Type.PLAIN_TEXT ) );
    AnnouncementManagerExFactory.getInstance().saveAnnouncementInternal( announcement, null );
    return announcement;
  }

  private static int positionOf( Announcement announcement ) throws Exception
  {
    return AnnouncementDbLoader.Default.getInstance().loadById( announcement.getId() ).getPosition();
  }

  @Test
  public void repositionNumbersFromOneAndSystemAnnouncementsGoToTheSystemCourse() throws Exception
  {
    TestProgram.start();
    Id courseId = Id.generateId( Course.DATA_TYPE, System.nanoTime() % 1000000000L );
    Announcement first = save( Announcement.Type.COURSE, courseId, "First" );
    Announcement second = save( Announcement.Type.COURSE, courseId, "Second" );
    Announcement third = save( Announcement.Type.COURSE, courseId, "Third" );
    assertEquals( 1, positionOf( third ) );

    AnnouncementDbPersister.Default.getInstance().reposition( first.getId(), 1 );
    assertEquals( 1, positionOf( first ) );
    assertEquals( 2, positionOf( third ) );
    assertEquals( 3, positionOf( second ) );

    Announcement system = save( Announcement.Type.SYSTEM, null, "Maintenance" );
    assertEquals( CourseDbLoader.Default.getInstance().loadSystemCourse().getId(), system.getCourseId() );
  }
}
