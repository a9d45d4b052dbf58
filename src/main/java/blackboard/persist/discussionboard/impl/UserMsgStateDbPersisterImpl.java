/*
 * Reads and writes each user's per-message state rows. A single row is saved through the shared
 * map. Read flags can be set for one message, a whole thread through a stored procedure, or one
 * author's published messages in a forum through raw SQL. Read counts are raised in chunks, and
 * rows are deleted by id, user or message. updateReadStatusByMsgId updates first and creates a row
 * when nothing matched and the message is being marked read. If that update fails, it falls back
 * to merging duplicate rows in one transaction. Each overload without a Connection forwards null
 * to the overload that takes one. Persist and delete check a permission first; the update and
 * count methods shown do not.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.discussionboard.UserMsgStateDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CollectionUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The Class UserMsgStateDbPersisterImpl.
 */
public class UserMsgStateDbPersisterImpl extends NewBaseDbPersister<UserMsgState> implements UserMsgStateDbPersister
{

  /** Conditional permissions needed to persist this UserMsgState. */
  private final PersistPermission _persistPermission = new PersistPermission("UserMsgState", "persist");

  /** Conditional permissions needed to delete this UserMsgState. */
  private final PersistPermission _deletePermission1 = new PersistPermission("UserMsgState", "delete");

  /**
   * Placeholders in order: read indicator, reading user, forum, author. Only PUBLISHED messages
   * written by that author in that forum are touched, and only rows that already exist.
   */
  private static final String UPDATE_STATE =
      // task: set message read/unread state
      "update user_msg_state set read_state_ind = ? where users_pk1 = ?  "
          + "and msgmain_pk1 in ( select pk1 from msg_main "
          + "where forummain_pk1 = ? and lifecycle='PUBLISHED' and users_pk1=? )";

  /**
   * The %s is filled with the database's current-time function. The left join plus "s.pk1 is null"
   * keeps only that author's published forum messages with no row yet for the reader. Placeholders
   * in order: reader, read indicator, reader again for the join, author, forum.
   */
  private static final String INSERT_STATE =
      // task: insert missing message read state rows
      "insert into user_msg_state (dtcreated, users_pk1, msgmain_pk1, read_state_ind ) "
          + " (select %s, ?, m.pk1, ? from msg_main m left join user_msg_state s on s.msgmain_pk1 = m.pk1 and s.users_pk1 = ? where s.pk1 is null "
          + "and m.users_pk1 = ? and forummain_pk1 = ? and lifecycle='PUBLISHED')";

  /**
   * Same insert as INSERT_STATE but also writes pk1; the first %s takes a sequence next-value
   * expression and the second the current-time function, for databases without auto-increment
   * keys.
   */
  private static final String INSERT_STATE_WITH_PK =
      // task: insert missing message read state rows and initial the pk
      "insert into user_msg_state (pk1, dtcreated, users_pk1, msgmain_pk1, read_state_ind ) "
          + " (select %s, %s, ?, m.pk1, ? from msg_main m left join user_msg_state s on s.msgmain_pk1 = m.pk1 and s.users_pk1 = ? where s.pk1 is null "
          + "and m.users_pk1 = ? and forummain_pk1 = ? and lifecycle='PUBLISHED')";

  /**
   * Deletes the user/message rows carrying the given read indicator, but only while the
   * user/message pair has more than one row. If the pair has a single row, it is left in place.
   */
  private static final String DELETE_DUPLICATION_WITH_USERID_MESSAGEID_READIND =
      // task: delete duplication of user_msg_state
      "delete from user_msg_state where users_pk1=? and msgmain_pk1=? and read_state_ind=? "
          + "and exists (select users_pk1 from user_msg_state where users_pk1=? and msgmain_pk1=? group by users_pk1,msgmain_pk1 having count(users_pk1) > 1)";

