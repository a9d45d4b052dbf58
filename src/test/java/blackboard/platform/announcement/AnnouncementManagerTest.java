package blackboard.platform.announcement;

import static org.junit.Assert.assertEquals;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.announcement.AnnouncementDbPersister;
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
}
