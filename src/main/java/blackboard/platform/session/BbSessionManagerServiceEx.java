package blackboard.platform.session;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.session.impl.BbSessionImpl;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extended SessionManagerService interface.
 */
public interface BbSessionManagerServiceEx extends BbSessionManagerService
{
  /**
   * Authenticates the given session for the given user.
   * 
   * @param user The user.
   * @param sessionData The session data.
   */
  void authenticateSession( User user, BbSession sessionData );
  
  /**
   * Logs out the given session.
   * 
   * @param sessionData The session data.
   */
  void logoutSession( BbSession sessionData );

  /**
   * Creates a session, but does not persist it.
   * 
   * @return The newly created session.
   */
  BbSession createSession();
  
  /** generate a session fingerprint for future validation 
   * 
   * @param request
   * @param session
   */
  void generateSessionFingerprint( HttpServletRequest request, BbSession session );
  
  /**
   * Attaches a session to a request and sets the todays message for the session.
   * 
   * @param request The request.
   * @param session The session to set.
   */
  void setSession( HttpServletRequest request, BbSession session );
  
  /**
   * Search for a session matching the given value.
   * 
   * @param valueMd5 The value.
   * @param persist Whether to persist the session or not.
   * @return A session, or null.
   * @throws PersistenceException
   */
  BbSessionImpl loadSession( String valueMd5, boolean persist, boolean update ) throws PersistenceException;
  
  /**
   * Removes the given session.
   * 
   * @param session The session to remove.
   */
  void removeSession( BbSession session );

  /**
   * Removes any files in the given session's directory that are older than now time minus a configurable age. 
   * 
   * @param session The session.
   */
  void removeSessionFiles( BbSession session );
  
  /**
   * Removes all keys and objects for the given session.
   * 
   * @param session The session.
   */
  void removeAllKeys( BbSession session );
  
  /**
   * Loads all persisted keys for the given session.
   * 
   * @param session The session.
   * @return A map of keys.
   */
  Map<String,String> loadKeys( BbSessionImpl session );
  
  /**
   * Loads the given persisted key for the given session.
   * 
   * @param key The key.
   * @param session The session.
   * @return The value.  Null if not found.
   */
  String loadKey( BbSessionImpl session, String key );
  
  /**
   * Stores the given key value for the given session.
   * 
   * @param key The key value.  This may be null.
   * @param value The key value.
   * @param session The session.
   */
  void storeKey( String key, String value, BbSessionImpl session );

  /**
   * Removes a key from the given session.
   * 
   * @param session The session.
   * @param key The key to remove.
   */
  void removeKey( BbSession session, String key );
  
  /**
   * Stores the given object using the given key for the given session.
   * 
   * @param key The key value.  This may NOT be null.
   * @param value The object to store.
   * @param session The session.
   */
  void storeObject( BbSession session, String key, Object value);
  
  
  /**
   * Fetches the object using the given key for the given session.
   * 
   * @param key The key value.  This may NOT be null.
   * @param session The session.
   */  
  Object loadObject( BbSession session, String key );

  /**
   * Removes an object from the given session.
   * 
   * @param session The session.
   * @param key The object key to remove.
   */
  void removeObject( BbSession session, String key );

  /**
   * Removes all objects for the given session.
   * 
   * @param session The session.
   */
  void removeAllObjects( BbSession session );
  
  /**
   * Loads all persisted objects for the given session.
   * 
   * @param session The session.
   * @return A map of objects.
   */
  Map<String,Object> loadObjects( BbSession session );

  /**
   * Returns a list of BbSession ID's whose session object contains the given attribute value.
   */
  List<Id> getSessionIdsByAttribute(String attributeKey, String attributeValue);
    
  /**
   * Return a string with a unique md5 hash
   */
  public String generateSessionHash();

  /**
   * An overload of safeGetSession that also takes the user, the authentication provider and the
   * name of the session id parameter.
   */
  BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response, User user, AuthenticationProvider provider, String sessionIdParam);
}