  /**
   * Inherited.
   *
   * @see blackboard.persist.impl.BaseDbPersister#init(blackboard.persist.BbPersistenceManager, blackboard.base.AppVersion)
   */
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#persist(blackboard.data.discussionboard.UserMsgState)
   */
  @Override
  public void persist(UserMsgState UserMsgState) throws ValidationException, PersistenceException
  {
    persist(UserMsgState, (Connection) null);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#persist(blackboard.data.discussionboard.UserMsgState,
   *      java.sql.Connection)
   */
  @Override
  public void persist(UserMsgState UserMsgState, Connection con) throws ValidationException, PersistenceException
  {
    // Check for persist permission
    SecurityUtil.checkPermission(_persistPermission);

    // let superclass handle the dirty work
    super.doPersist(UserMsgStateDbMap.MAP, UserMsgState, con);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#updateReadStatusByMsgId(boolean, blackboard.persist.Id,
   *      blackboard.persist.Id)
   */
  @Override
  public void updateReadStatusByMsgId(boolean read, Id msgId, Id userId) throws PersistenceException
  {
    updateReadStatusByMsgId(read, msgId, userId, null);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#updateReadStatusByMsgId(boolean, blackboard.persist.Id,
   *      blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void updateReadStatusByMsgId(boolean read, Id msgId, Id userId, Connection con) throws PersistenceException
  {
    // The update is limited to the one row set for this message and user, and writes only
    // read_state_ind.
    GenericUpdateQuery updateQuery = new GenericUpdateQuery(UserMsgStateDbMap.MAP);
    updateQuery.set("read_state_ind", read);
    Criteria updateCriteria = updateQuery.getCriteria();
    updateCriteria.add(updateCriteria.equal("msgmain_id", msgId));
    updateCriteria.add(updateCriteria.equal("user_id", userId));
    // Set only when the duplicate merge succeeds; it keeps the insert step below from adding yet
    // another row for the same pair.
    boolean isMergeUpdated = false;
    try
    {
      runQuery(updateQuery, con);
    }
    catch (PersistenceException e)
    {
      try
      {
        // An update failure is logged and treated as a sign of duplicate rows, which the merge
        // then resolves, keeping the requested read value.
        LogServiceFactory.getInstance().logWarning(
            String.format("Failed to update user_msg_state record, messageId:%s, userId:%s, read_ind: %s", msgId,
                userId, read), e);
        mergeDuplicationRecords(userId, msgId, read);
        isMergeUpdated = true;
      }
      catch (Exception e1)
      {
        // A merge failure is logged and swallowed, so the method goes on with isMergeUpdated still
        // false and reaches the insert check below.
        LogServiceFactory.getInstance().logError(
            String.format(
                "Failed to merge and delete duplicate user_msg_state record, messageId:%s, userId:%s, read_ind: %s",
                msgId, userId, read), e1);
      }
    }

    // if msg read state object doesn't exist in the database, create it
    if ((updateQuery.getRowsModified() == 0) && read && !isMergeUpdated)
    {
      UserMsgState state = new UserMsgState();
      state.setMsgMainId(msgId);
      state.setUserId(userId);
      state.setReadState(true);
      try
      {
        // Goes through the public persist, so the persist permission check applies to this
        // implicit insert too.
        persist(state);
      }
      catch (ValidationException e)
      {
        // ValidationException is not declared by this method, so it is rethrown wrapped in a
        // PersistenceException.
        throw new PersistenceException(e);
      }
    }
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#updateThreadReadStatusByTopMsgIdAndAuthorId(boolean,
   *      blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public void updateThreadReadStatusByTopMsgIdAndAuthorId(boolean read, Id topMsgId, Id userId, Id authorId)
      throws PersistenceException
  {
    updateThreadReadStatusByTopMsgIdAndAuthorId(read, topMsgId, userId, authorId, null);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#updateThreadReadStatusByTopMsgIdAndAuthorId(boolean,
   *      blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void updateThreadReadStatusByTopMsgIdAndAuthorId(boolean read, Id topMsgId, Id userId, Id authorId,
      Connection con) throws PersistenceException
  {
    // Passes the author id to the stored procedure along with the top message, the reader and the
    // flag.
    UpdateThreadReadStatusQuery query = new UpdateThreadReadStatusQuery(topMsgId, userId, authorId, read);
    runQuery(query, con);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#updateThreadReadStatusByTopMsgId(boolean,
   *      blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public void updateThreadReadStatusByTopMsgId(boolean read, Id topMsgId, Id userId) throws PersistenceException
  {
    updateThreadReadStatusByTopMsgId(read, topMsgId, userId, null);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#updateThreadReadStatusByTopMsgId(boolean,
   *      blackboard.persist.Id, blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void updateThreadReadStatusByTopMsgId(boolean read, Id topMsgId, Id userId, Connection con)
      throws PersistenceException
  {
    // Uses the constructor that passes a null author to the same stored procedure.
    UpdateThreadReadStatusQuery query = new UpdateThreadReadStatusQuery(topMsgId, userId, read);
    runQuery(query, con);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#updateReadStatusByForumIdAndAuthorId(boolean,
   *      blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public void updateReadStatusByForumIdAndAuthorId(boolean read, Id forumId, Id userId, Id authorId)
      throws PersistenceException
  {
    // task 1: set message read/unread state
    JdbcQueryHelper updateExistingStatuses = new JdbcQueryHelper(UPDATE_STATE);
    // The read flag is bound as the char Y or N, and the arguments follow the UPDATE_STATE
    // placeholder order: read, reader, forum, author.
    updateExistingStatuses.setParameters(read ? 'Y' : 'N', userId, forumId, authorId).executeUpdate();

    // if msg read state object doesn't exist in the database, create it
    if (read)
    {
      // The database type decides both the current-time expression and whether pk1 must be filled
      // from a sequence.
      DbType dbType = BbDatabase.getDefaultInstance().getType();
      String now = dbType.getFunctions().now();
      // On an auto-increment database, only now() is substituted into INSERT_STATE. Otherwise the
      // sequence next-value for user_msg_state and now() fill the two %s of INSERT_STATE_WITH_PK.
      String sql =
          (dbType.getProperties().usesAutoIncrementPrimaryKeys()) ? String.format(INSERT_STATE, now) : String.format(
              INSERT_STATE_WITH_PK, dbType.getDML().sequenceNextVal("user_msg_state"), now);
      JdbcQueryHelper insertNewStatuses = new JdbcQueryHelper(sql);
      // Arguments match the insert's placeholders: reader as the inserted users_pk1, Y as the read
      // indicator (this branch runs only when marking read), reader for the join, author, forum.
      insertNewStatuses.setParameters(userId, 'Y', userId, authorId, forumId)
          .executeUpdate();
    }
  }

  /**
   * The query for updating thread read with thread top message ID and author ID.
   */
  private static class UpdateThreadReadStatusQuery extends StoredProcedureQuery
  {

    /** The top message ID. */
    private final Id _topMsgId;

    /** The user's ID. */
    private final Id _userId;

    /** The top message author's ID. */
    private final Id _authorId;

    /** The read indicator. */
    private final boolean _read;

    /**
     * Constructor.
     * 
     * @param topMsgId
     *          The top message ID.
     * @param userId
     *          The user's ID.
     * @param read
     *          The read indicator.
     */
    public UpdateThreadReadStatusQuery(Id topMsgId, Id userId, boolean read)
    {
      // A null author is forwarded as the third argument, so the procedure still gets all four
      // parameters.
      this(topMsgId, userId, null, read);
    }

    /**
     * Constructor.
     * 
     * @param topMsgId
     *          The top message ID.
     * @param userId
     *          The user's ID.
     * @param authorId
     *          The top message author's ID.
     * @param read
     *          The read indicator.
     */
    public UpdateThreadReadStatusQuery(Id topMsgId, Id userId, Id authorId, boolean read)
    {
      // Parameters are registered by name, and marshallParams looks up each position by the same
      // name, so the two lists must use identical names.
      super("thread_update_read_state");
      addInputParameter("msg_pk1");
      addInputParameter("usr_pk1");
      addInputParameter("author_pk1");
      addInputParameter("read_state");
      _topMsgId = topMsgId;
      _userId = userId;
      _authorId = authorId;
      _read = read;
    }

    /**
     * Inherited.
     * 
     * @see blackboard.persist.impl.StoredProcedureQuery#marshallParams(java.sql.CallableStatement)
     */
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("msg_pk1"), _topMsgId);
      Bb5Util.setId(stmt, getColumnPosition("usr_pk1"), _userId);
      Bb5Util.setId(stmt, getColumnPosition("author_pk1"), _authorId);
      // The read flag is sent as the char Y or N, matching the indicator form the raw SQL in this
      // class uses.
      DbUtil.setChar(stmt, getColumnPosition("read_state"), (_read) ? 'Y' : 'N');
    }
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#incrementMessagesReadCount(java.util.List,
   *      blackboard.persist.Id)
   */
  @Override
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId) throws PersistenceException
  {
    incrementMessagesReadCount(messageIds, userId, null);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#incrementMessagesReadCount(java.util.List<blackboard.persist.Id>,
   *      blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, Connection con) throws PersistenceException
  {
    incrementMessagesReadCount(messageIds, userId, con, false);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#incrementMessagesReadCount(java.util.List<blackboard.persist.Id>,
   *      blackboard.persist.Id, boolean)
   */
  @Override
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, boolean setReadIndToTrue)
      throws PersistenceException
  {
    incrementMessagesReadCount(messageIds, userId, null, setReadIndToTrue);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#incrementMessagesReadCount(java.util.List<blackboard.persist.Id>,
   *      blackboard.persist.Id, java.sql.Connection, boolean)
   */
  @Override
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, Connection con, boolean setReadIndToTrue)
      throws PersistenceException
  {

    // A null or empty list returns without touching the database.
    if ((null != messageIds) && (messageIds.size() > 0))
    {
      // message in database may be many, then oracle in reports may fail since the
      // Sql In Clause can not contain more than 1000 variables
      // so covert into chunk first.
      int chunkSize = 100;
      // Splits the ids into groups of at most 100. For example, 250 ids give groups of 100, 100
      // and 50, and each group runs its own update.
      List<List<Id>> sublists = CollectionUtils.splitListIntoGroups(messageIds, chunkSize);

      for (List<Id> sublist : sublists)
      {
        // The query template is loaded again for each group, so variables set for one group never
        // carry over to the next.
        ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
            "discussionboard/message_db_specific/increase.message.read.count");

        StringBuilder msgIdsInClause = new StringBuilder("pk1 in (");

        // generate the in clause
        // make sure it is not break the Oracle limitation
        int i = 0;
        // Only ids that are set PkId instances are written. The counter i counts written ids, so a
        // skipped id adds no separator.
        for (Id msgId : sublist)
        {
          if (msgId != null && msgId.isSet() && msgId instanceof PkId)
          {
            if (i != 0)
            {
              // A comma goes before each id after the first, except at each thousandth written id,
              // where the group is closed and a new "or pk1 in (" is opened. Ids A and B give "pk1
              // in (A, B)".
              if (i % 1000 == 0)
              {
                msgIdsInClause.append(" ) or pk1 in ( ");
              }
              else
              {
                msgIdsInClause.append(", ");
              }
            }
            msgIdsInClause.append(IdWrapper.getPk1AsSqlString(msgId));

            i++;
          }
        }

        msgIdsInClause.append(")");

        // inClause and readtotrue are substituted into the query text as variables, while the user
        // id is bound as a value.
        query.setVariable("inClause", msgIdsInClause.toString());
        query.setValue("userId", userId);
        query.setVariable("readtotrue", setReadIndToTrue);
        _pm.runDbQuery(query);
      }
    }

  }

