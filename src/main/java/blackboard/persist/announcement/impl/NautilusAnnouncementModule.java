/*
 * Keeps the notification system in step with announcements and builds the links and event
 * definitions it needs. Add and update events both go through
 * handleAnnouncementUpdateNotification, which builds a SchedulableItem and either adds it or
 * updates the stored one. Remove events delete the item under the same SourceId key.
 * generateStartupNotifications builds registrations in bulk for a course's existing announcements
 * and skips ids the caller already holds. getSourceUrl and handleNotificationAction both turn a
 * source id back into an announcement Id and share getAnnouncementUrl to build the link. Event
 * metadata is built once per instance through a memoized supplier.
 */
package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.announcement.service.AnnouncementManager;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.nautilus.BaseDiscoverableModule;
import blackboard.platform.nautilus.BaseSourceId;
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
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * notification provider for Announcement
 *
 */
public class NautilusAnnouncementModule extends BaseDiscoverableModule implements AnnouncementEventHandler
{

  /*
    Source Id Type of NS
  */
  public static final String ANNOUNCEMENT_SOURCE_TYPE = "AN";
  public static final String BUNDLE_NAME = "announcements";
  public static final String COURSE = "course";

  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.ANNNOUNCEMENTS;

  /*
    static source info.
  */
  private static final NautilusSource sourceInfo = new NautilusSource(ANNOUNCEMENT_SOURCE_TYPE, "module.name",
      PARENT_TOOL);
  /**
   * The event key is the source type plus a suffix: "AN" + "_AVAIL" gives "AN_AVAIL". It is used
   * both in every SourceId and as the lookup key for distributor messages.
   */
  public static final String ANNOUNCEMENT_AVAILABLE_EVENT = ANNOUNCEMENT_SOURCE_TYPE + "_AVAIL";

  private static final NautilusAction VIEW_ANNOUNCEMENT_ACTION = new NautilusAction(ANNOUNCEMENT_SOURCE_TYPE,
      "action.viewAnnouncement", NautilusAction.ActionKind.NAVIGATE);

  /**
   * Suppliers.memoize makes loadEvents run only on the first getCharacteristics call for this
   * instance. Later calls return the same cached object.
   */
  private final Supplier<DiscoverableModuleCharacteristics> __characteristicsInstance =
      Suppliers.memoize(new Supplier<DiscoverableModuleCharacteristics>()
      {

        @Override
        public DiscoverableModuleCharacteristics get()
        {
          return new DiscoverableModuleCharacteristics(NautilusAnnouncementModule.loadEvents());
        }
      });

  /**
   * this method has common code to add/update notification of a announcement being added/updated
   *
   * @param announcement
   */
  public static void handleAnnouncementUpdateNotification(Announcement announcement)
  {
    Id sourcePk1 = announcement.getId();
    // The key is built from the announcement id, source type and event. announcementRemoved builds
    // the same key, so add, update and remove all address one notification item.
    SourceId sourceId = new SourceId(null, sourcePk1, ANNOUNCEMENT_SOURCE_TYPE, ANNOUNCEMENT_AVAILABLE_EVENT);
    try {
      // Add a new notification or update the existing one for a course announcement whose tool is available
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      SchedulableItem schedulableItem = new SchedulableItem(sourceId);
      schedulableItem.setTitle(announcement.getTitle());
      schedulableItem.setOriginatorUserId(getOwnerId());
      schedulableItem.setCourseId(announcement.getCourseId());
      schedulableItem.setStartDate(announcement.getRestrictionStartDate());
      schedulableItem.setEndDate(announcement.getRestrictionEndDate());
      schedulableItem.setSourceId(sourceId);
      // The announcement's push-notify setting is passed on as the item's override-settings flag.
      schedulableItem.setOverrideSettings(announcement.getPushNotify());
      // The existing notification is looked up before the type and tool checks. A
      // KeyNotFoundException raised here ends the method and is logged with its own message below.
      SchedulableItem oldNotification = (SchedulableItem) discoveryManager.getNotification(sourceId);
      // Only course announcements whose announcements tool is available in that course are added
      // or updated. Any other announcement leaves an existing notification untouched.
      if (announcement.getType().equals(Announcement.Type.COURSE)
          && checkToolAvailablity(PARENT_TOOL, announcement.getCourseId())) {

        // With no stored notification the item is added; otherwise the stored one is updated in
        // place. Both paths use the default instructor senders, the default learner recipients and
        // no recipient deletion.
        if (oldNotification == null) {
          discoveryManager.addScheduledNotification(schedulableItem, DiscoverableItem.defaultInstructors,
              DiscoverableItem.defaultLearners, DiscoverableItem.RecipientDeletionPolicy.NONE);
        } else {
          discoveryManager.updateScheduledNotification(schedulableItem,
              DiscoverableItem.defaultInstructors, DiscoverableItem.defaultLearners,
              DiscoverableItem.RecipientDeletionPolicy.NONE, false, false);
        }
      }
    } catch (Exception e) {
      // Every exception is logged and swallowed, so the add and update events never fail their
      // caller.
      String errorMsg;
      if (e instanceof KeyNotFoundException) {
        errorMsg = "Error in updating announcement due to failure to find notification for" + " announcement";
      } else {
        errorMsg = "Error in adding/updating notification for announcement";
      }
      StringBuilder message = new StringBuilder();
      message.append(errorMsg + ": [");
      message.append("Announcement: " + announcement);
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);

    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId) throws NotificationException
  {
    try {
      // The announcement Id is rebuilt from the external string of the source's primary key.
      Id announcementId = Id.generateId(Announcement.DATA_TYPE, sourceId.getSourcePk1ExternalString());
      return getAnnouncementUrl(announcementId, courseId);
    } catch (Exception e) {
      NautilusToolbox.logError("Error getting source url for announcement notification: " + sourceId, e);
      throw new NotificationException("Error getting source url for announcement notification: " + sourceId, e);
    }
  }

