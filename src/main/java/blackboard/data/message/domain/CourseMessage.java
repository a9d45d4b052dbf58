package blackboard.data.message.domain;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.message.ConversationUtil;
import blackboard.data.message.CourseMessageDataHolder;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.persistence.impl.relational.InboxAndSentFolderLookup;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessageAttachmentPersistence;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * {@link Table} that typically holds a {@link CourseMessage}
 */
@Table("course_msg")
public class CourseMessage extends AbstractIdentifiable {
    /**
     * Data type
     */
    public static final DataType DATA_TYPE = new DataType(CourseMessage.class);

    /**
     * The body of the message
     */
    @Column(value = "body", multiByte = true, lob = true)
    @UpdateUse(Use.None)
    private String _body;

    /**
     * Message subject
     */
    @Column(value = "subject", multiByte = true)
    @UpdateUse(Use.None)
    private String _subject;

    /**
     * The User who authored and sent the mesage
     */
    @Column(value = "sender_users_pk1")
    @UpdateUse(Use.None)
    @RefersTo(User.class)
    private Id _senderUserId;

    /**
     * The users who would "receive" the message
     */
    @Column(value = "receivers", multiByte = true, lob = true)
    @UpdateUse(Use.None)
    private String _receivers;

    /**
     * The {@link ConversationMetadata} id.  This is simply a grouping
     * mechanism for courseMessages (similar to a thread of emails).
     */
    @Column("conversation_pk1")
    @UpdateUse(Use.None)
    @RefersTo(ConversationMetadata.class)
    private Id _conversationMetadataId;

    /**
     * The date the message was sent
     */
    @Column(value = "sent_date")
    @UpdateUse(Use.None)
    private Calendar _sentDate;

    /**
     * Is the message system-generated or normally generated
     */
    @Column(value = "type")
    @UpdateUse(Use.None)
    private MessageType _type = MessageType.NORMAL;

    /**
     * The course ID associated with this message
     */
    @Column("crsmain_pk1")
    @UpdateUse(Use.None)
    @RefersTo(Course.class)
    private Id _courseId;

    /**
     * Has the participant (user) read the message.
     */
    private boolean _isRead;

    /**
     * Top level folder id
     */
    private Id _participantFolderId;

    /**
     * A list of receivers as User objects
     */
    private List<User> _receiversList;

    /**
     * Regex of the delimiters separating user names in the recipient strings
     */
    public static final String RECIPIENT_REGEX_DELIM = ";|/|\\\\";

    /**
     * The listed database values must stay in the same order as the enum constants below.
     */
    @EnumValueMapping(values =
    {
	"N",
	"S"
    })
    static public enum MessageType {
	NORMAL("Normal", "N"), SYSTEM("System", "S");

	private final String _name;
	private final String _dbValue;

	MessageType(String name, String dbValue) {
	    this._name = name;
	    this._dbValue = dbValue;
	}

	public String getName() {
	    return _name;
	}

	public String getDbValue() {
	    return _dbValue;
	}

    }

    public CourseMessage() {
    }

    /**
     * Constructor that fills in the values from an existing {@link Message}
     *
     * @param message
     */
    public CourseMessage(Message message) {
	// The persisted message must be a CourseMessageDataHolder with a body and a sender, or this
	// constructor throws.
	CourseMessageDataHolder dataHolder = message.getPersistedMessage();
	this._body = dataHolder.getBody().getText();
	this._type = (message.getType().equals(Message.MessageType.SYSTEM)) ? MessageType.SYSTEM : MessageType.NORMAL;
	this._subject = dataHolder.getSubject();
	this._senderUserId = dataHolder.getFrom().getId();
	initCreatedDate(dataHolder);
	this._isRead = message.getHasBeenRead();
	this._courseId = message.getBox().getCourse().getId();
	// A conversation id that does not parse to a valid primary key is dropped, leaving the message
	// without a conversation.
	if (StringUtil.notEmpty(message.getConversationId())) {
	    Id idObj = Id.toId(ConversationMetadata.DATA_TYPE, message.getConversationId());
	    if (Id.isValidPkId(idObj))
		this._conversationMetadataId = Id.toId(ConversationMetadata.DATA_TYPE, message.getConversationId());
	}
	// The box is set on the data holder before the receivers are built.
	dataHolder.setBox(message.getBox());

	initReceiversJSON(dataHolder);
    }

