package blackboard.platform.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.email.EMailDistributorImpl;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.DistributorFactory;
import blackboard.platform.nautilus.service.impl.NotificationGeneralSettingsDAO;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Job 6: content posted in a course registers a notification for the users it reaches; a reader's
 * status changes, the email distributor mails it to the reader's address, and the notification goes
 * away with its item.
 */
public class NotificationStoreTest
{
  @Test
  public void notificationIsRegisteredSeenAndRemoved() throws Exception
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
    long n = System.nanoTime() % 1000000000L;
    Course course = new Course();
    course.setCourseId( "EUD" + n );
    course.setBatchUid( "EUD" + n );
    course.setTitle( "Notifications" );
    CourseDbPersister.Default.getInstance().persist( course );
    Id courseId = course.getId();
    Id contentId = Id.generateId( Course.DATA_TYPE, n + 1 );
    User reader = new User();
    reader.setUserName( "eud" + n );
    reader.setBatchUid( "eud" + n );
    reader.setGivenName( "Eud" );
    reader.setFamilyName( "Reader" );
    reader.setEmailAddress( "eud" + n + "@example.test" );
    UserDbPersister.Default.getInstance().persist( reader );
    Id readerId = reader.getId();
    SourceId sourceId = new SourceId( courseId, contentId, "CO", "CO:CO_AVAIL" );
    AvailableItem item = new AvailableItem( sourceId );
    item.setCourseId( courseId );
    item.setTitle( "Reading list" );
    DiscoveryManagerFactory.getInstance().addAvailableNotification( item, null,
        NotificationActors.createUser( readerId, NotificationItemRecipient.Status.UNPROCESSED ),
        DiscoverableItem.RecipientDeletionPolicy.NONE );

    NotificationItem stored = store.getNotification( sourceId, false );
    assertNotNull( stored );
    assertEquals( "Reading list", stored.getTitle() );
    List<NotificationItemRecipient> recipients =
        store.getNotificationRecipients( stored.getId(), NotificationItemRecipient.Type.RECEIVER );
    assertEquals( 1, recipients.size() );

    store.changeNotificationStatus( stored.getId(), readerId, NotificationItemRecipient.Status.NOTIFIED );
    assertEquals( NotificationItemRecipient.Status.NOTIFIED,
                  store.getNotificationRecipients( stored.getId() ).get( 0 ).getStatus() );

    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      // the reader is a blind copy; the To header names the sender, who gets a copy too
      MailFolder inbox = server.getManagers().getImapHostManager().getInbox(
          server.setUser( reader.getEmailAddress(), "secret" ) );
      DistributorFactory.getDistributor( EMailDistributorImpl.EMAIL_DISTRIBUTOR_KEY ).postNotifications(
          Collections.singletonList( new DistributionMessage( new NotificationDistributionInfo( stored ),
              new SimpleMessage( "Reading list", "A reading list is available." ), Collections.singleton( readerId ) ) ) );
      for ( int i = 0; i < 100 && inbox.getMessageCount() == 0; i++ )
      {
        Thread.sleep( 100 ); // the distributor sends asynchronously
      }
      assertEquals( 1, inbox.getMessageCount() );
      assertEquals( "Reading list", inbox.getMessages().get( 0 ).getMimeMessage().getSubject() );
    }
    finally
    {
      server.stop();
    }

    DiscoveryManagerFactory.getInstance().removeItem( sourceId );
    assertNull( store.getNotification( sourceId, false ) );
  }
}
