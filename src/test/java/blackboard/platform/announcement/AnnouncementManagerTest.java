/*
 * Exercises course announcements: posting, ordering, mailing, notification and deletion. Two posts
 * to one course load back as two, a newly saved announcement takes position 1, reposition
 * renumbers from one, and a system announcement is moved into the system course. An announcement
 * is mailed through a local GreenMail SMTP server, and a posted announcement's notification
 * reaches each student's inbox after the distribution task runs. Deleting an announcement linked
 * to unavailable content removes it. post and save build the same plain-text announcement; post
 * persists it directly, while save goes through saveAnnouncementInternal.
 */
package blackboard.platform.announcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.announcement.service.AnnouncementManagerExFactory;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.impl.NotificationGeneralSettingsDAO;
import blackboard.platform.nautilus.service.internal.DistributionSendNotificationTask;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Course announcements are posted, kept in their order, loaded for the course and mailed to its members;
 * a posted announcement registers its notification, which is mailed to the students.
 */
public class AnnouncementManagerTest
{
  /**
   * Stores the announcement straight through AnnouncementDbPersister; the creator id is generated
   * from the number 1.
   */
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
    // The course id is generated from nanoTime; no Course row is persisted for it.
    Id courseId = Id.generateId( Course.DATA_TYPE, System.nanoTime() % 1000000000L );
    post( courseId, "first" );
    post( courseId, "second" );

