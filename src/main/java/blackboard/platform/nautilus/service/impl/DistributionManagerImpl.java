package blackboard.platform.nautilus.service.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.nautilus.DigestInfo;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.DistributorCharacteristics;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.DistributorSetting;
import blackboard.platform.nautilus.internal.NotificationBatch;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.AdminAttribute;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.EmailSettingValue;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.GeneralSettingLevel;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Status;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.ContextType;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.DistributionManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.WsServiceManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.xml.NonValidatingDOMParser;
import blackboard.xml.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Manages the process of going through the entire flow of sending out notifications to different users across different courses and organizations to different distributors.
 * <p>
 * This is  currently the "main" class that drives it all.
 *
 */
@SuppressWarnings("unused")
public class DistributionManagerImpl extends BaseManager implements DistributionManager
{
  ////////////////////////////////////////////////////////////////////////////
  // Member variables
  ////////////////////////////////////////////////////////////////////////////
  private static final InternalNotificationStoreManager _notificationStoreManager = InternalNotificationStoreManagerFactory.getInstance();
  private static final DistributorSettingDAO _distributorSettingDao = new DistributorSettingDAO();
  private static final String NAUTILUS_INFO_ELEMENT = "nautilus-info";
  private static final String DISTRIBUTORS_ELEMENT = "distributor";

