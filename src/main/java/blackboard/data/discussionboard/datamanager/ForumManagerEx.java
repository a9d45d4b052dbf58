package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.tagging.Tag;
import blackboard.util.lang.Prerelease;

import java.io.File;
import java.sql.Connection;
import java.util.List;

/**
 * The primary gateway to retrieve forum data.
 */
@Prerelease
public interface ForumManagerEx extends ForumManager
{
	/**
	 * Deletes the Forum from the datastore (be sure to call
	 * <code>removePost()</code> before calling this, otherwise the post will
	 * remain marked as in a forum until that forum is deleted, which may never
	 * happen).
	 * 
	 * @param forumId
	 * @throws PersistenceException
	 * @throws KeyNotFoundException
	 */
	public void deleteById(Id forumId) throws PersistenceException, KeyNotFoundException;

	/**
	 * Deletes Forums within the given Conference from the datastore
	 * 
	 * @param conferenceId
	 *            containing the Forums to delete
	 */
	public void deleteByConferenceId(Id conferenceId) throws PersistenceException, KeyNotFoundException;

	/**
	 * Updates a Forum. If a forum's <code>setView</code> method is used to
	 * change the position it should also have <code>setPosition(-1)</code>
	 * called to prevent saving the position for the index set in
	 * <code>setView</code>
	 * 
	 * @param forum
	 *            to be updated
	 * @throws PersistenceException
	 *             - Indicates a database error has occured when trying to save
	 *             the Forum
	 * @throws ValidationException
	 *             - Indicates than an invalid condition has occured with the
	 *             Forum object prior to saving
	 */
	public void update(Forum forum) throws PersistenceException, ValidationException;

	/**
	 * Updates a Forum using the given connection. If a forum's
	 * <code>setView</code> method is used to change the position it should also
	 * have <code>setPosition(-1)</code> called to prevent saving the position
	 * for the index set in <code>setView</code>
	 * 
	 * @param forum
	 *            to be updated
	 * @param connection
	 *            the connection to use to update the Forum
	 * @throws PersistenceException
	 *             - Indicates a database error has occured when trying to save
	 *             the Forum
	 * @throws ValidationException
	 *             - Indicates than an invalid condition has occured with the
	 *             Forum object prior to saving
	 */
  public void update(Forum forum, Connection connection) throws PersistenceException, ValidationException;

	/**
	 * Loads all Forums matching the given conference Id. Will also load available forums for which
	 * userId is set as the availability group
	 * 
	 * @param conferenceId
	 *            an Id of one conference
	 * @param userId
	 * 
	 * @return a List of Forums
	 * @throws PersistenceException
	 *             if an error occurs retrieving the List of Forums
	 * @throws KeyNotFoundException
	 */
  public List<Forum> loadWithStatusByConferenceId(Id conferenceId, Id userId)
      throws PersistenceException, KeyNotFoundException;

	/**
	 * Sets or clears the forum admin property for the given users.
	 * 
	 * @param forumId
	 *            ID of forum being modified
	 * @param iUserNames
	 *            User names of user(s) to set/unset admin property
	 * @param adminInd
	 *            true to make the users admins, false to remove it
	 * @throws PersistenceException
	 * @throws KeyNotFoundException
	 * @throws ValidationException
	 */
  public void setForumAdminByUsernames(Id forumId, String[] iUserNames, boolean adminInd)
      throws PersistenceException, KeyNotFoundException, ValidationException;

	/**
	 * Block users in a forum. Blocked users are not allowed to create new
	 * messages in the forum.
	 * 
	 * @param forumId
	 *            Id of forum being modified
	 * @param userNames
	 *            User names of users
	 * @param blockInd
	 *            Set to true to block the users or false to unblock them
	 * @throws PersistenceException
	 * @throws KeyNotFoundException
	 * @throws ValidationException
	 */
  public void setBlockUsersByUsernames(Id forumId, String[] userNames, boolean blockInd)
      throws PersistenceException, KeyNotFoundException, ValidationException;

	/**
	 * Changes the position attribute for a Forum, relative to its parent
	 * 
	 * @param forumId
	 *            Id of the Forum that needs to be repositioned
	 * @param position
	 *            Indicates the desired absolute position for the Forum, in
	 *            relation to its parent
	 * @throws PersistenceException
	 * @throws ValidationException
	 * @throws KeyNotFoundException
	 */
	public void reposition(Id forumId, int position) throws PersistenceException, KeyNotFoundException,
			ValidationException;

	/**
	 * Returns a Conference.Type object for the passed forum
	 * 
	 * @param forum
	 * @return Conference.Type
	 * @throws PersistenceException
	 */
	public Conference.Type getConferenceType(Forum forum) throws PersistenceException;

	/**
	 * Returns a Conference.Type object for the passed forum using the conference
	 * 
	 * @param forum
	 * @param conference
	 * @return Conference.Type
	 * @throws PersistenceException
	 */
	public Conference.Type getConferenceType(Forum forum, Conference conference) throws PersistenceException;

