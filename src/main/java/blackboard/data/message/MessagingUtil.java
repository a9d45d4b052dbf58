package blackboard.data.message;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.LicenseComponent;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;

public class MessagingUtil {

  public static final String ALLOW_ATTS_KEY = "messaging_allow_attachments";
  public static final String ALLOW_FLDRS_KEY = "messaging_allow_folders";

  public static final LicenseComponent LICENSE_COMPONENT = LicenseComponent.ENTERPRISE_PLATFORM;
  public static final String LICENSE_KEY = LICENSE_COMPONENT.getId();

  private static final String MESSAGE_TOOL_URL = "/webapps/blackboard/messaging/course/folderList.jsp";
  private static final String MESSAGE_LIST_URL = "/webapps/blackboard/messaging/course/messageList.jsp";
  private static final String MESSAGE_DETAIL_URL = "/webapps/blackboard/messaging/course/messageDetail.jsp";
  private static final Pattern SESSION_ANON_MATHML_LINK_PATTERN = Pattern
      .compile("@X@EmbeddedFile.requestUrlStub@X@sessions/(.*?)/anonymous/wiris/");

  //get request parameter, or an empty string when there is no such parameter in request
  public static String getSafeRequestParam(ServletRequest req, String paramName) {
    String val = req.getParameter(paramName);
    if(null == val)
      val = "";
    return val;
  }

  public static List<String> getCheckedItemIds(ServletRequest request) {
    List<String> l = new ArrayList<String>();
    Enumeration<String> params = request.getParameterNames();
    while (params.hasMoreElements()) {
      String param = params.nextElement();
      if (param.startsWith("check_")) {
        // Strips the 6-character "check_" prefix, so a parameter named "check_123" yields "123".
        // Only parameter names are read; their values are ignored, and the order follows the
        // request's parameter enumeration.
        String id = param.substring(6);
        l.add(id);
      }
    }
    return l;
  }

  /**
   * Moving is allowed only if there is at least one personal folder other than the current
   * folder
   */
  public static boolean isMoveAllowed(MessageFolder currentFolder) throws MessageLoadingException {
    MessageBox box = currentFolder.getMessageBox();
    List<MessageFolder> personalFolders = box.getPersonalFolderList();
    // Removes the current folder from the returned list, so moving is allowed only when some other
    // personal folder remains. An empty list or one holding only the current folder gives false.
    personalFolders.remove(currentFolder);
    if(0 == personalFolders.size())
      return false;
    else
      return true;
  }

  /**
   * Checks the message body formatted text for embedded MathML links and corrects them if
   * the links were incorrectly created with the anonymous session ID.
   *
   * @param body the message body to check
   * @return the formatted text
   */
  public static FormattedText correctSessionIdInEmbeddedMathmlLinks(FormattedText body) {
    // Both markers must be present before any rewrite; otherwise the same body instance is
    // returned unchanged. A null or empty body also takes the unchanged path.
    if (!StringUtil.isEmpty(body) && body.getText().contains("/anonymous/wiris/")
        && body.getText().contains("@X@EmbeddedFile.requestUrlStub@X@")) {
      // The replacement uses the MD5 form of the current request's session id, so this needs an
      // active context with a session.
      String sessionId = ContextManagerFactory.getInstance().getContext().getSession()
          .getBbSessionIdMd5();
      // The reluctant (.*?) matches only up to the first "/anonymous/wiris/" after each stub, so
      // every embedded link is rewritten separately, whatever segment it held before.
      String text = SESSION_ANON_MATHML_LINK_PATTERN.matcher(body.getText())
          .replaceAll("@X@EmbeddedFile.requestUrlStub@X@sessions/" + sessionId + "/anonymous/wiris/");
      // A new FormattedText keeps the original type; only the text changes.
      return new FormattedText(text, body.getType());
    } else {
      return body;
    }
  }

  /**
   * Get a formated string representing users in a list.
   * Strings are formated like so: first name last name; first name last name; etc.
   *
   * @param users
   * @param delimiter - used between names of users
   * @return String
   */
  public static String getUsersString(List<User> users, String delimiter) {
    return getUsersString(users, -1, delimiter);
  }