    // Only the two posts carry this course id, so exactly two announcements load.
    List<ExtendedAnnouncement> loaded = AnnouncementManagerExFactory.getInstance().loadExtendedByCourse( courseId, false );
    assertEquals( 2, loaded.size() );
  }

  /**
   * Saves through the manager's saveAnnouncementInternal with a null second argument, which the
   * tests below show assigns positions and fills in the system course. It returns the same object
   * so that its id and course id can be read afterwards.
   */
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

  /**
   * Reads the position from the database, because the reposition call does not update the objects
   * held in memory.
   */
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
    // Each newly saved announcement takes position 1, so after three saves the third is at 1.
    assertEquals( 1, positionOf( third ) );

    // Moving first to position 1 pushes the others down: first is at 1, third at 2, second at 3,
    // numbered from one without gaps.
    AnnouncementDbPersister.Default.getInstance().reposition( first.getId(), 1 );
    assertEquals( 1, positionOf( first ) );
    assertEquals( 2, positionOf( third ) );
    assertEquals( 3, positionOf( second ) );

    // A system announcement saved with a null course id gets the system course's id set on the
    // object itself.
    Announcement system = save( Announcement.Type.SYSTEM, null, "Maintenance" );
    assertEquals( CourseDbLoader.Default.getInstance().loadSystemCourse().getId(), system.getCourseId() );
  }

  @Test
  public void announcementIsMailedToTheCourseMembers() throws Exception
  {
    TestProgram.start();
    // One shared nanoTime remainder keeps the course id, batch uid, user name and address unique.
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
    // The thread's context is switched to this course while the virtual host and the user are
    // kept, so the mail is sent within the course's context.
    ContextManagerFactory.getInstance().setContext( ctx.getVirtualHost().getId(), course.getId(), ctx.getUserId(),
        Id.UNSET_ID, Id.UNSET_ID );
    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      assertEquals( true, AnnouncementManagerExFactory.getInstance().sendAnnouncementEmail( announcement, null ) );
      MimeMessage[] received = server.getReceivedMessages();
      assertEquals( 2, received.length ); // the student and the sender's copy
      // The subject is the course title, then a colon, then the announcement title; the sender
      // name is checked on the first message.
      assertEquals( "Biology: Exam", received[ 0 ].getSubject() );
      assertEquals( "System Administrator", ( (javax.mail.internet.InternetAddress) received[ 0 ].getFrom()[ 0 ] ).getPersonal() );
    }
    finally
    {
      // Stopped in finally so the port is freed even when an assertion fails.
      server.stop();
    }
  }

  @Test
  public void postedAnnouncementNotificationIsMailedToTheStudents() throws Exception
  {
    TestProgram.start();
    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    // Notifications are switched on globally only when they are not already enabled, by persisting
    // the general setting directly.
    if ( !store.isNotificationsEnabled() )
    {
      new NotificationGeneralSettingsDAO().persist( new NotificationGeneralSetting(
          NotificationGeneralSetting.AdminAttribute.NOTIFICATION_ENABLED.getName(), Boolean.TRUE.toString(),
          NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, false ) );
    }
    // The admin-level e-mail setting is set to INDIVIDUAL.
    store.saveGeneralSettings( Collections.singletonList( new NotificationGeneralSetting(
        NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING.getName(),
        NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL.getMappingKey(),
        NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, false ) ), NotificationGeneralSetting.GeneralSettingLevel.ADMIN,
        null, null );
    // A course-context, admin-level method setting built from the codes AN, AN_AVAIL and EM, with
    // both flags true.
    store.saveMethodSettings( Collections.singletonList( new NotificationMethodSetting( null, null, "AN", "AN_AVAIL", "EM",
        NotificationMethodSetting.ContextType.COURSE, NotificationMethodSetting.SettingLevel.ADMIN, true, true ) ),
        NotificationMethodSetting.ContextType.COURSE, NotificationMethodSetting.SettingLevel.ADMIN, null, null );
    long n = System.nanoTime() % 1000000000L;
    Course course = new Course();
    course.setCourseId( "ANN" + n );
    course.setBatchUid( "ANN" + n );
    course.setTitle( "Chemistry" );
    CourseDbPersister.Default.getInstance().persist( course );
    // Two students, each with a unique user name, an address built from it, and a student
    // membership in the course.
    User[] students = new User[ 2 ];
    for ( int i = 0; i < students.length; i++ )
    {
      students[ i ] = new User();
      students[ i ].setUserName( "ann" + i + "x" + n );
      students[ i ].setBatchUid( students[ i ].getUserName() );
      students[ i ].setGivenName( "Ann" + i );
      students[ i ].setFamilyName( "Student" );
      students[ i ].setEmailAddress( students[ i ].getUserName() + "@example.test" );
      UserDbPersister.Default.getInstance().persist( students[ i ] );
      CourseMembership membership = new CourseMembership();
      membership.setCourseId( course.getId() );
      membership.setUserId( students[ i ].getId() );
      membership.setRole( CourseMembership.Role.STUDENT );
      CourseMembershipDbPersister.Default.getInstance().persist( membership );
    }
    Announcement announcement = new Announcement();
    announcement.setType( Announcement.Type.COURSE );
    announcement.setCourseId( course.getId() );
    announcement.setCreatorUserId( Id.generateId( User.DATA_TYPE, 1 ) );
    announcement.setTitle( "Lab closed" );
    announcement.setBody( new FormattedText( "Lab closed", FormattedText.Type.PLAIN_TEXT ) );
    // Saved through AnnouncementManagerFactory's saveAnnouncement, the path that registers the
    // notification.
    AnnouncementManagerFactory.getInstance().saveAnnouncement( announcement, null );

    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      MailFolder[] inboxes = new MailFolder[ students.length ];
      for ( int i = 0; i < students.length; i++ )
      {
        // An inbox is made for each student's address with setUser before the task runs, so
        // delivered mail has a mailbox to land in.
        inboxes[ i ] = server.getManagers().getImapHostManager().getInbox( server.setUser( students[ i ].getEmailAddress(), "secret" ) );
      }
      // Runs the distribution task once by hand rather than waiting for its schedule.
      new DistributionSendNotificationTask().execute();
      for ( MailFolder inbox : inboxes )
      {
        // Waits up to 100 times 100 ms, about 10 seconds, for each inbox to receive its first
        // message.
        for ( int i = 0; i < 100 && inbox.getMessageCount() == 0; i++ )
        {
          Thread.sleep( 100 ); // the distributor sends asynchronously
        }
        // Exactly one message per student, whose subject is the course title and the announcement
        // title.
        assertEquals( 1, inbox.getMessageCount() );
        assertEquals( "Chemistry: Lab closed", inbox.getMessages().get( 0 ).getMimeMessage().getSubject() );
      }
    }
    finally
    {
      server.stop();
    }
  }

  /** An announcement linked to an unavailable content item is deleted. */
  @Test
  public void announcementLinkedToUnavailableContentIsDeleted() throws Exception
  {
    TestProgram.start();
    long n = System.nanoTime() % 1000000000L;
    Course course = new Course();
    course.setCourseId( "AND" + n );
    course.setBatchUid( "AND" + n );
    course.setTitle( "Physics" );
    CourseDbPersister.Default.getInstance().persist( course );
    Content content = new Content();
    content.setCourseId( course.getId() );
    content.setTitle( "Hidden item" );
    // The content is saved as unavailable, and the link below makes the announcement refer to it.
    content.setIsAvailable( false );
    content.setContentHandler( "resource/x-bb-document" );
    ContentDbPersister.Default.getInstance().persist( content );
    Announcement announcement = save( Announcement.Type.COURSE, course.getId(), "See the item" );
    // The link's referrer is the announcement and its target is the content item, which is the tie
    // the delete has to handle.
    Link link = new Link();
    link.setReferrerId( announcement.getId() );
    link.setReferrerType( Link.ReferrerType.ANNOUNCEMENT );
    link.setReferredToType( Link.ReferredToType.CONTENT );
    link.setReferredToId( content.getId() );
    LinkDbPersister.Default.getInstance().persist( link );

    // Deleted through the manager with both ids; the loadById that follows must throw
    // KeyNotFoundException.
    AnnouncementManagerFactory.getInstance().deleteAnnouncement( announcement.getId(), course.getId() );
    try
    {
      AnnouncementDbLoader.Default.getInstance().loadById( announcement.getId() );
      fail( "the announcement was not deleted" );
    }
    catch ( KeyNotFoundException expected )
    {
      // deleted
    }
  }
}
