package blackboard.platform.nautilus.service.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.datamanager.impl.DiscussionBoardUnreadCountsManagerImpl;
import blackboard.data.user.User;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.blog.impl.BlogUnreadCountsManagerImpl;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.DigestInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessageDigestTemplateRenderer;
import blackboard.platform.nautilus.internal.DistributionMessageFormatter;
import blackboard.platform.nautilus.internal.NotificationBatch;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.EmailSettingValue;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.ContextType;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.NonEventMethodSetting;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager.NotificationMethodEnabledInfo;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.Resolver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements NotificationBatch generation.
 */
public class NotificationBatchHelper
{

  private final InternalNotificationStoreManager _notificationStoreManager = InternalNotificationStoreManagerFactory.getInstance();

  private static final DbObjectMap NOTIFICATION_MAPPING = AnnotationMappingFactory.getMap(NotificationItem.class);
  
  private static final String RECIPIENT_USER_PK1 = "recipient_user_pk1";
  private static final String COURSE_NAME = "course_name";
  private static final String SERVICE_LEVEL = "service_level";
  private static final String COURSE_PK1 = "course_pk1";
  private static final String COURSE_ID = "course_id";
  private static final String GROUP_ID = "group_pk1";
  private static final String GROUP_NAME = "group_name";
  private static final String ITEM_COUNT = "item_count";
  private static final String USER_PK1 = "user_pk1";

  //LOC:Nautilus messages
  private static final String DIGEST_EMAIL_SUBJECT = "digest.email.subject";
  private static final String DIGEST_EMAIL_TO_FIELD = "digest.email.to.field";
  private static final String DIGEST_EMAIL_FIRST_LINE = "digest.email.generic.first.line";
  private static final String DIGEST_EMAIL_COURSE = "digest.email.course";
  private static final String DIGEST_EMAIL_UNREAD_MESSAGE = "digest.email.unread.message";
  private static final String DIGEST_EMAIL_EWS_RULE = "digest.email.ews.rule";
  private static final String DIGEST_EMAIL_EWS_PEOPLE_MEET_CRITERIA = "digest.email.ews.people.meet.criteria";
  private static final String EARLY_WARNING_SYSTEM = "early.warning.system";
  private static final String DISCUSSION_BOARD = "discussion.board";
  private static final String BLOGS = "blogs";
  private static final String JOURNALS = "journals";
  private static final String UNREAD_BLOG_POSTS = "unread.posts";
  private static final String UNREAD_JOURNAL_ENTRYS = "unread.entrys";
  private static final String BLITZ_EMAIL_SUBJECT = "blitz.email.subject";
  private static final String BLITZ_EMAIL_TO = "blitz.email.to";
  
  //Formatter strings
  private static final String HEADER = "<span class=\"header\">";
  private static final String HEADER_END = "</span>";
  private static final String SUB_HEADER = "<span class=\"sub-header\">";
  private static final String SUB_HEADER_END = "</span>";
  private static final String GROUP_HEADER = "<span class=\"group-header\">";
  private static final String GROUP_HEADER_END = "</span>";
  private static final String NEW_LINE = "<br/>";
  private static final String H_LINE = "<hr/>";
  private static final String BULLET = "<span class=\"bullet\">&middot;</span>";
  
  /**
   * Notification id to the set of recipient ids for createBatch. init clears it at the start of
   * each call.
   */
  private final Map<Id, Set<Id>> _notificationIdToUserIdMap = new HashMap<Id, Set<Id>>();
  private Map<String, Map<String, Map<String, SimpleMessage>>> _sourceTypeMessageMap;
  private UserDbLoader _userLoader;             // lazy init
  private final Map<Id, NotificationDistributionInfo> _notificationDistributionInfoMap = new HashMap<Id, NotificationDistributionInfo>();
  private Map<String, Map<String, SimpleMessage>> _digestMessageMap;
  
  /**
   * Recipient id to that recipient's digest messages. The digest path stores one entry per
   * recipient and replaces any earlier one; the blitz path appends one entry per row.
   */
  private final Map<Id, List<DigestInfo>> _notificationUserIdDigestInfo = new HashMap<Id, List<DigestInfo>>();
  /**
   * Recipient id to every notification id seen for them in the digest query, whether or not a
   * digest entry was written for it.
   */
  private final Map<Id, Set<Id>> _userIdToNotificationIdsMap = new HashMap<Id, Set<Id>>();;
  private Map<String, String> _sourceTypeLocalizedModuleNameMap;
  private InternalNotificationStoreManager _internalNotificationManager = null;
  private final StringBuffer _digestEmailMessage = new StringBuffer();     // The message is made up of many
                           //sections and needs to be appended to multiple times.
  private final DistributionMessageDigestTemplateRenderer _digestTemplateRenderer = new DistributionMessageDigestTemplateRenderer();
  /**
   * Recipient, course and source type of the last row that produced a digest entry. Headers and
   * section endings are written when the current row differs from these, so digest rows must
   * arrive grouped by recipient, then course, then source type.
   */
  private Id _previousRecipientUserId;
  private Id _previousCourseId;
  private String _previousSourceType;
  /**
   * Set from each digest row's course before the enabled-settings lookups. COMMUNITY courses map
   * to ORG and all others to COURSE.
   */
  private blackboard.platform.nautilus.internal.NotificationMethodSetting.ContextType _currentContextType;