    /**
     * Initialize the JSON-format string containing the list of recipients for this {@link CourseMessage} by
     * generating a list of unique recipients.  Then put these recipient list in JSON format.
     * The JSON looks like this (assuming two users with Ids of 123 and 456):
     * <pre>
     *   {"to":["123","456"],"cc":[],"bcc":[]}
     * </pre>
     *
     * @param dataHolder
     */
    private void initReceiversJSON(CourseMessageDataHolder dataHolder) {
	// Names may be separated by ";", "/" or "\". A null list becomes empty. For example, "a;b/c"
	// gives a, b and c.
	String[] toList = dataHolder.getStrTo() != null ? dataHolder.getStrTo().split(RECIPIENT_REGEX_DELIM) : new String[0];
	String[] ccList = dataHolder.getStrCc() != null ? dataHolder.getStrCc().split(RECIPIENT_REGEX_DELIM) : new String[0];
	String[] bccList = dataHolder.getStrBcc() != null ? dataHolder.getStrBcc().split(RECIPIENT_REGEX_DELIM) : new String[0];

	// Get the unique user names (using a Set will guarantee this)
	Set<String> participants = new HashSet<String>();
	// The set removes duplicates only for the user lookup; the JSON lists below keep each name
	// once per occurrence.
	participants.addAll(Arrays.asList(toList));
	participants.addAll(Arrays.asList(ccList));
	participants.addAll(Arrays.asList(bccList));

	// Create the receivers list as well, while we're at it
	this._receiversList = new ArrayList<User>();

	// Look up the available users by user name
	Map<String, User> userNameToUserLookup = generateUserNameToUserLookup(participants);
	// Names with no available user are dropped silently, so _receiversList may be shorter than the
	// name lists.
	for (String participant : participants) {
	    User user = userNameToUserLookup.get(participant);
	    if (user != null) {
		this._receiversList.add(user);
	    }
	}

	// Construct the JSON object using the recipient IDs (not the user names).
	JSONObject jsonObj = new JSONObject();
	// Each list keeps its own order and duplicates, holding external user ids. Unknown or
	// unavailable names are left out.
	jsonObj.put("to", getListOfUserIdsAsJsonArray(userNameToUserLookup, toList));
	jsonObj.put("cc", getListOfUserIdsAsJsonArray(userNameToUserLookup, ccList));
	jsonObj.put("bcc", getListOfUserIdsAsJsonArray(userNameToUserLookup, bccList));

	// Set the JSON-format string as the recipients list
	this._receivers = jsonObj.toJSONString();
    }

    /**
     * Using a list of usernames, generate a list of unique {@link User} IDs that are part of a user name lookup.
     *
     * @param map        The map of user name to {@link User} object
     * @param userNames  The list of user names
     * @return  a {@link JSONArray} of User Ids
     */
    @SuppressWarnings("unchecked")
    private JSONArray getListOfUserIdsAsJsonArray(Map<String, User> map, String[] userNames) {
	JSONArray jsonArray = new JSONArray();

	for (String userName : userNames) {
	    // containsKey guards against names that were filtered out, so get never returns null here.
	    if (map.containsKey(userName))
		jsonArray.add(map.get(userName).getId().toExternalString());
	}

	return jsonArray;
    }

    /**
     * Generate a {@link Map} of User objects, with their usernames mapped to them.
     *
     * @param participants  A list of user names.
     * @return              A {@link Map} of users
     */
    private Map<String, User> generateUserNameToUserLookup(Set<String> participants) {
	Map<String, User> lookup = new HashMap<String, User>();

	try {
	    // Weed out all unavailable users.
	    List<User> users = UserDbLoaderEx.Default_2.getInstance().loadUsersList(new ArrayList<String>(participants));
	    for (User user : users) {
		if (user.getIsAvailable()) {
		    lookup.put(user.getUserName(), user);
		}
	    }
	} catch (Exception e) {
	    // A failed load is logged and gives an empty map, so the message is kept with no
	    // receivers.
	    LogServiceFactory.getInstance().logError("Failed to load users", e);
	}

	return lookup;
    }

