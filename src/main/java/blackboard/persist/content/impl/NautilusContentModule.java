/*
 * Turns course content lifecycle events into scheduled "content available" notifications, and
 * builds startup notifications for a course's existing content. The persist and remove callbacks
 * run privileged and hand off to contentUpdated and contentRemoved. Those build a SourceId from
 * the content id, the CO source type and the CO_AVAIL event, then add, update or remove the
 * matching item through DiscoveryManager. A static set of content handler handles is filled lazily
 * on first construction, from built-in types plus those of registered content providers, and it
 * limits which content generateStartupNotifications fetches. Module characteristics are also built
 * lazily, once, from loadEvents.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.Content;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.NautilusContentProvider;
import blackboard.platform.content.event.ContentLifecycleEventListener;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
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
import blackboard.platform.plugin.ContentHandlerInfo;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nautilus functionality for content (which includes blank pages, modules, links).
 * 
 */
public class NautilusContentModule extends BaseDiscoverableModule implements ContentLifecycleEventListener
{
  /**
   * Source type code placed in every SourceId this module creates and used to look up its
   * distributor messages in loadEvents.
   */
  public static final String CONTENT_SOURCE_TYPE = "CO";
  public static final String BUNDLE_NAME = "content";
  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.CONTENT_AREA;
  
  private static final NautilusSource sourceInfo = new NautilusSource(CONTENT_SOURCE_TYPE, "module.name", PARENT_TOOL);
    
  /**
   * Event key shared by startup and update notifications; loadEvents also derives the resource
   * keys "event.CO_AVAIL" and "event.description.CO_AVAIL" from it.
   */
  public static final String CONTENT_AVAILABLE_EVENT = "CO_AVAIL";
  
  /**
   * One action instance serves as the event's default action and fills both action arrays;
   * handleNotificationAction builds a URL only when the incoming key matches this one.
   */
  private static final NautilusAction VIEW_CONTENT_ACTION = new NautilusAction("VA", "action.viewContent", NautilusAction.ActionKind.NAVIGATE);
  
  /**
   * Shared by all instances and null until the first constructor call; after that it holds the
   * handles passed to getCourseContent, so content of other handlers gets no startup notification.
   */
  private static Set<String> _contentHandlers = null;
  
  private static DiscoverableModuleCharacteristics _characteristics = null;    
  
  public NautilusContentModule()
  {
    super();
    // Only a construction that still sees null fills the set; later instances reuse it. Provider
    // handles are added after the built-in ones, and a provider returning a null list is skipped.
    if(_contentHandlers == null) 
    {
      initializeContentHandlers();
      //Get the list of content handlers registered from 3rd party content providers
      Collection<NautilusContentProvider> contentProviders = 
        ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.nautilusContentProvider");
      for (NautilusContentProvider contentProvider : contentProviders)
      {
        List<String> contentHandlers = contentProvider.getContentHandlers();
        if(contentHandlers != null)
        {
          _contentHandlers.addAll(contentProvider.getContentHandlers());      
        }      
      }
    }
  }

  //initialize the list of content handlers in a static manner
  private synchronized static void initializeContentHandlers()
  {
    // Re-checked under the class lock because the constructor tests for null without
    // synchronization, so two threads may both reach this call.
    if(null != _contentHandlers) return; //bail out if was already initialized from another thread
    
    //NOTE: Content handlers 'folder' and 'course map' are left purposely out of the _contentHandlers set.
    _contentHandlers = new HashSet<String>();
    _contentHandlers.add(ContentHandlerInfo.Audio.getHandle());
    _contentHandlers.add(ContentHandlerInfo.BlankPage.getHandle());
    _contentHandlers.add(ContentHandlerInfo.ExternalLink.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Image.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Item.getHandle());
    _contentHandlers.add(ContentHandlerInfo.LearningUnit.getHandle());
    _contentHandlers.add(ContentHandlerInfo.LessonPlan.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Journal.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Blog.getHandle());
    _contentHandlers.add(ContentHandlerInfo.DiscussionBoard.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Syllabus.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Video.getHandle());
  }
  
