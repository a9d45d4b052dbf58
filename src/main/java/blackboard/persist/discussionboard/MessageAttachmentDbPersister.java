/*
 * Declares saving and deleting message attachments in the database, by attachment id or by owning
 * message id, with a nested factory for the registered implementation. Default.getInstance looks
 * the persister up by TYPE through the database persistence manager and casts it to this
 * interface.
 */
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * An interface to MessageAttachmentDbPersister.
 */
@PublicAPI
public interface MessageAttachmentDbPersister extends Persister
{
  /**
   * Saving may throw ValidationException as well as PersistenceException.
   */
  public void persist(MessageAttachment messageAttachment) throws ValidationException, PersistenceException;
  /**
   * Connection overloads like this one let the caller pass its own JDBC connection.
   */
  public void persist(MessageAttachment messageAttachment, Connection conn) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;
  public void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletion by message id mirrors the loader's lookup by message id.
   */
  public void deleteByMessageId(Id messageId) throws KeyNotFoundException, PersistenceException;
  public void deleteByMessageId(Id messageId, Connection connection) throws KeyNotFoundException, PersistenceException;

  public static final String TYPE = "MessageAttachmentDbPersister";

  /**
   * A factory object to obtain a MessageAttachmentDbPersister object.
   */
  public static final class Default
  {
    /**
     * Return a MessageAttachmentDbPersister object.
     * @return The appropriate MessageAttachmentDbPersister object.
     * @throws PersistenceException
     */
    public static MessageAttachmentDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the registered persister does not implement this
      // interface.
      return (MessageAttachmentDbPersister)pm.getPersister(TYPE);
    }
  }
}
