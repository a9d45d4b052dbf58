/*
 * Saves and deletes discussion message attachment rows, and checks a permission before each
 * database action. Each public operation has a form without a Connection that forwards to its
 * Connection form with null. The Connection form does the work through the base persister using
 * MessageAttachmentDbMap.MAP. Both delete forms run the same delete procedure. One keys it on the
 * attachment's own id and the other on the parent message id.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageAttachmentDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

public class MessageAttachmentDbPersisterImpl extends NewBaseDbPersister<MessageAttachment>
    implements MessageAttachmentDbPersister
{
  /**
   * Checked before every save. The delete operations use the separate permission below, so a
   * caller can hold one without the other.
   */
  private final PersistPermission _persistPermission = new PersistPermission("MessageAttachement", "persist");
  private final PersistPermission _deletePermission = new PersistPermission("MessageAttachement", "delete");

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }
  
  @Override
  public void persist(MessageAttachment target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  @Override
  public void persist(MessageAttachment target, Connection con) throws ValidationException,
      PersistenceException
  {
    SecurityUtil.checkPermission(_persistPermission);
    // The permission check comes first, so if checkPermission throws, doPersist is never reached
    // and nothing touches the database.
    super.doPersist(MessageAttachmentDbMap.MAP, target, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(MessageAttachmentDbMap.MAP);
    // The parameter name "id" tells the delete procedure to match a single attachment by its own
    // key.
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  @Override
  public void deleteByMessageId(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteByMessageId(id, null);
  }

  @Override
  public void deleteByMessageId(Id id, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(MessageAttachmentDbMap.MAP);
    // Same procedure and map as deleteById, but the "ParentMsgId" parameter keys the delete on the
    // owning message rather than on one attachment.
    query.addParameter("ParentMsgId", id);
    super.runQuery(query, con);
  } 
}
