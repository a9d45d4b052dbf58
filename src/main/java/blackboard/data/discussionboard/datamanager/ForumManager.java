package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.sql.Connection;
import java.util.List;

/**
 * The primary gateway to retrieve Forum data.
 */
@PublicAPI
@Prerelease
public interface ForumManager
{

	/**
	 * Saves a Forum. If a forum's <code>setView</code> method is used to
	 * change the position it should also have <code>setPosition(-1)</code>
	 * called to prevent saving the position for the index set in
	 * <code>setView</code>
	 * 
	 * @param forum
	 *            to be saved
	 * @throws PersistenceException
	 *             - Indicates a database error has occured when trying to save
	 *             the Forum
	 * @throws ValidationException
	 *             - Indicates than an invalid condition has occured with the
	 *             Forum object prior to saving
	 */
	public void save(Forum forum) throws PersistenceException, ValidationException;

	/**
	 * Saves a Forum using the given connection. If a forum's
	 * <code>setView</code> method is used to change the position it should also
	 * have <code>setPosition(-1)</code> called to prevent saving the position
	 * for the index set in <code>setView</code>
	 * 
	 * @param forum
	 *            to be saved
	 * @param conn
	 *            the connection to use to save the Forum
	 * @throws PersistenceException
	 *             - Indicates a database error has occured when trying to save
	 *             the Forum
	 * @throws ValidationException
	 *             - Indicates than an invalid condition has occured with the
	 *             Forum object prior to saving
	 */
	public void save(Forum forum, Connection conn) throws PersistenceException, ValidationException;

	/**
	 * Deletes the given Forum from the datastore.
	 * 
	 * @param forum
	 *            the Forum to delete
	 * @throws PersistenceException
	 */
	public void delete(Forum forum) throws PersistenceException;

	/**
	 * Deletes the given Forum from the datastore, using the given connection.
	 * 
	 * @param forum
	 *            the Forum to delete
	 * @param conn
	 *            the connection to use to delete the Forum
	 * @throws PersistenceException
	 */
  public void delete(Forum forum, Connection conn) throws PersistenceException;

	/**
	 * Loads all Forums matching the given Conference Id
	 * 
	 * @param conferenceId
	 *            an Id of one conference
	 * @return a List of Forums
	 * @throws PersistenceException
	 *             if an error occurs retrieving the List of Forums
	 * @throws KeyNotFoundException
	 */
  public List<Forum> loadByConferenceId(Id conferenceId) throws PersistenceException, KeyNotFoundException;

	/**
	 * Loads all Forums matching the given course Id
	 * 
	 * @param courseId
	 *            an Id of one course
	 * @return a List of Forums
	 * @throws PersistenceException
	 *             if an error occurs retrieving the List of Forums
	 * @throws KeyNotFoundException
	 */
  public List<Forum> loadByCourseId(Id courseId) throws PersistenceException, KeyNotFoundException;

	/**
	 * Loads all Forums matching the given group id.
	 * 
	 * @param groupId
	 *            Id of group to load forums from
	 * @return List of Forums for groupId
	 * @throws PersistenceException
	 * @throws KeyNotFoundException
	 */
  public List<Forum> loadByGroupId(Id groupId) throws PersistenceException, KeyNotFoundException;

	/**
	 * Loads a Forum matching the given Forum Id
	 * 
	 * @param forumId
	 *            an Id of one Forum
	 * @return a Forum
	 * @throws PersistenceException
	 *             if an error occurs retrieving the Forum
	 * @throws KeyNotFoundException
	 */
  public Forum loadById(Id forumId) throws PersistenceException, KeyNotFoundException;

	/**
	 * Loads Forum properties matching the given forum id.
	 * 
	 * 
	 * @param iForumId
	 * @return ForumProperties object or null if no properties are found
	 * @throws PersistenceException
	 * @throws KeyNotFoundException
	 */
  public ForumProperties loadPropertiesById(Id iForumId) throws PersistenceException, KeyNotFoundException;

	/**
	 * Saves a ForumProperties object.
	 * 
	 * @param forumProperties
	 *            Forum property object
	 * @throws ValidationException
	 * @throws PersistenceException
	 */
	public void saveProperties(ForumProperties forumProperties) throws PersistenceException,
      ValidationException;

  /**
   * Add a property to forum_properties for a specific forum
   * 
   * @param name
   * @param value
   * @param forumId
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void setForumProperty(String name, String value, Id forumId) throws PersistenceException, ValidationException;

  /**
   * Get a property from forum_properties for a specific forum
   * 
   * @param name
   * @param forumId
   * @throws PersistenceException
   */
	public String getForumProperty(String name, Id forumId) throws PersistenceException;

	/**
	 * Retrieves a boolean property based on a forum ID. Returns null if the
	 * property or forum does not exist
	 * 
	 * @param propertyName
	 *            name of the property
	 * @param forumId
	 *            Id of the Forum
	 */
	public Boolean getForumPropertyBoolean(String propertyName, Id forumId) throws PersistenceException;
	
  /**
   * Check if a forum is available to a User
   * 
   * @param forumId Id of the forum to check
   * @param userId Id of the user to be checked
   * @return True if the forum is available to the user, false otherwise
   * @throws PersistenceException
   */
  public boolean isForumAvailableByUser(Id forumId, Id userId) throws PersistenceException;
}
