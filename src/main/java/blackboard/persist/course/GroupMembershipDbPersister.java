package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.GroupMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * This is the interface for the {@link GroupMembership} persister.
 * 
 */
@PublicAPI
public interface GroupMembershipDbPersister extends Persister
{
	
	/**
	 * Name under which the group membership persister is registered and looked up by
	 * Default.getInstance.
	 */
	public static final String TYPE = "GroupMembershipDbPersister";
	
	
	/**
	 * Persist updates or inserts the GroupMembership objects.
	 * 
	 * @param gm The GroupMembership to persist
	 * @throws ValidationException if the GroupMembership is not valid, or we are
	 *             persisting with an Id and one does not already exist.
	 * @throws PersistenceException if persistence of the GroupMembership fails.
	 */
	public void persist(GroupMembership gm)
		throws ValidationException, PersistenceException;
	
	
	/**
	 * Persist updates or inserts the GroupMembership objects.
	 * 
	 * @param gm The GroupMembership to persist
	 * @param connection The connection to use with this persist.
	 * @throws ValidationException if the GroupMembership is not valid, or we are
	 *             persisting with an Id and one does not already exist.
	 * @throws PersistenceException if persistence of the GroupMembership fails.
	 */
	public void persist(GroupMembership gm, Connection connection)
		throws ValidationException, PersistenceException;
	
	
	/**
	 * Delete a GroupMembership with the specified Id.
	 * 
	 * @param id The Id of the GroupMembership to delete.
	 * @throws KeyNotFoundException if no GroupMembership was found for the specified key.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void deleteById(Id id)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Delete a GroupMembership with the specified Id.
	 * 
	 * @param id The Id of the GroupMembership to delete.
	 * @param connection The database connection.
	 * @throws KeyNotFoundException if no GroupMembership was found for the specified key.
	 * @throws PersistenceException if any database error occurs.
	 */
	public void deleteById(Id id, Connection connection)
		throws KeyNotFoundException, PersistenceException;
	
	
	/** 
	 * The default group membership persister instance.
	 */
	public final class Default
	{
		/**
		 * Retrieves the GroupMembershipDbPersister.
		 * @return the GroupMembershipDbPersister.
		 */
		public static GroupMembershipDbPersister getInstance()
			throws PersistenceException
		{
			BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			// The cast relies on the persister registered under TYPE implementing this interface.
			return (GroupMembershipDbPersister)pm.getPersister(GroupMembershipDbPersister.TYPE);
		}
	}
	
	
}
