/*
 * Turns course availability changes into scheduled notifications for instructors and learners, and
 * declares the one event type those notifications belong to. courseAvailabilityUpdated builds a
 * SchedulableItem keyed by the course id, the "CR" source and the "CR_AVAIL" event. It then
 * removes that item, adds it or updates it, depending on how the old and new course compare.
 * Adding a notification for a course that already existed also starts a content-and-enrollment
 * blitz. loadEvents supplies the event list that CharacteristicsHolder turns into the module
 * characteristics the first time getCharacteristics is called.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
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
import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManager;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManagerFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class NautilusCourseAvailableModule
  extends BaseDiscoverableModule
  implements CourseAvailableEventHandler
{
  public static final String COURSE_AVAILABLE_SOURCE_TYPE = "CR";
  
  public static final String BUNDLE_NAME = "course";
  
  /**
   * Source type "CR" is the same literal used for the SourceId in courseAvailabilityUpdated and
   * for loadDistributorMessages in loadEvents, so the three must stay in step.
   */
  private static final NautilusSource sourceInfo = new NautilusSource("CR", "module.name", null);
  public static final String COURSE_AVAILABLE_EVENT = "CR_AVAIL";
  /**
   * The only action for the event: loadEvents uses it as the default action and as the sole entry
   * of both action arrays, and handleNotificationAction matches incoming keys against its key.
   */
  private static final NautilusAction VIEW_COURSE_ACTION = new NautilusAction("VA", "action.viewCourse", NautilusAction.ActionKind.NAVIGATE);
  
  /**
   * Nested holder class: _characteristics, and so loadEvents, is built only when
   * getCharacteristics first touches this class, not when the module class itself is loaded.
   */
  private static class CharacteristicsHolder
  {
    public static DiscoverableModuleCharacteristics _characteristics = new DiscoverableModuleCharacteristics(NautilusCourseAvailableModule.loadEvents());
  }
  
  public DiscoverableModuleCharacteristics getCharacteristics()
  {
    return CharacteristicsHolder._characteristics;
  }
  
  public CourseNavigationApplicationType getParentTool()
  {
    return null;
  }
  
  /**
   * Any failure from the course home URL lookup is logged and rethrown as NotificationException,
   * with the source id in the message; sourceId and userId are not used to build the URL.
   */
  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId)
    throws NotificationException
  {
    try
    {
      return NautilusUtils.getCourseHomeUrl(courseId);
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error getting source url for content notification: " + sourceId, e);
      throw new NotificationException("Error getting source url for content notification: " + sourceId, e);
    }
  }
  
  public String getResourceBundleForNautilusMessages()
  {
    return "course";
  }
  
  public NautilusSource getSourceInfo()
  {
    return sourceInfo;
  }
  
  public String handleActorAction(SourceId sourceId, Id userId, String action)
    throws NotificationException
  {
    return null;
  }
  
  /**
   * Returns an empty string for the view-course key and null for any other key; a null action
   * would throw NullPointerException at the equals call.
   */
  public String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType, String action)
  {
    String targetUrl = null;
    if (action.equals(VIEW_COURSE_ACTION.getActionKey())) {
      targetUrl = "";
    }
    return targetUrl;
  }
  
  public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem) {}
  
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors senders, NotificationActors receivers) {}
  
  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId, DiscoverableModule.StartupType startupType, Set<String> excludeIds)
  {
    return null;
  }
  
  /**
   * Case table: an unavailable new course removes the item; an available course with no oldCourse
   * adds it without a blitz; an available course with an oldCourse adds it with a blitz if it was
   * unavailable before, and updates it if the title or dates changed. Both can run: old
   * unavailable, new available with a new title gives an add and then an update. Every exception
   * is caught and logged here, so callers never see a failure.
   */
  public void courseAvailabilityUpdated(Course newCourse, Course oldCourse)
  {
    String hostName = null;
    Id sourcePk1 = newCourse.getId();
    SourceId sourceId = new SourceId(null, sourcePk1, "CR", "CR_AVAIL");
    try
    {
      InternalDiscoveryManager discoveryManager = InternalDiscoveryManagerFactory.getInstance();
      // The item is built before the availability check, but the removal branch uses only
      // sourceId.
      SchedulableItem notification = new SchedulableItem(sourceId);
      notification.setTitle(newCourse.getTitle());
      notification.setCourseId(newCourse.getId());
      notification.setOriginatorUserId(getOwnerId());
      notification.setCanReplace(false);
      // Marked important and not replaceable, unlike the quota notice, which is not important.
      notification.setImportant(true);
      notification.setStartDate(newCourse.getStartDate());
      notification.setEndDate(newCourse.getEndDate());
      if (newCourse.getIsAvailable())
      {
        if (oldCourse != null)
        {
          // An existing course takes its host from the current context, and that host is passed on
          // to the blitz.
          hostName = ContextManagerFactory.getInstance().getContext().getHostName();
          if (newNotificationRequired(newCourse, oldCourse)) {
            addNotification(discoveryManager, notification, sourcePk1, hostName, false);
          }
          if (updateNotificationRequired(newCourse, oldCourse)) {
            updateNotification(discoveryManager, notification);
          }
        }
        else
        {
          // A new course reads the host from the bbconfig.frontend.fullhostname property instead.
          // Because newCourseCreated is true, addNotification starts no blitz and does not use the
          // host.
          hostName = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.fullhostname");
          addNotification(discoveryManager, notification, sourcePk1, hostName, true);
        }
      }
      else {
        discoveryManager.removeItem(sourceId);
      }
    }
    catch (Exception e)
    {
      String errorMsg = null;
      // A KeyNotFoundException gets its own message, for the case where an expected existing
      // notification was not found; every other exception is reported as a general add or update
      // failure.
      if ((e instanceof KeyNotFoundException)) {
        errorMsg = "Error in updating course notification due to failure to finding the expected existing notification";
      } else {
        errorMsg = "Error in adding/updating notification for course availability event";
      }
      StringBuilder message = new StringBuilder();
      message.append(errorMsg + ": [");
      message.append("newCourse: " + newCourse);
      message.append("; oldCourse: " + oldCourse);
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }
  }
  
  /**
   * True only on a false-to-true transition: old unavailable and new available gives true, and
   * both available gives false. The caller already checks that the new course is available, so in
   * practice this tests whether the old course was unavailable.
   */
  private static boolean newNotificationRequired(Course newCourse, Course oldCourse)
  {
    boolean newCourseAvailable = newCourse.getIsAvailable();
    boolean oldCourseAvailable = oldCourse.getIsAvailable();
    return (newCourseAvailable) && (newCourseAvailable != oldCourseAvailable);
  }
  
  /**
   * Titles are compared with StringUtil.isEqual and dates with ObjectUtils.equals, which counts
   * two nulls as equal. A course whose end date stays null therefore needs no update on that
   * field.
   */
  private static boolean updateNotificationRequired(Course newCourse, Course oldCourse)
  {
    return (!StringUtil.isEqual(newCourse.getTitle(), oldCourse.getTitle())) || (!ObjectUtils.equals(newCourse.getStartDate(), oldCourse.getStartDate())) || (!ObjectUtils.equals(newCourse.getEndDate(), oldCourse.getEndDate()));
  }
  
  /**
   * Sends to the default instructors and learners with deletion policy NONE. The blitz runs only
   * when newCourseCreated is false, so the item is always scheduled before any blitz starts.
   */
  private static void addNotification(DiscoveryManager discoveryManager, SchedulableItem notification, Id courseId, String hostName, boolean newCourseCreated)
    throws Exception
  {
    discoveryManager.addScheduledNotification(notification, DiscoverableItem.defaultInstructors, DiscoverableItem.defaultLearners, DiscoverableItem.RecipientDeletionPolicy.NONE);
    if (!newCourseCreated) {
      initiateBlitzNotification(courseId, hostName);
    }
  }
  
  private static void updateNotification(DiscoveryManager discoveryManager, SchedulableItem notification)
    throws Exception
  {
    // Uses the same recipients and deletion policy as the add, so an update keeps the audience
    // unchanged.
    discoveryManager.updateScheduledNotification(notification, DiscoverableItem.defaultInstructors, DiscoverableItem.defaultLearners, DiscoverableItem.RecipientDeletionPolicy.NONE, false, false);
  }
  
  /**
   * The blitz is labelled with the localized "event.CR_AVAIL" string from the "course" bundle. It
   * targets the course's external id string with the CONTENT_AND_ENROLLMENT data type, and
   * setCheckUserSettings(true) turns on the check of user settings.
   */
  private static void initiateBlitzNotification(Id courseId, String hostName)
    throws Exception
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("course");
    String sourceName = bundle.getString("event.CR_AVAIL");
    NautilusBlitzConfig blitzConfig = new NautilusBlitzConfig(courseId.toExternalString(), InternalDiscoveryManager.BlitzDataType.CONTENT_AND_ENROLLMENT.getName(), hostName, sourceName);
    blitzConfig.setCheckUserSettings(true);
    InternalDiscoveryManagerFactory.getInstance().initiateNotificationBlitz(blitzConfig);
  }
  
  /**
   * Declares the single CR_AVAIL event for instructor and student roles, passing true where the
   * quota module passes false. Its messages come from the distributor messages loaded for source
   * "CR".
   */
  protected static ArrayList<NautilusEvent> loadEvents()
  {
    ArrayList<NautilusEvent> events = new ArrayList<>();
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(
      "CR");
    
    events.add(new NautilusEvent(
      "CR_AVAIL", 
      "event.CR_AVAIL", 
      "event.description.CR_AVAIL", 
      messages.get("CR_AVAIL"), 
      null, 
      NautilusUtils.getInstructorAndStudentRoles(), 
      null, 
      VIEW_COURSE_ACTION, 
      true, 
      new NautilusAction[] { VIEW_COURSE_ACTION }, 
      new NautilusAction[] { VIEW_COURSE_ACTION }, 
      null));
    
    return events;
  }
}