  //ContentLifecyleEventListener implementation
  public void beforeUpdate(Content content) throws PersistenceException { } 
  
  /**
   * The notification work runs inside doPrivileged, so permission checks stop at this code's
   * protection domain rather than the caller's.
   */
  public void afterPersist(final Content original, final Content content) 
  {
    AccessController.doPrivileged(new PrivilegedAction<Object>() 
    {
      public Object run() 
      {  
        contentUpdated(original, content);
        return null;
      }
    });
  }
  
  public void beforeRemove(Content content){ }
  
  /**
   * Removal also goes through doPrivileged, matching afterPersist, before contentRemoved runs.
   */
  public void afterRemove(final Content content) 
  {
    AccessController.doPrivileged(new PrivilegedAction<Object>() 
    {
      public Object run() 
      {  
        contentRemoved(content);
        return null;
      }
    });
  }
  
  
  /**
   * Implementation for DiscoverableModule.
   */
  public DiscoverableModuleCharacteristics getCharacteristics()
  {
    // Unsynchronized fast path; initializeCharacteristics repeats the null test under the lock, so
    // the characteristics are built once.
    if (_characteristics==null) initializeCharacteristics();
    return _characteristics;
  }
  
  //initialize the list of DiscoverableModuleCharacteristics
  private synchronized static void initializeCharacteristics()
  {
    if (_characteristics!=null) return; //bail out if was already initialized from another thread
    _characteristics = new DiscoverableModuleCharacteristics(loadEvents());
  }

