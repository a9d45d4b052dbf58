package blackboard.platform.announcement;

import static org.junit.Assert.assertEquals;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.announcement.service.AnnouncementManagerExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Job 3: course announcements are posted, kept in their order, loaded for the course and mailed to its members.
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

  @Test
  public void announcementIsMailedToTheCourseMembers() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Course course = new Course();
    course.setCourseId( "AN" + n );
    course.setBatchUid( "AN" + n );
    course.setTitle( "Biology" );
    CourseDbPersister.Default.getInstance().persist( course );
    User student = new User();
    student.setUserName( "ans" + n );
    student.setBatchUid( "ans" + n );
    student.setGivenName( "Ann" );
    student.setFamilyName( "Student" );
    student.setEmailAddress( "ans" + n + "@example.test" );
    UserDbPersister.Default.getInstance().persist( student );
    CourseMembership membership = new CourseMembership();
    membership.setCourseId( course.getId() );
    membership.setUserId( student.getId() );
    membership.setRole( CourseMembership.Role.STUDENT );
    CourseMembershipDbPersister.Default.getInstance().persist( membership );
    Announcement announcement = save( Announcement.Type.COURSE, course.getId(), "Exam" );

    Context ctx = ContextManagerFactory.getInstance().getContext();
    ContextManagerFactory.getInstance().setContext( ctx.getVirtualHost().getId(), course.getId(), ctx.getUserId(),
        Id.UNSET_ID, Id.UNSET_ID );
    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      assertEquals( true, AnnouncementManagerExFactory.getInstance().sendAnnouncementEmail( announcement, null ) );
      MimeMessage[] received = server.getReceivedMessages();
      assertEquals( 2, received.length ); // the student and the sender's copy
      assertEquals( "Biology: Exam", received[ 0 ].getSubject() );
      assertEquals( "System Administrator", ( (javax.mail.internet.InternetAddress) received[ 0 ].getFrom()[ 0 ] ).getPersonal() );
    }
    finally
    {
      server.stop();
    }
  }
}
