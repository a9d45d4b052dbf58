package blackboard.platform.plugin;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for ContentHandler records; callers obtain the implementation through Default rather than
 * constructing one.
 */
public interface ContentHandlerDbLoader extends Loader
{
  public static final String TYPE = "ContentHandlerDbLoader";
  /**
   * Factory keyed by TYPE, so TYPE must stay in step with the name the implementation is
   * registered under.
   */
  public static final DbLoaderFactory<ContentHandlerDbLoader> Default = DbLoaderFactory.newInstance(ContentHandlerDbLoader.class, TYPE);

  /**
   * This loads all content handlers 
   * 
   * @param vi - passing virtual installation for pass-through scenario loading
   */
	public List<ContentHandler> loadAll(VirtualInstallation vi) throws PersistenceException,
																				            ValidationException;
	
	/**
	 * This is the client facing method to return the correct handler instance.
	 *  
	 * @throws PersistenceException
	 */
  public ContentHandler loadByHandle(String handle) throws KeyNotFoundException, PersistenceException;		
  
	/**
   * Loads a single content handler by handle.
   * 
   * @param handle - handle of the handler
   * @param connection - the db connection
   * @return - content handler info
   * @throws PersistenceException  
   */
  public ContentHandler loadByHandle(String handle, Connection connection) throws KeyNotFoundException, PersistenceException;
  /**
   * Loads a single content handler by content id.
   * 
   * @param id - id of the content
   * @return - content handler info
   * @throws PersistenceException 
   */
  public ContentHandler loadByContentId(Id id) throws KeyNotFoundException, PersistenceException;
  /**
   * Loads a single content handler by content id.
   * 
   * @throws PersistenceException
   */
  public ContentHandler loadByContentId(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;
 
  /**
   * Returns the system available content handlers for the specified course.
   * 
   * @throws PersistenceException
   */
  public List<ContentHandler> loadSystemAvailableByCourse(Course course, Connection connection) throws PersistenceException;

  /**
   * Returns every content handler registered under the given plugin id.
   */
  public List<ContentHandler> loadByPluginId(Id pluginId) throws PersistenceException;
}
