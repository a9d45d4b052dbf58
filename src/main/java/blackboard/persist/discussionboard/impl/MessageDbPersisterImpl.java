/*
 * Writes discussion messages to the database. It covers full saves through MessageDbMap, narrow
 * updates of lifecycle, thread lock and hit count, deletes by message or by forum, course-wide
 * author and flag updates through externally defined queries, and bulk removal of messages whose
 * lifecycle is ARCHIVED. Methods that come in pairs forward from the form without a Connection to
 * the one with it, passing null. Only persist and the delete paths call SecurityUtil. The status,
 * hit count, external-query and archive methods run without a permission check. Small private
 * query classes hold the SQL or stored procedure name and bind each parameter.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class MessageDbPersisterImpl extends NewBaseDbPersister<Message> implements MessageDbPersister
{

  /**
   * Separate save and delete permissions, each checked at the top of the matching operation.
   */
  private final PersistPermission _persistPermission = new PersistPermission("Message", "persist");
  private final PersistPermission _deletePermission = new PersistPermission("Message", "delete");

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }
  
  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#persist(blackboard.data.discussionboard.Message)
   */
  @Override
  public void persist(Message target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#persist(blackboard.data.discussionboard.Message, java.sql.Connection)
   */
  @Override
  public void persist(Message target, Connection con) throws ValidationException, PersistenceException
  {
    SecurityUtil.checkPermission(_persistPermission);
    super.doPersist(MessageDbMap.MAP, target, con);
  }

  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#saveMessageLifeCycleAndThreadLock(blackboard.data.discussionboard.Message)
   */
  @Override
  public void saveMessageLifeCycleAndThreadLock(Message msg) throws PersistenceException
  {
    saveMessageLifeCycleAndThreadLock(msg, null);
  }
  
  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#saveMessageLifeCycleAndThreadLock(blackboard.data.discussionboard.Message, java.sql.Connection)
   */
  @Override
  public void saveMessageLifeCycleAndThreadLock(Message msg, Connection con) throws PersistenceException
  {
    // The stored procedure receives the lock flag as a character, so true becomes 'Y' and false
    // becomes 'N'.
    char thread_locked = msg.getIsThreadLocked() ? 'Y':'N';
    // Only the id, the lifecycle name and the lock flag are sent, so other fields changed on msg
    // are not saved here. getLifecycle() must not be null, because its name is read directly.
    UpdateMessageStatusQuery query = new UpdateMessageStatusQuery(msg.getId(), msg.getLifecycle().getName(), thread_locked);
    runQuery(query, con);
  }

  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#saveMessageHitCount(blackboard.data.discussionboard.Message)
   */
  @Override
  public void saveMessageHitCount(Message msg) throws PersistenceException
  {
    saveMessageHitCount(msg, null);
  }
  
  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#saveMessageHitCount(blackboard.data.discussionboard.Message, java.sql.Connection)
   */
  @Override
  public void saveMessageHitCount(Message msg, Connection con) throws PersistenceException
  {
    try
    {
      // The id and hit count are copied out of msg when the query is built, so later changes to
      // msg do not affect this write.
      Query query = new UpdateMessageHitCountQuery(msg);
      // Runs through the persistence manager directly rather than through the base runQuery used
      // by the other writes.
      _pm.runDbQuery(query, con);
    }
    catch(Exception e)
    {
      // Only persistence errors are passed on; anything else is just logged
      LogServiceFactory.getInstance().logDebug("Error occurred while updating hit count for message id: " + msg.getId(), e);
      // Logging happens before the type test, so persistence errors are logged at debug level as
      // well as rethrown.
      if (e instanceof PersistenceException)
        throw (PersistenceException)e;
    }
  }

  /**
   * @deprecated Use deleteById(Id,Id) instead
   */
  @Override
  @Deprecated
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // The deprecated forms load the course id first so the course map cache can still be
    // invalidated. This costs one extra database read per delete.
    Id courseId = MessageDbLoader.Default.getInstance().getCourseId(id);
    deleteById(id, courseId, null);
  }
  
  /**
   * @deprecated Use deleteById(Id,Id,Connection) instead
   */
  @Override
  @Deprecated
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    Id courseId = MessageDbLoader.Default.getInstance().getCourseId(id);
    deleteById(id, courseId, con);
  }
  
  @Override
  public void deleteById(Id messageId, Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteById(messageId, courseId, null);
  }

  @Override
  public void deleteById(Id messageId, Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Unlike the forum delete, this path also refreshes course state after the row is removed.
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(MessageDbMap.MAP);
    query.addParameter("id", messageId);
    // If the delete throws, control never reaches the cache step, so the cache is only invalidated
    // after a successful delete.
    super.runQuery(query, con);
    
    // A courseId that fails Id.isValid skips invalidation and only removes the message. The
    // deprecated forms reach this case if the loader returns no usable course id.
    if (Id.isValid(courseId))
    {
      CourseMapManagerFactory.getInstance().invalidateCache(courseId);
    }
  }

  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#deleteByForumId(blackboard.persist.Id)
   */
  @Override
  public void deleteByForumId(Id forumId) throws KeyNotFoundException, PersistenceException
  {
    deleteByForumId(forumId, null);
  }

  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#deleteByForumId(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void deleteByForumId(Id forumId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(MessageDbMap.MAP);
    query.addParameter("ForumId", forumId);
    // No course map cache invalidation follows this delete, unlike deleteById(Id, Id, Connection).
    super.runQuery(query, con);
  }

  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#changeAuthorOfDeAnonymizableThreads(blackboard.data.user.User, blackboard.persist.Id)
   */
  @Override
  public void changeAuthorOfDeAnonymizableThreads(User newAuthor, Id courseId) throws PersistenceException
  {
    ExternalQueryFactory qFactory = ExternalQueryFactory.getInstance();
    
    // The SQL comes from an external definition loaded by this name. The values are bound by name:
    // course, new author id and username.
    ExternalModificationQuery query = qFactory.loadModify("discussionboard/message/updateAuthorOfDeAnonymizedThreads");
    query.setValue("courseId", courseId);
    query.setValue("userId", newAuthor.getId());
    // The username is wrapped in StringWrapper with the flag true, rather than set as a plain
    // String.
    query.setValue("username", new StringWrapper(newAuthor.getUserName(), true));
    // Runs without a caller-supplied connection or a permission check.
    _pm.runDbQuery(query);
  }

  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#clearDeAnonymizedThreadsFlag(blackboard.persist.Id)
   */
  @Override
  public void clearDeAnonymizedThreadsFlag(Id courseId) throws PersistenceException
  {
    ExternalQueryFactory qFactory = ExternalQueryFactory.getInstance();
    
    // Binds only the course id, so the externally defined statement is scoped to that course.
    ExternalModificationQuery query = qFactory.loadModify("discussionboard/message/clearDeAnonymizedThreadsFlag");
    query.setValue("courseId", courseId);
    _pm.runDbQuery(query);
  }
  
  /**
   * Calls the msg_update_status stored procedure with three named inputs. marshallParams finds
   * each position by looking up the same name, so a name added here must match the one used when
   * binding.
   */
  private static class UpdateMessageStatusQuery extends StoredProcedureQuery
  {
    private static final String P1_PARAMETER = "p1";
    private static final String LIFECYCLE_PARAMETER = "lifecycle";
    private static final String THREAD_LOCKED_PARAMETER = "thread_locked";

    private final Id _msgId;
    private final String _lifecycle;
    private final char _thread_locked;

    public UpdateMessageStatusQuery(Id msgId, String lifecycle, char locked)
    {
      super("msg_update_status");

      addInputParameter(P1_PARAMETER);
      addInputParameter(LIFECYCLE_PARAMETER);
      addInputParameter(THREAD_LOCKED_PARAMETER);

      _msgId = msgId;
      _lifecycle = lifecycle;
      _thread_locked = locked;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // The message id goes to "p1", the lifecycle name to "lifecycle" and the Y/N character to
      // "thread_locked".
      Bb5Util.setId(stmt, getColumnPosition(P1_PARAMETER), _msgId);
      DbUtil.setString(stmt, getColumnPosition(LIFECYCLE_PARAMETER), _lifecycle);
      DbUtil.setChar(stmt, getColumnPosition(THREAD_LOCKED_PARAMETER), _thread_locked);
    }
  }
  
  /**
   * Writes the hit count held on the Message object and overwrites the stored value rather than
   * adding to it. For example, a message loaded with 7 hits and bumped to 8 in memory stores 8,
   * whatever the row holds now.
   */
  private static class UpdateMessageHitCountQuery extends ModificationQuery
  {
    private final static String SQL = "update msg_main set hit_count = ? where pk1 = ?";
    
    private final Id _msgId;
    private final int _hitCount;
    
    public UpdateMessageHitCountQuery(Message msg)
    {
      _msgId = msg.getId();
      _hitCount = msg.getHitCount();
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(SQL);
      // Placeholder 1 is hit_count and placeholder 2 is pk1, following their order in SQL.
      DbUtil.setInteger(stmt, 1, _hitCount);
      Bb5Util.setId(stmt, 2, _msgId);
      return stmt;
    }
  }
  
  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#removeLinkrefidForAllArchivedMessages()
   */
  @Override
  public void removeLinkrefidForAllArchivedMessages() throws PersistenceException
  {
    // Affects every ARCHIVED message in msg_main, with no course or forum filter and no permission
    // check.
    Query query = new RemoveLinkrefidForAllArchivedMessagesQuery();
    _pm.runDbQuery(query);
  }
  
  private static class RemoveLinkrefidForAllArchivedMessagesQuery extends ModificationQuery
  {
    private final static String SQL = "UPDATE msg_main set linkrefid = NULL where lifecycle = 'ARCHIVED'";
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(SQL);
      return stmt;
    }
  }
  
  /**
   * @see blackboard.persist.discussionboard.MessageDbPersister#clearArchiveMessages()
   */
  @Override
  public void clearArchiveMessages() throws PersistenceException
  {
    
    //delete archive messages' attachment from table msg_attachment;
    Query query= new ClearArchiveMessageRelatedAttachmentsQuery();
    _pm.runDbQuery(query);
    
    //delete the attached labels of the archive messages;
    query= new ClearArchiveMessageRelatedLabelsQuery();
    _pm.runDbQuery(query);
    
    //delete the archive messages' states from table user_msg_state;
    query= new ClearArchiveMessageRelatedStatesQuery();
    _pm.runDbQuery(query);
    
    //at last, delete archive messages from msg_main table.
    query= new ClearArchiveMessagesQuery();
    // The msg_main delete must run last. The three earlier statements find their rows with a
    // subquery on msg_main where lifecycle = 'ARCHIVED'. If this one ran first, those subqueries
    // would match nothing and the attachment, label and state rows would be left behind.
    _pm.runDbQuery(query);
  }  
  
  private static class ClearArchiveMessagesQuery extends ModificationQuery
  {
    /**
     * Deletes the archived parent rows themselves. It runs only after their attachments, labels
     * and states are gone.
     */
    private final static String SQL = "delete from msg_main where lifecycle = 'ARCHIVED'";
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(SQL);
      return stmt;
    }
  }
  
  private static class ClearArchiveMessageRelatedAttachmentsQuery extends ModificationQuery
  {
    /**
     * Attachment rows are linked to messages through msgmain_pk1. The label and state deletes
     * below use the same link.
     */
    private final static String SQL = "DELETE FROM msg_attachment WHERE msgmain_pk1 in (select pk1 from msg_main where lifecycle = 'ARCHIVED')";
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(SQL);
      return stmt;
    }
  }
  
  private static class ClearArchiveMessageRelatedLabelsQuery extends ModificationQuery
  {
    private final static String SQL = "DELETE FROM msg_label WHERE msgmain_pk1 in (select pk1 from msg_main where lifecycle = 'ARCHIVED')";
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(SQL);
      return stmt;
    }
  }  
  
  private static class ClearArchiveMessageRelatedStatesQuery extends ModificationQuery
  {
    private final static String SQL = "DELETE FROM user_msg_state WHERE msgmain_pk1 in (select pk1 from msg_main where lifecycle = 'ARCHIVED')";
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(SQL);
      return stmt;
    }
  }
}
