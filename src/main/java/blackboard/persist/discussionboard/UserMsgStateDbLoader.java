/*
 * Declares the lookups of per-user message states: by state id, by user, by message, by course,
 * the subscribed states of a message, and one or all states for a message and user pair. Most
 * lookups come in pairs, with and without a Connection. The nested Default class fetches the
 * implementation from the database persistence manager under TYPE.
 */
package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads users' read and subscription states of discussion messages.
 */
public interface UserMsgStateDbLoader extends Loader
{
  public UserMsgState loadById(Id id) throws KeyNotFoundException, PersistenceException;
  public UserMsgState loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
  public BbList<UserMsgState> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;
  public BbList<UserMsgState> loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException;
  public BbList<UserMsgState> loadByMsgMainId(Id msgMainId) throws KeyNotFoundException, PersistenceException;
  public BbList<UserMsgState> loadByMsgMainId(Id msgMainId, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * The two course lookups exist only in a Connection form, and they return DataList rather than
   * BbList.
   */
  public DataList<UserMsgState> loadByCourseId(Id courseMainId, Connection con) throws PersistenceException;
  public DataList<UserMsgState> loadAllByCourseId(Id courseMainId, Connection con) throws PersistenceException;
  /**
   * Unlike the other per-message lookups, these declare no KeyNotFoundException.
   */
  public BbList<UserMsgState> loadSubscribedByMsgMainId(Id msgMainId) throws PersistenceException;
  public BbList<UserMsgState> loadSubscribedByMsgMainId(Id msgMainId, Connection con) throws PersistenceException;
  public UserMsgState loadByMsgMainIdAndUserId(Id msgMainId, Id userId) throws KeyNotFoundException, PersistenceException;
  public UserMsgState loadByMsgMainIdAndUserId(Id msgMainId, Id userId, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Matches the same message and user as loadByMsgMainIdAndUserId, but returns a list of states
   * instead of one.
   */
  public List<UserMsgState> loadAllByMsgMainIdAndUserId(Id msgMainId, Id userId) throws KeyNotFoundException, PersistenceException;
  public List<UserMsgState> loadAllByMsgMainIdAndUserId(Id msgMainId, Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final String TYPE = "UserMsgStateDbLoader";

  /**
   * Keeps no instance, so each getInstance call asks the persistence manager again.
   */
  public static final class Default
  {
    public static UserMsgStateDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast works only if the manager registered this interface under TYPE; any other object
      // fails with ClassCastException.
      return (UserMsgStateDbLoader) pm.getLoader( TYPE );
    }
  }
}