  /**
   * Main driver method for distribution
   *
   * @param notification
   */
  public void postReadyNotifications(NotificationItem notification)
  {
    NautilusToolbox.logInfo("Class: " + DistributionManagerImpl.class.getSimpleName() + ", Method: postReadyNotifications. Posting ready notifications");

    //Load notification data
    NotificationBatch notificationBatch = _notificationStoreManager.getNotificationBatch(notification);
    // When no batch is returned nothing is distributed and no recipient status changes; only the
    // start and end log lines are written.
    if (notificationBatch != null) {
      InternalNotificationStoreManager notificationMgr = InternalNotificationStoreManagerFactory.getInstance();

      // The message map is keyed by source type, then distributor key, then event type;
      // getDistributionMessage walks it in that order.
      Map<String, Map<String, Map<String, SimpleMessage>>> sourceTypeMessageMap = DiscoverableModuleFactory.Default.getDiscoverableModuleMessageMap();
      Map<Id,Set<Id>> userIdsMap = notificationBatch.getRecipientUsers();

      Map<Id, NotificationDistributionInfo> distributionInfoMap = notificationBatch.getDistributionData();

      //Data structures that group by distributor key
      HashMap<String,ArrayList<DistributionMessage>> distributorInfoMap = new HashMap<String,ArrayList<DistributionMessage>>();
      
      //Track, per notification, the users notified directly and the users only added to the digest
      HashMap<Id,Set<Id>> usersDistributedToMap = new HashMap<Id,Set<Id>>();
      // Users in this map go to the digest instead of an immediate email, so they later get
      // NOTIFIED_PENDING_DIGEST rather than NOTIFIED.
      HashMap<Id,Set<Id>> usersDigestMap = new HashMap<Id,Set<Id>>();
      //Our list of enabled distributors
      List<Distributor> enabledDistributors = new ArrayList<Distributor>();
      // Enabled distributors are collected once up front, so the same list drives both building
      // the messages and dispatching them.
      for (Distributor distributor : DistributorFactory.getRegisteredDistributors())
      {
        if (distributor.isEnabled())
        {
          enabledDistributors.add(distributor);
        }
      }

      //outer loop to go through each notification, finding out which users are associated with it.
      for (Map.Entry<Id, Set<Id>> entry : userIdsMap.entrySet()) {
        Id notificationId = entry.getKey();
        Set<Id> userIdsSet = entry.getValue();

        //Initialize list to track users that received needed to be distributed to in addition to digest for the notification
        Set<Id> notificationIncludedUsers = new HashSet<Id>();
        // Both per-notification sets are registered before the empty check, so the final status
        // loop always finds them for every notification with a recipient entry.
        usersDistributedToMap.put(notificationId, notificationIncludedUsers);
        //Initialize list to track users that only needed to be added to the digest (used on the second block)
        Set<Id> notificationDigestEmailUsers = new HashSet<Id>();
        usersDigestMap.put(notificationId, notificationDigestEmailUsers);

        if(CollectionUtils.isNotEmpty(userIdsSet)) {
          //Retrieve the current notification item that is being processed from the map we retrieved all our notifications with
          //to determine which context type (org or course) to apply to determine the course settings
          NotificationDistributionInfo distributionInfo = distributionInfoMap.get(notificationId);
          // This loads the course and throws DistributionException if loading fails; that
          // exception is not caught here, so it ends the whole posting run.
          ContextType contextType = getMethodSettingContextType(distributionInfo.getCourseId());

          NautilusToolbox.logDebug("Preparing recipients for notification "+ distributionInfo.getTitle() +"(id: "+notificationId.toExternalString()+")");

          //Intermediate loop that iterates through the map again for each type making sure users are associated to the correct distributor
          for (Distributor distributor : enabledDistributors)
          {
            // The list is created even when no user ends up in it, so the dispatch loop always
            // passes a list, possibly empty, rather than null.
            String distributorKey = distributor.getDistributorCharacteristics().getKey();
            ArrayList<DistributionMessage> distributorInfoList = distributorInfoMap.get(distributorKey);
            if (distributorInfoList == null)
            {
              distributorInfoList = new ArrayList<DistributionMessage>();
              distributorInfoMap.put(distributorKey, distributorInfoList);
            }
            //Determine if it is an email distributor so we can use a specific query for digest vs individual
            boolean isEmailDistributor = distributorKey.equals("EM");
            Set<Id> distributorIncludedUsers = new HashSet<Id>();
            try
            {
              //If it is the email distributor and we are overriding user settings, we want to include all users on the notification
              if (isEmailDistributor && distributionInfo.getItem().getOverrideSettings())
              {
                // With override set, every recipient gets the email individually, whatever their
                // settings; these users are not added to notificationIncludedUsers, so they still
                // fall through to the leftover NOTIFIED update.
                distributorIncludedUsers = userIdsSet;
              }
              else
              {
                //otherwise we need to process each user to see user settings for the distributor
                for (Id userId : userIdsSet)
                {
                  //Don't send if the user didn't get access across all the courses
                  InternalNotificationStoreManager.NotificationMethodEnabledInfo methodEnabledInfo = notificationMgr.isNotificationMethodEnabledForCourseUser(distributionInfo.getSourceType(),distributionInfo.getEventType(),contextType,distributorKey,userId,distributionInfo.getCourseId());
                  // With email enabled but not INDIVIDUAL, the user goes only to the digest; for
                  // every other distributor, or when email is off, the method flag alone decides.
                  boolean enabled = false;
                  //if we are required to be worry about email details, i.e. is it an email distributor and are alert and email or just email, then we want to set up the distributor details based on that
                  if(methodEnabledInfo.enabled && isEmailDistributor)
                  {
                    //If it is email distributor, then we want to differentiate between alert and email vs email for this user
                    if(methodEnabledInfo.emailSettingValue == EmailSettingValue.INDIVIDUAL)
                    {
                      //We want to send individually for this user
                      enabled = true;
                    }
                    else {
                      //We don't need to send for this user on the first pass, but we do need to add the user to the digest
                      notificationDigestEmailUsers.add(userId);
                    }
                  }
                  else
                  {
                    //Normal case of method is set up for the user, useful for all distributors, just used to assign it to the variable
                    enabled = methodEnabledInfo.enabled;
                  }
                  //add if it is enabled
                  if (enabled)
                  {
                    distributorIncludedUsers.add(userId);
                    // A user added for any distributor counts as notified directly, so that user
                    // is later marked NOTIFIED even if also added to the digest.
                    notificationIncludedUsers.add(userId);
                  }
                }
              }
              //only if there are users do we need to go retrieve the message that will go with them
              if (CollectionUtils.isNotEmpty(distributorIncludedUsers))
              {
                //Look up the message in the map of all discoverable modules for the source, event type, and current distributor key and append it to the message info
                SimpleMessage localizedMessage = getDistributionMessage(sourceTypeMessageMap, distributionInfo, distributorKey);
                // The message may be null when the map has no entry for this source, distributor
                // and event; it is passed on as is.
                distributorInfoList.add(new DistributionMessage(distributionInfo, localizedMessage, distributorIncludedUsers));
              }
            }
            catch (Exception e)
            {
              //Just in case we have an error at some point
              NautilusToolbox.logError("Error building notifications list for notification [" + notificationId.toExternalString() + "], distributor [" + distributorKey + "]. Affected users: [" + userIdsSet + "]", e);
            }
          }
        }
      }

      //Migrate data to actual distributors
      for (Distributor distrib : enabledDistributors)
      {
        DistributorCharacteristics distributorCharacteristics = distrib.getDistributorCharacteristics();
        String distributorName = distributorCharacteristics.getDistributorName();
        NautilusToolbox.logInfo("Sending notifications to distributor " + distributorName);

        String key = distributorCharacteristics.getKey();
        try
        {
          //Fetch distribution data for distributor
          ArrayList<DistributionMessage> distributorData = distributorInfoMap.get(key);

          // The property value is read as a String; a missing value parses as false, so
          // notifications go straight to the distributor.
          if (Boolean.parseBoolean((String)NautilusToolbox.getNautilusProperties().get("nautilus.distribution.message.queue.enabled")))
          {
            // In queue mode the list is handed off; the status updates below run either way and do
            // not wait for the send to finish.
            DistributorMessageQueueHandler.submit(key, distributorData);
          }
          else
          {
            //dispatch to distributor itself
            distrib.postNotifications(distributorData);
          }
        }
        catch (Throwable e)
        {
          //Know not to eat Thread Death
          ExceptionUtil.checkForThreadDeath(e);
          NautilusToolbox.logError("Error in distributing to distributor [" + key + "] [" + distributorName + "].", e);
        }
      }
    
      //finish up, need to update the notified status for recipients for all notifications
      for (Map.Entry<Id, NotificationDistributionInfo> entry : distributionInfoMap.entrySet())
      {
        Id notificationId = entry.getKey();
        //Get the users that were distributed to for the notification and update the status
        Set<Id> userIdsDistributedTo = usersDistributedToMap.get(notificationId);
        updateNotifiedUserStatus(notificationId, userIdsDistributedTo, Status.NOTIFIED);
        //Get the users the notification was added to the digest for and update the status
        Set<Id> userIdsDigest = usersDigestMap.get(notificationId);
        updateNotifiedUserStatus(notificationId, userIdsDigest, Status.NOTIFIED_PENDING_DIGEST);
        //Update the status for the remaining users in the recipient list but weren't part of the digest or immediate distribution
        Set<Id> userIdsSet = userIdsMap.get(notificationId);
        // This changes the set held by the batch itself. Users left after both removals were
        // recipients with no enabled method, or were covered by override, and are still marked
        // NOTIFIED so they are not picked up again.
        userIdsSet.removeAll(userIdsDistributedTo);
        userIdsSet.removeAll(userIdsDigest);
        updateNotifiedUserStatus(notificationId, userIdsSet, Status.NOTIFIED);
      }
    }
    NautilusToolbox.logInfo("END post ready notifications");
  }