  /**
   * Counts accepted recipient rows, not distinct users. A repeated notification and recipient pair
   * is counted again even though the set stores it once.
   */
  private int _recipientCount = 0;

  static
  {
    // These columns are removed from the static map once, at class load, so the fallback
    // unmarshaller in processNewRecord does not read them from the result set.
    NOTIFICATION_MAPPING.removeMapping("dtcreated");
    NOTIFICATION_MAPPING.removeMapping("data_pending_ind");
    NOTIFICATION_MAPPING.removeMapping("can_replace_ind");
    NOTIFICATION_MAPPING.removeMapping("important_ind");
  }

  /**
   * Creates a {@link NotificationBatch}.
   * 
   * @param query e-mail/portal intermediate query.
   * @param resultSet Current result set for e-mail/portal query.
   * @param queryIncludeMap true if the query includes a structure that can determine the entity name
   * @param maxRecipients max number of recipients in the batch
   * @return the batch, or null if no recipients were found
   * @throws SQLException
   * @throws PersistenceException
   */
  public NotificationBatch createBatch(Query query, ResultSet resultSet, boolean queryIncludeMap, Integer maxRecipients) throws SQLException, PersistenceException
  { 
    NotificationBatch notificationBatch = null;
    init();
    Map<Id, HashMap<Id, Boolean>> existingAncestors = new HashMap<Id, HashMap<Id, Boolean>>();
    
    // A null maxRecipients means there is no cap. The cap is checked against rows accepted so far,
    // so rows rejected by the ancestor check do not count toward it.
    while (resultSet.next() && (maxRecipients == null || _recipientCount < maxRecipients))
    {
      processNewRecord(query, resultSet, queryIncludeMap, existingAncestors);
    }
    NautilusToolbox.logInfo("Readying " + _recipientCount + " users for distribution.");
    // Null is returned when no row passed the ancestor check.
    if (_notificationIdToUserIdMap != null && _notificationIdToUserIdMap.size() > 0)
    {
      notificationBatch = new NotificationBatch(_notificationDistributionInfoMap, _notificationIdToUserIdMap);
    }
    
    return notificationBatch;
  }
  
  /**
   * Creates a {@link NotificationDigestBatch}.
   * 
   * @param query e-mail/portal intermediate query.
   * @param resultSet Current result set for e-mail digest query.
   * @return the digest batch, or null if there is nothing to send
   * @throws SQLException
   * @throws PersistenceException
   */
  public NotificationDigestBatch createDigestBatch(Query query, ResultSet resultSet) throws SQLException, PersistenceException
  { 
    
    NotificationDigestBatch notificationDigestBatch = null;   
    if ( _userLoader == null )
    {
      _userLoader = UserDbLoader.Default.getInstance();
    }
    if ( _internalNotificationManager == null)
    {
      _internalNotificationManager = InternalNotificationStoreManagerFactory.getInstance();
    }
    
    Map<Id, HashMap<Id, Boolean>> existingAncestors = new HashMap<Id, HashMap<Id, Boolean>>();
    
    // Rows are grouped by comparing each one with the previous accepted row. A failing row is
    // logged and skipped rather than ending the run.
    while (resultSet.next() )
    {
      processNewRecordForDigestMessage(query, resultSet, existingAncestors);
    }
    
    // We need to include the last item (if there is one)
    if (_previousRecipientUserId != null && _previousCourseId != null)
    {
      completePreviousMessage();
    }

    // Both maps must hold entries. The id map alone can be filled by rows whose recipients have no
    // digest email setting.
    if (_notificationUserIdDigestInfo != null && _notificationUserIdDigestInfo.size() > 0 &&
        _userIdToNotificationIdsMap != null && _userIdToNotificationIdsMap.size() > 0)
    {
      notificationDigestBatch = new NotificationDigestBatch(_notificationUserIdDigestInfo, _userIdToNotificationIdsMap);
    } 

    return notificationDigestBatch;
  }
  