    /**
     * Sets the sent date from the data holder's creation date, or the current time if there is none.
     *
     * @param dataHolder
     */
    private void initCreatedDate(CourseMessageDataHolder dataHolder) {
	Calendar cal = Calendar.getInstance();
	Date dateCreated = dataHolder.getDateCreated();
	if (dateCreated == null)
	    dateCreated = new Date();
	cal.setTime(dateCreated);
	this._sentDate = cal;
    }

    public String getBody() {
	return _body;
    }

    public void setBody(String body) {
	this._body = body;
    }

    public String getSubject() {
	return _subject;
    }

    public void setSubject(String subject) {
	this._subject = subject;
    }

    public Id getSenderUserId() {
	return _senderUserId;
    }

    public void setSenderUserId(Id senderUserId) {
	this._senderUserId = senderUserId;
    }

    public String getReceivers() {
	return _receivers;
    }

    public void setReceivers(String receivers) {
	this._receivers = receivers;
    }

    public Id getConversationMetadataId() {
	return _conversationMetadataId;
    }

    public void setConversationMetadataId(Id conversationMetadataId) {
	this._conversationMetadataId = conversationMetadataId;
    }

    public Calendar getSentDate() {
	return _sentDate;
    }

    public void setSentDate(Calendar sentDate) {
	this._sentDate = sentDate;
    }

    public MessageType getType() {
	return _type;
    }

    public void setType(MessageType type) {
	this._type = type;
    }

    public Id getCourseId() {
	return _courseId;
    }

    public void setCourseId(Id courseId) {
	this._courseId = courseId;
    }

    /**
     * The receivers string is passed through unchanged as the recipient names, so it still holds
     * JSON with user ids.
     */
    public CourseMessageDataHolder toDataHolder() {
	try {
	    CourseMessageDataHolder dataHolder = new CourseMessageDataHolder();
	    dataHolder.setBody(FormattedText.toFormattedText(this._body));
	    dataHolder.setStrRecipientNames(this._receivers);
	    // Throws if the sender id is null or unknown; every failure comes back as
	    // PersistenceRuntimeException.
	    dataHolder.setStrFrom(UserDbLoader.Default.getInstance().loadById(this._senderUserId).getUserName());
	    dataHolder.setDateCreated(new Date(this._sentDate.getTimeInMillis()));
	    dataHolder.setSubject(this._subject);

	    if (this._conversationMetadataId != null)
		dataHolder.setConversationId(this._conversationMetadataId.toExternalString());
	    dataHolder.setType(Message.MessageType.fromString(this._type.getName()));

	    return dataHolder;

	} catch (Exception e) {
	    throw new PersistenceRuntimeException(e);
	}
    }

    public static Message toMessage(MessageFolder folder, CourseMessage message) throws KeyNotFoundException, PersistenceException {
	return toMessage(folder.getMessageBox(), folder, message);
    }

    public static Message toMessage(MessageBox messageBox, MessageFolder folder, CourseMessage message) throws PersistenceException {
	// Passing -1 for every count loads all recipients, and attachments are loaded too.
	return toMessage(messageBox, folder, message, -1, -1, -1, true);
    }

