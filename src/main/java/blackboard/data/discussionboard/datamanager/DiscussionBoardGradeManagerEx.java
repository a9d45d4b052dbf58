package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.lang.Prerelease;

import java.util.Calendar;
import java.util.List;

/**
 * Extended gradebook operations for discussion boards.
 */
@Prerelease
public interface DiscussionBoardGradeManagerEx extends DiscussionBoardGradeManager
{
  /**
   * Retrieve a forum's outcome definition
   *
   * @param forumId Unique Id of the forum for which to retrieve the outcome definition
   * @return The outcome definition
   * @throws PersistenceException
   * @deprecated
   */
	@Deprecated
  public OutcomeDefinition loadOutcomeDefinitionByForumId(Id forumId) throws PersistenceException;

  /**
   * Retrieve a thread's outcome definition
   *
   * @param threadId Unique Id of the thread for which to retreive the outcome definition
   * @return The outcome definition
   * @throws PersistenceException
   * @deprecated
   */
	@Deprecated
  public OutcomeDefinition loadOutcomeDefinitionByThreadId(Id threadId) throws PersistenceException;

  /**
   * Retrieve a forum's GradableItem
   *
   * @param forumId Unique Id of the forum for which to retrieve the GradableItem
   * @return The GradableItem or null if it can't be found
   * @throws PersistenceException
   */
  public GradableItem loadGradableItemByForumId(Id forumId) throws PersistenceException;

  /**
   * Retrieve a thread's GradableItem
   *
   * @param threadId Unique Id of the thread for which to retrieve the GradableItem
   * @return The GradableItem or null if it can't be found
   * @throws PersistenceException
   */
  public GradableItem loadGradableItemByThreadId(Id threadId) throws PersistenceException;

  /**
   * Retrieve a thread's GradableItem
   *
   * @param thread Thread for which to retrieve the GradableItem
   * @return The GradableItem or null if it can't be found
   * @throws PersistenceException
   */
  public GradableItem loadGradableItemForThread(Message thread) throws PersistenceException;

  /**
   * Retrieve a forum's GradableItem.
   *
   * @param forumId - Unique Id of the forum.
   * @param topLevelForumId - The portal forum id. Use null if the forum is not a thread.
   * @return The GradableItem or null if it can't be found.
   * @throws PersistenceException
   *           If an unknown problem occurs in the persistence service.
   */
  public GradableItem loadGradableItemByForumIdAndCourseId(Id forumId, Id topLevelForumId) throws PersistenceException;

  /**
   * Retrieve a forum's grade handle
   *
   * @param id - Unique Id of the forum for which to retrieve the grade handle
   * @return The GradebookHandle external ref or null if the forum does not have grading enabled.
   * @throws PersistenceException
   */
  public String getForumGradeHandle(Id id) throws PersistenceException;

  /**
   * Retrieve a thread's grade handle
   *
   * @param parentId - Unique Id of the thread for which to retreive the grade handle
   * @return The GradebookHandle external ref or null if the thread does not have grading enabled. 
   * @throws PersistenceException
   */
  public String getThreadGradeHandle(Id parentId) throws PersistenceException;

  /**
   * Creates a GradableItem for a Gradable DiscussionBoard Forum
   *
   * @param courseId
   * @param gradeHandleId - Gradebook's handle for this thread
   * @param title - Name of the item
   * @param deployOutcome - Expected result 0..1
   * @param ownerId
   * @return the id of the Gradable Item created
   */
  @Transaction
  public Id createGradableItem(Id courseId, String gradeHandleId, String title, double deployOutcome, Id ownerId);

  /**
   * Creates a GradableItem for a Gradable DiscussionBoard Forum
   *
   * @param courseId
   * @param gradeHandleId - Gradebook's handle for this thread
   * @param title - Name of the item
   * @param deployOutcome - Expected result 0..1
   * @param ownerId
   * @param activityColumns
   * @return the id of the Gradable Item created
   */
  @Transaction
  public Id createGradableItem(Id courseId, String gradeHandleId, String title, double deployOutcome, Id ownerId, List<ActivityCountColumnDef> activityColumns);
  
  /**
   * Creates a GradableItem for a Gradable DiscussionBoard Forum
   *
   * @param courseId
   * @param gradeHandleId - Gradebook's handle for this thread
   * @param title - Name of the item
   * @param deployOutcome - Expected result 0..1
   * @param ownerId
   * @param activityColumns
   * @param startingColumnId
   * @return the id of the Gradable Item created
   */
  @Transaction
  public Id createGradableItem(Id courseId, String gradeHandleId, String title, double deployOutcome, Id ownerId, List<ActivityCountColumnDef> activityColumns, Id startingColumnId);