  public NotificationDigestBatch createBlitzDigestBatch(ResultSet resultSet) throws SQLException, PersistenceException
  { 
    NotificationDigestBatch notificationDigestBatch = null;
    
    // Only the digest-info map is reset. Each row then adds one message, so a user with rows for
    // three courses gets three entries.
    _notificationUserIdDigestInfo.clear();
    
    if ( _userLoader == null )
    {
      _userLoader = UserDbLoader.Default.getInstance();
    }
    
    while (resultSet.next() )
    {
      processNewRecordForBlitzMessage(resultSet);
    }

    if (_notificationUserIdDigestInfo.size() > 0)
    {
      notificationDigestBatch = new NotificationDigestBatch(_notificationUserIdDigestInfo);
    } 

    return notificationDigestBatch;
  }
  
  private void processNewRecordForBlitzMessage(ResultSet rst)
  {
    try
    {
      Id recipientUserId = Id.generateId(User.DATA_TYPE, rst.getLong(USER_PK1));
      int itemCount = rst.getInt(ITEM_COUNT);
      Id courseId = Id.generateId(Course.DATA_TYPE, rst.getLong(COURSE_PK1));
      String courseName = rst.getString(COURSE_NAME);
      
      //
      // Message body
      //
      //get blitz course homepage url
      String host = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.fullhostname");
      String relativeUrl = NautilusUtils.getCourseHomeUrl(courseId);
      String courseUrl = UrlUtil.calculateFullUrl(relativeUrl, host);
      
      //get notification setting page
      String targetUrl = "/webapps/blackboard/execute/nautilus/notificationSettingsCaret?action=display";
      String notificationSettingUrl = UrlUtil.calculateFullUrl(FramesetUtil.getDefaultTabUrl(targetUrl), host);
      
      //
      // Subject line
      //
      String subject = BundleManagerFactory.getInstance().getBundle("nautilus_messages").getString(BLITZ_EMAIL_SUBJECT, courseName);
      
      // The third argument is only an opening anchor tag. No closing tag is added here.
      String message = BundleManagerFactory.getInstance().getBundle("nautilus_messages").getString("blitz.email.body", new String[]
          { String.valueOf(itemCount), "<a href=\"" + courseUrl + "\">" + courseName + "</a>", "<a href=\"" + notificationSettingUrl + "\">"});
      
      //
      // Mail to field
      //
      String to = getLocalizedString(BLITZ_EMAIL_TO);
      
      DigestInfo digestInfo = new DigestInfo(subject, message, to, courseId);
      
      List<DigestInfo> digestInfoList = _notificationUserIdDigestInfo.get(recipientUserId);
      if (digestInfoList == null)
      {
        digestInfoList = new ArrayList<DigestInfo>();
      }
      digestInfoList.add(digestInfo);
      _notificationUserIdDigestInfo.put(recipientUserId, digestInfoList);
    }
    catch (Exception e)
    {
      // Unlike the digest path, any failure here aborts the whole blitz batch.
      String msg = "Error in processing a ResultSet for creating NotificationDigestBatch";
      NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
      // don't continue creating digest info.
      throw new NotificationException(msg, e);
    }
  }
  
  private void init() throws PersistenceException
  {
    // Start each set of notifications with a new map
    _notificationIdToUserIdMap.clear();
    // Only the createBatch state is reset here. The digest fields are left as they are.
    _notificationDistributionInfoMap.clear();
    // Create the UserDbLoader only when it's needed
    if (_userLoader == null)
    {
      _userLoader = UserDbLoader.Default.getInstance();
    }
    if (_sourceTypeMessageMap != null)
    {
      _sourceTypeMessageMap.clear();
    }
    if (_internalNotificationManager == null)
    {
      _internalNotificationManager = InternalNotificationStoreManagerFactory.getInstance();
    }
  }
  
