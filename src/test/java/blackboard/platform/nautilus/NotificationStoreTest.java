package blackboard.platform.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NotificationGeneralSettingsDAO;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

import java.util.List;

import org.junit.Test;

/**
 * Job 6: content posted in a course registers a notification for the users it reaches; a reader's
 * status changes, and the notification goes away with its item.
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
    long n = System.nanoTime() % 1000000000L;
    Course course = new Course();
    course.setCourseId( "EUD" + n );
    course.setBatchUid( "EUD" + n );
    course.setTitle( "Notifications" );
    CourseDbPersister.Default.getInstance().persist( course );
    Id courseId = course.getId();
    Id contentId = Id.generateId( Course.DATA_TYPE, n + 1 );
    Id readerId = Id.generateId( User.DATA_TYPE, n + 2 );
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

    DiscoveryManagerFactory.getInstance().removeItem( sourceId );
    assertNull( store.getNotification( sourceId, false ) );
  }
}