  /**
   * Creates a GradableItem for a Gradable DiscussionBoard Forum
   *
   * @param courseId
   * @param gradeHandleId - Gradebook's handle for this thread
   * @param title - Name of the item
   * @param deployOutcome - Expected result 0..1
   * @param ownerId
   * @return the id of the Gradable Item created
   */
  @Transaction
  public Id createGradableItem(Id courseId, String gradeHandleId, String title, double deployOutcome, Id ownerId, 
      boolean calculation, Calendar dueDate, Id displayableId, Id moduleId, List<ActivityCountColumnDef> activityColumns) throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Creates a GradableItem for a Gradable DiscussionBoard Forum
   *
   * @param courseId
   * @param gradeHandleId - Gradebook's handle for this thread
   * @param title - Name of the item
   * @param deployOutcome - Expected result 0..1
   * @param ownerId
   * @return the id of the Gradable Item created
   */
  @Transaction
  public Id createGradableItem(Id courseId, String gradeHandleId, String title, double deployOutcome, Id ownerId, 
      boolean calculation, Calendar dueDate, Id displayableId, Id moduleId, List<ActivityCountColumnDef> activityColumns, Id startingColumnId) 
      throws PersistenceRuntimeException, BbSecurityException;
  

  /**
   * Delete a forum's gradable item
   *
   * @param iForumId
   */
  public void deleteGradableItemByForumId(Id iForumId) throws PersistenceException;

  /**
   * Delete a forum's gradable item external references
   *
   * @param forumId
   */
  public void deleteGradableItemExternalReferencesByForumId(Id forumId) throws PersistenceException;

  /**
   * Delete a thread's gradable item
   *
   * @param threadId
   */
  public void deleteGradableItemByThreadId(Id threadId) throws PersistenceException;

  /**
   * Deletes all gradable items and outcomes for a course.
   *
   * @param courseId The unique identifier of the course for which to delete gradable items
   * @throws PersistenceException
   */
  public void deleteAllGradableItems(Id courseId) throws PersistenceException;

  /**
   * Deletes all outcomes for a course.
   *
   * @param courseId id to delete outcomes by
   * @throws PersistenceException
   */
  @Transaction
  public void deleteAllOutcomes(Id courseId) throws PersistenceException;

  /**
   * Deletes the Forum and also its related gradable items/outcomes
   *
   * @param id
   * @param deleteThreads
   */
  @Transaction
  public void deleteForum(Id id, boolean deleteThreads) throws PersistenceException;

  /**
   * Loads the DiscussionBoard Messages that have a GradeBook Item based on the
   * deleted status
   *
   * @param forumId
   * @param deleted
   *            Set false to load threads with Grade Book items.
   */
  public List<Message> loadMessagesByForumIdAndGradableItemDeletedStatus(Id forumId, boolean deleted) throws PersistenceException;

  /**
   * Loads the gradable forums for a specific group
   *
   * @param forumId
   * @param groupId
   * @return List of discussion groups
   * @throws PersistenceException
   */
  public List<Forum> loadGradableForumsByGroupId(Id forumId, Id groupId) throws PersistenceException;

  /**
   * Loads the gradable threads for a specific group
   *
   * @param forumId
   * @param groupId
   * @return List of discussion group threads
   * @throws PersistenceException
   */
  public List<Forum> loadGradableThreadsByGroupId(Id forumId, Id groupId) throws PersistenceException;

  /**
   * Returns boolean that checks to see if a forum is gradable.
   *
   * @param forumId
   */
  public boolean isForumGradable(Id forumId) throws PersistenceException;

  /**
   * Returns a list of gradable forums given a list of groupIds and courseId.
   * @param courseId Id of the course  which we want to retrieve list of forums for.
   * @param groups List of groupIds to be used in, clause.
   *
   * @return List of groupIds which show up under courseId and in groups.
   */
  public List<Forum> getGradableForums(Id courseId, Id groups[])
      throws PersistenceException;

  /**
   * Determine if the specified forum has a gradable thread.
   *
   * @param forumId Unique Id of the forum to check
   *
   * @return true if the forum has a gradable thread. false if it doesn't
   * @throws PersistenceException if an error occurs communicating with the data store
   */
  public boolean doesForumHaveGradableThreads(Id forumId) throws PersistenceException;

  /**
   * Identify all forums with gradable threads under the
   * specified courses.
   *
   * @param courseIds List of courses to check
   *
   * @return List of forums that have gradable threads
   * @throws PersistenceException if an error occurs communicating with the data store
   */
  public List<Forum> getForumsWithGradableThreads(Id [] courseIds) throws PersistenceException;

  /**
   * Identify all gradable threads in the specified forum
   *
   * @param forumId Unique Id of the forum to check
   * @param groups User's courseIds
   *
   * @return List of threads that have gradable threads
   * @throws PersistenceException if an error occurs communicating with the data store
   */
  public List<Message> getGradableThreads(Id forumId, Id[] groups) throws PersistenceException;


}
