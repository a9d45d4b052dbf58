package blackboard.data.message.dao;

import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.Calendar;
import java.util.List;

/**
 * DAO for {@link CourseMessage} domain objects.  
 * 
 */
public class CourseMessageDAO extends SimpleDAO<CourseMessage>
{

  public CourseMessage loadByUserIdAndByMessageId(Id userId, Id messageId)
    throws PersistenceException, KeyNotFoundException
  {
    // A null folder turns off the folder-specific where clause, so the message is matched by id
    // and user only.
    return loadByUserIdAndByMessageId(userId, messageId, null);
  }
  
  public CourseMessage loadByUserIdAndByMessageId(Id userId, Id messageId, MessageFolder messageFolder)
    throws PersistenceException, KeyNotFoundException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("message/message/message.load.by.id",
        getMap());
    // The participant map is added because each result row carries both the message and the user's
    // participant row, which the row transformer reads.
    query.addMap(CourseMessageParticipantDAO.get().getMap());
    query.setValue("id", messageId);
    query.setValue(USER_ID, userId);
    if(messageFolder != null)
    {
      // The variable must be set in both branches because the named query reads it to choose
      // whether to filter by folder.
      query.setVariable("includeFolderSpecificWhereClause", true);
      addFolderToQuery(messageFolder, query);
    }
    else
    {
      query.setVariable("includeFolderSpecificWhereClause", false);
    }
    query.setRowTransformer(new CourseMessageWithParticipantInfoRowTransformer());
    List<CourseMessage> result = getDAOSupport().loadList(query);
    // When several rows match, only the first is returned; none at all means a
    // KeyNotFoundException.
    if(!result.isEmpty())
    {
      return result.get(0);
    }
    throw new KeyNotFoundException("Not found: " + messageId);
  }

  
  @Override
  public CourseMessage loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    // Messages are only loaded together with a user's participant row, so a plain load by id is
    // refused.
    throw new UnsupportedOperationException("Not supported.");
  }
  
  @Override
  public void persist(CourseMessage message) throws PersistenceRuntimeException
  {
    // Only new messages may be persisted; a message that already has a stored id is rejected
    // rather than updated.
    if(!PersistUtil.willRequireInsert(message.getId()))
    {
      throw new UnsupportedOperationException("Course Messages cannot be updated. " + message.getId().toExternalString());
    }
    // A missing sent date defaults to the current time, so every stored message has one.
    if(message.getSentDate() == null)
    {
      message.setSentDate(Calendar.getInstance());
    }
    super.persist(message);
  }
  
  @Override
  public void update(CourseMessage message) throws PersistenceRuntimeException
  {
    throw new UnsupportedOperationException("Course Messages cannot be updated. " + message.getId().toExternalString());
  }

  
  @Override
  public List<CourseMessage> loadByIds(List<Id> ids) throws PersistenceRuntimeException
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public List<CourseMessage> loadAll() throws PersistenceRuntimeException
  {
    throw new UnsupportedOperationException("Not implemented");
  }



  /**
   * These names are parameters and variables referenced by the named queries; renaming one breaks
   * the binding.
   */
  private static final String CONVERSATION_METADATA_ID = "conversationMetadataId";
  private static final String COURSE_MESSAGE_ID = "courseMessageId";
  private static final String FOLDER_ID = "folderId";
  private static final String SYSTEM_LABEL = "systemLabel";
  private static final String IS_SYSTEM_FOLDER = "isSystemFolder";
  private static final String USER_ID = "userId";  
  private static final String COURSE_ID = "courseId";
  private static final String IS_ORDERING_BY_DESC = "isOrderingByDesc";

  /**
   * Defaulted constructor.
   */
  private CourseMessageDAO()
  {
    super(CourseMessage.class, null);
  }
  /**
   * Return new instance of this DAO
   * 
   * @return New instance.
   */
  public static CourseMessageDAO get()
  {
    return new CourseMessageDAO();
  }

  /**
   * Returns mapping information for CourseMessage objects.
   * 
   * @return Mapping information for CourseMessage objects.
   */
  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }
  
  /**
   * Loads all the {@link CourseMessage} objects associated to the {@link MessageFolder} provided.
   * 
   * The folder provided must have a valid {@link MessageBox} which must be associated to a user and a course.
   * 
   * @param folder the folder from which to load the messages.
   * @return The list of CourseMessages found in the folder provided.
   * @throws PersistenceException
   */
  public List<CourseMessage> loadMessages(MessageFolder folder)
      throws PersistenceException
  {
    // A maxResult of -1 means no limit, and false gives ascending order.
    return loadMessages(folder, -1, false);
  }

  /**
   * Loads all the {@link CourseMessage} objects associated to the {@link MessageFolder} provided.
   * 
   * The folder provided must have a valid {@link MessageBox} which must be associated to a user and a course.
   * 
   * @param folder the folder from which to load the messages.
   * @param maxResult the maximum number to load. Will load all if not positive
   * @param orderDescending whether to order descending. Descending if true, ascending if false
   * @return The list of CourseMessages found in the folder provided.
   * @throws PersistenceException
   */
  public List<CourseMessage> loadMessages(MessageFolder folder, int maxResult, boolean orderDescending)
      throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("message/message/load.messages.by.folder",
        getMap());
    query.addMap(CourseMessageParticipantDAO.get().getMap());
    // The descending flag is set only when true, so the ascending case relies on the variable
    // being absent.
    if(orderDescending)
    {
      query.setVariable(IS_ORDERING_BY_DESC, orderDescending);
    }
    // The folder's message box must have both a course and an owner, or this throws a
    // NullPointerException.
    query.setValue(COURSE_ID, folder.getMessageBox().getCourse().getId());
    query.setValue(USER_ID, folder.getMessageBox().getOwner().getId());
    // Zero or negative maxResult loads every message in the folder.
    if (maxResult > 0)
    {
      query.getHelper().setMaxResults(maxResult);
    }
    addFolderToQuery(folder, query);
    query.setRowTransformer(new CourseMessageWithParticipantInfoRowTransformer());
    List<CourseMessage> courseMessages = getDAOSupport().loadList(query);
    
    return courseMessages;
  }
  
  /**
   * Given a {@link MessageFolder} sets the user defined folder id or
   * system label of the folder provided in the query.
   * 
   * @param folder the folder to be used.
   * @param query the query where the information will be added.
   * @throws PersistenceException
   */
  private void addFolderToQuery(MessageFolder folder, ExternalSelectQuery query) throws PersistenceException {
    // System folders are matched by label and user folders by id, so only one of the two values is
    // bound.
    query.setVariable(IS_SYSTEM_FOLDER, folder.getIsSystemFolder());
    if (folder.getIsSystemFolder()) {
      // Any system folder type other than Inbox is treated as the sent folder.
      MessageBox.FolderType folderType = MessageBox.FolderType.getByDirectoryName(folder.getName());
      String systemLabel = null;
      if (folderType.equals(MessageBox.FolderType.Inbox)) {
        systemLabel = "message.inbox";
      } else {
        systemLabel = "message.sent";
      }
      query.setValue(SYSTEM_LABEL, new StringWrapper(systemLabel, false));
    } else {
      // For user folders the folder name holds the folder's id, which is turned into an Id here.
      query.setValue(FOLDER_ID, Id.generateId(CourseMessageFolder.DATA_TYPE, folder.getName()));
    }
  }
 
  public List<CourseMessage> loadConversationMessages(Id courseId, Id userId)
  {
  	return loadConversationMessages(courseId, userId, null);
  }
  
  /**
   * Loads all the messages associated in a conversation to a user within a certain course.
   * 
   * @param courseId the course associated to the conversation
   * @param userId the user associated to the conversation.
   * @param conversationId the conversation to restrict to; ignored if not a valid id.
   * @return The list of {@link CourseMessage} found.
   */
  public List<CourseMessage> loadConversationMessages(Id courseId, Id userId, Id conversationId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "message/message/load.conversation_messages.by.user.and.course", getMap());
    query.addMap(CourseMessageParticipantDAO.get().getMap());
    query.setValue(USER_ID, userId);
    query.setValue(COURSE_ID, courseId);
    // A null or invalid conversation id drops the conversation filter and returns every
    // conversation message for the user in the course.
    if (PkId.isValid(conversationId)) {
    	query.setVariable("isByConversationId", true);
    	query.setValue(CONVERSATION_METADATA_ID, conversationId);
    } else {
    	query.setVariable("isByConversationId", false);
    }
    query.setRowTransformer(new CourseMessageWithParticipantInfoRowTransformer());
    List<CourseMessage> courseMessages = getDAOSupport().loadList(query);
    
    return courseMessages;
  }
  
  /**
   * Moves a message from one folder to another one given its id.
   * 
   * @param messageId the id of the message to be moved.
   * @param currentFolderId the id of the current folder holding the message.
   * @param folderId the id of the folder where the message will be moved.
   * @param ownerUserId the owner of the folders.
   * @throws PersistenceException
   */
  public void updateFolderId(Id messageId, String currentFolderId, String folderId, Id ownerUserId) throws PersistenceException
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "message/message/move.message.to.another.folder", getMap());

    query.setValue(FOLDER_ID, Id.generateId(CourseMessageFolder.DATA_TYPE, folderId));
    query.setValue(COURSE_MESSAGE_ID, messageId);
    query.setValue(USER_ID, ownerUserId);
    // The current folder string is either a system directory name or a custom folder id; anything
    // not Custom is treated as a system folder.
    MessageBox.FolderType folderType = MessageBox.FolderType.getByDirectoryName(currentFolderId);
    boolean isSystemFolder = !MessageBox.FolderType.Custom.equals(folderType);
    // The current folder is bound through the participant DAO so the move only touches the
    // participant row in that folder.
    CourseMessageParticipantDAO.populateFolderQueryValues(query, isSystemFolder, currentFolderId);
    getDAOSupport().execute(query);
  }

  /**
   * Row transformer used for populating courseMessage's read status and participant folder.
   */
  private static class CourseMessageWithParticipantInfoRowTransformer implements RowTransformer
  {
    @Override
    public Object transformRow(List<Object> objects)
    {
      // Relies on query row order: index 0 is the message and index 1 is the participant, matching
      // the map order given to addMap.
      CourseMessage courseMessage = (CourseMessage) objects.get(0);
      CourseMessageParticipant participant = (CourseMessageParticipant) objects.get(1);
      // Read state and folder are per user, so they are copied from the participant row onto the
      // shared message.
      courseMessage.setHasBeenRead(participant.isRead());
      courseMessage.setParticipantFolderId(participant.getCourseMessageFolderId());
      return courseMessage;
    }
  }
  
  /**
   * Deletes the message provided if no {@link CourseMessageParticipant} is associated to it.
   * 
   * @param message the message to be deleted.
   */
  public void deleteMessageIfHasNoParticipants(Message message)
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance()
      .loadModify("message/message/delete.message.no.participants");
    // The no-participants check lives in the query; a message still held by anyone is kept.
    query.setValue(COURSE_MESSAGE_ID, message.getId());
    getDAOSupport().execute(query);
  }
  
  public List<CourseMessage> loadAllMessagesByCourseId(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere(COURSE_ID, courseId);
    // Results come back oldest first by sent date.
    q.addOrderBy("sentDate");
    return getDAOSupport().loadList(q);
  }
  
}
