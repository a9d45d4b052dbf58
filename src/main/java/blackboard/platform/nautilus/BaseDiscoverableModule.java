package blackboard.platform.nautilus;

import blackboard.base.InitializationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * DiscoverableModule classes can have this class as a base if they don't need to modify any of 
 * its standard methods.
 * 
 */
public abstract class BaseDiscoverableModule implements DiscoverableModule {
  protected static final String BASE_ADD_NOTIFICATION_ERROR_MSG_KEY = "nautilus.add.notification.generic.error";
  protected static final String BASE_UPDATE_NOTIFICATION_ERROR_MSG_KEY = "nautilus.update.notification.generic.error";
  private static final String DISTRIBUTOR_PREFIX = "nautilus.distribution";
  private static final String EMAIL_DIGEST_PREFIX = "nautilus.emailDigest";
 
  /* The default method to retrieve the base source key of a notification item .  This method will
   * retrieve the base source key of a notification item by using the Id's of the notification item.  
   * The source key is a combination of Id's and the modules type, implemented by the BaseSourceId class.
   * This method can be overridden if the base source key needs to come from
   * elsewhere.
   */
  @Override
  public BaseSourceId getBaseSourceId(SimpleNotificationItem notification)
  {
        
      BaseSourceId baseSourceId  = null;
    
      Id parentId = null;
      Id sourceId = null;
      Id contentId = null;
      String sourceType = getSourceInfo().getType();
    
    if (notification != null)
    {
        // Attempt and gradable item together take priority: the gradable item becomes the parent
        // and the attempt the source. Only when there is no attempt does a gradable item with
        // content fall into the overdue case, where the gradable item is the source and no parent
        // is set.
        if (notification.getAttemptId() != null && notification.getGradableItemId() != null)
        {
            // this is for the use cases of a either an attempt graded or submitted for a student 
            parentId = notification.getGradableItemId();
            sourceId = notification.getAttemptId();
        }
        else if (notification.getGradableItemId() != null && notification.getContentId() != null)
        {
            // this is for the item overdue use case 
            sourceId = notification.getGradableItemId();
            contentId = notification.getContentId();
        }
      
      
        // If neither pattern matched, or the chosen source Id is not set, no BaseSourceId is built
        // and null is returned; callers must handle a null result for incomplete notifications.
        if ((sourceId != null) && (sourceId.getIsSet()))
        {
            baseSourceId = new BaseSourceId(parentId, sourceId, sourceType, contentId);
        }
    }
    return(baseSourceId);   
  }
  
