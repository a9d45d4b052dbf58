package blackboard.platform.nautilus;

import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to describe tools which make it possible for users to discover new items. Items may be strings or raw values.
 *
 */
public interface DiscoverableModule
{
  /**
   * Tells generateStartupNotifications whether the institution is brand new or is adding this
   * module to existing data.
   */
  public enum StartupType
  {
    /**
     * This a a brand new institution with no discoverable modules or data
     */
    VIRGIN,

    /**
     * This is a new module fro an institution already running
     */
    MIDSTREAM
  }

  /**
   * Event type names shared across modules; the settings map below relates module event types to
   * these.
   */
  public static final String OVERDUE_EVENT = "OVERDUE";
  public static final String DUE_EVENT = "DUE";
  /**
   * Joins a source type and an event type into one settings key, for example "sourceType" + "__" +
   * "eventType".
   */
  public static final String SETTINGS_SOURCETYPE_EVENTTYPE_SEPARATOR = "__";

  /**
   * @return the characteristics of this tool instance.
   */
  DiscoverableModuleCharacteristics getCharacteristics();

  /**
   * @return the {@link NautilusSource} group this module is associated with. If no group is needed, return null.
   */
  NautilusSource getSourceInfo();

  /**
   * @return whether the category represents a type that is associated with a NautilusSource
   */
  boolean isOutcomeDefinitionCategory(String category);

  /**
   * Allows for a module to update an existing notification when it is replaced
   *
   * @param orig
   * @param updated
   */
  void updateNotification(SimpleNotificationItem orig, SimpleNotificationItem updated);

  /**
   * Return the plugin's message bundle map. The keys are the types of messages sent by the plugins.
   * The keys are plugin messages keys, and the Strings are templates of the message.
   *
   * @return the plugin's message bundle map
   */
  Map<String, Map<String, SimpleMessage>> getAllMessageMap();

  /**
   * Returns the plugin's digest message bundle map
   */
  Map<String, SimpleMessage> getAllDigestMessageMap();

  /**
   * Figure out the BaseSourceId based on the SourceId information. Implemented in the plugin code b/c each plugin should
   * know how combine or break apart their SourceId's.
   * 
   * @param item
   * @return a BaseSourceId object with the appropriate source info set
   */
  BaseSourceId getBaseSourceId(SimpleNotificationItem item);

  /**
   * @return the resource bundle for the module
   */
  String getResourceBundleForNautilusMessages();

  /**
   * Resend as a new notification and force the notification via the passed actors, via replacing the notification of the
   * passed simple notification item.
   *
   * @param simpleItem
   * @param notificationLearners
   * @param notificationInstructors
   */
  void resendNewNotification(SimpleNotificationItem simpleItem, NotificationActors notificationLearners,
      NotificationActors notificationInstructors);

  /**
   * The Nautilus events this module publishes.
   */
  List<NautilusEvent> getEvents();

  /**
   * Processes a notification actions.
   * 
   * @param eventInfo the event with the source information from the NautilusSource
   * @param recipientType the recipient type for this event
   * @param action the action taken on this event
   */
  String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type recipientType,
      String action);

  /**
   * Processes an actor action.
   * 
   * @param sourceId
   * @param actorId
   * @param action
   */
  String handleActorAction(SourceId sourceId, Id actorId, String action);

  /**
   * This method is responsible for generating notifications for a brand new course.
   * 
   * @param newCourseId
   * @param startType
   * @param nautilusEventTypes
   */
  List<NotificationRegistrationInfo> generateStartupNotifications(Id newCourseId, StartupType startType,
      Set<String> nautilusEventTypes);

  /**
   * Process an update for things which are not notifications
   * 
   * @param eventInfo the event with the source information from the NautilusSource
   * @param recipientType
   * @param action the outcome of the event
   * @return if the update was performed
   */
  public Object handleUpdateAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type recipientType,
      String action);

  /**
   * Get a map that lists the all the types of notifications users can subscribe to.
   * 
   * @return map, with the key being the displayName in Nautilus, and the value being the DiscoverableModulSettingsEvent
   *         object
   */
  public Map<String, DiscoverableModuleSettingEvent> getNotificationTypeMap();

  /**
   * Get the parent ApplicationType of the plugin.
   * 
   * @return ApplicationType
   */
  public CourseNavigationApplicationType getParentTool();

  /**
   * Get the map that links event types (eg. SUBMISSION) to the event type for Settings (eg. SUBMISSION, OVERDUE,
   * DUE...)
   * 
   * @return Map
   */
  public Map<String, String> getEventTypeToSettingsEventTypeMap();

  /**
   * Method is called by the dispatcher to find the launchable URL associated with the object.
   * 
   * @param sourceId The identifier for the object which the string is associated with.
   * @param courseId The context in which this item was discovered.
   * @param courseContentId the course content which the string is associated with.
   * @return the url for this notification source
   * @throws NotificationException
   */
  public String getSourceUrl(SourceId sourceId, Id courseId, Id courseContentId) throws NotificationException;

  /**
   * Use within the module to find the group membership Id. Return null if this was not a group event.
   *
   * @param baseSourceId
   * @param courseMembershipId
   * @return The group membership Id associated with this notification using the courseMembershipId.
   */
  public Id getGroupId(String baseSourceId, Id courseMembershipId);

  /**
   * Return whether the user actually needed to know this notification had changed. This is a performance saving if the
   * module knows that certain notification changes need not be indicated. For example, Groups needs to be notified of
   * any change, but the gradebook notification does not.
   * 
   * @param userId
   * @param item
   */
  public boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem item);

  /**
   * Check if the plugin allows viewing of a source.
   * 
   * @param userId - The ID of the user viewing the item. The method will check if the user is a student in the course.
   * @param item - For the purposes of digest: if this item is no longer visible to the user, this will be reflected in
   *          the
   *          digest email accordingly.
   * @return - true if the plugin allows viewing a notification about a given source.
   */
  public boolean checkIfToolAllowsViewing(Id userId, ExtendedNotificationItem item);

  /**
   * Get a list of selective recipients. These are used in partial selective notifications where the group of instructors
   * who should get the message is more defined than all instructors, and less defined than specific instructors. For
   * tools which do not use the selective recipients system, they will return an empty list.
   * 
   * @param userId
   * @param notificationItem
   */
  public List<Id> getSelectiveRecipients(Id userId, NotificationItem notificationItem);

  /**
   * Does a tool have linked tools for a given accountability provider? If no tool is supplied, it is assumed
   * that no tools are needed.
   * 
   * @param gradableItemInfo - GradableItemInfo obejct with relevant information.
   * @return true if the tool has linked tools for the given item information.
   */
  public boolean supportsLinkedTool(ScoreProviderTool.GradableItemInfo gradableItemInfo);

}
