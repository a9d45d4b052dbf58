package blackboard.data.message.dao;

import blackboard.data.message.domain.ConversationMetadata;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.List;

/**
 * DAO for {@link ConversationMetadata} domain object.
 * 
 */
public class ConversationMetadataDAO extends SimpleDAO<ConversationMetadata>
{
  private static final String COURSE_ID = "courseId";
  private static final String USER_ID = "userId";
  private static final String CONVERSATION_ID = "conversationId";

  private ConversationMetadataDAO()
  {
    // The null second argument leaves the DAO on its default mapping for ConversationMetadata.
    super(ConversationMetadata.class, null);
  }
  
  public static ConversationMetadataDAO get()
  {
    // Each call builds a fresh instance; nothing here is cached or shared.
    return new ConversationMetadataDAO();
  }
  
  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }
  
  /**
   * Finds all conversations found in the course associated with the user provided.
   * 
   * @param courseId the associate course.
   * @param ownerUserId the owner of the conversations.
   * @return The list of conversations found.
   */
  public List<ConversationMetadata> loadConversationsByCourseAndUser(Id courseId, Id ownerUserId)
  {
    // Unlike the select and update queries above, this delete is loaded without an object map; it
    // only binds the conversation id.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "message/message/load.conversation.by.user.and.course", getMap());
    // The course message map is added because the named query joins conversations to course
    // messages to find those in the course.
    query.addMap(CourseMessageDAO.get().getMap());
    query.setValue(USER_ID, ownerUserId);
    query.setValue(COURSE_ID, courseId);
    return getDAOSupport().loadList(query);
  }

  /**
   * Marks the conversation provided as a broadcast.
   * 
   * @param conversationId the id the conversation.
   */
  public void setConversationToBroadcast(Id conversationId)
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance()
      .loadModify("message/message/update.conversation.to.broadcast", getMap());
    query.setValue(CONVERSATION_ID, conversationId);
    getDAOSupport().execute(query);
  }

  /**
   * Deletes the conversation provided if it has no messages.
   * 
   * @param conversationId the id the conversation.
   */
  public void deleteConversationIfHasNoMessages(Id conversationId)
  {
    // The delete is conditional in the query itself, so calling it on a conversation that still
    // has messages leaves it in place.
    ExternalModificationQuery query = ExternalQueryFactory.getInstance()
      .loadModify("message/message/delete.conversation.no.messages");
    query.setValue(CONVERSATION_ID, conversationId);
    getDAOSupport().execute(query);
  }
  
  public List<ConversationMetadata> loadAllConversationsByCourseId(Id courseId)
  {
    // Selects by mapped property name, not column name; an unknown course yields an empty list.
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    return getDAOSupport().loadList(q);
  }
  
}