  //default to "; " delimiter
  public static String getUsersString(List<User> users) {
    return getUsersString(users, -1, "; ");
  }

  public static String getUsersString(List<User> users, int maxLen, String delimiter) {
    return getUsersString(users, maxLen, false, delimiter);
  }

  public static String getReversedUsersString(List<User> users, int maxLen, String delimiter) {
    return getUsersString(users, maxLen, true, delimiter);
  }

  /**
   * Get a String of semicolon delimited list of user names.
   */
  public static String getUserNamesString(Collection<User> users) {
    return getUserNamesString(users, ";");
  }

  /*
   * Get a String delimited list of user names.
   */
  public static String getUserNamesString(Collection<User> users, String delimiter) {

    // A null collection yields an empty string. A non-empty collection always leaves a trailing
    // delimiter, for example users "a" and "b" give "a;b;".
    if(null == users)
      return "";

    String username = null;
    StringBuilder buffer = new StringBuilder();

    for (User user : users) {
      username = user.getUserName();
      buffer.append(username);
      buffer.append(delimiter);
    }

    return buffer.toString();
  }

  /**
   * Get a String of semicolon delimited list of user names.
   */
  public static String getUserNamesStringFromUserNameCollection(Collection<String> userNames) {
    return getUserNamesStringFromUserNameCollection(userNames, ";");
  }

  /**
   * Get a String delimited list of user names.
   */
  public static String getUserNamesStringFromUserNameCollection(Collection<String> userNames, String delimiter) {

    // Same trailing-delimiter rule as getUserNamesString: names "a" and "b" give "a;b;", and null
    // gives "".
    if(null == userNames)
      return "";

    StringBuilder buffer = new StringBuilder();

    for (String userName : userNames) {
      buffer.append(userName);
      buffer.append(delimiter);
    }

    return buffer.toString();
  }

  public static String getFirstNameLastNameString(User user) {

    String strUser = "";

    // A null user yields an empty string rather than failing, so the list formatter can still join
    // around it.
    if(null != user) {
      BbLocale locale = getLocale();
      strUser = locale.formatName(user, BbLocale.Name.SHORT);
    }

    return strUser;
  }

  public static String getLastNameFirstNameString(User user) {

    String strUser = "";

    if(null != user) {
      BbLocale locale = getLocale();
      strUser = locale.formatName(user, BbLocale.Name.SHORT_SURNAME);
    }

    return strUser;
  }