  /**
   * Post email digests by retrieving email digest from the NotificationDigestBatch
   */
  public void postDigestEmail()
  {
    NautilusToolbox.logInfo("Class: "+ DistributionManagerImpl.class.getSimpleName() +", Method: postDigestEmail.  Posting postDigestEmail");
    NotificationDigestBatch notificationDigestBatch = _notificationStoreManager.getNotificationDigestBatch();
    if (notificationDigestBatch != null) {
      Map<Id, List<DigestInfo>> notificationUserIdDigestInfo = notificationDigestBatch.getNotificationUserIdDigestInfo();
      Map<Id, Set<Id>> userIdToNotificationIds = notificationDigestBatch.getUserIdNotificationIds();

      // For every user to whom we must send an email...
      for (Map.Entry<Id, Set<Id>> entry : userIdToNotificationIds.entrySet()) {
        Id userId = entry.getKey();

        // Users with no digest info send nothing, yet their notifications are still marked
        // NOTIFIED below.
        if (notificationUserIdDigestInfo.get(userId) != null) {
          //only one digest for the user so we can retrieve the first one on the list for the user and use the original from information generated earlier
          DigestInfo digestInfo = notificationUserIdDigestInfo.get(userId).get(0);
          NotificationDistributionInfo notificationDistributionInfo = new NotificationDistributionInfo();
          // The digest's "to" value goes into the course name field of the distribution info.
          notificationDistributionInfo.setCourseName(digestInfo.getTo());
          Set<Id> userIdsSet = new HashSet<Id>();
          userIdsSet.add(userId);
          //Create distribution message similar to real distribution module
          try{
            // A failed send is logged only; the status update after it still runs, so the digest
            // is not retried for that user.
            Distributor distributor = DistributorFactory.getDistributor("EM");
            distributor.postNotifications(Arrays.asList(new DistributionMessage(notificationDistributionInfo, new SimpleMessage(digestInfo.getSubject(), digestInfo.getMessage()), userIdsSet)));
          }catch(Exception e) {
            NautilusToolbox.logError(" FAILED to send digest email message to the user: "+userId, e);
          }
        }

        //Add any status updates that need to go along with posting the digest notification
        Set<Id> notificationIds = entry.getValue();
        updateNotifiedRecipientStatus(notificationIds, userId, Status.NOTIFIED);
      }
    }

  }

