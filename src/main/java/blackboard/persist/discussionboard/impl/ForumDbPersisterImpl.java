/*
 * Writes, deletes, reorders and bulk-updates Forum rows, and keeps the shared ForumCache from
 * holding entries for rows it has changed. Persist and both deletes check a PersistPermission
 * first. Persist, delete, reposition and group-name sync flush the matching cache entries in a
 * finally block, so the entries are dropped even when the database call throws. Persist, both
 * deletes and publishQueuedMessages have an overload without a Connection that passes null and
 * leaves the choice of connection to the base persister or persistence manager. Reposition instead
 * opens its own privileged transaction and calls back into its Connection form.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.AppVersion;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ForumDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database Persister for Forum object.
 */
public class ForumDbPersisterImpl extends NewBaseDbPersister<Forum> implements ForumDbPersister {

  /**
   * _persistPermission guards persist and _deletePermission1 guards both delete methods;
   * reposition, publishing and group-name sync check neither.
   */
  private final PersistPermission _persistPermission = new PersistPermission("Forum", "persist");
  private final PersistPermission _deletePermission1 = new PersistPermission("Forum", "delete");

  /**
   * One shared instance; entries are flushed by forum id, conference id or group id, depending on
   * which rows a method changes.
   */
  private final ForumCache _forumCache = ForumCache.getInstance();

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion) {
    super.init(pm, appVersion);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persist(Forum target) throws ValidationException, PersistenceException {
    persist(target, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persist(Forum target, Connection con) throws ValidationException, PersistenceException {
    // The permission check and the UUID pre-persist step sit inside the try, so the cache flush in
    // finally still runs when either of them throws.
    try {
      SecurityUtil.checkPermission(_persistPermission);

      UniversallyIdentifiableUtil.prePersist(target, Forum.UUID_PERSISTER);

      // Insert or update the Forum.
      super.doPersist(ForumDbMap.MAP, target, con);
    } finally {
      _forumCache.flushById(target.getId());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException {
    deleteById(id, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
    try {
      SecurityUtil.checkPermission(_deletePermission1);
      // The delete procedure comes from ForumDbMap and is driven here by a single "id" parameter,
      // one forum per call.
      final DeleteProcedureQuery query = new DeleteProcedureQuery(ForumDbMap.MAP);
      query.addParameter("id", id);
      super.runQuery(query, con);
    } finally {
      _forumCache.flushById(id);
    }
  }

  @Override
  public void deleteByConferenceId(Id confId) throws KeyNotFoundException, PersistenceException {
    deleteByConferenceId(confId, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteByConferenceId(Id confId, Connection con) throws KeyNotFoundException, PersistenceException {
    try {
      SecurityUtil.checkPermission(_deletePermission1);
      // The same ForumDbMap delete procedure is keyed by "ConferenceId" instead of "id".
      final DeleteProcedureQuery query = new DeleteProcedureQuery(ForumDbMap.MAP);
      query.addParameter("ConferenceId", confId);
      super.runQuery(query, con);
    } finally {
      // Flushed by conference id, because the ids of the forums removed are not known at this
      // point.
      _forumCache.flushByConfId(confId);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reposition(final Id forumId, final int newPosition)
      throws KeyNotFoundException, PersistenceException {
    try {
      // Permission checks made inside the transaction stop at this frame, so they are judged
      // against this class's protection domain rather than the caller's.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        @Override
        public Object run()
            throws KeyNotFoundException, PersistenceException {
          try {
            // The transaction passes its connection to the three-argument reposition, which then
            // takes the non-null branch and runs the stored procedure.
            _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction("ForumDbPersisterImpl.reposition") {
              @Override
              public void run(Connection con) throws PersistenceException {
                reposition(forumId, newPosition, con);
              }
            });
          }
          catch (ValidationException e) {
            // performTransaction can throw ValidationException, which this run() does not declare,
            // so it is wrapped.
            throw new PersistenceException(e);
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e) {
      // doPrivileged wraps only checked exceptions thrown from run(); runtime exceptions pass
      // through it unwrapped. KeyNotFoundException and PersistenceException are unwrapped and
      // rethrown as themselves, and any other cause is wrapped in a new PersistenceException.
      Throwable rootCause = e.getCause();
      if (rootCause instanceof KeyNotFoundException) {
        throw (KeyNotFoundException) rootCause;
      } else if (rootCause instanceof PersistenceException) {
        throw (PersistenceException) rootCause;
      } else {
        throw new PersistenceException(e.getCause());
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reposition(final Id forumId, final int newPosition, Connection con)
      throws KeyNotFoundException, PersistenceException {
    // A null connection restarts through the two-argument form, which opens a transaction and
    // calls back here with that transaction's connection.
    if (con == null) {
      reposition(forumId, newPosition);
    } else {
      try {
        // Example: moving a forum to position 3 passes its id and 3 to reposition_forum_main; how
        // the other forums shift is decided inside that procedure.
        final RepositionForumQuery query = new RepositionForumQuery(forumId, newPosition);
        this.runQuery(query, con);
      } finally {
        _forumCache.flushById(forumId);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void publishQueuedMessages(Forum forum) throws PersistenceException {
    publishQueuedMessages(forum, null);
  }

  @Override
  public void publishQueuedMessages(Forum forum, Connection con) throws PersistenceException {
    try {
      final Query query = new PublishQueuedMessagesQuery(forum);
      _pm.runDbQuery(query, con);
    } catch (Exception ex) {
      // Every exception is logged together with the forum id, but only a PersistenceException is
      // rethrown. Any other failure returns normally after the log entry.
      LogServiceFactory.getInstance().logError("Error occurred while publishing "
          + "queued messages in forum id: " + forum.getId(), ex);
      if (ex instanceof PersistenceException) {
        throw (PersistenceException) ex;
      }
    }
  }

  /**
   * Calls the reposition_forum_main stored procedure with two inputs. They are registered by name
   * in the constructor, and marshallParams binds each one at the position looked up from that
   * name.
   */
  private static class RepositionForumQuery extends StoredProcedureQuery {

    private static final String FORUM_ID_PARAMETER = "forummain_pk1";
    private static final String NEW_POSITION_PARAMETER = "new_position";

    private final Id _forumId;
    private final int _newPosition;

    public RepositionForumQuery(Id forumId, int newPosition) {
      super("reposition_forum_main");
      addInputParameter(FORUM_ID_PARAMETER);
      addInputParameter(NEW_POSITION_PARAMETER);
      _forumId = forumId;
      _newPosition = newPosition;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException {
      Bb5Util.setId(stmt, getColumnPosition(FORUM_ID_PARAMETER), _forumId);
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }
  }

  @Override
  @Deprecated
  public void syncGroupName(Id groupId, String groupName)
      throws PersistenceException {
    try {
      // Loads a named external update query and fills its groupId and groupName values. The forum
      // cache is then cleared for the whole group, even if the query fails.
      ExternalModificationQuery query = ExternalQueryFactory.getInstance()
                                        .loadModify("discussionboard/forum/update_group_name");
      query.setValue("groupId", groupId);
      query.setValue("groupName", new StringWrapper(groupName, true));
      _pm.runDbQuery(query);
    } finally {
      _forumCache.flushByGroupId(groupId);
    }
  }

  @Override
  public void syncGroupName(Id groupId, String groupName, String previousGroupName)
    throws PersistenceException {
    try {
      ExternalModificationQuery query = ExternalQueryFactory.getInstance()
                                        .loadModify("discussionboard/forum/sync_group_name");
      query.setValue("groupId", groupId);
      query.setValue("groupName", new StringWrapper(groupName, true));
      // a missing previous name is passed as an empty string
      query.setValue("previousGroupName", new StringWrapper((previousGroupName == null) ? "" : previousGroupName, true));
      // The cache is flushed after this update, as in the deprecated overload.
      _pm.runDbQuery(query);
    } finally {
      _forumCache.flushByGroupId(groupId);
    }
  }
  /**
   * Moves one forum's messages from the moderation-queue lifecycle to published in a single
   * UPDATE. Example: a forum with two queued and five published messages ends with seven
   * published, and messages in other forums or other lifecycle states are untouched.
   */
  private static class PublishQueuedMessagesQuery extends ModificationQuery {

    private final Id _forumId;
    /**
     * Both lifecycle strings come from MessageDbMap's enum mapping and are embedded once, when the
     * class loads; only the forum id is a bind parameter.
     */
    private static final String publishSQL = "update msg_main set lifecycle = '"
                                           + MessageDbMap.MSG_LIFECYCLE_MAPPING.enumToString(Message.MessageLifecycle.PUBLISHED)
                                           + "' where forummain_pk1 = ? and lifecycle = '"
                                           + MessageDbMap.MSG_LIFECYCLE_MAPPING.enumToString(Message.MessageLifecycle.MODQUEUE)
                                           + "'";


    public PublishQueuedMessagesQuery(Forum forum) {
      // Only the id is kept, so later changes to the Forum object do not affect this query.
      _forumId = forum.getId();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException {

      PreparedStatement stmt = con.prepareStatement(publishSQL);
      // Index 1 is the statement's only placeholder, forummain_pk1.
      Bb5Util.setId(stmt, 1, _forumId);
      return stmt;
    }
  }

  @Override
  public void generateAndPersistUuid(Forum forum, boolean outsideTransaction) {
    // Delegates to the Forum UUID persister, passing outsideTransaction through unchanged.
    Forum.UUID_PERSISTER.generateAndPersistUuid(forum, outsideTransaction);
  }
}