  private void processNewRecord(Query query, ResultSet rst, boolean queryIncludeMap, Map<Id, HashMap<Id, Boolean>> existingAncestors)
  {
    try
    {
      NotificationItem item;
      try
      {
        // With the query's own map, the unmarshaller comes from the query. Otherwise it is built
        // from NOTIFICATION_MAPPING, with the columns removed in the static block.
        if ( queryIncludeMap )
        {
          DbUnmarshaller um = ((ExternalSelectQuery)query).getUnmarshaller();
          item = (NotificationItem)um.unmarshall();
        }
        else
        {
          DbUnmarshaller um = ((ExternalSelectQuery)query).buildDbBbObjectMapUnmarshaller(NOTIFICATION_MAPPING);
          item = (NotificationItem)um.unmarshall();
        }

      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Error when processing the new NotificationItem. ", e);
        // Rethrown so the outer handler wraps it, which means one unreadable row aborts the whole
        // batch.
        throw e;
      }
      
      // Get the recipient user Id. 
      Id recipientId = Id.generateId(User.DATA_TYPE, rst.getLong(RECIPIENT_USER_PK1));
      // If the ancestors are available for the item, then proceed to add the item
      // to the appropriate batches.
      if (NotificationItemDAO.areAncestorsAvailable(item, recipientId, existingAncestors))
      {
        // Load the course properties
        String courseId = rst.getString(COURSE_ID);
        String courseName = rst.getString(COURSE_NAME);
        ServiceLevel courseServiceLevel = (ServiceLevel)CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.stringToEnum(rst.getString(SERVICE_LEVEL));
        // JDBC getLong returns 0 for a NULL column, so a row without a group still yields an id
        // built from 0.
        Id groupId = Id.generateId(Group.DATA_TYPE, rst.getLong(GROUP_ID));
        String groupName = rst.getString(GROUP_NAME);
        
        // Distribution info is built once per notification, from the first accepted row. Its group
        // and user id fields therefore come from that row's recipient only.
        if (!_notificationDistributionInfoMap.containsKey(item.getId()))
        {
          NotificationDistributionInfo notificationDistributionInfo = new NotificationDistributionInfo(item);
          notificationDistributionInfo.setCourseName(courseName);
          notificationDistributionInfo.setCourseIdentifier(courseId);
          notificationDistributionInfo.setOwner(getFormattedUserName(item.getOwnerUserId()));
          notificationDistributionInfo.setStartDate(formatDate(item.getStartDate()));
          notificationDistributionInfo.setEndDate(formatDate(item.getEndDate()));
          notificationDistributionInfo.setDueDate(formatDate(item.getDueDate()));
          notificationDistributionInfo.setGroupId(groupId);
          notificationDistributionInfo.setGroupName(groupName);
          notificationDistributionInfo.setUserId(recipientId);
          notificationDistributionInfo.setCourseServiceLevel(courseServiceLevel);
  
          _notificationDistributionInfoMap.put(item.getId(), notificationDistributionInfo);
        }
        
        addRecipient(item.getId(), recipientId);

        _recipientCount++;
      }
    }
    catch (Exception e)
    {
      String msg = "Error in processing a ResultSet for creating NotificationBatch";
      NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
      // don't continue creating batch info.
      throw new NotificationException(msg, e);
    }
  }

  /**
   * Loads the course on every call. A COMMUNITY service level maps to ORG and anything else to
   * COURSE.
   */
  private ContextType getMethodSettingContextType(Id courseId) throws PersistenceException
  {
     // Obtain the course.
     Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
     
     // Find the course's service level type.
     ServiceLevel serviceLevelType = course.getServiceLevelType();
     
     // Set the contextType as ORG if the course's service level type is COMMUNITY else COURSE.
      return serviceLevelType == ServiceLevel.COMMUNITY ? ContextType.ORG : ContextType.COURSE;
    
  }

   private void completeMessagePerPerson(Id courseId)
  {
    // Closes the paragraph opened by initDigestEmailMessage.
    endDigestEmailMessage();
    // The HTML buffer and the template renderer are filled side by side, so the feature flag can
    // choose either one here.
    String emailMessage;

    // If ultraNotifications is set to true, the email contains the new
    // flexible icon content.
    if (GeneralUtil.isDevelopmentFeatureEnabled("feature.ultraNotifications"))
      {
         emailMessage = _digestTemplateRenderer.renderCurrentMessage();
      }
      else
      {
         emailMessage = _digestEmailMessage.toString();
      }

    // The course id passed is the last course seen for this recipient, though the message may
    // cover several courses.
    DigestInfo digestInfo = new DigestInfo(getLocalizedString(DIGEST_EMAIL_SUBJECT), // subject
      emailMessage,// Message Body
      getLocalizedString(DIGEST_EMAIL_TO_FIELD), // email to
      courseId); //(Id optional) course or org Id
    
    // put replaces any list already stored for this recipient. A recipient whose rows are not
    // contiguous keeps only the message built from their last run of rows.
    _notificationUserIdDigestInfo.put(_previousRecipientUserId,
         Arrays.asList(new DigestInfo[]
          { digestInfo }));
  }

  /**
   * Adds the EWS and Discussion Board info, logging rather than propagating any failure there, then
   * completes the previous recipient's message for the previous course.
   */
  private void completePreviousMessage()
  {
    // A failure in the extra sections is only logged, so the recipient's message is still
    // completed.
    try
    {
      getEWSDiscussionBoardInfo();
    }
    catch (Exception e)
    {
      NautilusToolbox.logError(e.getMessage(), e);
    }
    completeMessagePerPerson(_previousCourseId);
  }
  
   private boolean isDigestEmailEnabled(String sourceType, String eventType)
   {
      
      // Checks the recipient and course that just finished, so it must run before the finally
      // block in processNewRecordForDigestMessage moves the markers. "EM" selects the email
      // method.
      NotificationMethodEnabledInfo enabledInfo = _internalNotificationManager.isNotificationMethodEnabledForCourseUser(sourceType,
            eventType, _currentContextType, "EM", _previousRecipientUserId, _previousCourseId);

      // First make sure notification settings allow Email for this course/org
      if (enabledInfo.enabled
            && enabledInfo.emailSettingValue == EmailSettingValue.DIGEST)
      {
         return true;
      }
      return false;
   }   

