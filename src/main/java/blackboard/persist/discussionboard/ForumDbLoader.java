package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.UniversallyIdentifiableDAO;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.List;

/**
 *  An interface to ForumDbLoader.
 *
 */
@PublicAPI
public interface ForumDbLoader
  extends Loader, UniversallyIdentifiableDAO<Forum>
{
  /**
   * Each lookup comes in a pair: the form without a Connection manages its own, and the form
   * taking a Connection runs on the caller's, so it can share the caller's transaction.
   */
  public Forum  loadById(Id id) throws KeyNotFoundException, PersistenceException;
  public Forum  loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * The conference id selects which forums are returned; the BbList holds every forum in that
   * conference.
   */
  public BbList<Forum>  loadByConferenceId(Id conferenceId) throws KeyNotFoundException, PersistenceException;
  public BbList<Forum>  loadByConferenceId(Id conferenceId, Connection connection) throws KeyNotFoundException, PersistenceException;
  /**
   * Only enabled forums are returned, and the user id is part of the filter as well as the course
   * id.
   */
  public BbList<Forum>  loadEnabledByCourseIdAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;
  public BbList<Forum>  loadEnabledByCourseIdAndUserId(Id courseId, Id userId, Connection connection) throws KeyNotFoundException, PersistenceException;
  /**
   * Unlike the list forms, this declares no KeyNotFoundException, so a caller cannot count on that
   * exception to signal a missing forum.
   */
  public Forum loadEnabledByCourseIdUserIdAndForumId(Id courseId, Id userId, Id forumId) throws PersistenceException;
  public Forum loadEnabledByCourseIdUserIdAndForumId(Id courseId, Id userId, Id forumId, Connection conn) throws PersistenceException;

  /**
   * Kept only because this is public API; new code should use forumSingleCopy, which names the
   * destination course.
   */
  @Deprecated
  public Forum copySingleForum(Id sourceForumId, Boolean includeAttachments)
    throws KeyNotFoundException, PersistenceException;

  /***
   * @deprecated  Use ForumDbLoader.loadForumsByConferenceIdWithStatus(Id, Id) instead.
   */
  @Deprecated
  public List<Forum> loadForumsWithStatus(Id conferenceId, Id userId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /***
   * @deprecated  Use ForumDbLoader.loadForumsByConferenceIdWithStatus(Id, Id) instead.
   */
  @Deprecated
  public List<Forum> loadForumsWithStatus(Id conferenceId, Id userId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Given a link ref identifier for either a forum or a thread, find the forum id
   * 
   * @throws PersistenceException
   */
  public Id loadIdByForumOrThreadLinkRefId(Id courseId, String linkRefId, Connection connection) throws PersistenceException;
  /**
   * Accepts a link ref for either a forum or a thread and resolves it to the owning forum's id.
   */
  public Id loadIdByForumOrThreadLinkRefId(Id courseId, String linkRefId) throws PersistenceException;
  /**
   * Takes only a forum's link ref, unlike the forum-or-thread form above.
   */
  public Id loadIdByForumLinkRefId(Id courseId, String linkRefId, Connection connection) throws PersistenceException;

  /**
   * A single copy should always include all threads.
   * The name and description are the name and description of the copied forum.  
   *
   * @param sourceForumId The forum to copy
   * @param destCourseId The course in which the forum is to be copied
   * @param includeMessageAttachments Whether or not to include message attachments
   * @param name The name of the copied forum
   * @param description The description of the copied forum
   * @return The ID of the forum that has been created
   * @throws PersistenceException
   */
  @Deprecated
  public Id forumSingleCopy(Id sourceForumId, Id destCourseId, boolean includeMessageAttachments, String name, String description) throws PersistenceException;
  /**
   * This form controls message attachments and top-level attachments separately; the deprecated
   * overload above has only the message flag.
   */
  public Id forumSingleCopy(Id sourceForumId, Id destCourseId, boolean includeMessageAttachments, boolean includeTopLevelAttachments, String name, String description) throws PersistenceException;

  /**
   * This method retrieves the message count IDs for a given forum ID and an optional thread ID and returns a list of conferences.
   */
  @SuppressFBWarnings(value="NM_METHOD_NAMING_CONVENTION", justification="Already released to public API")
  public List<Conference> MsgCountByForumIdOrThreadId(Id forumId, Id threadId) throws KeyNotFoundException, PersistenceException;
  /**
   * The uppercase name breaks Java naming rules but cannot change, because it is already published
   * API; the suppression keeps FindBugs quiet about it.
   */
  @SuppressFBWarnings(value="NM_METHOD_NAMING_CONVENTION", justification="Already released to public API")
  public List<Conference> MsgCountByForumIdOrThreadId(Id forumId, Id threadId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Return a list of forums belonging to the specified conference and having the user status for the
   * specified user.
   *
   * @param conferenceId  Id of conference in which to search.
   * @param userId  Id of user for which to load forum status information.
   * @return List of forums, populated with user status information.
   * @throws KeyNotFoundException  Thrown if conference is invalid.
   * @throws PersistenceException  Thrown if database returns error.
   */
  public List<Forum> loadForumsByConferenceIdWithStatus(Id conferenceId, Id userId)
    throws KeyNotFoundException, PersistenceException;
  /**
   * The status fields on each returned Forum apply to the given user only.
   */
  public List<Forum> loadForumsByConferenceIdWithStatus(Id conferenceId, Id userId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * The isGraded flag picks graded or ungraded forums, based on forum-level grading.
   */
  public List<Forum> loadByGroupIdAndGradedForumStatus(final Id groupId, final Id toolId, final boolean isGraded) throws PersistenceException;

  /**
   * @return All layer-1 Gradable Forums for a group.
   * @param groupId the top level group id.
   * @param courseId the top level course id
   */
  public List<Forum> loadGradableForumsByGroupId(final Id groupId, final Id courseId) throws PersistenceException;

  /**
   * Same as the forum-level query, but the graded test is on threads instead of the forum itself.
   */
  public List<Forum> loadByGroupIdAndGradedThreadStatus(final Id groupId, final Id toolId, final boolean isGraded) throws PersistenceException;

  /**
   * Returns forums that contain gradable threads, as opposed to forums that are graded themselves.
   */
  public List<Forum> loadForumsWithGradableThreadsByGroupId(final Id groupId, final Id courseId) throws PersistenceException;

  /**
   * The deletedStatus flag picks a graded-forum record by whether it is marked deleted.
   */
  public Forum loadByForumIdAndGradedForumDeletedStatus(final Id forumId, final boolean deletedStatus) throws PersistenceException;

  /**
   * Batch form of the single-forum lookup; it is scoped to a course, which the thread variant
   * below is not.
   */
  public List<Forum> loadByForumIdsAndGradedForumDeletedStatus(final Id courseId, final Id[] forumIds, final boolean deletedStatus) throws PersistenceException;

  /**
   * The deletedStatus filter here applies to graded threads, not graded forums.
   */
  public Forum loadByForumIdAndGradedThreadDeletedStatus(final Id forumId, final boolean deletedStatus) throws PersistenceException;

  /**
   * Takes no course id, unlike the forum-level batch lookup.
   */
  public List<Forum> loadByForumIdsAndGradedThreadDeletedStatus(final Id[] forumIds, final boolean deletedStatus) throws PersistenceException;

  /**
   * When onlyEnabled is false, disabled forums are included too.
   */
  public DataList<Forum> loadAllByCourseId(final Id courseId, final boolean onlyEnabled, Connection connection) throws PersistenceException;

  /**
   * Load the ids of all forum subscribers along with the user that created the forum.  Eliminate
   * a subscription whose only forum post is the top post.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Id>  loadSubscriberIdsWithoutTopPost(Id courseId, Id userId, Id forumId)throws KeyNotFoundException, PersistenceException;
  /**
   * The result also includes the forum's creator; subscribers whose only post is the top post are
   * left out.
   */
  public List<Id>  loadSubscriberIdsWithoutTopPost(Id courseId, Id userId, Id forumId, Connection connection)throws KeyNotFoundException, PersistenceException;

  /**
   * Returns true if the specified forum is available for the specified user
   * @throws PersistenceException
   */
  public boolean isForumAvailableByUser(final Id forumId, final Id userId) throws PersistenceException;

  /**
   * Registry key passed to getLoader in Default.getInstance; changing it stops the implementation
   * from being found.
   */
  public static final String TYPE = "ForumDbLoader";

  /**
   * Factory object to obtain a ForumDbLoader object.
   *
   */
  public static final class Default
  {
    /**
     *  Return a ForumDbLoader object.
     *  @return The appropriate ForumDbLoader object.
     *  @throws PersistenceException
     */
    public static ForumDbLoader  getInstance() throws PersistenceException
    {
      // Resolved on every call through the DB persistence manager; this class caches no instance.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast fails with ClassCastException if the object registered under TYPE does not
      // implement ForumDbLoader.
      return (ForumDbLoader)pm.getLoader(TYPE);
    }
  }
}
