package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.util.List;
import java.util.Map;

/**
 * Gradebook operations for discussion boards.
 */
@PublicAPI
@Prerelease
public interface DiscussionBoardGradeManager
{
	/**
	 * Returns the maximum points possible for a forum (highest of all threads)
	 * 
	 * @param forumId
	 * @return Maximum points possible of entire forum
	 * @throws PersistenceException
	 */
	public float getForumPointsPossible(Id forumId) throws PersistenceException;

	/**
	 * Returns the maximum points possible for a thread (by forum)
	 * 
	 * @param threadId
	 * @return Maximum points possible of a thread
	 * @throws PersistenceException
	 */
	public float getThreadPointsPossible(Id threadId) throws PersistenceException;

	/**
	 * Loads a hashtable of grades by forum
	 * 
	 * @param forumId
	 * @return Hashtable of grades from the specified forum
	 * @throws PersistenceException
	 */
  public Map<Long, List<String>> loadGradeHashByForumId(Id forumId) throws PersistenceException;

	/**
	 * Loads a hashtable of grades by forum and course id
	 * 
	 * @param forumId
	 * @param courseId
	 * @return Hashtable of grades from the specified forum
	 * @throws PersistenceException
	 */
  public Map<Long, List<String>> loadGradeHashByForumId(Id forumId, Id courseId) throws PersistenceException;

	/**
	 * Loads a hashtable of grades by thread
	 * 
	 * @param threadId
	 * @return Hashtable of grades from the specified thread
	 * @throws PersistenceException
	 */
  public Map<Long, List<String>> loadGradeHashByThreadId(Id threadId) throws PersistenceException;

	/**
	 * @param outcomeDefinition
	 * @param membership
	 * @param forumName
	 */
	@Deprecated
	@Transaction
	public void createOutcome(OutcomeDefinition outcomeDefinition,
			CourseMembership membership, String forumName)
			throws PersistenceException, ValidationException;

	/**
	 * Ensures that the Grade Outcome Property of the given forum
	 * is removed and that all outcomes associated with the given forum
	 * are deleted.
	 * 
	 * @param def
	 * @param membership
	 * @param forumId
	 * @param parentForumId
	 * @throws PersistenceException
	 */
	@Deprecated
	public void deleteOutcome(OutcomeDefinition def,
			CourseMembership membership, Id forumId, Id parentForumId)
			throws PersistenceException;

	/**
	 * Gets the {@link OutcomeDefinition} of the forum with the given ID. 
	 * Returns null if forumId doesn't match a forum with a grade outcome.
	 * If the forum should have a grade outcome but doesn't,
	 * an OutcomeDefinition without an external reference will be returned.
	 * 
	 * @param forumId
	 * @param topLevelForumId The portal forum id. Use null if the forum is not a thread.
	 * @return
	 * @throws PersistenceException
	 */
	@Deprecated
	public OutcomeDefinition loadOutcomeDefinitionByForumIdAndCourseId(Id forumId, Id topLevelForumId)
			throws PersistenceException;
}