  private void getEWSDiscussionBoardInfo()
   {
      // Sections are appended in a fixed order: early warning, discussions, blogs, journals. Each
      // needs its own digest setting and is left out when it has nothing to report.
      String sourceType = NonEventMethodSetting.EWS.getSourceType();
      String eventType = NonEventMethodSetting.EWS.getEventType();

      // First make sure notification settings allow Email digest
      if (isDigestEmailEnabled(sourceType, eventType))
      {

         // Add EWS information if enabled
         String ewsInfo = getEWSInfo();
         if (ewsInfo != null)
         {
            _digestEmailMessage.append(ewsInfo);
         }
      }

      // check discussion board is available
      sourceType = NonEventMethodSetting.DISCUSSIONS.getSourceType();
      eventType = NonEventMethodSetting.DISCUSSIONS.getEventType();
      // First make sure notification settings allow Email digest
      if (isDigestEmailEnabled(sourceType, eventType))
      {

         // Add Discussion Board information if enabled
         String discussionBoardInfo = getDiscussionBoardInfo();
         if (discussionBoardInfo != null)
         {
            _digestEmailMessage.append(discussionBoardInfo);
         }
      }

      // check if blogs posts is enabled
      sourceType = NonEventMethodSetting.BLOGS.getSourceType();
      eventType = NonEventMethodSetting.BLOGS.getEventType();
      // First make sure notification settings allow Email digest
      if (isDigestEmailEnabled(sourceType, eventType))
      {

         // Add blog information if enabled
         String blogInfo = getBlogInfo();
         if (blogInfo != null)
         {
            _digestEmailMessage.append(blogInfo);
         }
      }

      // check journal posts is enabled
      sourceType = NonEventMethodSetting.JOURNALS.getSourceType();
      eventType = NonEventMethodSetting.JOURNALS.getEventType();
      // First make sure notification settings allow Email digest
      if (isDigestEmailEnabled(sourceType, eventType))
      {

         // Add journal information if enabled
         String journalInfo = getJournalInfo();
         if (journalInfo != null)
         {
            _digestEmailMessage.append(journalInfo);
         }
      }
   }