  private static String getAnnouncementUrl(Id announcementId, Id courseId)
  {
    // A null announcement id yields an empty individualAnnouncementId parameter rather than an
    // error. courseId must be non-null, because toExternalString is called on it.
    String individualAnnouncementId = announcementId == null ? "" : announcementId.toExternalString();
    return "/webapps/blackboard/execute/announcement?method=search&context=mybb&course_id="
        + courseId.toExternalString() + "&individualAnnouncementId=" + individualAnnouncementId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getResourceBundleForNautilusMessages()
  {
    return BUNDLE_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String handleActorAction(SourceId sourceId, Id actorId, String actorActionKey)
      throws NotificationException
  {
    // Announcement notifications define no actor actions, so this always returns null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String handleNotificationAction(NotificationEventInfo notification, NotificationItemRecipient.Type actorType,
      String actionKey)
  {
    // Only the view-announcement action produces a link; any other action key gets null.
    if (actionKey.equals(VIEW_ANNOUNCEMENT_ACTION.getActionKey())) {
      // grab the announcement id to use in the link
      Id announcementId = null;
      try {
        // The announcement id is taken from the part of the source id before the first "|":
        // "abc|def" gives "abc". If parsing fails, the id stays null and the link carries an empty
        // announcement parameter.
        announcementId = Id.generateId(Announcement.DATA_TYPE, notification.getSourceId().split("\\|")[0]);
      } catch (Exception e) {
        NautilusToolbox.logError("Could not retrieve announcement for source id: "
            + notification.getSourceId(), e);
      }
      return getAnnouncementUrl(announcementId, notification.getCourseId());
    } else {
      return null;
    }
  }


  @Override
  public List<NotificationRegistrationInfo> generateStartupNotifications(
      Id courseOrOrganizationId, DiscoverableModule.StartupType startupType, Set<String> set)
  {

    try {
      String application = CourseNavigationApplicationType.ANNNOUNCEMENTS.getApplicationString();
      // When the tool is disabled the method returns null, not an empty list.
      if (!NavigationApplicationUtil.isCourseAppEnabled(application, courseOrOrganizationId)) {
        return null;
      }
    } catch (Exception e) {
      NautilusToolbox.logError("Error in checking announcements tool availablity", e);
      // If handleError returns instead of throwing, execution continues as if the tool were
      // enabled.
      handleError(e, "nautilus.add.notification.generic.error");
    }

    // On a VIRGIN startup the items are registered without adding actors; every other startup type
    // adds them.
    boolean addRecipientsForAvailable = startupType != DiscoverableModule.StartupType.VIRGIN;
    List<NotificationRegistrationInfo> notifications = null;
    // An unset or null course id fails with IllegalArgumentException. This check comes after the
    // tool check, which has already used the id.
    if (courseOrOrganizationId != null && courseOrOrganizationId.getIsSet()) {

      try {
        AnnouncementManager announcementManager = AnnouncementManagerFactory.getInstance();
        List<ExtendedAnnouncement> announcementList = announcementManager.getAnnouncementsList(
            courseOrOrganizationId, null);

        // A null or empty announcement list leaves notifications null, so the caller gets null
        // rather than an empty list.
        if (announcementList != null && announcementList.size() > 0) {
          notifications = new ArrayList<NotificationRegistrationInfo>();
          // Iterate over the announcement list and generate notifications

          for (ExtendedAnnouncement extendedAnnouncement : announcementList) {
            Announcement announcement = extendedAnnouncement.getAnnouncement();


            // Add entry to a AVAILABLE event
            if (!set.contains(BaseSourceId.getIdAndDataType(announcement.getId()))) {
              SourceId sourceId = new SourceId(null, announcement.getId(), ANNOUNCEMENT_SOURCE_TYPE,
                  ANNOUNCEMENT_AVAILABLE_EVENT);

              SchedulableItem schedulableItem = new SchedulableItem(sourceId);
              schedulableItem.setTitle(announcement.getTitle());
              schedulableItem.setOriginatorUserId(getOwnerId());
              schedulableItem.setCourseId(announcement.getCourseId());
              schedulableItem.setStartDate(announcement.getRestrictionStartDate());
              schedulableItem.setEndDate(announcement.getRestrictionEndDate());
              schedulableItem.setSourceId(sourceId);
              // The item's fields match those in handleAnnouncementUpdateNotification, except that
              // no override setting is set and the actor flag comes from the startup type.
              schedulableItem.setAddActors(addRecipientsForAvailable);

              NotificationActors senders = DiscoverableItem.defaultInstructors;
              NotificationActors receivers = DiscoverableItem.defaultLearners;

              NotificationRegistrationInfo availableNotification = new NotificationRegistrationInfo(
                  schedulableItem, senders, receivers);
              notifications.add(availableNotification);
            }
          }
        }
      } catch (PersistenceException pe) {
        // The PersistenceException is logged, not rethrown. The method then returns null or the
        // partly filled list, depending on where the failure happened.
        NautilusToolbox.logError("Error in generateStartupNotifications for Announcement.",
            pe);
      }
    } else {
      throw new IllegalArgumentException(
          "Invalid course id passed in to generateStartupNotifications in NautilusAnnouncementModule");
    }
    return notifications;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateNotification(SimpleNotificationItem simpleNotificationItem,
      SimpleNotificationItem simpleNotificationItem1)
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resendNewNotification(SimpleNotificationItem simpleNotificationItem,
      NotificationActors notificationActors, NotificationActors notificationActors1)
  {
  }

  /**
   * Adds or updates the notification for the changed announcement.
   *
   * @param announcement
   */
  @Override
  public void announcementUpdated(Announcement announcement)
  {
    // Updates and additions share one path, which decides between add and update by looking up the
    // stored notification.
    handleAnnouncementUpdateNotification(announcement);
  }

  /**
   * @see AnnouncementEventHandler#announcementAdded(Announcement)
   */
  @Override
  public void announcementAdded(Announcement announcement)
  {
    handleAnnouncementUpdateNotification(announcement);
  }

  /**
   * @see AnnouncementEventHandler#announcementRemoved(Id)
   */
  @Override
  public void announcementRemoved(Id announcementId)
  {
    SourceId sourceId = new SourceId(null, announcementId, ANNOUNCEMENT_SOURCE_TYPE,
        ANNOUNCEMENT_AVAILABLE_EVENT);
    try {
      // delete notification source
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      // The item is removed whatever the announcement's type or tool state was. Failures are only
      // logged.
      discoveryManager.removeItem(sourceId);

    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      message.append("Error removing notification for deleted announcement : [");
      // The message uses the external form of the id so the log shows the same value that appears
      // in links.
      message.append("announcementId: " + announcementId.toExternalString());
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }
  }

  @Override
  public NautilusSource getSourceInfo()
  {
    return sourceInfo;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CourseNavigationApplicationType getParentTool()
  {
    return PARENT_TOOL;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DiscoverableModuleCharacteristics getCharacteristics()
  {
    // Returns the cached characteristics. The first call triggers loadEvents.
    return __characteristicsInstance.get();
  }

  private static ArrayList<NautilusEvent> loadEvents()
  {
    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();
    // The distributor messages are keyed by event. If none were loaded for AN_AVAIL, the get below
    // passes null to the event.
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(ANNOUNCEMENT_SOURCE_TYPE);

    /*
      initialize the announcement available event
    */
    events.add(new NautilusEvent(ANNOUNCEMENT_AVAILABLE_EVENT, "event." + ANNOUNCEMENT_AVAILABLE_EVENT,
        "event.description." + ANNOUNCEMENT_AVAILABLE_EVENT,
        messages.get(ANNOUNCEMENT_AVAILABLE_EVENT), getEmailDigestMessage(ANNOUNCEMENT_SOURCE_TYPE, ANNOUNCEMENT_AVAILABLE_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(), null, VIEW_ANNOUNCEMENT_ACTION,
        false, new NautilusAction[] {VIEW_ANNOUNCEMENT_ACTION},
        new NautilusAction[] {VIEW_ANNOUNCEMENT_ACTION}, null));

    return events;
  }
}