  /**
   * Post available course emails by retrieving email digest from the NotificationDigestBatch
   */
  public void postBlitzEmail(String uuid, boolean checkUserSettings)
  {
    NautilusToolbox.logInfo("Class: "+ DistributionManagerImpl.class.getSimpleName() +", Method: postBlitzEmail. Posting postBlitzEmail");

    //Check the admin method settings to decide if we even try to send anything
    NotificationMethodSetting adminCourseSetting = NotificationSettingsHelper.getAdminMethodSetting("CR","CR_AVAIL",ContextType.COURSE, "EM");
    NotificationMethodSetting adminOrgSetting = NotificationSettingsHelper.getAdminMethodSetting("CR","CR_AVAIL",ContextType.ORG, "EM");

    NotificationGeneralSetting emailSetting = NotificationSettingsHelper.getGeneralSetting(AdminAttribute.EMAIL_SETTING, GeneralSettingLevel.ADMIN, null, null);
    // A null value or NONE means email is off system-wide and nothing is sent.
    boolean emailEnabled = emailSetting.getAttributeValue() != null && !emailSetting.getAttributeValue().equals(EmailSettingValue.NONE.getMappingKey());

    // Stop early only when both the course and org admin settings are disabled and locked against
    // user change; if either can be enabled, users are checked.
    if (!emailEnabled || ((!adminOrgSetting.getIsEnabled() && !adminOrgSetting.getCanUserChange()) && (!adminCourseSetting.getIsEnabled() && !adminCourseSetting.getCanUserChange())))
    {
      return;
    }

    NotificationDigestBatch notificationDigestBatch = _notificationStoreManager.getNotificationDigestBatchForBlitz(uuid);
    if (notificationDigestBatch != null) {
      Map<Id, List<DigestInfo>> notificationUserIdDigestInfo = notificationDigestBatch.getNotificationUserIdDigestInfo();

      //Need to create a set of distribution message structures separated by course
      HashMap<Id,DistributionPacket> distributionsByCourse = new HashMap<Id,DistributionPacket>();

      // For every user to whom we must send an email
      for (Map.Entry<Id, List<DigestInfo>> entry : notificationUserIdDigestInfo.entrySet()) {
        Id userId = entry.getKey();
        List<DigestInfo> digestInfoList = entry.getValue();

        //For each course from which the user would receive an emails
        for (DigestInfo digestInfo : digestInfoList) {
          boolean sendEmail = false;
          if (checkUserSettings)
          {
            //Check the user's settings
            sendEmail = NotificationSettingsHelper.isNotificationMethodEnabledForCourseUser("CR","CR_AVAIL",getMethodSettingContextType(digestInfo.getCourseId()),"EM",userId,digestInfo.getCourseId()).enabled;
          }
          else
          {
            //Use the admin settings to decide if this context allows for emailing
            sendEmail = (getMethodSettingContextType(digestInfo.getCourseId())==ContextType.COURSE) ? adminCourseSetting.getIsEnabled() : adminOrgSetting.getIsEnabled();
          }

          if (sendEmail) {
            //The user should receive the email, so prepare the packet for the course
            DistributionPacket distribution = distributionsByCourse.get(digestInfo.getCourseId());
            if (distribution==null)
            {
              //Create the course if we don't have it yet in the map
              NotificationDistributionInfo notificationDistributionInfo = new NotificationDistributionInfo();
              notificationDistributionInfo.setCourseName(digestInfo.getTo());
              distribution = new DistributionPacket(notificationDistributionInfo, new SimpleMessage(digestInfo.getSubject(), digestInfo.getMessage()), new HashSet<Id>());
              distributionsByCourse.put(digestInfo.getCourseId(),distribution);
            }
            //Add the user to our list of recipients
            distribution.userIds.add(userId);
          }
        }
      }

      //Create distribution message similar to real distribution module
      Distributor distributor = DistributorFactory.getDistributor("EM");
      //distribtute
      for (DistributionPacket distribution : distributionsByCourse.values())
      {
        try{
          // Each course goes out as its own message, so one failed course does not stop the
          // others.
          distributor.postNotifications(Arrays.asList(new DistributionMessage(distribution.distributionInfo, distribution.message, distribution.userIds)));
        }
        catch(Exception e) {
          NautilusToolbox.logError(" FAILED to send mass notificaiton email for blitz task: "+uuid, e);
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.nautilus.service.DistributionManager#setDistributorAvailability(java.lang.String, blackboard.persist.Id, boolean)
   */
  public void setDistributorAvailability(String distributorId, Id userId, boolean enable)
  {
    setDistribAvailability(distributorId, userId, enable);
  }
  
  /*
   * (non-Javadoc)
   * @see blackboard.platform.nautilus.service.DistributionManager#isDistributorAvailable(java.lang.String, blackboard.persist.Id)
   */
  public boolean isDistributorAvailable(String distributorId, Id userId)
  {
    return isDistAvailable(distributorId, userId);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.nautilus.service.DistributionManager#clearDistributorClients(java.lang.String, java.lang.String)
   */
  public void clearDistributorClients(String clientVendor, String clientProgram)
  {
    // The key has the form "vendor::program", for example "acme::grader".
    String proxyToolAttribute = buildProxyToolAttribute(clientVendor, clientProgram);

    //Now remove the entry
    try
    {
      SystemRegistryEntryDbPersister.Default.getInstance().deleteByKey(proxyToolAttribute);
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error determining if proxy tool call is valid for distributor", e);
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.nautilus.service.DistributionManager#isValidDistributorClient(java.lang.String, java.lang.String, java.lang.String)
   */
  public boolean isValidDistributorClient(String distributorKey, String clientVendor, String clientProgram)
  {
    String proxyToolAttribute = buildProxyToolAttribute(clientVendor, clientProgram);

    try
    {
      SystemRegistryEntryDbLoader loader = SystemRegistryEntryDbLoader.Default.getInstance();
      SystemRegistryEntryDbPersister persister = SystemRegistryEntryDbPersister.Default.getInstance();

      //Try to load the Ids from the attribute
      String distributorKeys = "";

      //Guard against bad loads
      try {
        // The cached entry holds a comma-separated list of distributor keys.
        distributorKeys = loader.loadByKey(proxyToolAttribute).getValue();
      }
      catch (KeyNotFoundException kfe)
      {
        //If there is nothing in the table, then we need to go and look
        WsClient cl = WsServiceManagerFactory.getInstance().getClientByName(clientVendor, clientProgram);
        if (cl!=null)
        {
          //Load distributors for Tool Definition XML
          List<String> distributorCodes = getDistributors(cl.getDescription());
          // An empty list is stored as "" so the next call finds the entry and skips parsing the
          // XML again.
          distributorKeys = (distributorCodes.isEmpty()) ? "" : StringUtil.join(distributorCodes, ",");

          //Hold on to the distributors so we don't have to go looking for them again
          persister.persist(new SystemRegistryEntry(proxyToolAttribute, distributorKeys));
        }
      }

      //Finally get the distributors
      String[] distributors = distributorKeys.split(",");

      //Now go through the allowed distributors for the proxy tool and see if this one we are going invoke is supported
      for (String distributor : distributors) {
        if (distributor.equals(distributorKey))
        {
          return true;
        }
      }
    }
    catch (Exception e)
    {
      // Any failure, including a failed persist, leaves the client treated as not valid.
      NautilusToolbox.logError("Error determining if proxy tool call is valid for distributor", e);
    }

    return false;
  }

  /**
   * Structure to hold the list of users for the distributions by course
   *
   */
  private static class DistributionPacket
  {
    public HashSet<Id> userIds;
    public SimpleMessage message;
    public NotificationDistributionInfo distributionInfo;

    public DistributionPacket(NotificationDistributionInfo distributionInfo, SimpleMessage message, HashSet<Id> userIds)
    {
      this.userIds = userIds;
      this.distributionInfo = distributionInfo;
      this.message = message;
    }
  }

  /**
   * Build the attribute key from the proxy tool
   *
   * @param clientVendor
   * @param clientProgram
   * @return
   */
  private static String buildProxyToolAttribute(String clientVendor, String clientProgram)
  {
    return clientVendor + "::" + clientProgram;
  }

  private List<String> getDistributors(String proxyToolDefXml)
  {
    try
    {
      InputSource is = new InputSource(new StringReader(proxyToolDefXml));
      Document doc = NonValidatingDOMParser.doParse(is);

      //get root element
      Element rootElem = doc.getDocumentElement();
      // Two root spellings are accepted; any other root returns null here, unlike the empty list
      // returned on a parse failure.
      if (rootElem == null || rootElem.getNodeName() == null || (!rootElem.getNodeName().equals("tool-profile") && !rootElem.getNodeName().equals("tool_profile")))
        return null;
      //retrieve Nautilus info element from the WS XML definition
      Element nautilusInfoElement = XmlUtil.getFirstNamedElement(rootElem, NAUTILUS_INFO_ELEMENT);

      //get list of distributors from the XML definition
      NodeList distributorNodes = nautilusInfoElement.getElementsByTagName(DISTRIBUTORS_ELEMENT);
      ArrayList<String> distributorCodes = new ArrayList<String>();
      for (int i = 0; i < distributorNodes.getLength(); i++)
      {
        // An empty distributor element adds null to the list.
        distributorCodes.add(getNodeValue((Element)distributorNodes.item(i)));
      }

      return distributorCodes;
    }
    catch(Exception sax)
    {
      NautilusToolbox.logError("Could not parse proxy tool's XML definition to retrieve supported distributors", sax);
    }

    return new ArrayList<String>();
  }

  private String getNodeValue(Element el)
  {
    Node n = el.getFirstChild();
    if (n!=null)
    {
      // Only the first child's value is read, so the text must be a single text node.
      return n.getNodeValue();
    }

    return null;
  }

  /**
   * Save the value for availability of distributor for user.
   * Default value is true.
   * @param distributorKey
   * @param userId
   * @param enable
   */
  protected static void setDistribAvailability(String distributorKey,
      Id userId, boolean enable)
  {
    DistributorSetting setting = null;

    try
    {
      setting = _distributorSettingDao.loadByDistributorAndUser(distributorKey, userId);
      // An existing row is updated in place so there is at most one setting per distributor and
      // user.
      setting.setEnabled(enable);
    }
    catch(KeyNotFoundException knfe)
    {
      setting = new DistributorSetting(distributorKey, userId, enable);
    }
    
    _distributorSettingDao.persist(setting);
  }

  /**
   * Look up stored value for distributor value; if not found, default to enabled.  See comments on setDistribAvailability.
   * @param distributorKey
   * @param userId
   * @return
   */
  protected static boolean isDistAvailable(String distributorKey, Id userId)
  {
    //Access the user's distributor setting
    DistributorSetting setting;
    
    try
    {
      setting = _distributorSettingDao.loadByDistributorAndUser(distributorKey, userId);
    }
    catch(KeyNotFoundException e)
    {
      // No stored setting means the distributor is available; users are opted in until they save a
      // setting.
      return true;
    }
    
    return setting.isEnabled();
  }
  
  /**
   * Retrieve the constext type for method setting for a course
   * @param courseId
   * @return
   */
  private ContextType getMethodSettingContextType(Id courseId)
  {
    ContextType contextType = null;

    try
    {
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      // Community-level courses use ORG settings; every other service level uses COURSE.
      contextType = (course.getServiceLevelType() == ServiceLevel.COMMUNITY) ? ContextType.ORG : ContextType.COURSE ;
    }
    catch (PersistenceException e)
    {
      //this should never happen
      throw new DistributionException("Error getting the context for course: " + courseId.toExternalString(), e);
    }

    return contextType;
  }

  /**
   * Update the status of a notification set of users. Called within postReadyNotifications method.
   *
   * @param notificationId
   *          notification Id
   * @param userIds
   *          a set of users to which notifications were sent
   * @param status
   *          new notification status
   */
  private void updateNotifiedUserStatus(Id notificationId, Set<Id> userIds, Status status)
  {
    // A null or empty set skips the update entirely.
    if(CollectionUtils.isNotEmpty(userIds)) {
      
      try
      {
        // Failures are logged and not rethrown, so one failed status update does not stop the
        // others in the final loop.
        _notificationStoreManager.updateStatus(notificationId, userIds, status, true);
      }
      catch (Throwable e)
      {
        //Know not to eat Thread Death
        ExceptionUtil.checkForThreadDeath(e);
        
        logError("Failed in calling update recipient status query with status: " + status + ", and user ids: " + userIds, e);
      }
    }
  }

  /**
   * Returns the transformed message based on sourceType, eventType, and distributionKey if necessary (e.g. for
   * Dashboard) and populated with the appropriate item data
   *
   * @param sourceTypeMessageMap
   * @param notificationData
   * @param distributorKey
   * @return
   */
  private SimpleMessage getDistributionMessage(Map<String, Map<String,Map<String,SimpleMessage>>> sourceTypeMessageMap,
      NotificationDistributionInfo notificationData, String distributorKey)
  {
    SimpleMessage message = null;
    Map<String,Map<String,SimpleMessage>> methodMap = sourceTypeMessageMap.get(notificationData.getSourceType());
    if (methodMap != null && methodMap.size() > 0)
    {
      Map<String,SimpleMessage> eventMap = methodMap.get(distributorKey);
      if (eventMap != null && eventMap.size() > 0)
      {
        message = eventMap.get(notificationData.getEventType());
      }
    }

    return message;
  }

  /**
   * Update the status of a user set of notifications. Called within postDigestEmail method.
   *
   * @param notificationIds
   *          a set of user notification ids
   * @param userId
   *          user Id
   * @param status
   *          new notification status
   */
  private void updateNotifiedRecipientStatus(Set<Id> notificationIds, Id userId, Status status) {
    // An unset or null user id, or no notifications, skips the update.
    if(notificationIds != null && notificationIds.size() > 0 && userId != null && userId.getIsSet()) {
      try {
        _notificationStoreManager.updateStatus(notificationIds, userId, status, true);
      } catch (Exception ex) {
        logError("Failed in calling update recipient status query with status: " + status + ", and notification ids: "
            + notificationIds, ex);
      }
    }
  }
}