  private void processNewRecordForDigestMessage(Query query, ResultSet rst, Map<Id, HashMap<Id, Boolean>> existingAncestors)
  {
    Id currentRecipientUserId = null;
    Id currentCourseId = null;
    String currentSourceType = null;
    String currentSourceName = null;
    try
    {
      
      // Unlike createBatch, the digest path always uses the query's own unmarshaller.
      DbUnmarshaller um = ((ExternalSelectQuery)query).getUnmarshaller();
      NotificationItem item = (NotificationItem)um.unmarshall();
      
      // Get the recipient user Id. 
      Id recipientUserId = Id.generateId(User.DATA_TYPE, rst.getLong(RECIPIENT_USER_PK1));
      
      // If the ancestors are available for item, then proceed the item adding to the appropriate batches.
      if (NotificationItemDAO.areAncestorsAvailable(item, recipientUserId, existingAncestors))
      {
        // Get the course information from the select.
        String courseId = rst.getString(COURSE_ID);
        String courseName = rst.getString(COURSE_NAME);
        ServiceLevel courseServiceLevel = (ServiceLevel)CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.stringToEnum(rst.getString(SERVICE_LEVEL));
        
        //Get information for digest batch
        
        // Get the context type for the item's course
        _currentContextType = getMethodSettingContextType(item.getCourseId());
  
        NotificationMethodEnabledInfo enabledInfo = _internalNotificationManager.isNotificationMethodEnabledForCourseUser(item.getSourceType(),
                                                                                                                         item.getEventType(),
                                                                                                                         _currentContextType,
                                                                                                                         "EM",
                                                                                                                         recipientUserId,
                                                                                                                         item.getCourseId());
  
        // Recorded before the setting check, so items that are not sent by digest are still listed
        // for the user.
        addNotificatonId(item.getId(), recipientUserId);

        if (enabledInfo.enabled && enabledInfo.emailSettingValue == EmailSettingValue.DIGEST)
        {
          NotificationDistributionInfo notificationDistributionInfo = new NotificationDistributionInfo(item);
          notificationDistributionInfo.setCourseName(courseName);
          notificationDistributionInfo.setCourseIdentifier(courseId);
          notificationDistributionInfo.setCourseServiceLevel(courseServiceLevel);
          notificationDistributionInfo.setOwner(getFormattedUserName(item.getOwnerUserId()));
          notificationDistributionInfo.setStartDate(formatDate(item.getStartDate()));
          notificationDistributionInfo.setEndDate(formatDate(item.getEndDate()));
          notificationDistributionInfo.setDueDate(formatDate(item.getDueDate()));
          notificationDistributionInfo.setUserId(recipientUserId);
  
          // The resolver fills the digest template's placeholders with values from this
          // distribution info.
          Resolver resolver = DistributionMessageFormatter.getResolver(notificationDistributionInfo);
  
          SimpleMessage simpleMessage = getLocalizedDigestMessage(notificationDistributionInfo);
  
          // A source and event pair without a digest template produces no entry and leaves the
          // previous-row markers untouched.
          if (simpleMessage != null)
          {
            String messageBody = simpleMessage.getBody();
            messageBody = resolver.resolve(messageBody);
            String iconPath = simpleMessage.getIconPath();
  
            currentRecipientUserId = recipientUserId;
            currentCourseId = item.getCourseId();
            currentSourceType = item.getSourceType();
  
            // A new recipient first closes the previous recipient's message, then starts a fresh
            // one with the first course header.
            if (!currentRecipientUserId.equals(_previousRecipientUserId))
            {
              // Add the previous messages EWS and Discussion Board info since we 
              // finished looping through all of those entries.
              if (_previousRecipientUserId != null)
              {
                // Complete the previous recipient's message
                completePreviousMessage();
  
              }
              initDigestEmailMessage();
              // Add a separator line and course name header.
              _digestEmailMessage.append(H_LINE);
  
              _digestEmailMessage.append(SUB_HEADER + getLocalizedString(DIGEST_EMAIL_COURSE) + courseName + SUB_HEADER_END
                  + NEW_LINE);
            }
            if (!currentCourseId.equals(_previousCourseId))
            {
              // The recipient check keeps the course header from being written twice, since the
              // recipient-change branch has already written it. Only a course change within the
              // same recipient closes the previous course's extra sections here. An exception from
              // them ends this row before its bullet is appended, while the finally block still
              // moves the markers to it.
              if (_previousCourseId != null && currentRecipientUserId.equals(_previousRecipientUserId))
              {
                // Add the previous messages EWS and Discussion Board info since we 
                // finished looping through all of those entries.
                getEWSDiscussionBoardInfo();
              }
              if (_previousCourseId != null && currentRecipientUserId.equals(_previousRecipientUserId))
              {
                // Add a separator line and course name header.
                _digestEmailMessage.append(H_LINE);
  
                _digestEmailMessage.append(SUB_HEADER + getLocalizedString(DIGEST_EMAIL_COURSE) + courseName + SUB_HEADER_END
                    + NEW_LINE);
              }
  
            }
            // Module names are fetched once and reused. An empty map is fetched again at the next
            // group.
            if (!currentSourceType.equals(_previousSourceType) || (!currentRecipientUserId.equals(_previousRecipientUserId)))
            {
              // Get our localized module names if we do not have them
              if (_sourceTypeLocalizedModuleNameMap == null || _sourceTypeLocalizedModuleNameMap.size() == 0)
              {
                _sourceTypeLocalizedModuleNameMap = DiscoverableModuleFactory.Default.getDiscoverableModuleSourceTypeLocalizedModuleNameMap();
              }
              _digestEmailMessage.append(GROUP_HEADER + _sourceTypeLocalizedModuleNameMap.get(currentSourceType) + ":"
                  + GROUP_HEADER_END + NEW_LINE);
              // Stays null when the source type repeats, so the renderer gets a group name only
              // with the first entry of each group.
              currentSourceName = _sourceTypeLocalizedModuleNameMap.get(currentSourceType);
            }
            _digestEmailMessage.append(BULLET + messageBody + NEW_LINE);
            _digestTemplateRenderer.addDigestEntry(currentSourceName, messageBody, iconPath);
          }
        }
      }
    }
    catch (Exception e)
    {
      // Logged without rethrowing, so one failing row does not stop the digest batch.
      String msg = "Error in processing a ResultSet for creating NotificationDigestBatch";
      NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
    }
    finally
    {
      // Markers move only after a row has set all three values, so rows that were skipped or had
      // no template do not affect grouping.
      if (null != currentRecipientUserId && null != currentCourseId && null != currentSourceType)
      {
        _previousRecipientUserId = currentRecipientUserId;
        _previousCourseId = currentCourseId;
        _previousSourceType = currentSourceType;
      }
    } 
  }
  