    public static Message toMessage(MessageBox messageBox, MessageFolder folder, CourseMessage message, int numOfToList, int numOfCcList,
	    int numOfBccList, boolean isContainFileAttachments) throws PersistenceException {
	try {
	    // Without an explicit folder, the participant folder id picks sent or inbox. Any id other
	    // than the sent folder's means inbox.
	    CourseMessageFolder sentFolder = InboxAndSentFolderLookup.getSentFolder();
	    Message returnMessage = new Message(messageBox);
	    returnMessage.setId(message.getId());
	    if (folder != null) {
		returnMessage.setFolder(folder);
	    } else if (PkId.isValidPkId(message.getParticipantFolderId())) {
		MessageFolder messageFolder = (sentFolder.getId().equals(message.getParticipantFolderId())) ? messageBox.getSentFolder() : messageBox
			.getInboxFolder();
		returnMessage.setFolder(messageFolder);
	    }
	    returnMessage.getPersistedMessage().setBody(FormattedText.toFormattedText(message.getBody()));

	    try {
		if (Id.isValidPkId(message.getSenderUserId())) {
		    returnMessage.setFrom(UserDbLoader.Default.getInstance().loadById(message.getSenderUserId()));
		} else {
		    // A missing or invalid sender id shows as the unknown user instead of failing the
		    // conversion.
		    returnMessage.setFrom(ConversationUtil.getUnknownUser());
		}
	    } catch (KeyNotFoundException e) {
		returnMessage.setFrom(ConversationUtil.getUnknownUser());
	    }

	    JSONParser parser = new JSONParser();
	    // The receivers must be a JSON object holding "to", "cc" and "bcc" arrays; the totals
	    // below cast each key without checking.
	    JSONObject receiversJSON = (JSONObject) parser.parse(message.getReceivers());
	    // One lookup is shared across the three lists, so a user named in several lists is loaded
	    // once.
	    UserIdToUserLookup userLookup = new UserIdToUserLookup();
	    returnMessage.setToList(fromJSONObjectToUserList(userLookup, receiversJSON, "to", numOfToList));
	    // The totals count every stored id, including ids beyond the limit and users that failed
	    // to load. For example, 5 ids with a limit of 2 gives a list of 2 and a total of 5.
	    returnMessage.setTotalNumOfTo(((JSONArray) receiversJSON.get("to")).size());
	    returnMessage.setCcList(fromJSONObjectToUserList(userLookup, receiversJSON, "cc", numOfCcList));
	    returnMessage.setTotalNumOfCc(((JSONArray) receiversJSON.get("cc")).size());
	    returnMessage.setBccList(fromJSONObjectToUserList(userLookup, receiversJSON, "bcc", numOfBccList));
	    returnMessage.setTotalNumOfBcc(((JSONArray) receiversJSON.get("bcc")).size());
	    returnMessage.setSubject(message.getSubject());
	    returnMessage.setMessageId(message.getId().toExternalString());
	    returnMessage.setDateCreated(new Date(message.getSentDate().getTimeInMillis()));
	    returnMessage.setHasBeenRead(message.getHasBeenRead());
	    returnMessage.setType(message.getType().equals(CourseMessage.MessageType.NORMAL) ? Message.MessageType.NORMAL
		    : Message.MessageType.SYSTEM);

	    if (isContainFileAttachments) {
		MessageAttachment messageAttachment = new RelationalCourseMessageAttachmentPersistence().loadAttachment(returnMessage);
		if (messageAttachment != null) {
		    returnMessage.setAttachmentId(messageAttachment.getId());
		    returnMessage.setAttachment(messageAttachment);
		    returnMessage.setAttachmentName(messageAttachment.getAttachmentFileName());
		}
	    }

	    return returnMessage;
	} catch (Exception e) {
	    throw new PersistenceException(e);
	}
    }

    /**
     * Caches user lookups by id, so that each user is loaded only once.
     *
     */
    private static class UserIdToUserLookup {
	private Map<Id, User> _userLookup = new HashMap<Id, User>();

	public UserIdToUserLookup() {
	}

	public User lookup(Id userId) {
	    User user = null;

	    // A failed load is cached as null, so the same bad id is not queried again and is later
	    // left out of the lists.
	    if (!_userLookup.containsKey(userId)) {
		try {
		    user = UserDbLoader.Default.getInstance().loadById(userId);
		    _userLookup.put(userId, user);
		} catch (PersistenceException e) {
		    // Add the user anyway (set the userId to null, to represent "Unknown")
		    _userLookup.put(userId, null);
		}
	    } else {
		user = _userLookup.get(userId);
	    }

	    return user;
	}
    }

    private static List<User> fromJSONObjectToUserList(UserIdToUserLookup userLookup, JSONObject receiversJSON, String field, int maxUserCount)
	    throws PersistenceException {
	List<User> toUserList = new ArrayList<User>();

	if (receiversJSON.containsKey(field)) {
	    JSONArray receivers = (JSONArray) receiversJSON.get(field);
	    // A negative limit, or one above the array size, means take all. For example, with 3
	    // receivers, -1 gives 3 and 2 gives 2.
	    maxUserCount = ((maxUserCount < 0) || (maxUserCount > receivers.size())) ? receivers.size() : maxUserCount;

	    for (int i = 0; i < maxUserCount; i++) {
		String userIdStr = receivers.get(i).toString();
		User user = userLookup.lookup(Id.generateId(User.DATA_TYPE, userIdStr));
		if (user != null) {
		    toUserList.add(user);
		}
	    }
	}

	return toUserList;
    }

