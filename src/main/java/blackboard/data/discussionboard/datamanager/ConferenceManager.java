package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.ConferenceOwner;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.util.List;

/**
 * Retrieve Conference data interface.
 */
@PublicAPI
@Prerelease
public interface ConferenceManager
{
	/**
	 * Load system conferences.
	 * 
	 * @return List of system conferences.
	 * @throws KeyNotFoundException,PersistenceException
	 */
	public List<Conference> loadSystemConferences() throws KeyNotFoundException, PersistenceException;

	/**
	 * Delete conference by id.
	 * 
	 * @param id
	 * @throws PersistenceException
	 */
  public void deleteById(Id id) throws PersistenceException;

  /**
   * Saves a conference.
   * 
   * @param conference
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void save(Conference conference) throws PersistenceException, ValidationException;
  
  /**
	 * Load conference by id.
   * 
   * @param id
   * @return
   * @throws PersistenceException
   */
	public Conference loadById(Id id) throws PersistenceException;

	/**
	 * Retrieves a list of Users that are Instructors or Teaching Assistants for
	 * a course for the conference Id that is passed in.
	 * 
	 * @param conferenceId
	 *            Id of the conference (course) which we want to retrieve users
	 *            for
	 * @return A list of Users that are Instructors or Teaching Assistants for
	 *         the course
	 * @throws PersistenceException
	 *             If an error happens in the database which prevents retrieval
	 *             of the list of users
	 */
	public List<CourseMembership> loadUsersByCourseId(Id conferenceId) throws PersistenceException;
	
	/**
	 * Retrieves a list of Users that are part of a Group for a conference Id that is passed in.
	 * 
	 * @param conferenceId
	 *            Id of the conference (group) which we want to retrieve users
	 *            for
	 * @return A list of Users part of the Group
	 * @throws PersistenceException
	 *             If an error happens in the database which prevents retrieval
	 *             of the list of users
	 */
	public List<CourseMembership> loadUsersByGroupId(Id conferenceId) throws PersistenceException;
	
	/**
	 * Retrieves a filtered list of Users that are part of a Group for a conference Id that is passed in.
	 * 
	 * @param conferenceId
	 *            Id of the conference (group) which we want to retrieve users
	 *            for
	 * @param userFilter 
	 *            Filter for users with this last name.
	 * @return A list of Users part of the Group
	 * @throws PersistenceException
	 *             If an error happens in the database which prevents retrieval
	 *             of the list of users
	 */
	public List<CourseMembership> loadUsersByGroupIdAndUserFilter(Id conferenceId, String userFilter) throws PersistenceException;

	/**
	 * Changes the position attribute for a conference, relative to its parent
	 * 
	 * @param conferenceId
	 *            Id of the conference that needs to be repositioned
	 * @param position
	 *            Indicates the desired absolute position for the conference, in
	 *            relation to its parent
	 * @throws PersistenceException
	 */
	public void reposition(Id conferenceId, int position) throws PersistenceException;

	/**
	 * Load discussion boards (conferences) by course id.
	 * 
	 * @param conferenceId
	 * @return
	 * @throws PersistenceException
	 */
  public List<Conference> loadByCourseId(Id conferenceId) throws PersistenceException;

  /**
   * Retrieves the Conference containing the given forum id.
   * 
   * @param forumId The unique id of the forum.
   * @return The Conference.
   * @throws PersistenceException If an error happens retrieving the Conference from the store.
   */
  public Conference loadByForumId(Id forumId) throws PersistenceException;

  /**
   * Load discussion boards (conferences) filtered by user availability and role by course id.
   * 
   * @param membership
   * @return
   * @throws PersistenceException
   */
  public List<Conference> loadFilteredForUserByCourseId(CourseMembership membership) throws PersistenceException;

  /**
   * Load discussion boards (conferences) with status by course id.
   * 
   * @param conferenceId course id
   * @return
   * @throws PersistenceException
   */
  public List<Conference> loadWithStatusByCourseId(Id conferenceId) throws PersistenceException;

	/**
	 * Load system conferences with the DbObjectMap for the column mapping
	 * 
	 * @return List of system conferences
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
  public List<Conference> loadSystemConferences(boolean loadAll, DbObjectMap objectMap) throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the ConferenceOwner.OwnerType for the passed Conference
   * 
   * @param conference
   * @return ConferenceOwner.OwnerType
   * @throws PersistenceException
   */
  @Deprecated
  public ConferenceOwner.OwnerType getConferenceOwnerType(Conference conference) throws PersistenceException;

	/**
	 * Returns a Conference.Type object for the passed conference
	 * 
	 * @param conference
	 * @return Conference.Type
	 * @throws PersistenceException
	 */
	public Conference.Type getConferenceType(Conference conference) throws PersistenceException;

	/**
	 * Retrieves the enclosing course for this Conference. If the conference is not enclosed in a course
	 * this will return null.
	 * 
	 * @param conference
	 * @return
	 * @throws PersistenceException
	 */
  public Course getEnclosingCourse(Conference conference) throws PersistenceException;
}