  /**
   * Merges duplicate user message state records in one transaction, keeping the given read indicator and deleting
   * the duplicates with the opposite one.
   */
  private void mergeDuplicationRecords(final Id userId, final Id messageId, final boolean readIndReserved)
      throws PersistenceException, ValidationException
  {
    // The merge update and the duplicate delete run inside one named transaction, so they succeed
    // or fail together.
    ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("mergeAndDeleteDuplicate.user_msg_state")
        {
          @Override
          public void run(Connection connection) throws PersistenceException, ValidationException
          {

            // The merge statement comes from an external query file and is bound with the user,
            // the message and the read indicator to keep.
            ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
                "discussionboard/message/mergeUserMsgStateDuplication.update");

            query.setValue("users_pk1", userId);
            query.setValue("msgmain_pk1", messageId);
            // The indicator is bound as the string Y or N.
            query.setValue("read_state_ind", new StringWrapper((readIndReserved ? "Y" : "N"), false));
            _pm.runDbQuery(query);

            // After the merge, the rows with the opposite indicator are removed, but only while
            // the pair still has more than one row.
            deleteDuplicationByUserIdMessageIdAndReadStatus(userId, messageId, !readIndReserved);

          }
        });
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#updateReadStatusToUnreadForAllUsers(blackboard.persist.Id)
   */
  @Override
  public void updateReadStatusToUnreadForAllUsers(Id msgId) throws PersistenceException
  {
    updateReadStatusToUnreadForAllUsers(msgId, null);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#updateReadStatusToUnreadForAllUsers(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  @Override
  public void updateReadStatusToUnreadForAllUsers(Id msgId, Connection con) throws PersistenceException
  {
    // Sets read_state_ind to false on every user's row for this message. Users with no row get
    // none, since nothing is inserted here.
    GenericUpdateQuery updateQuery = new GenericUpdateQuery(UserMsgStateDbMap.MAP);
    updateQuery.set("read_state_ind", false);
    Criteria updateCriteria = updateQuery.getCriteria();
    updateCriteria.add(updateCriteria.equal("msgmain_id", msgId));
    runQuery(updateQuery, con);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteById(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Check for delete permission
    SecurityUtil.checkPermission(_deletePermission1);

    // prepare the delete query
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserMsgStateDbMap.MAP);
    // The delete is keyed by the map field name "id", which the map ties to pk1.
    query.addParameter("id", id);

    // let superclass execute query
    super.runQuery(query, con);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteByUserId(blackboard.persist.Id)
   */
  @Override
  public void deleteByUserId(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteByUserId(id, null);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteByUserId(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  @Override
  public void deleteByUserId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Check for delete permission
    SecurityUtil.checkPermission(_deletePermission1);

    // prepare the delete query
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserMsgStateDbMap.MAP);
    // Same delete procedure, keyed by the "user_id" field, which the map ties to users_pk1.
    query.addParameter("user_id", id);

    // let superclass execute query
    super.runQuery(query, con);
  }

  private void deleteDuplicationByUserIdMessageIdAndReadStatus(Id userId, Id messageId, boolean readInd)
  {
    JdbcQueryHelper deleteDupQuery = new JdbcQueryHelper(DELETE_DUPLICATION_WITH_USERID_MESSAGEID_READIND);
    // Arguments follow the statement's placeholders: user, message and read indicator for the
    // delete, then user and message again for the duplicate-count subquery.
    deleteDupQuery.setParameters(userId, messageId, readInd, userId, messageId).executeUpdate();
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteByMsgMainId(blackboard.persist.Id)
   */
  @Override
  public void deleteByMsgMainId(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteByMsgMainId(id, null);
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteByMsgMainId(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  @Override
  public void deleteByMsgMainId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Check for delete permission
    SecurityUtil.checkPermission(_deletePermission1);

    // prepare the delete query
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserMsgStateDbMap.MAP);
    // Same delete procedure, keyed by the "msgmain_id" field, which the map ties to msgmain_pk1.
    query.addParameter("msgmain_id", id);

    // let superclass execute query
    super.runQuery(query, con);
  }
}
