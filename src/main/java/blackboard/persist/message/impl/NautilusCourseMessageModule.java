/*
 * Connects course messaging to the notification system. When a message is sent, it posts an
 * available notification for the recipient, but only if the messages tool is available in the
 * course. When the message is deleted, it removes that notification. It also resolves view links
 * to either the message detail page or the message tool. The event definition, a single received
 * event with a view action, is built lazily into static characteristics shared by every instance.
 * Items from courses whose messages are being migrated are hidden, and the set of migrating course
 * ids is cached in the current context.
 */
package blackboard.persist.message.impl;

import blackboard.data.message.CourseMessageEventHandler;
import blackboard.data.message.Message;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagingUtil;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.migration.CourseMessageMigrationRegistration;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.BaseDiscoverableModule;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.util.GeneralUtil;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NautilusCourseMessageModule extends BaseDiscoverableModule implements CourseMessageEventHandler
  {

  /**
   * Context attribute key where checkIfToolAllowsViewing caches the set of migrating course ids,
   * so later checks in the same context reuse it instead of asking the migration registration
   * again.
   */
  private static final String COURSE_IDS_OF_COURSE_CURRENTLY_BEING_MIGRATED = "courseIdsOfCourseCurrentlyBeingMigrated";

  /**
   * Source type code used in the source info, in every SourceId this module builds, and in the
   * distributor message lookup in loadEvents.
   */
  public static final String COURSE_MESSAGE_SOURCE_TYPE = "CM";

  public static final String BUNDLE_NAME = "messaging";

  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.MESSAGES;

  private static final NautilusSource SOURCE_INFO = new NautilusSource(COURSE_MESSAGE_SOURCE_TYPE, "module.name",
      PARENT_TOOL);

  /**
   * Event type code that keys the distributor messages and forms the event's bundle keys, for
   * example "event.CM_RCVD" and "event.description.CM_RCVD".
   */
  public static final String COURSE_MESSAGE_RECEIVED_EVENT = "CM_RCVD";

  /**
   * handleNotificationAction acts only when the incoming action string equals this action's key.
   */
  private static final NautilusAction VIEW_MESSAGE_ACTION = new NautilusAction("VA", "action.viewCourseMessage",
      NautilusAction.ActionKind.NAVIGATE);

  /**
   * Static, so every instance shares it; it stays null until the first getCharacteristics call.
   */
  private static DiscoverableModuleCharacteristics _characteristics = null;

  @Override
  public DiscoverableModuleCharacteristics getCharacteristics()
    {
    // Unsynchronized fast path; the synchronized initializer checks again, so a race between
    // threads here still builds the characteristics only once.
    if (_characteristics == null)
      {
      initializeCharacteristics();
      }
    return _characteristics;
    }

  private static synchronized void initializeCharacteristics()
    {
    if (_characteristics == null)
      {
      _characteristics = new DiscoverableModuleCharacteristics(loadEvents());
      }
    }

  @Override
  public NautilusSource getSourceInfo()
    {
    return SOURCE_INFO;
    }

  @Override
  public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem)
    {
    // nothing to do, no updates are supported for course messages.

    }

  @Override
  public String getResourceBundleForNautilusMessages()
    {
    return BUNDLE_NAME;
    }

  @Override
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors senders,
      NotificationActors receivers)
    {
    // nothing to do

    }

  @Override
  public String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType,
      String action)
    {
    // Stays null for any action other than view, or when building the URL fails; errors are
    // logged, not thrown.
    String targetUrl = null;
    if (action.equals(VIEW_MESSAGE_ACTION.getActionKey()))
      {
      // Passed unchanged; getMessageUrl converts it to pk1 form in relational mode.
      String messageId = eventInfo.getSourceId();
      Id courseId = eventInfo.getCourseId();
      Id currUserId = null;
      try
        {
        // The viewing user comes from the current context, not from the event, and the message is
        // loaded as that user.
        currUserId = ContextManagerFactory.getInstance().getContext().getUserId();
        targetUrl = getMessageUrl(messageId, courseId, currUserId);
        }
      catch (Exception e)
        {
        // currUserId may still be null here if the context lookup threw; errorMsgDetails tolerates
        // a null user.
        NautilusToolbox.logError("Error loading message URL for viewing: "
            + errorMsgDetails(messageId, courseId, currUserId), e);
        }
      }
    return targetUrl;
    }

  @Override
  public String handleActorAction(SourceId sourceId, Id actorUserId, String action)
    {
    // nothing to do
    return null;
    }

  @Override
  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId,
      DiscoverableModule.StartupType startupType, Set<String> excludeIds)
    {
    // nothing to do
    return Collections.emptyList();
    }

  @Override
  public CourseNavigationApplicationType getParentTool()
    {
    return PARENT_TOOL;
    }

  @Override
  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId) throws NotificationException
    {
    String messageId = sourceId.getSourceIdString();
    try
      {
      return getMessageUrl(messageId, courseId, userId);
      }
    catch (Exception e)
      {
      // Unlike handleNotificationAction, a failure here is logged and then rethrown as
      // NotificationException.
      String errorMsg = "Error getting source url for course message notification: "
          + errorMsgDetails(messageId, courseId, userId);
      NautilusToolbox.logError(errorMsg, e);
      throw new NotificationException(errorMsg, e);
      }
    }

  /**
   * Builds text such as "message with id 12 in course X for user null" when there is no user;
   * courseId must be non-null because toExternalString is called on it.
   */
  private String errorMsgDetails(String messageId, Id courseId, Id userId)
    {
    StringBuilder builder = new StringBuilder();
    builder.append("message with id ").append(messageId);
    builder.append(" in course ").append(courseId.toExternalString());
    builder.append(" for user ").append(userId == null ? null : userId.toExternalString());
    return builder.toString();
    }

  private String getMessageUrl(String messageId, Id courseId, Id userId) throws KeyNotFoundException,
      PersistenceException, MessageLoadingException
    {
    // In relational mode the source id string is first turned into its pk1 external form, and that
    // converted id is used both to load the message and in the detail URL; otherwise it is used
    // as-is.
    messageId = (new PersistenceFactoryBuilder()).isRelationalMode(courseId) ? BaseSourceId
        .getPk1ExternalString(messageId) : messageId;
    Optional<Message> opMessage = MessagingUtil.loadMessageById(courseId, userId, messageId);
    if (opMessage.isPresent())
      {
      String folderName = opMessage.get().getFolder().getName();
      // The detail URL needs the name of the message's folder; both URL builders receive the same
      // "messages" string.
      return MessagingUtil.getMessageDetailUrl(messageId, folderName, "messages", courseId);
      }
    else
      {
      // message does not exist, default to the message tool
      String messageToolUrl = MessagingUtil.getMessageToolUrl("messages", courseId);
      // A missing message does not fail the call: an error receipt is added to the current request
      // and the message tool URL is returned instead.
      String notFoundMsg = LocalizationUtil.getBundleString(BUNDLE_NAME, "message.error.message.not.found");
      InlineReceiptUtil.addErrorReceiptToRequest(notFoundMsg);
      return messageToolUrl;
      }

    }

  /**
   * When a message is sent, if the tool isn't available, then do not add the notification
   */
  @Override
  public void messageSent(Message msg)
    {
    try
      {
      // The course comes from the message's box; if the messages tool is not available there, no
      // notification is created.
      Id courseId = msg.getBox().getCourse().getId();
      if (!checkToolAvailablity(PARENT_TOOL, courseId))
        {
        return;
        }
      Id senderUserId = msg.getFrom().getId();
      // The sender is loaded only to build the display name used in the title.
      User senderUser = UserDbLoader.Default.getInstance().loadById(senderUserId);
      String senderName = MessagingUtil.getFirstNameLastNameString(senderUser);
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(BUNDLE_NAME);
      // The title is formatted from the message subject and the sender's first and last name.
      String title = bundle.getString("course.msg.notification.title", msg.getSubject(), senderName);
      AvailableItem notification = new AvailableItem(getSourceId(msg));
      notification.setCourseId(courseId);
      notification.setTitle(title);
      notification.setOriginatorUserId(senderUserId);
      // The sender is recorded with status NEUTER; the receiver, who owns the message box of the
      // message's folder, gets UNPROCESSED.
      NotificationActors sender = NotificationActors.createUser(senderUserId,
          NotificationItemRecipient.Status.NEUTER);
      Id receiverUserId = msg.getFolder().getMessageBox().getOwner().getId();
      NotificationActors receiver = NotificationActors.createUser(receiverUserId,
          NotificationItemRecipient.Status.UNPROCESSED);
      DiscoveryManagerFactory.getInstance().addAvailableNotification(notification, sender, receiver,
          DiscoverableItem.RecipientDeletionPolicy.NONE);
      }
    catch (Exception e)
      {
      // Any failure is logged with the message's string form and is not passed on to the caller.
      String errorMsgFmt = "Error adding notification for course/org message sent: [message: %s]";
      NautilusToolbox.logError(String.format(errorMsgFmt, msg), e);
      }

    }

  /**
   * Both messageSent and messageDeleted rebuild the id from the message. Removal matches the added
   * item only if both calls see the same feature flag, Ultra status and persistence mode.
   */
  private SourceId getSourceId(Message msg)
    {
    String parentId = null;

    // parentId stays null unless the ultraNotifications development feature is on and the course
    // is Ultra, in which case it takes the conversation id.
    if (GeneralUtil.isDevelopmentFeatureEnabled("feature.ultraNotifications")
        && msg.getBox().getCourse().getUltraStatus().isUltra())
      {
      parentId = msg.getConversationId();
      }

    boolean isRelationalMode = (new PersistenceFactoryBuilder()).isRelationalMode(msg.getBox().getCourse().getId());
    SourceId sourceId = null;
    // In relational mode the CourseMessage data type name is passed as an extra argument.
    if (isRelationalMode)
      sourceId = new SourceId(parentId, msg.getMessageId(), CourseMessage.DATA_TYPE.getName(),
          COURSE_MESSAGE_SOURCE_TYPE, COURSE_MESSAGE_RECEIVED_EVENT);
    else
      sourceId = new SourceId(parentId, msg.getMessageId(), COURSE_MESSAGE_SOURCE_TYPE,
          COURSE_MESSAGE_RECEIVED_EVENT);
    return sourceId;
    }

  @Override
  public void messageDeleted(Message msg)
    {
    try
      {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      // Failures are logged rather than thrown, the same as in messageSent.
      discoveryManager.removeItem(getSourceId(msg));
      }
    catch (Exception e)
      {
      String errorMsgFmt = "Error deleting notification for course/org message deleted: [message: %s]";
      NautilusToolbox.logError(String.format(errorMsgFmt, msg), e);
      }
    }

  /**
   * During migrations, do not display the notifications
   */
  @Override
  public boolean checkIfToolAllowsViewing(Id userId, ExtendedNotificationItem item)
    {
    // The context attribute serves as a per-context cache, so the registration is queried only
    // when the attribute is absent.
    Context context = ContextManagerFactory.getInstance().getContext();
    @SuppressWarnings("unchecked")
    Set<Id> courseIdsOfCourseCurrentlyBeingMigrated = (Set<Id>) context
        .getAttribute(COURSE_IDS_OF_COURSE_CURRENTLY_BEING_MIGRATED);
    if (courseIdsOfCourseCurrentlyBeingMigrated == null)
      {
      courseIdsOfCourseCurrentlyBeingMigrated = CourseMessageMigrationRegistration
          .getIdsOfCoursesCurrentlyBeingMigrated();
      context.setAttribute(COURSE_IDS_OF_COURSE_CURRENTLY_BEING_MIGRATED, courseIdsOfCourseCurrentlyBeingMigrated);
      }
    // Hides items from migrating courses: if course A is being migrated, every item from A returns
    // false, while items from other courses return true.
    return !courseIdsOfCourseCurrentlyBeingMigrated.contains(item.getCourseId());
    }

  private static List<NautilusEvent> loadEvents()
    {
    // Distributor messages are keyed by event type; only the CM_RCVD entry is used below.
    Map<String, List<MessageBolus>> messages = loadDistributorMessages(COURSE_MESSAGE_SOURCE_TYPE);
    // Builds the single event for instructor and student roles; VIEW_MESSAGE_ACTION is passed on
    // its own and also as the only element of both action arrays.
    NautilusEvent event = new NautilusEvent(COURSE_MESSAGE_RECEIVED_EVENT, "event." + COURSE_MESSAGE_RECEIVED_EVENT,
        "event.description." + COURSE_MESSAGE_RECEIVED_EVENT, messages.get(COURSE_MESSAGE_RECEIVED_EVENT),
        getEmailDigestMessage(COURSE_MESSAGE_SOURCE_TYPE, COURSE_MESSAGE_RECEIVED_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(), null, VIEW_MESSAGE_ACTION, false,
        new NautilusAction[] { VIEW_MESSAGE_ACTION }, new NautilusAction[] { VIEW_MESSAGE_ACTION }, null);
    // Returns a one-element mutable list holding that event.
    return Lists.newArrayList(event);
    }

  }