    /**
     * Getter for all Receiver users
     *
     * @return
     */
    public List<User> getReceiverUsers() {
	// Only messages built from a Message fill this list; otherwise the getter returns a new empty
	// list.
	return (this._receiversList == null) ? new ArrayList<User>() : this._receiversList;
    }

    /**
     * Setter
     *
     * @param isRead
     */
    public void setHasBeenRead(boolean isRead) {
	this._isRead = isRead;
    }

    /**
     * Getter
     *
     * @return
     */
    public boolean getHasBeenRead() {
	return this._isRead;
    }

    /**
     * Setter
     *
     * @param participantFolderId
     */
    public void setParticipantFolderId(Id participantFolderId) {
	this._participantFolderId = participantFolderId;
    }

    /**
     * Getter
     *
     * @return
     */
    public Id getParticipantFolderId() {
	return this._participantFolderId;
    }

    /**
     * Returns a new CourseMessage object created from given message
     *
     * @param message
     * @return
     */
    public static CourseMessage toCourseMessage(Message message) {
	// Unlike the constructor, this keeps raw user names in the receivers JSON and builds no
	// receiver user list.
	CourseMessage courseMessage = new CourseMessage();
	CourseMessageDataHolder dataHolder = message.getPersistedMessage();
	if (dataHolder.getBody() != null)
	    courseMessage.setBody((dataHolder.getBody().getText()));

	if (message.getType() != null) {
	    MessageType messageType = message.getType().equals(Message.MessageType.SYSTEM) ? MessageType.SYSTEM : MessageType.NORMAL;
	    courseMessage.setType(messageType);
	}
	courseMessage.setSubject(dataHolder.getSubject());
	if (dataHolder.getFrom() != null)
	    courseMessage.setSenderUserId(dataHolder.getFrom().getId());

	Calendar cal = Calendar.getInstance();
	// A null creation date leaves the current time in place here.
	if (dataHolder.getDateCreated() != null)
	    cal.setTime(dataHolder.getDateCreated());

	courseMessage.setSentDate(cal);
	courseMessage.setHasBeenRead(message.getHasBeenRead());

	if (message.getBox() != null && message.getBox().getCourse() != null)
	    courseMessage.setCourseId(message.getBox().getCourse().getId());

	if (StringUtil.notEmpty(message.getConversationId())) {
	    Id idObj = Id.toId(ConversationMetadata.DATA_TYPE, message.getConversationId());
	    if (Id.isValidPkId(idObj))
		courseMessage.setConversationMetadataId(Id.toId(ConversationMetadata.DATA_TYPE, message.getConversationId()));
	}

	// Empty entries from the split, such as the one before a leading delimiter, are stored as-is.
	String[] toList = dataHolder.getStrTo() != null ? dataHolder.getStrTo().split(RECIPIENT_REGEX_DELIM) : new String[0];
	String[] ccList = dataHolder.getStrCc() != null ? dataHolder.getStrCc().split(RECIPIENT_REGEX_DELIM) : new String[0];
	String[] bccList = dataHolder.getStrBcc() != null ? dataHolder.getStrBcc().split(RECIPIENT_REGEX_DELIM) : new String[0];
	JSONObject jsonObj = new JSONObject();
	jsonObj.put("to", toJSONArray(toList));
	jsonObj.put("cc", toJSONArray(ccList));
	jsonObj.put("bcc", toJSONArray(bccList));
	String jsonReceivers = jsonObj.toJSONString();
	courseMessage.setReceivers(jsonReceivers);

	return courseMessage;
    }

    /**
     * Converts a String[] object into a JSONArray.
     *
     * @param toList
     * @return
     */
    @SuppressWarnings("unchecked")
    private static JSONArray toJSONArray(String[] toList) {
	JSONArray jsonArray = new JSONArray();

	if (toList != null && toList.length > 0) {
	    for (int i = 0; i < toList.length; i++) {
		jsonArray.add(toList[i]);
	    }
	}

	return jsonArray;
    }
}