  private String getEWSInfo()
  {
    List<EwsRuleDisplay> ewsItems = _notificationStoreManager.getNotificationRuleDisplayForEnrolledCourse(_previousRecipientUserId, _previousCourseId);
     StringBuilder ewsInfo = new StringBuilder();
      
    // Example: a rule named "Late work" with 3 warned people reads as a bullet, then the rule
    // label, then "Late work - 3 ", then the criteria text.
    if (ewsItems != null && ewsItems.size() != 0 )
    {
      ewsInfo.append(GROUP_HEADER + getLocalizedString(EARLY_WARNING_SYSTEM) + ":" + GROUP_HEADER_END + NEW_LINE);
      EwsRuleDisplay rule;
      for (EwsRuleDisplay tempRule : ewsItems)
      {
        rule = tempRule;
        
        // Format: Title: Rule Name - d people meet criteria.
        ewsInfo.append(BULLET + getLocalizedString(DIGEST_EMAIL_EWS_RULE) +
                          rule.getRuleName() + " - " + rule.getWarnedCount() + " " + getLocalizedString(DIGEST_EMAIL_EWS_PEOPLE_MEET_CRITERIA) + NEW_LINE);
      }
    }

    // If no new information leave the section empty which will leave out the header
  if (ewsInfo.length() != 0)
    {
    return ewsInfo.toString();
    }
    return null;
  }
  
  private String getDiscussionBoardInfo()
  {
    String discussionInfo = null;
    int unreadMessageCount = 0;
    try
    { 
      // A zero count returns null and omits the section. Any non-zero count is printed after the
      // label.
      unreadMessageCount = DiscussionBoardUnreadCountsManagerImpl.getDBTotalUnreadCountsForUserAndCourse(_previousRecipientUserId, _previousCourseId, "EM");
      if (unreadMessageCount != 0)
      {
         discussionInfo = GROUP_HEADER + getLocalizedString(DISCUSSION_BOARD) + ":" + GROUP_HEADER_END + NEW_LINE;
         discussionInfo = discussionInfo + BULLET + getLocalizedString(DIGEST_EMAIL_UNREAD_MESSAGE) + unreadMessageCount + NEW_LINE;
      }
      // If no new information leave the section empty 
      return discussionInfo;
    }
    catch (Exception e)
    {
      String msg = "Exception occured in DiscussionBoardUnreadCountsManagerImpl.getDBNotificationsForUser()";
      NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
      throw new NotificationException(msg, e);
    }
  }
  
  private String getBlogInfo()
  {
    String blogInfo = null;
    int unreadCount = 0;
    
    // Process Blog notifications if enabled
    try
    {
      // The boolean false selects blog posts. getJournalInfo makes the same call with true for
      // journal entries.
      unreadCount = BlogUnreadCountsManagerImpl.getInstance().getBlogUnreadPostsCountByUserAndCourse(_previousRecipientUserId, _previousCourseId, false, "EM", null);
    
      if (unreadCount != 0)
      {
        blogInfo = GROUP_HEADER + getLocalizedString(BLOGS) + ":" + GROUP_HEADER_END + NEW_LINE;
        blogInfo = blogInfo + BULLET + unreadCount + " " + getLocalizedString(UNREAD_BLOG_POSTS) + NEW_LINE;
      }
      // If no new information leave the section empty 
      return blogInfo;
    }
    catch (Exception e)
    {
      String msg = "Exception occured in BlogUnreadCountsManagerImpl.getBlogUnreadPostsCountByUserAndCourse()";
      NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
      throw new NotificationException(msg, e);
    }
  }
  
  private String getJournalInfo()
  {
    String journalInfo = null;
    int unreadCount = 0;
    
    // Process Journal notifications if enabled
    try
    {
      unreadCount = BlogUnreadCountsManagerImpl.getInstance().getBlogUnreadPostsCountByUserAndCourse(_previousRecipientUserId, _previousCourseId, true, "EM", null);
      if (unreadCount != 0)
      {
        journalInfo = GROUP_HEADER + getLocalizedString(JOURNALS) + ":" + GROUP_HEADER_END + NEW_LINE;
        journalInfo = journalInfo + BULLET + unreadCount + " " + getLocalizedString(UNREAD_JOURNAL_ENTRYS) + NEW_LINE;
      }
      // If no new information leave the section empty 
      return journalInfo;
    }
    catch (Exception e)
    {
      String msg = "Exception occured in BlogUnreadCountsManagerImpl.getBlogUnreadPostsCountByUserAndCourse()";
      NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
      throw new NotificationException(msg, e);
    }
  }
  
  private void addRecipient(Id notificationId, Id recipientId)
  {
    // Cache the user for this notification
    Set<Id> recipientIdsSet = _notificationIdToUserIdMap.get(notificationId);
    // A HashSet keeps each recipient once per notification.
    if (recipientIdsSet == null)
    {
      recipientIdsSet = new HashSet<Id>();
      _notificationIdToUserIdMap.put(notificationId, recipientIdsSet);
    }
    recipientIdsSet.add(recipientId);
  }
  
  private void addNotificatonId(Id notificationId, Id userId)
  {
    // Null or unset ids are ignored rather than stored.
    if ((notificationId != null) && (notificationId.getIsSet()) && (userId != null) && (userId.getIsSet()))
    {
      Set<Id> notificationIdsSet = _userIdToNotificationIdsMap.get(userId);
      if (notificationIdsSet == null)
      {
        notificationIdsSet = new HashSet<Id>();
        _userIdToNotificationIdsMap.put(userId, notificationIdsSet);
      }
      notificationIdsSet.add(notificationId);
    }
  }
  
