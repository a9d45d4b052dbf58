package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collection;

/**
 * This is the interface for the {@link CourseMembership} persister.
 * 
 */
@PublicAPI
public interface CourseMembershipDbPersister extends Persister
{
	
	/**
	 * Name under which the persistence manager registers this persister; Default.getInstance looks
	 * it up with this exact string, so both must stay in step.
	 */
	public static final String TYPE = "CourseMembershipDbPersister";
	
	
	/**
	 * Persist updates or inserts the CourseMembership objects.
	 * @param cm The CourseMembership to persist
	 * @throws ValidationException if the CourseMembership is not valid, or we are persisting with an Id and one does not already exist.
	 * @throws PersistenceException if persistence of the CourseMembership fails.
	 */
	public void persist(CourseMembership cm)
		throws ValidationException, PersistenceException;
	
	
	/**
	 * Persist updates or inserts the CourseMembership objects.
	 * @param cm The CourseMembership to persist
	 * @param connection The database connection.
	 * @throws ValidationException if the CourseMembership is not valid, or we are persisting with an Id and one does not already exist.
	 * @throws PersistenceException if persistence of the CourseMembership fails.
	 */
	public void persist(CourseMembership cm, Connection connection)
		throws ValidationException, PersistenceException;
	
	
	/**
   * Update the last access date for the CourseMembership.
   * @param cm The CourseMembership to persist
   * @throws ValidationException if the CourseMembership is not valid, or we are persisting with an Id and one does not already exist.
   * @throws PersistenceException if persistence of the CourseMembership fails.
   */
  public void persistLastAccess(CourseMembership cm)
    throws ValidationException, PersistenceException;

  
  /**
	 * Update the last access date for the List of {@code Id}.
	 * @param ids the membership ids to persist
	 * @throws ValidationException if the CourseMembership is not valid, or we are persisting with an Id and one does not already exist.
	 * @throws PersistenceException if persistence of the CourseMembership fails.
	 */
	public void persistLastAccessBatch(Collection<Id> ids)
		throws ValidationException, PersistenceException;
	
	
	/**
	 * Update the last access date for the List of {@code Id} and given Date.
	 * 
	 * @param ids the membership ids to persist
	 * @param lastAccessDate Date to be set as last access date
	 * @throws ValidationException if the CourseMembership is not valid, or we are persisting with an Id and one does not already exist.
	 * @throws PersistenceException if persistence of the CourseMembership fails.
	 */
	public void persistLastAccessBatch(Collection<Id> ids, Calendar lastAccessDate)
		throws ValidationException, PersistenceException;
	
	
	/**
	 * Delete a CourseMembership with the specified Id.
	 * @param id The Id of the CourseMembership to delete.
	 * @throws KeyNotFoundException if no CourseMembership is found for the specified key.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void deleteById(Id id)
		throws KeyNotFoundException, PersistenceException;


	/**
	 * Delete a CourseMembership with the specified Id.
	 * @param id The Id of the CourseMembership to delete.
	 * @param connection The database connection.
	 * @throws KeyNotFoundException if no CourseMembership is found for the specified key.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void deleteById(Id id, Connection connection)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Delete all CourseMemberships for the specified course Id.
	 * @param courseId The Id of the course.
	 * @throws KeyNotFoundException if no course is found for the specified key.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void deleteByCourseId(Id courseId)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Delete all CourseMemberships for the specified course Id.
	 * @param id The Id of the course.
	 * @param connection The database connection.
	 * @throws KeyNotFoundException if no CourseMembership is found for the specified key.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void deleteByCourseId(Id id, Connection connection)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Delete a CourseMembership with the specified course and user Ids.
	 * @param courseId The Id of the course.
	 * @param userId The Id of the user.
	 * @throws KeyNotFoundException if no CourseMembership is found for the specified key.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void deleteByCourseIdAndUserId(Id courseId, Id userId)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Delete a CourseMembership with the specified course and user Ids.
	 * @param courseId The Id of the course.
	 * @param userId The Id of the user.
	 * @param connection The database connection.
	 * @throws KeyNotFoundException if no CourseMembership is found for the specified key.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void deleteByCourseIdAndUserId(Id courseId, Id userId, Connection connection)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Delete all the {@code CourseMembership} with {@code batchUid}.
	 * @param batchUid Batch UID associated with the {@code CourseMembership}
	 * @throws KeyNotFoundException
	 * @throws PersistenceException 
	 */
	public void deleteByBatchUID(String batchUid)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Delete all the {@code CourseMembership} with {@code batchUid}.
	 * @param batchUid Batch UID associated with the {@code CourseMembership}
	 * @param connection The database connection.
	 * @throws KeyNotFoundException
	 * @throws PersistenceException 
	 */
	public void deleteByBatchUID(String batchUid, Connection connection)
		throws KeyNotFoundException, PersistenceException;
	
	
	
	/**
	 * Sets the display_order for a CourseMembership to the specified value.
	 * @param id The membership Id.
	 * @param order The order (position) at which to set the membership.
	 * @throws KeyNotFoundException if the membership id cannot be found.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void reposition(Id id, int order)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Sets the display_order for a CourseMembership to the specified value.
	 * @param id The membership Id.
	 * @param order The order (position) at which to set the membership.
	 * @param connection The database connection.
	 * @throws KeyNotFoundException if the membership id cannot be found.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void reposition(Id id, int order, Connection connection)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Static accessor for the registered course membership persister, used by callers that do not
	 * hold a persistence manager.
	 */
	public final class Default
	{
		public static CourseMembershipDbPersister getInstance()
			throws PersistenceException
		{
			// Resolves the persister through the database persistence manager each call rather
			// than keeping a static reference.
			BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			// The cast relies on the persister registered under TYPE implementing this interface;
			// any other registration fails here with ClassCastException.
			return (CourseMembershipDbPersister)pm.getPersister(CourseMembershipDbPersister.TYPE);
		}
	}
	
}