	/**
	 * Copies a forum and its threads (optional)
	 * 
	 * @param forumId
	 * @param courseId The course that the forum is to be copied to. 
	 * 					This is used for copying gradable threads in a gradable forum.
	 * @param copyThreads
	 * @param copyGradable
	 * @param copyTitle
	 * @param copyDescription
	 * @return Id of destination forum
	 * @throws PersistenceException
	 */
	public Id copy(Id forumId, Id courseId, boolean copyThreads, boolean copyGradable, String copyTitle, String copyDescription) throws PersistenceException;

	/**
	 * Gets a List of Conference objects created from a Row set
	 * 
	 * @param forumId
	 *            The id of the forum
	 * @param userId
	 *            The current user
	 * @return list of Conference objects
	 * @throws PersistenceException
	 *             - Indicates a database error has occured when trying to load
	 *             the Forums
	 */
	public List<Conference> loadMessageCount(Id forumId, Id userId) throws PersistenceException;

	/**
	 * Checks to see if the user is a member of the group that owns the forum.
	 * 
	 * @param forum
	 * @param membership
	 */
	public boolean isUserInGroup(Forum forum, CourseMembership membership);

	/**
	 * Returns the groupId for the forum
	 * @param forum
	 * @return id
	 */
	public Id getGroupId(Forum forum);
	
	/**
	 * Returns the courseId for the forum or null if not associated with a course
	 * 
	 * @param forumId
	 * @return
	 */
	public Id getCourseId(Id forumId);
	
	/**
	 * Load the Tags for the Forum
   *
   * @param forumId
   * @return
   */
  public List<Tag> loadForumMessageTags(Id forumId);
  
  /**
   * Send email to forum subscribers
   * 
   * @param subject
   * @param msg
   * @param forum
   * @param fromEmailAddr
   * @param attachments
   * @param recipientsEmails
   */
  public void sendSubscriptionEmails(String subject, Message msg, Forum forum, String fromEmailAddr, File[] attachments, List<UserEmailView> recipientsEmails);

  /**
   * Sends email notifications for discussions. Events can be on groups or courses.
   * 
   * @param subject
   * @param msg
   * @param forum
   * @param fromEmailAddr
   * @param attachments
   * @param recipientsEmails
   * @param course null if no course
   */
  public void sendSubscriptionEmails(String subject, Message msg, Forum forum, String fromEmailAddr, File[] attachments, List<UserEmailView> recipientsEmails,
      Course course);

  /**
   * Used to get a list of subscribers ids based upon a forum, subforum but
   * excluding posters of the top level post. The results of this method
   * should only be used internally as the email address returned is that of
   * the user's contact info and not the account email.
   * 
   * @param forum
   * @param subforum
   * @return A list of UserEmailView.
   * @throws PersistenceException if an error happens in the persistence layer while attempting to load the subscriber list
   * @throws KeyNotFoundException if the user ids are not found in the system
   */
  public List<UserEmailView> getSubscribers(Forum forum, Message subforum) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Used to get a list of subscribers ids based upon a forum, subforum but
   * excluding posters of the top level post.
   * 
   * @param forum
   * @param subforum
   * @param courseId
   *          : The top most course id.
   * @return A list of user ids.
   * @throws PersistenceException if an error happens in the persistence layer while attempting to load the subscriber list
   */
  public List<Id> getSubscriberIdsWithoutTopPost(Id forum, Id subforum, Id courseId) throws PersistenceException;

  /**
   * Publish all pending messages in the forum.
   * 
   * @param forum
   * @throws PersistenceException
   */
  public void publishQueuedMsgs(Forum forum) throws PersistenceException;

	/**
	 * Check if a user has posted in a forum. User must not sent it to draft or have it still queued for approval.
	 * 
	 * @param forum
	 * @param userId
	 * @return
	 * @throws PersistenceException
	 */
	public boolean hasUserPosted(Forum forum, Id userId) throws PersistenceException;
	
	/**
	 * 
	 * Gets a list of draft and rejected messages
	 * @param forum
	 * @param userId
	 * @return
	 * @throws PersistenceException
	 */
	public List<Message> getDraftAndReturnedMessages(Forum forum, Id userId) throws PersistenceException;
	
	/**
	 * 
	 * Gets a count of messages awaiting moderation.
	 * 
	 * @param forum The forum.
	 * @param userId User id of the user currently taking and action,
	 * 	             prevents users from taking action on their own messages.
	 * @return
	 * @throws PersistenceException
	 */
	public int getQueuedMessageCount(Forum forum,  Id userId) throws PersistenceException;

	/**
	 * Gets the thread count of the forum.
	 * 
	 * @param forum
	 * @return
	 * @throws PersistenceException 
	 */
	public int getThreadCounts(Forum forum) throws PersistenceException;
	
  /**
   * Declares no checked exceptions, unlike most methods on this interface, so callers get only a
   * boolean back. The caller supplies the role instead of it being looked up from userId.
   */
  public boolean canUserAccessForumBasedOnRoleAndAvailability(Id forumId, Id userId, UserForumSettings.ForumRole role);
}