  /* Default implementation of the method to retrieve the internationalized message information for 
   * all the message (such as "someone submitted an attempt for you", etc.).  
   * This default implementation retrieves the message keys from the module.xml in getCharacteristics().getMessages()
   * and match it with the localized messages in the module's resource bundle to compile and return the Maps that are used to 
   * structure the message information.  
   */
  @Override
  public Map<String, Map<String, SimpleMessage>> getAllMessageMap()
  {
      // Get all message keys from the properties (messages) in module.xml
    Map<String, Map<String, SimpleMessage>> messageKeyMap = getCharacteristics().getMessages();
    
    // Get all internationalized, localized message information from the localized .properties file
    String bundleName = getResourceBundleForNautilusMessages();
    // The default locale is always used here, not the current user's locale, so every recipient
    // gets the same language from this map.
    String localeName = LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(bundleName, localeName);
   
    // map that we're really trying to create with all the i18n, localized message 
    // information!  Map is set up in the format:
    // Map1: Keys are the keys of the message map from module.xml
    //       Values are a Map2 of localized message information
    // Map2: Keys are the EventType
    //       Values are a SimpleMessage which has the localized message resources for the actual messages.
    Map<String, Map<String, SimpleMessage>> localizedMessageMap = new HashMap<String, Map<String, SimpleMessage>>();
    
    
    // Loop over the messageKeyMap map to retrieve the message key values and name them appropriately in the localizedMessageMap
    for (Map.Entry<String, Map<String, SimpleMessage>> messageEntry : messageKeyMap.entrySet())
    {
        // Map2 , keys and values
        Map<String, SimpleMessage> eventMap = messageEntry.getValue();
        // Message groups that are null or empty get no entry in the result at all, while a group
        // with only null templates still gets an empty inner map.
        if (eventMap != null && eventMap.size() > 0)
        {
            Map<String, SimpleMessage> localizedEventMap = new HashMap<String, SimpleMessage>();
            localizedMessageMap.put(messageEntry.getKey(), localizedEventMap);
            for (Map.Entry<String, SimpleMessage> entry : eventMap.entrySet())
            {
                // Map2 value
                SimpleMessage templateMessage = entry.getValue();
                if (templateMessage != null)
                {
                    // Resource Keys to retrieve the localized message resources
                    String bodyResource = templateMessage.getBody();

                    String subjectResource = templateMessage.getSubject();

                    String actionLinkTextResource = templateMessage.getActionLinkText();

                    
                    // Retrieve the localized message resources
                    String localizedBody = bodyResource == null ? "" : bundle.getString(bodyResource);
                    
                    // Retrieve the localized anonymous message resources, if there are any, if not, ignore
                    String localizedAnonymousBody = null;
                    if(bodyResource != null)
                    {
                      // The anonymous variant is looked up under the body key with ".anon"
                      // appended, for example "msg.body" becomes "msg.body.anon"; when the bundle
                      // has no such key the message keeps no anonymous body.
                      String anonBodyResource = bodyResource + ".anon"; //create the name of anonymous name key
                      localizedAnonymousBody = bundle.getStringWithFallbackLocale(anonBodyResource, true, true);
                    }
                    
                    String localizedSubject = subjectResource == null ? "" : bundle.getString(templateMessage.getSubject());
                   
                    String localizedActionLinkText = actionLinkTextResource == null ? "" : bundle.getString(actionLinkTextResource);

                    SimpleMessage localizedMessage = new SimpleMessage(localizedSubject, localizedBody);
                    
                    // Add the anonymous message to SimpleMessage, if available
                    if(localizedAnonymousBody != null)localizedMessage.setAnonymousBody(localizedAnonymousBody);
                    
                    localizedMessage.setActionLinkText(localizedActionLinkText);
                    localizedMessage.setIconPath(templateMessage.getIconPath());
                    
                    localizedEventMap.put(entry.getKey(), localizedMessage);
                   
                }
            }
        }
    }

    return localizedMessageMap;

  }
  
  //Return the NautilusEvents from module.xml
  @Override
  public List<NautilusEvent> getEvents()
  {
    return(getCharacteristics().getEvents());
  }
  
  //Return the Events that are set in module.xml
  @Override
  public Map<String, String> getEventTypeToSettingsEventTypeMap() 
  {
    return(getCharacteristics().getSettingsEvents());
  }
  
 // Similar to getAllMessageMap, this retrieves the internationalized message information for the Email Digests 
 @Override
 public Map<String, SimpleMessage> getAllDigestMessageMap()
 {
   Map<String, SimpleMessage> messageMap = getCharacteristics().getEmailDigestMessages();

   // Unlike getAllMessageMap, this bundle is fetched without an explicit locale, and every
   // template is assumed to have a body key; no null check is made before the lookup.
   BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(getResourceBundleForNautilusMessages());

   Map<String, SimpleMessage> localizedMessageMap = new HashMap<String, SimpleMessage>(); 

   if(messageMap != null && messageMap.size() > 0)
   {
     for(Map.Entry<String, SimpleMessage> messageEntry : messageMap.entrySet())
     {
       SimpleMessage templateMessage = messageEntry.getValue();

       if(templateMessage != null)
       {
         SimpleMessage localizedMessage = new SimpleMessage();
         localizedMessage.setAttribute("body", bundle.getString(templateMessage.getBody()));
         localizedMessage.setIconPath(templateMessage.getIconPath());

         localizedMessageMap.put(messageEntry.getKey(), localizedMessage);
       }
     }
   }

   return localizedMessageMap;
 }
 