  public static List<String> getUserNameListFromString(String userNamesString,
      String delimiter) {
    // StringTokenizer treats each character of the delimiter as a separator and drops empty
    // tokens, so "a;;b" yields [a, b]. A null input string is not guarded.
    StringTokenizer tokenizer = new StringTokenizer(userNamesString, delimiter);
    ArrayList<String> userNameList = new ArrayList<String>();
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (StringUtil.notEmpty(token)) {
        userNameList.add(token);
      }
    }
    return userNameList;
  }

  public static List<String> getUserNameListFromString(String userNamesString) {
    return getUserNameListFromString(userNamesString, ";");
  }

  public static List<User> getUserListFromString(String userNamesString) throws PersistenceException {
    return getUserListFromNames(getUserNameListFromString(userNamesString));
  }

  public static List<User> getUserListFromString(String userNamesString, String delimiter) throws PersistenceException {
    return getUserListFromNames(getUserNameListFromString(userNamesString, delimiter));
  }

  public static List<User> getUserListFromStringIds(String userNamesString, String delimiter) throws PersistenceException {
    return getUserListFromID(getUserNameListFromString(userNamesString, delimiter));
  }
  public static List<User> getUserListFromID(List<String> userIdString) throws PersistenceException {

    UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
    List<Id> userId = new ArrayList<Id>();

    // Each string is turned into a User-typed Id in order; an unparseable id fails here, before
    // any loading happens.
    for (int i = 0; i <= userIdString.size() - 1; i++) {
      userId.add(Id.toId(User.DATA_TYPE, userIdString.get(i)));
    }

    // The default loader is cast to UserDbLoaderEx for the bulk load, so it must implement that
    // interface or a ClassCastException is thrown.
    return ((UserDbLoaderEx)userDbLoader).loadUsersByIdList(userId);
  }
  public static List<User> getUserListFromNames(List<String> userNames) throws PersistenceException {

    UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
    return ((UserDbLoaderEx)userDbLoader).loadUsersList(userNames);
  }

  //just call same method on def locale

  public static String formatDate(Date aDate) {
    BbLocale locale = getLocale();
    return formatDate(aDate, locale);
  }

  public static String formatDate(Date aDate, BbLocale locale) {
    // A null date returns null rather than an empty string, so callers must handle null.
    if(null == aDate)
      return null;
    String strDate = locale.formatDateTime(aDate, BbLocale.Date.FULL, BbLocale.Time.SHORT);

    return strDate;
  }

  public static Date getDateFromStringOrLongString(String headerDate) {

    Date date = null;

    try {
      // The value is tried first as epoch milliseconds, for example "0" gives the epoch start.
      // Other text falls through to the deprecated Date(String) parser.
      long timestamp = Long.valueOf(headerDate).longValue();
      date = new Date(timestamp);

    } catch(NumberFormatException n) {
      //probably a string representation of date
      try {
        date = new Date(headerDate);
      } catch(Exception e) {
        // If the text cannot be parsed either, the current time is used, so this method never
        // returns null. A null header also ends up here, since Long.valueOf(null) throws
        // NumberFormatException and new Date(null) then fails.
        date = new Date();  //fall back to the current date
      }
    }
    return date;
  }

  public static boolean getSystemAllowsFolders() {
    return getSystemRegistrySetting(ALLOW_FLDRS_KEY);
  }

  public static boolean getSystemAllowsAttachments() {
    return getSystemRegistrySetting(ALLOW_ATTS_KEY);
  }

  public static void setSystemAllowsFolders(boolean isEnabled) {
    setSystemRegistrySetting(ALLOW_FLDRS_KEY, isEnabled);
  }

  public static void setSystemAllowsAttachments(boolean isEnabled) {
    setSystemRegistrySetting(ALLOW_ATTS_KEY, isEnabled);
  }

  private static boolean getSystemRegistrySetting(String key) {
    // An unset registry key reads as false, so folders and attachments are off until they are
    // explicitly enabled.
    return SystemRegistryUtil.getBoolean(key, false);
  }

  private static void setSystemRegistrySetting(String key, boolean isEnabled) {
    SystemRegistryUtil.setBoolean(key, isEnabled);
  }

  public static String getNavItem(ServletRequest request) {
    String nav = request.getParameter("nav");
    // Any value other than "messages_manager", including a missing parameter, falls back to
    // "messages".
    if(!"messages_manager".equals(nav))
      nav = "messages";
    return nav;
  }

  /**
   * Loads the message with the given id, absent if not found
   *
   * @param courseId
   * @param userId
   * @param messageId
   * @return Message with the given messageId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws MessageLoadingException
   */
  public static Optional<Message> loadMessageById(Id courseId, Id userId, String messageId)
      throws KeyNotFoundException, PersistenceException, MessageLoadingException {
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    User user = UserDbLoader.Default.getInstance().loadById(userId);
    return loadMessageById(course, user, messageId);
  }

  /**
   * Loads the message with the given id, absent if not found
   *
   * @param course
   * @param user
   * @param messageId
   * @return Message with the given messageId
   * @throws MessageLoadingException
   */
  public static Optional<Message> loadMessageById(Course course, User user, String messageId) throws MessageLoadingException {

    MessageBox mb = MessageBox.initMessageBox(user, course);

    Map<String, MessageFolder> folderMap = mb.getFolders();
    // Removing the inbox from the map returned by getFolders lets it be searched first and not a
    // second time. This relies on that map being modifiable.
    MessageFolder inbox = folderMap.remove(MessageBox.FolderType.Inbox.getDirectoryName());

    List<MessageFolder> folders = Lists.newArrayList();
    folders.add(inbox); // put the inbox first so we will likely only need to search one folder
    folders.addAll(folderMap.values());

    for (MessageFolder folder : folders) {
      // Each folder is queried with the requested id, and the search stops at the first folder
      // whose result holds that id.
      Map<String, Message> messageMap = Message.loadMessages(folder, messageId);
      Optional<Message> message = Optional.fromNullable(messageMap.get(messageId));

      if (message.isPresent()) {
        return message;
      }
    }

    // An unknown id, or a user with no matching message in any folder, gives absent rather than an
    // exception.
    return Optional.absent();
  }

  /**
   * Loads messages from the given folder.
   *
   * @param courseId
   * @param userId
   * @param folderType
   * @return Map<String, Message> , map of key=message_id, val=Message
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public static Map<String, Message> loadMessagesByFolderType(Id courseId, Id userId, MessageBox.FolderType folderType)
      throws KeyNotFoundException, PersistenceException, MessageLoadingException {
    // Passing -1 for every limit with ascending order asks for all messages and all recipients.
    return loadMessagesByFolderType(courseId, userId, folderType, -1,-1,-1,-1, false);
  }

  /**
   * Loads messages from the given folder.
   *
   * @param courseId
   * @param userId
   * @param folderType
   * @param numOfMsgsToReturn number of messages to return (used with orderDescending)
   * @param numOfToList - max number of to's to return
   * @param numOfCcList - max number of cc's to return
   * @param numOfBccList - max number of bcc's to return
   * @param orderDescending - loads the most recent messages up to the numOfMsgsToReturn
   * @return Map<String, Message> , map of key=message_id, val=Message
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public static Map<String, Message> loadMessagesByFolderType(Id courseId, Id userId, MessageBox.FolderType folderType,
            int numOfMsgsToReturn, int numOfToList, int numOfCcList, int numOfBccList, boolean orderDescending)
      throws KeyNotFoundException, PersistenceException, MessageLoadingException {
    return Message.loadMessages(getMessagesFolderByType(courseId, userId, folderType),
                numOfMsgsToReturn, numOfToList,numOfCcList,numOfBccList,orderDescending);
  }

  /**
   * Load the MessageFolder with the specified FolderType.
   *
   * @param courseId
   * @param userId
   * @param folderType
   * @return MessageFolder
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private static MessageFolder getMessagesFolderByType(Id courseId, Id userId, MessageBox.FolderType folderType)
      throws KeyNotFoundException, PersistenceException, MessageLoadingException {

    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    User user = UserDbLoader.Default.getInstance().loadById(userId);

    MessageBox mb = MessageBox.initMessageBox(user, course);

    MessageFolder folder = null;

    // Only Inbox and Sent are supported; any other folder type is reported as
    // KeyNotFoundException.
    switch (folderType) {
      case Inbox:
        folder = mb.getInboxFolder();
        break;

      case Sent:
        folder = mb.getSentFolder();
        break;

      default:
        throw new KeyNotFoundException("The specified folder type isn't supported!");
    }
    return folder;
  }

  /**
   * Loads all conversations for given userId and courseId
   * @param courseId
   * @param userId
   * @return Map<String, Conversation>
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws MessageLoadingException
   */
  public static Map<String, Conversation> loadConversations(Id courseId, Id userId)
      throws KeyNotFoundException, PersistenceException, MessageLoadingException, ValidationException {
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    User user = UserDbLoader.Default.getInstance().loadById(userId);
    return loadConversations(course, user);
  }

  /**
   * Loads all conversations for the given user and course
   * @param course
   * @param user
   * @return Map<String, Conversation>
   * @throws MessageLoadingException
   */
  public static Map<String, Conversation> loadConversations(Course course, User user) throws MessageLoadingException,
      ValidationException {
    MessageBox mb = MessageBox.initMessageBox(user, course);
    return mb.getConversations();
  }

  public static Optional<Conversation> loadConversationById(Course course, User user, String conversationId)
      throws MessageLoadingException, ValidationException {
    Conversation conversation = new Conversation(course, user, conversationId);
    // An empty conversation is reported as absent, so callers never receive an empty Conversation.
    // The Conversation constructor itself is never null, so fromNullable here always yields
    // present.
    if (!conversation.isEmpty()) {
      return Optional.fromNullable(conversation);
    } else {
      return Optional.absent();
    }
  }

  /**
   * Returns the URL for the message detail page
   *
   * @param messageId
   * @param folderName
   * @param navItem
   * @param courseId
   * @return the message detail URL
   */
  public static String getMessageDetailUrl(String messageId, String folderName, String navItem, Id courseId) {

    // The parameter keys come from QueryParam, apart from "course_id", so the target pages read
    // the same names. The same holds for the two URL builders below.
    Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(4);

    paramMap.put(QueryParam.NavItem.getKey(), navItem);
    paramMap.put("course_id", courseId.toExternalString());
    paramMap.put(QueryParam.MessageFolder.getKey(), folderName);
    paramMap.put(QueryParam.MessageId.getKey(), messageId);

    String queryParams = UrlUtil.getQueryString(paramMap);

    return UrlUtil.appendQueryParamStringToUrl(MESSAGE_DETAIL_URL, queryParams);
  }

  /**
   * Returns the URL for the message list page of the given folder
   *
   * @param folderName
   * @param navItem
   * @param courseId
   * @return the message list URL
   */
  public static String getMessageFolderUrl(String folderName, String navItem, Id courseId) {

    Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(3);

    paramMap.put(QueryParam.NavItem.getKey(), navItem);
    paramMap.put("course_id", courseId.toExternalString());
    paramMap.put(QueryParam.MessageFolder.getKey(), folderName);

    String queryParams = UrlUtil.getQueryString(paramMap);

    return UrlUtil.appendQueryParamStringToUrl(MESSAGE_LIST_URL, queryParams);
  }

  /**
   * Returns the URL for the folder list (Your Messages) page
   *
   * @param navItem
   * @param courseId
   * @return the folder list URL
   */
  public static String getMessageToolUrl(String navItem, Id courseId) {

    Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(2);

    paramMap.put(QueryParam.NavItem.getKey(), navItem);
    paramMap.put("course_id", courseId.toExternalString());

    String queryParams = UrlUtil.getQueryString(paramMap);

    return UrlUtil.appendQueryParamStringToUrl(MESSAGE_TOOL_URL, queryParams);
  }

  /**
   * Takes a list of users and returns a string; " ..." is appended if it reaches maxLen
   * @param maxLen - maximum length of string to form, -1 for no limit
   * @param isReversed - whether to format as Last Name First Name , or First Name Last Name
   * @return the formatted user names
   */
  private static String getUsersString(List<User> users, int maxLen, boolean isReversed, String delimiter) {

    StringBuilder buf = new StringBuilder();

    // A null or empty list gives an empty string.
    if(null != users && users.size() > 0) {
      boolean first = true;
      for (User user : users) {
        if (!first) {
          buf.append(delimiter);
        }

        if (isReversed) {
          buf.append(getLastNameFirstNameString(user));
        } else {
          buf.append(getFirstNameLastNameString(user));
        }

        // The check runs after each name is appended, so the cut can land inside a name. For
        // example, with maxLen 10 and names "Ann Lee" and "Bo Li" joined by "; ", the text "Ann
        // Lee; Bo Li" becomes "Ann Lee; B ...". Any value other than -1 acts as a limit; a
        // negative one other than -1 makes substring throw.
        if (-1 != maxLen && buf.length() >= maxLen) {
          return buf.toString().substring(0, maxLen) + " ...";
        }
        first = false;
      }
    }

    return buf.toString();
  }

  private static BbLocale getLocale() {
    return LocaleManagerFactory.getInstance().getLocale();
  }

  /**
   * These keys are the query parameter names shared by the URL builders; changing one changes the
   * URLs the messaging pages receive.
   */
  public enum QueryParam {

    NavItem("nav"),
    MessageFolder("folder"),
    MessageId("course_message_id");

    private String _paramKey;

    QueryParam(String paramKey) {
      _paramKey = paramKey;
    }

    public String getKey() {
      return _paramKey;
    }
  }
}
