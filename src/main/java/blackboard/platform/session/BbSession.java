package blackboard.platform.session;

import blackboard.base.InitializationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * BbSession is the interface for Blackboard session objects.
 * Developers should not attempt to maintain their own sessions in addition to the system
 * session.  Developers do have
 * the capability to store and retrieve pairs of strings from the session key/value cache,
 * and to store and retrieve objects from the object cache.
 */
@PublicAPI
public interface BbSession
{
  /**
   * Returns the document manager associated with this session
   * 
   * @return SessionDocumentManager
   */
  static SessionDocumentManager getDocumentManager() {
      // A static interface method, so it goes straight to the content system factory and does not
      // depend on any session instance.
      return ContentSystemServiceExFactory.getInstance().getSessionDocumentManager();
  }

  /**
   * Returns the session ID
   * @return
   * @deprecated Use of this method should be replaced by {@link #getBbSessionKey()}
   */
  @Deprecated
  public int getBbSessionId();

  /**
   * Returns the (long) session ID
   * @return
   * @see #getBbSessionId()
   */
  public long getBbSessionKey();

 /**
   * Returns the MD5 of the session ID
   * @return
   */
  public String getBbSessionIdMd5();

  /**
   * Returns the MD5 of the secure session ID
   * @return
   */
  public String getBbSecureSessionIdMd5();

  /**
   * Returns the MD5 of the file server session ID
   * @return
   */
  public String getBbFileServerSessionIdMd5();

  /**
   * Returns the MD5 of the one-time session ID
   * @return
   */
  public String getBbFileOneTimeSessionIdMd5();

  /**
   * Encodes the session context information including session ID, course/org/group id, and/or portal id
   * @param locator
   * @return
   */
  public String encodeSessionContext(String locator);

  /**
   * Encodes a template url with a session id and other parameters
   * @param request
   * @param template
   * @return
   * @throws PersistenceException
   * @throws InitializationException
   */
  public String encodeTemplateUrl(HttpServletRequest request, String template) throws PersistenceException, InitializationException;

  /**
   * Encodes a session in a URL
   * @param request
   * @param url
   * @return
   */
  public String encodeNavigationItemURL(HttpServletRequest request, String url);

  /**
   * Returns the path to this session directory on the content system
   * @return
   * @deprecated Use of this method should be replaced by {@link #getWebSessionDirectory()}
   */
  @Deprecated
  public File getSessionDirectory() throws FileSystemException;

  /**
   * Returns the path to this session directory on the content system in web format
   * @return String
   */
  public String getWebSessionDirectory() throws FileSystemException;

  /**
   * Returns the session folder associated with the current session
   * 
   * @return ResourceFolder
   */
  public ResourceFolder getSessionFolder() throws PersistenceException;

  /**
   * Returns the Id of the user associated with the current session
   * @return a Persistence Id
   */
  public Id getUserId();

  /**
   * Returns the unique Username associated with the current session
   * @return a User Name
   */
  public String getUserName();

  /**
   * Tests if the user is authenticated.
   * @return True if the user is authenticated
   */
  public boolean isAuthenticated();

  /**
   * Returns the UserContext associated with the current session
   * @param request
   * @return
   * @deprecated Use of this method should be replaced by {@link ContextManagerFactory#getContext()}
   */
  @Deprecated
  public UserContext lookupUserContext(HttpServletRequest request);

  /**
   * Returns the CourseContext associated with the current session
   * @param request
   * @return
   * @deprecated Use of this method should be replaced by {@link ContextManagerFactory#getContext()}
   */
  @Deprecated
  public CourseContext lookupCourseContext(HttpServletRequest request);

  /**
   * Retrieves the value of a session key/value pair.
   * This method will check to see if the key exists in the cache.  If the key does not exist
   * then null will be returned.
   * @param key
   * @return
   * @throws PersistenceException
   */
  public String getGlobalKey(String key) throws PersistenceException;

  /**
   * Sets a session key to the specified value.  If the specified value is null the
   * key is removed from the cache.  If the specified key does not yet exist in the
   * cache it is first added to the cache, then the corresponding value is updated.
   * Session key/value pairs exist throughout the duration of the session, and can be
   * updated to reflect the overall application state and progress or provide basic
   * values like user context or page navigation state.
   * @param key
   * @param value
   * @throws PersistenceException
   */
  public void setGlobalKey(String key, String value) throws PersistenceException;

  /**
   * Removes the key from the key/value cache.
   * @param key
   * @throws PersistenceException
   */
  public void removeGlobalKey(String key) throws PersistenceException;

  /**
   * Loads an object from the session cache based on the object name.
   * Session objects can be used to share information and object references between
   * jobs, pages, and tasks.  Objects cached in the session can be used to persist
   * object state between invocations, or hold complex data that might take a
   * while to load/calculate but that is not expected to change often.
   * @param name
   * @return
   */
  public Object getGlobalObject(String name);

  /**
   * Stores an object in the session object cache.  If a previous object exist with
   * the same name it is replaced with the new one.
   * Objects can be stored using a globally scoped, application context unique name.
   * One way to generate a unique session item name is to concatenate the portal id,
   * and the application context name.
   * The object itself should be serializable.
   * @param name Name of the object
   * @param object Object to be stored
   */
  public void setGlobalObject(String name, Object object);

  /**
   * Removes an object from the session object cache.
   * @param name This is the scoped name of the object
   */
  public void removeGlobalObject(String name);

  /**
   * Returns the time the session was last accessed.
   * @return time in milliseconds
   */
  public long getLastAccessTimeMillis();

}