  //Nautilus Module Interface Implementation
  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId)
  throws NotificationException
  {
    // Passing true makes getContentUrl wrap the view URL with NautilusToolbox.frameUrl.
    return getContentUrl(sourceId.getContentId(), courseId, true);
  }


  public CourseNavigationApplicationType getParentTool()
  {
    return PARENT_TOOL;
  }

  public NautilusSource getSourceInfo()
  {
    return sourceInfo;
  }

  /**
   * No actor actions are handled for content, so null is returned for every action.
   */
  public String handleActorAction(SourceId sourceId, Id actorId, String action)
  throws NotificationException
  {
    return null;
  }

  public String handleNotificationAction(NotificationEventInfo notificationEvent,
                                         NotificationItemRecipient.Type recipientType,
                                         String actionKey)
  {
    String url = null;
    // Any key other than the view action leaves url null; a match yields the
    // displayIndividualContent view URL with the event's content and course ids in external form.
    if (actionKey.equals(VIEW_CONTENT_ACTION.getActionKey()))
      url = "/webapps/blackboard/execute/displayIndividualContent?mode=view&content_id=" 
          + notificationEvent.getCourseContentId().toExternalString() 
          + "&course_id=" 
          + notificationEvent.getCourseId().toExternalString();
    
    return url;
  }

  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId, DiscoverableModule.StartupType startupType, Set<String> existingNotifications)
  {
    // A VIRGIN startup creates items with addActors false; every other startup type sets it to
    // true.
    boolean addRecipientsForAvailable = (startupType==DiscoverableModule.StartupType.VIRGIN) ? false : true;
    
    List<NotificationRegistrationInfo> notifications = null;
    // A null or unset course id throws IllegalArgumentException. Otherwise the result is null when
    // the tool is unavailable or the course has no matching content, and an empty list when all
    // content is already registered.
    if(courseId != null && courseId.getIsSet())
    {
      try
      {
        if(!checkToolAvailablity(PARENT_TOOL, courseId)) return null;
        
        CourseContentManager courseContentManager = CourseContentManagerFactory.getInstance();
        Map<Id, Content> contentMap = courseContentManager.getCourseContent(courseId, _contentHandlers, true, false);
        if(contentMap != null && contentMap.size() > 0)
        {
          notifications = new ArrayList<NotificationRegistrationInfo>();
          // Entries whose id-and-data-type string is already in existingNotifications are skipped,
          // so repeated startups do not duplicate registrations.
          for(Map.Entry<Id,Content>entry: contentMap.entrySet())
          {
            //Check for adding only new notifications to the existing set
            if(!existingNotifications.contains(BaseSourceId.getIdAndDataType(entry.getKey())))  
            {
              Content content = entry.getValue();
              // Built with the same source type and event as in contentUpdated, so later edits
              // locate this item by the same SourceId.
              SourceId sourceId = new SourceId(null, content.getId(),CONTENT_SOURCE_TYPE, CONTENT_AVAILABLE_EVENT);
              
              SchedulableItem item = new SchedulableItem(sourceId);
              item.setTitle(content.getTitle());
              item.setOriginatorUserId(this.getOwnerId());
              item.setCourseId(content.getCourseId());
              item.setContentId(content.getId());
              
              // Add Content startDate and endDate for scheduling
              item.setStartDate(content.getStartDate());
              item.setEndDate(content.getEndDate());
              item.setContentId(content.getId());
              item.setAddActors(addRecipientsForAvailable);
              
              // Instructors are the senders and learners the receivers, the same defaults
              // contentUpdated uses.
              NotificationActors senders = DiscoverableItem.defaultInstructors;
              NotificationActors receivers = DiscoverableItem.defaultLearners;
              NotificationRegistrationInfo availableNotification = new NotificationRegistrationInfo(item, senders, receivers);
              notifications.add(availableNotification);
            }
          }
        }
      }
      catch(PersistenceException pe)
      {
        // Persistence failures are logged, not thrown. The method then returns the list as it
        // stood, which is null if the failure came before the list was created.
        NautilusToolbox.logError("Error in generateStartupNotifications for Content.",pe);
      }
      
    }
    else
    {
      throw new IllegalArgumentException("Invalid course id passed in to generateStartupNotifications in NautilusContentModule");
    }
    return notifications;
  }

  public String getResourceBundleForNautilusMessages()
  {
    return BUNDLE_NAME;
  }

  /**
   * Both callbacks are deliberately empty; this module does nothing on notification update or
   * resend.
   */
  public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem){};
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors actors, NotificationActors requestors){};
 
  //internal method for returning the URL for content
  private static String getContentUrl(Id contentId, Id courseId, boolean frameset)
  {
    String assessmentUrl = "/webapps/blackboard/execute/displayIndividualContent?"
      + "course_id="
      + courseId.toExternalString()
      + "&content_id="
      + contentId.toExternalString()
      + "&mode=view";

    // Only framed requests are wrapped; the unframed URL is returned as built.
    if (frameset)
       assessmentUrl = NautilusToolbox.frameUrl(assessmentUrl);

    return assessmentUrl;
  }
  
  private static ArrayList<NautilusEvent> loadEvents()
  {
    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();

    // Messages are grouped by event key, and the CO_AVAIL entry is attached to the single event
    // this module defines.
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(CONTENT_SOURCE_TYPE);
    events.add(new NautilusEvent(CONTENT_AVAILABLE_EVENT,
                                 "event." + CONTENT_AVAILABLE_EVENT,
                                 "event.description." + CONTENT_AVAILABLE_EVENT,
                                 messages.get(CONTENT_AVAILABLE_EVENT),
                                 getEmailDigestMessage(CONTENT_SOURCE_TYPE, CONTENT_AVAILABLE_EVENT),
                                 NautilusUtils.getInstructorAndStudentRoles(),
                                 null,
                                 VIEW_CONTENT_ACTION,
                                 false,
                                 new NautilusAction[]{VIEW_CONTENT_ACTION},
                                 new NautilusAction[]{VIEW_CONTENT_ACTION},
                                 null));
    return events;
  }
  
  /**
   * Internal method that handles Content update events and adds, updates or removes
   * the content availability notification.
   * @param original
   * @param content
   */
  private  void contentUpdated(Content original, Content content) 
  {
    //Bail out unless the notification policy says a notification should be sent
    ContentNotificationPolicy cnp = new ContentNotificationPolicy(original, content);
    // The policy compares the old and new content; contentRemoved passes a null original when it
    // re-evaluates a parent page.
    if(!cnp.shouldSendNotification())
    {
      return;
    }
    
    // When the parent for notification behaviour is a Bb page, the notification is keyed to that
    // page instead of the child, so editing a child refreshes the page's item.
    Content specificNotificationParent = content.getParentContentForSpecificNotificationBehaviour();
    if(specificNotificationParent != null && specificNotificationParent.getIsBbPage())
    {
      content = specificNotificationParent;
    }
    
    Id sourcePk1 = content.getId();
    SourceId sourceId = new SourceId(null, sourcePk1, CONTENT_SOURCE_TYPE, CONTENT_AVAILABLE_EVENT);
    
    try
    {
      // If the content area tool is unavailable in the course, no notification is added, updated
      // or removed.
      if(!checkToolAvailablity(PARENT_TOOL, content.getCourseId())) return;
      
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();          
      
      SchedulableItem item = new SchedulableItem(sourceId);
      item.setTitle(content.getTitle());
      item.setOriginatorUserId(this.getOwnerId());
      item.setCourseId(content.getCourseId());
      item.setContentId(content.getId());
      
      // Set Content startDate and endDate for scheduling
      item.setStartDate(content.getStartDate());
      item.setEndDate(content.getEndDate());
      item.setContentId(content.getId());

      // Available content gets a new scheduled item if none exists for this SourceId, or has its
      // existing one updated; unavailable content has its item removed.
      if(content.getIsAvailable())
      {
        SchedulableItem oldNotification = (SchedulableItem)discoveryManager.getNotification(sourceId);
        if(oldNotification == null)
        {
          //Add the default instructors and learners. 
          discoveryManager.addScheduledNotification(item, DiscoverableItem.defaultInstructors, DiscoverableItem.defaultLearners, DiscoverableItem.RecipientDeletionPolicy.NONE);
        }
        else
        {
          discoveryManager.updateScheduledNotification(item, DiscoverableItem.defaultInstructors, DiscoverableItem.defaultLearners, DiscoverableItem.RecipientDeletionPolicy.NONE, false, false);          
        }
      }
      else
      {
        discoveryManager.removeItem(sourceId);
      }
    }
    catch(Exception e)
    {
      StringBuilder errorMsg = new StringBuilder();
      // KeyNotFoundException gets its own message. Every exception is only logged, so a
      // notification failure never reaches the code that persisted the content.
      if(e instanceof KeyNotFoundException)
      {
        errorMsg.append("Error in updating content due to failure to find notification for content");
      }
      else
      {
        errorMsg.append("Error in adding/updating notification for added/updated content");
      }
      errorMsg.append(": [content: " + content + "]");
      NautilusToolbox.logError(errorMsg.toString(),e);
    }
  }

  /**
   * Internal method that handles Content delete events.
   * @param content
   */
  private void contentRemoved(Content content)
  {
    // Removing a child of a Bb page re-evaluates the page as an update with no original, rather
    // than deleting the page's notification.
    Content specificNotificationParent = content.getParentContentForSpecificNotificationBehaviour();
    if(specificNotificationParent != null && specificNotificationParent.getIsBbPage())
    {
      contentUpdated(null, specificNotificationParent);
      return;
    }
    
    Id sourcePk1 = content.getId();
    SourceId sourceId = new SourceId(null, sourcePk1, CONTENT_SOURCE_TYPE, CONTENT_AVAILABLE_EVENT);
    try
    {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      // Removal is keyed by the same SourceId shape used when adding; any failure is logged and
      // not rethrown.
      discoveryManager.removeItem(sourceId);
    }
    catch (Exception e)
    {
      StringBuilder message = new StringBuilder();
      message.append("Error removing notifications for deleted content item: [");
      message.append("content: " + content);
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);      
    }
  }
}