  /*
   * Get the base name of the origin user name formatted (per the user's preference) using the Name.DEFAULT format. 
   */
  private String getFormattedUserName(Id userId)
  {
    // Starts empty, so a failed load or a missing user yields an empty name. Only a null id gives
    // the anonymous label.
    String userName = "";
    if (userId != null)
    {
      try
      {
        User user = _userLoader.loadById(userId);
        if (user != null)
        {
          userName = LocaleManagerFactory.getInstance().getLocale().formatName(user, BbLocale.Name.DEFAULT);
        }
      }
      catch (PersistenceException pe)
      {
        // Log the error and continue loading the rest of the information. We cannot
        // afford losing the notification batch when we do not obtain the formatte user name.
        NautilusToolbox.logError("Error in loading information for Owner target user with id: " + userId + ". ", pe);
      }
    }
    else
      // Anonymous owner user.
    {
      userName = getLocalizedString("anonymous.user.name");
    }
    return userName;
  }
  
  private SimpleMessage getLocalizedDigestMessage(NotificationDistributionInfo notificationData)
  {
    // Load the digest messages if they are missing or empty.
    if (_digestMessageMap == null || _digestMessageMap.size() == 0)
    {
      // We cache DiscoverableModuleFactory data for some minor performance improvement.
      _digestMessageMap = DiscoverableModuleFactory.Default.getDiscoverableModuleDigestMessageMap();
    }
    // The cache is refilled when empty, so an empty map from the factory is fetched again on every
    // call.
    SimpleMessage message = null;
    // Returns null unless both the source type and the event type are non-empty and a template
    // exists for that pair.
    if ( _digestMessageMap != null && notificationData != null
        && StringUtil.notEmpty(notificationData.getSourceType()) && StringUtil.notEmpty(notificationData.getEventType()))
    {
      Map<String, SimpleMessage> eventMap = _digestMessageMap.get(notificationData.getSourceType());
      if (eventMap != null && eventMap.size() > 0)
      {
        message = eventMap.get(notificationData.getEventType());
      }
    }
    return message;
  }

  /**
   * Format Date field.
   * @param date the date to format, may be null
   * @return the formatted date, or an empty string if the date is null
   */
  private String formatDate(Calendar date)
  {
    String dateValue = "";
    if (date != null)
    {
      // A null date gives an empty string. Otherwise the date uses FULL style and the time uses
      // LONG style of the current locale.
      dateValue = LocaleManagerFactory.getInstance().getLocale().formatDateTime(date.getTime(), BbLocale.Date.FULL, BbLocale.Time.LONG);
    }

    return dateValue;
  }
  
  /**
   * Retrieves the string based on the given id from the message bundle.
   * 
   * @param msgKey The message bundle key.
   * @return The localized string.
   */
  private String getLocalizedString(String msgKey)
  {
    return BundleManagerFactory.getInstance().getBundle("nautilus_messages").getString(msgKey);
  }
  
  /**
   * Initialize the string buffer used to create the notification message.
   * 
   * This is called at the beginning of each user.
   */
  private void initDigestEmailMessage()
  {
    // Clears both outputs so nothing from the previous recipient carries over.
    _digestEmailMessage.delete(0, _digestEmailMessage.length());
    _digestTemplateRenderer.startNewMessage();

    // Four-digit year, two-digit month and two-digit day, separated by slashes, in the JVM default
    // time zone.
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    Date date = new Date();

    _digestEmailMessage.append("<style type=\"text/css\">");
    // The HTML comment markers hide the CSS text from mail clients that do not read style blocks.
    _digestEmailMessage.append("<!--");
    _digestEmailMessage.append(".header {font-size: 21px; font-weight:bold;}");
    _digestEmailMessage.append(".sub-header {font-size: 19px; font-weight:bold;}");
    _digestEmailMessage.append(".group-header {text-decoration:underline}");
    _digestEmailMessage.append(".bullet {font-weight:bold; padding-right:8px;}");
    _digestEmailMessage.append("p{ font-family:Verdana, Arial, Helvetica, sans-serif; font-size:13px;}");
    _digestEmailMessage.append("-->");
    _digestEmailMessage.append("</style>");

    // Left open until endDigestEmailMessage, so every start must be followed by
    // completeMessagePerPerson.
    _digestEmailMessage.append("<p>");
    _digestEmailMessage.append(HEADER + getLocalizedString(DIGEST_EMAIL_FIRST_LINE) + " " + dateFormat.format(date) + HEADER_END + NEW_LINE);
  }
  
  private void endDigestEmailMessage()
  {
    _digestEmailMessage.append("</p>");
  }
}
