package blackboard.platform.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.impl.NautilusContentModule;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.internal.DistributionSendNotificationTask;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.nautilus.service.impl.NotificationGeneralSettingsDAO;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

/**
 * Job 6: content posted in a course registers a notification for its students; the program's
 * distribution task mails it to them and marks them notified, a student's view marks it seen, and it is
 * removed once the content has ended.
 */
public class NotificationStoreTest
{
  @Test
  public void notificationIsRegisteredMailedAndRemoved() throws Exception
  {
    TestProgram.start();
    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    if ( !store.isNotificationsEnabled() )
    {
      // notifications are off until the administrator turns them on
      new NotificationGeneralSettingsDAO().persist( new NotificationGeneralSetting(
          NotificationGeneralSetting.AdminAttribute.NOTIFICATION_ENABLED.getName(), Boolean.TRUE.toString(),
          NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, false ) );
    }
    String individual = NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL.getMappingKey();
    if ( !individual.equals( store.getGeneralSetting( NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING,
        NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null ).getAttributeValue() ) )
    {
      // email goes out only once the administrator picks individual emails
      new NotificationGeneralSettingsDAO().persist( new NotificationGeneralSetting(
          NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING.getName(), individual,
          NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, false ) );
    }
    // and lets content notifications go out by email
    store.saveMethodSettings( Collections.singletonList( new NotificationMethodSetting( null, null, "CO",
        NautilusContentModule.CONTENT_AVAILABLE_EVENT, "EM", NotificationMethodSetting.ContextType.COURSE,
        NotificationMethodSetting.SettingLevel.ADMIN, true, true ) ), NotificationMethodSetting.ContextType.COURSE,
        NotificationMethodSetting.SettingLevel.ADMIN, null, null );

    long n = System.nanoTime() % 1000000000L;
    Course course = new Course();
    course.setCourseId( "EUD" + n );
    course.setBatchUid( "EUD" + n );
    course.setTitle( "Notifications" );
    CourseDbPersister.Default.getInstance().persist( course );
    User reader = new User();
    reader.setUserName( "eud" + n );
    reader.setBatchUid( "eud" + n );
    reader.setGivenName( "Eud" );
    reader.setFamilyName( "Reader" );
    reader.setEmailAddress( "eud" + n + "@example.test" );
    UserDbPersister.Default.getInstance().persist( reader );
    CourseMembership membership = new CourseMembership();
    membership.setCourseId( course.getId() );
    membership.setUserId( reader.getId() );
    membership.setRole( CourseMembership.Role.STUDENT );
    CourseMembershipDbPersister.Default.getInstance().persist( membership );

    Content content = new Content();
    content.setCourseId( course.getId() );
    content.setTitle( "Reading list" );
    content.setContentHandler( "resource/x-bb-document" );
    content.setIsAvailable( true );
    ContentDbPersister.Default.getInstance().persist( content );

    SourceId sourceId = new SourceId( null, content.getId(), "CO", NautilusContentModule.CONTENT_AVAILABLE_EVENT );
    NotificationItem stored = store.getNotification( sourceId, false );
    assertNotNull( stored );
    assertEquals( "Reading list", stored.getTitle() );

    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      MailFolder inbox = server.getManagers().getImapHostManager().getInbox(
          server.setUser( reader.getEmailAddress(), "secret" ) );
      new DistributionSendNotificationTask().execute();
      for ( int i = 0; i < 100 && inbox.getMessageCount() == 0; i++ )
      {
        Thread.sleep( 100 ); // the distributor sends asynchronously
      }
      assertEquals( 1, inbox.getMessageCount() );
      assertEquals( "Notifications: Reading list is available",
                    inbox.getMessages().get( 0 ).getMimeMessage().getSubject() );
    }
    finally
    {
      server.stop();
    }
    assertEquals( NotificationItemRecipient.Status.NOTIFIED,
                  store.getNotificationRecipients( stored.getId() ).get( 0 ).getStatus() );

    // the reader opens the notifications of the course, which marks them seen
    assertEquals( "Reading list", store.getNotificationsForUser( reader.getId(), course.getId(), null, true ).get( 0 ).getTitle() );
    boolean seen = false;
    for ( int i = 0; i < 100 && !seen; i++ )
    {
      Thread.sleep( 100 ); // the seen status is written from a message queue
      seen = store.getNotificationsForUser( reader.getId(), course.getId(), null, false ).get( 0 ).isSeen();
    }
    assertTrue( seen );

    // the content ends, which ends its notification; stale notifications are then removed
    Calendar ended = Calendar.getInstance();
    ended.add( Calendar.HOUR, -1 );
    content.setEndDate( ended );
    ContentDbPersister.Default.getInstance().persist( content );
    assertNotNull( store.getNotification( sourceId, false ) );
    store.removeStaleNotificationRecipients();
    assertNull( store.getNotification( sourceId, false ) );
  }
}
