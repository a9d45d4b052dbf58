/*
 * Publishes a course disk-quota notice to instructors as a scheduled notification sent as the
 * "administrator" user. The static addNotification is the entry point: it removes any existing
 * QU_AVAIL item for the course, builds a localized title from the disk size and quota limit, and
 * schedules a new item. loadEvents declares the single event, built lazily through
 * CharacteristicsHolder. handleNotificationAction resolves the view-quota action to the course
 * home URL.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.BaseDiscoverableModule;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManager;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class NautilusQuotaNotifyModule
  extends BaseDiscoverableModule
{
  public static final String QUOTA_NOTIFY_SOURCE_TYPE = "QU";
  public static final String BUNDLE_NAME = "course";
  /**
   * Source type "QU" matches the SourceId in addNotification and the loadDistributorMessages key
   * in loadEvents.
   */
  private static final NautilusSource SOURCE_INFO = new NautilusSource("QU", "module.name", null);
  public static final String QUOTA_NOTIFY_EVENT = "QU_AVAIL";
  /**
   * The action key is also "QU", the same literal as the source type; handleNotificationAction
   * matches against it.
   */
  private static final NautilusAction VIEW_QUOTA_ACTION = new NautilusAction("QU", "action.viewQuota", NautilusAction.ActionKind.NAVIGATE);
  
  /**
   * Holder class, so loadEvents runs only on the first getCharacteristics call.
   */
  private static class CharacteristicsHolder
  {
    public static DiscoverableModuleCharacteristics _characteristics = new DiscoverableModuleCharacteristics(NautilusQuotaNotifyModule.loadEvents());
  }
  
  public DiscoverableModuleCharacteristics getCharacteristics()
  {
    return CharacteristicsHolder._characteristics;
  }
  
  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId, DiscoverableModule.StartupType startupType, Set<String> excludeIds)
  {
    return null;
  }
  
  public CourseNavigationApplicationType getParentTool()
  {
    return null;
  }
  
  public String getResourceBundleForNautilusMessages()
  {
    return "course";
  }
  
  public NautilusSource getSourceInfo()
  {
    return SOURCE_INFO;
  }
  
  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId)
    throws NotificationException
  {
    try
    {
      return NautilusUtils.getCourseHomeUrl(courseId);
    }
    catch (Exception e)
    {
      String errorMsg = "Error getting source url for course content notification: " + sourceId;
      NautilusToolbox.logError(errorMsg, e);
      throw new NotificationException(errorMsg, e);
    }
  }
  
  public String handleActorAction(SourceId sourceId, Id actorUserId, String action)
  {
    return null;
  }
  
  /**
   * For the view-quota key, returns the home URL of the event's course, logging any lookup failure
   * and rethrowing it as NotificationException. Any other key yields null, and a null action
   * throws NullPointerException at equals.
   */
  public String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType, String action)
  {
    String targetUrl = null;
    if (action.equals(VIEW_QUOTA_ACTION.getActionKey())) {
      try
      {
        targetUrl = NautilusUtils.getCourseHomeUrl(eventInfo.getCourseId());
      }
      catch (Exception e)
      {
        String errorMsg = "Error getting source url for course content notification: " + eventInfo
          .getCourseId();
        NautilusToolbox.logError(errorMsg, e);
        throw new NotificationException(errorMsg, e);
      }
    }
    return targetUrl;
  }
  
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors senders, NotificationActors receivers) {}
  
  public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem) {}
  
  /**
   * Keeps at most one quota notice per course: an existing item with the same SourceId is removed
   * before the new one is added, so repeated calls replace the notice rather than piling up.
   * Exceptions are not caught here and reach the caller.
   */
  public static void addNotification(Course course, String diskSize, String quotaLimit)
    throws Exception
  {
    Id courseId = course.getId();
    SourceId sourceId = new SourceId(null, courseId, "QU", "QU_AVAIL");
    InternalDiscoveryManager discoveryManager = InternalDiscoveryManagerFactory.getInstance();
    // A null result means the course has no quota notice yet, so nothing needs removing.
    DiscoverableItem item = discoveryManager.getNotification(sourceId);
    if (item != null) {
      discoveryManager.removeItem(sourceId);
    }
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("course");
    // The title is the bundle text for "email.soft.limit.default.body.size.text", formatted with
    // diskSize and quotaLimit as its two arguments, in that order.
    String title = bundle.getString("email.soft.limit.default.body.size.text", new Object[] { diskSize, quotaLimit });
    
    SchedulableItem notification = new SchedulableItem(sourceId);
    notification.setTitle(title);
    notification.setCourseId(course.getId());
    notification.setOriginatorUserId(getOwnerId());
    notification.setCanReplace(false);
    // The notice is not marked important, unlike the course-available notification.
    notification.setImportant(false);
    notification.setStartDate(course.getStartDate());
    notification.setEndDate(course.getEndDate());
    // The sender is the user whose user name is "administrator", wrapped as a NEUTER actor.
    Id adminId = UserDbLoader.Default.getInstance().loadByUserName("administrator").getId();
    NotificationActors sender = NotificationActors.createUser(adminId, NotificationItemRecipient.Status.NEUTER);
    // Recipients are the default instructors only, which fits the instructor-only roles declared
    // in loadEvents.
    discoveryManager.addScheduledNotification(notification, sender, 
      DiscoverableItem.defaultInstructors, DiscoverableItem.RecipientDeletionPolicy.NONE);
  }
  
  /**
   * Declares the single QU_AVAIL event for instructor roles only, passing false where the
   * course-available event passes true, with messages loaded for source "QU".
   */
  protected static ArrayList<NautilusEvent> loadEvents()
  {
    ArrayList<NautilusEvent> events = new ArrayList<>();
    
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages("QU");
    
    NautilusEvent event = new NautilusEvent("QU_AVAIL", 
      "event.QU_AVAIL", 
      "event.description.QU_AVAIL", 
      messages.get("QU_AVAIL"), 
      null, 
      NautilusUtils.getInstructorRoles(), 
      null, 
      VIEW_QUOTA_ACTION, 
      false, 
      new NautilusAction[] { VIEW_QUOTA_ACTION }, 
      new NautilusAction[] { VIEW_QUOTA_ACTION }, 
      null);
    events.add(event);
    
    return events;
  }
}
