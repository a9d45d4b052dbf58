package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.util.lang.Prerelease;

import java.sql.Connection;
import java.util.List;

/**
 * The primary gateway to retrieve Conference data.
 */
@Prerelease
public interface ConferenceManagerEx extends ConferenceManager
{
	/**
	 * Returns the ID for the conference corresponding to the passed courseId
	 * @param courseId
	 * @return
	 * @throws PersistenceException
	 * @throws KeyNotFoundException if no corresponding Id is found
	 */
	public Id getConferenceIdFromCourseId(Id courseId) throws PersistenceException, KeyNotFoundException;
	
	/**
	 * Returns the ID for the conference corresponding to the passed groupId
	 * 
	 * @param groupId
	 * @return
	 * @throws PersistenceException
	 * @throws KeyNotFoundException if no corresponding Id is found
	 */
	public Id getConferenceIdFromGroupId(Id groupId) throws PersistenceException, KeyNotFoundException;
	/**
	 * Resets the positions of the conferences.
	 * 
	 * @throws PersistenceException - Indicates a database error has occured
	 * @throws ValidationException - Indicates than an invalid condition has occured
	 */
	public void resetPosition() throws PersistenceException, ValidationException;

  /**
   * Retrieve dashboard conference details
   * 
   * @param userId The Id of the user the data is being retrieved for
   * @param courseId The Id of the course the data is being retrieved for
   * @param membership The CourseMembership to use for filtering the data
   * @throws PersistenceException
   */
  public List<Forum> loadDashboardDetails(Id userId, Id courseId, CourseMembership membership) throws PersistenceException;

  /**
   * For a particular course, checks whether @param conferenceName exists at
   * @param conferenceId
   *          And whether the conference is a forum or a thread.
   * 
   * @return True if the name exists in the forum or thread
   */
  public boolean checkForumName(String conferenceName, Id conferenceId);

  /**
   * Retrieves any list of available system conferences associated with the provided collection of Ids.
   * Item order in the collection should match item order in the provided Id collection.
   * 
   * @throws KeyNotFoundException   Thrown in the event that any requested system conference cannot be found.
   * @throws PersistenceException   Thrown in the event that an error occurs attempting to retrieve the conferences.
   */
  public List<Conference> loadAvailableSystemConferencesById(List<Id> conferenceIds) throws KeyNotFoundException, PersistenceException;

	/**
	 * Load a conference by id, using the required connection.
	 * 
	 * @param id
	 * @return
	 * @throws PersistenceException
	 */
	public Conference loadById(Id id, Connection connection) throws PersistenceException;
}
