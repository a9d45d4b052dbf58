/*
 * Declares database lookups for message attachments by attachment id, by message id or by forum,
 * and supplies a factory for the registered implementation. The nested Default class asks the
 * database persistence manager for the loader keyed by TYPE, so TYPE must match the name the
 * implementation is registered under.
 */
package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * An interface to MessageAttachmentDbLoader.
 */
@PublicAPI
public interface MessageAttachmentDbLoader extends Loader
{
  public MessageAttachment loadById(Id id) throws KeyNotFoundException, PersistenceException;
  /**
   * Each lookup has an overload that takes a caller-supplied JDBC Connection.
   */
  public MessageAttachment loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns one MessageAttachment for the message, not a list.
   */
  public MessageAttachment loadByMessageId(Id messageId) throws KeyNotFoundException, PersistenceException;
  public MessageAttachment loadByMessageId(Id messageId, Connection connection) throws KeyNotFoundException, PersistenceException;

  public BbList<MessageAttachment> loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;
  public BbList<MessageAttachment> loadByForumId(Id forumId, Connection connection) throws KeyNotFoundException, PersistenceException;

  public static final String TYPE = "MessageAttachmentDbLoader";

  /**
   * Factory object to obtain a MessageAttachmentDbLoader object.
   */
  public static final class Default
  {
    /**
     * Return a MessageAttachmentDbLoader object.
     * @return The appropriate MessageAttachmentDbLoader object.
     * @throws PersistenceException
     */
    public static MessageAttachmentDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the object registered under TYPE does not implement
      // this interface.
      return (MessageAttachmentDbLoader)pm.getLoader(TYPE);
    }
  }
}