 @Override
 public Object handleUpdateAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType,
         String action)
 {
     // derived classes should implement
     return null;
 }
  
  /* The default implementation of the method to retrieve the internationalized notification type map,
   * which maps each event type to a setting event carrying its user-facing name.
   * The localized names for the (default) locale are loaded from the module's resource bundle.
   */
  @Override
  public Map<String, DiscoverableModuleSettingEvent> getNotificationTypeMap()
  {
    Map<String, String> nameKeyMap = getCharacteristics().getEventSettingNames();
    Map<String, Set<CourseMembership.Role>> applicableRolesMap = getCharacteristics().getSettingsRoles();

    Map<String, DiscoverableModuleSettingEvent> localizedNotificationTypeMap = new HashMap<String, DiscoverableModuleSettingEvent>();

    if(nameKeyMap != null && nameKeyMap.size() > 0)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(getResourceBundleForNautilusMessages());
      CourseNavigationApplicationType parentTool = getParentTool();

      for(Map.Entry<String, String> entry : nameKeyMap.entrySet())
      {
        String eventType = entry.getKey();
        String nameKey = entry.getValue();

        // Events whose name key is empty are left out of the result, so they do not appear as a
        // setting type.
        if(StringUtil.notEmpty(nameKey))
        {
          String localizedName = bundle.getString(nameKey);
          // applicableRolesMap is read without a null check, so when there are setting names the
          // settings roles map must be present; an event with no role entry gets null roles.
          DiscoverableModuleSettingEvent event = new DiscoverableModuleSettingEvent(localizedName, 
              parentTool, applicableRolesMap.get(eventType));
          localizedNotificationTypeMap.put(eventType, event);
        }
      }
    }
    return localizedNotificationTypeMap;
  }
  
  //check if the module is for an outcomeDefinition item
  @Override
  public boolean isOutcomeDefinitionCategory(String categoryName) {
    return false;
  }
  
  
  ///////////////////////////////////////////////////////////////
  ///                 Protected Convenience Methods          ///
  /////////////////////////////////////////////////////////////
  
  
  /**
   * Retrieve a message from the Nautilus resource bundle.
   * 
   * @param msgKey
   *            The key associated with the message to get.
   * @return The requested message
   */
  protected static String getLocalizedString(String msgKey) {
      return BundleManagerFactory.getInstance().getBundle("nautilus").getString(msgKey);
  }
  
  /**
   * Rethrows an exception as a NotificationException
   * 
   * @param e The exception to handle
   * @param messageKey The key to create user friendly message
   * @throws NotificationException this is a transformed exception
   */
  protected static void handleError(Exception e, String messageKey) throws NotificationException {
      // An existing NotificationException is rethrown as is, so its own message is kept and it is
      // not wrapped twice.
      if (e instanceof NotificationException) {
          throw (NotificationException) e;
      } else {
          throw new NotificationException(BaseDiscoverableModule.getLocalizedString(messageKey), e);
      }
  }
  
  /**
   * Retrieves the current user ID
   * @return the current user id from context
   */
  
  protected static Id getOwnerId() {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      Id userId = ctx.getUserId();

      return userId;
  }
  
  /**
   * Checks if a particular tool is available for the course
   * @param appType the content tool to check availability for
   * @param courseId the course to check for tool availability
   * @return true if the tool is available for the course, false otherwise
   * @throws NotificationException if the availability check fails
   */
  protected static boolean checkToolAvailablity(CourseNavigationApplicationType appType, Id courseId){

    try {
      
      // If the service level for the course is SYSTEM, skip the call into the more
      // expensive utility class.
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      // A SYSTEM service level course is reported as not having the tool, without the navigation
      // lookup.
      if (course.getServiceLevelType() == Course.ServiceLevel.SYSTEM) {
        return false;
      }
      
      return NavigationApplicationUtil.isCourseAppEnabled(appType.getApplicationString(), courseId);
      
    } catch (Exception e) {
      // catch everything from all the lower layers
      String msg = "Error in checking content tool availablity";
      NautilusToolbox.logError(msg, e);
      throw new NotificationException(BaseDiscoverableModule.getLocalizedString(BASE_ADD_NOTIFICATION_ERROR_MSG_KEY), e);
    }
  }
  
  
  /**
   * Looks up the email digest message resource in the Nautilus properties for the given source and event.
   * 
   * @param sourceKey DM source identifier
   * @param eventKey NotificationEvent identifier
   * @return a SimpleMessage object or NULL if there are no matches
   */
  protected static SimpleMessage getEmailDigestMessage(String sourceKey, String eventKey)
  {
    SimpleMessage digestMessage = null;
    
    try 
    {    
        // Load the Nautilus properties and get the message as defined for the given source and event
        Properties props = NautilusToolbox.getNautilusProperties();
        
        // The key has the form "nautilus.emailDigest.(sourceKey).(eventKey)"; a missing key yields
        // null rather than an exception.
        String messageResource = props.getProperty(EMAIL_DIGEST_PREFIX + "." + sourceKey + "." + eventKey);
        if (messageResource != null)
        {
            digestMessage = new SimpleMessage(null, messageResource);
        }
    } 
    catch (InitializationException e)
    {
        String msg = "Could not load distribution messages for source: [" + sourceKey +"]";
        
        NautilusToolbox.logError(msg, e);
        throw new NotificationException(msg);
    }
    
    return digestMessage;
  }

  /**
   * Loads all the distributor messages for given source and event combos.
   * Expects properties like:
   * <code>
   * nautilus.distribution.(sourceKey).EventType.(distributorKey).(attr)=(message_from_properties_file)
   * </code>
   * distributorKey represents the distributor for which this message is applicable. 
   * Ideally, should match one of the distributorKeys as specified by one of the NotificationDistributor
   * implementations
   *   
   * @param sourceKey source identifier
   * @return a map of lists of MessageBolus objects keyed by event name
   */
  protected static HashMap<String, List<MessageBolus>> loadDistributorMessages(String sourceKey)
  {
    String msg;
    
    // eventName -> MessageBolus List (contains a distributor and a message)
    HashMap<String,List<MessageBolus>> messages = new HashMap<String,List<MessageBolus>>();
    
    try {    
        // Load the Nautilus properties
        Properties props = NautilusToolbox.getNautilusProperties();
        
        Iterator<?> keys = props.keySet().iterator();
                
        // Get Nautilus config service properties related to distributor messages
        while(keys.hasNext())
        {
            String key = (String)keys.next();
            
            // This is a distributor message property
            if (key.startsWith(DISTRIBUTOR_PREFIX + "." + sourceKey))
            {
                try
                {
                    // nautilus.distribution.(sourceKey)?.EventType.(distributorKey)?.(attr)?
                    String[] parts = key.split("\\.");
                    
                    // Get attributes
                    String event = parts[3];  
                    String distributor = parts[4];
                    String attribute = parts[5];
                    String resource = props.getProperty(key);
                    
                    // Check that there's a bolus collection for this event
                    List<MessageBolus> bolusList = messages.get(event);
                    
                    if (bolusList == null)
                    {
                        bolusList = new ArrayList<MessageBolus>();
                        messages.put(event, bolusList);
                    }
                    
                    // Need to collect all the distributor attributes in one message
                    SimpleMessage message = null;
                    // One MessageBolus exists per distributor within an event; every attribute
                    // line for the same event and distributor is merged into that bolus's single
                    // SimpleMessage instead of adding a new entry.
                    for (MessageBolus currentBolus : bolusList) {
                        if (currentBolus.getDistributorKey().equals(distributor)) {
                            message = currentBolus.getMessage();
                            break;
                        }
                    }
                    
                    if (message == null)
                    {
                        message = new SimpleMessage(); 
                        bolusList.add(new MessageBolus(distributor, message));
                    }
                    
                    // Add this attribute
                    message.setAttribute(attribute, resource);
                }
                catch (Exception e)
                {
                    // A malformed property only skips that one key; the rest of the properties are
                    // still loaded, and the error is not rethrown.
                    msg = "Error parsing distribution property: " + key;
                    
                    NautilusToolbox.logError(msg, e);                     
                }
            }
        } 
    } catch (InitializationException e) {
        // Only a failure to load the properties as a whole aborts the load and turns into a
        // NotificationException.
        msg = "Could not load distribution messages for source: [" + sourceKey +"]";
        
        NautilusToolbox.logError(msg, e);
        throw new NotificationException(msg);
    }
    
    // All done
    return messages;   
  }
  
  /**
   * Get the senders for an event.  Instructor/TAs will be senders of the event if the due date is
   * in the past, otherwise the system will be the sender of the event
   * @param dueDate the due date of the item
   * @return the actors sending the due event
   */
  protected static NotificationActors getSendersForDueEvent(Calendar dueDate) {
      // A due date equal to or after now counts as future here, so only strictly past dates make
      // instructors the senders.
      if (dueDate.before(Calendar.getInstance())) {
          // if due date is in past, instructor/TA should send due notification
          return DiscoverableItem.defaultInstructors;
      }
      // system should send the due notification if due date is in future
      return DiscoverableItem.defaultInstructorsNeuter;
  }

  /**
   * Get the receivers for a due event when the due notification is resent
   * @param courseId the course of the grade column
   * @param gradeColumnId the grade column of the due item
   * @return the actors receiving the due event
   */
  protected static NotificationActors getReceiversForDueEventDuringResend(Id courseId,Id gradeColumnId) {
      return NotificationActors.createReceiversForResendingDueNotification(courseId,gradeColumnId);
  }
  
  /**
   * Get the group receivers for a due event when the due notification is resent
   * @param gradeColumnId the grade column of the due item
   * @return the actors receiving the due event
   */
  protected static NotificationActors getGroupReceiversForDueEventDuringResend(Id gradeColumnId) {
      return NotificationActors.createGroupReceiversForResendingDueNotification(gradeColumnId);
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.nautilus.DiscoverableModule#getGroupId(java.lang.String, blackboard.persist.Id)
   */
  @Override
  public Id getGroupId(String linkId, Id courseId) {
      return null; // Subclass should override if needed
  }
  
  //Retrieves a view link to a content item
  protected String getContentViewUrl(Id courseId, Id courseContentId) throws PersistenceException
  {
      Course course = CourseManagerFactory.getInstance().getCourse(courseId);
      ContentHandlerWrapper contentHandlerWrapper = ContentHandlerWrapper.getInstance(course, null);
      Content content = ContentDbLoader.Default.getInstance().loadById(courseContentId, null, false, false);
      String url =  contentHandlerWrapper.getViewUrl(content); 
      // The flag is appended with "&", which assumes the view URL already has a query string.
      if(content.getLaunchInNewWindow())url += "&isLaunchInNewWindow=true";
      return url;
  }
  
  /* 
   *This method is used as a hook to allow the presence of "in-tool" blocking logic before the
   * consolidated notification view model is generated for the notification item.
   * Using this method a tool can prevent drill down links for showing up in "My Notifications".
   * Implementing tools can choose to filter the notification items within/after this method call 
   * based on their availability criteria.
   *  
   * @param userId user for which the notifications are to be fetched 
   * @param item notification item for which it is to be checked if the user
   * should really care about it.
   * @return boolean true if user should be concerned about the item, false otherwise.
   */
  @Override
  public boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem item)
  {
	  // implementing tool can put any logic that filters notification items from showing up in "My Notifications" view.
	  return true;
  }
  
  @Override
  public boolean checkIfToolAllowsViewing(Id userId, ExtendedNotificationItem item)
  {
      return true;
  }

  /* Use this method to return the list of users who should receive the notification.
   * If you are interested in specifying the recipients of the notification item 
   * then make sure you return a list of user Ids.
   * If you are not interested in doing this, the list returned should be null.
   * 
   * @param userId user recipient of the notification
   * @param item notification item
   * @return null if no list needs to be generated, list of user ids otherwise
   */
  @Override
  public List<Id> getSelectiveRecipients(Id userId, NotificationItem item)
  {
    // Returning null means no selective recipient list is produced, which is different from an
    // empty list of recipients.
    return (null);
  }
  
  @Override
  public boolean supportsLinkedTool(ScoreProviderTool.GradableItemInfo gradableItem)
  {
      return false;
  }
  
  /**
   * @return the GradableItem Id for a given outcome definition Id, or null if the Id
   * is not a valid outcome definition Id.
   *
   * The GradableItem Id is generated with the same external value as the outcome definition Id.
   * 
   */
  protected Id convertToGradableItemId(Id outcomeDefinitionId) throws PersistenceException
  {
    Id gradableItemId = null;
    // Only a valid Id of the outcome definition data type is converted; any other Id yields null
    // instead of an error.
    if ( Id.isValidPkId(outcomeDefinitionId) &&
         OutcomeDefinition.DATA_TYPE.equals(outcomeDefinitionId.getDataType()) )
    {
      // Generate gradableItem Id with the same external value of outcome def.
      gradableItemId = Id.generateId(GradableItem.DATA_TYPE, outcomeDefinitionId.toExternalString());
    }
    
    return gradableItemId;
  }

  protected static Set<Id> getGroupIdsByContentId(Id contentId) {
      GroupAssignmentManager gaMgr = GroupAssignmentManagerFactory.getInstance();
      return gaMgr.getGroupIdsByContentId(contentId);
  }
}
