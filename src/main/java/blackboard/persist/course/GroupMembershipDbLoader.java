package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.CachingLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * DB loader for {@link GroupMembership} data.
 *
 */
@PublicAPI
public interface GroupMembershipDbLoader extends CachingLoader
{
	
	/** The type of the loader. */
	public static final String TYPE = "GroupMembershipDbLoader";
	
	
	/**
	 * Loads a GroupMembership by id.
	 * 
	 * @param id The GroupMembership id.
	 * @return A GroupMembership object.
	 * @throws KeyNotFoundException if the GroupMembership id cannot be found.
	 * @throws PersistenceException
	 */
	public GroupMembership loadById(Id id)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Loads a GroupMembership by id.
	 * 
	 * @param id The GroupMembership id.
	 * @param connection The database connection.
	 * @return A GroupMembership object.
	 * @throws KeyNotFoundException if the GroupMembership id cannot be found.
	 * @throws PersistenceException
	 */
	public GroupMembership loadById(Id id, Connection connection)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Loads group memberships by course id.
	 * 
	 * @param courseId The course id.
	 * @return A list of GroupMembership objects.
	 * @throws KeyNotFoundException if the course id cannot be found.
	 * @throws PersistenceException
	 */
	public BbList<GroupMembership> loadByCourseId(Id courseId)
		throws KeyNotFoundException, PersistenceException;
	
	
	/**
	 * Loads group memberships by course id.
	 * 
	 * @param courseId The course id.
	 * @param connection The database connection.
	 * @return A list of GroupMembership objects.
	 * @throws KeyNotFoundException if the course id cannot be found.
	 * @throws PersistenceException
	 */
	public BbList<GroupMembership> loadByCourseId(Id courseId, Connection connection)
		throws KeyNotFoundException, PersistenceException;


	/**
	 * Loads group memberships by group id.
	 * 
	 * @param groupId The group id.
	 * @return A list of GroupMembership objects.
	 * @throws KeyNotFoundException if the group id cannot be found.
	 * @throws PersistenceException
	 */
	public BbList<GroupMembership> loadByGroupId(Id groupId)
		throws KeyNotFoundException, PersistenceException;

	
	/**
	 * Loads group memberships by group id.
	 * 
	 * @param groupId The group id.
	 * @param connection The database connection.
	 * @return A list of GroupMembership objects.
	 * @throws KeyNotFoundException if the group id cannot be found.
	 * @throws PersistenceException
	 */
	public BbList<GroupMembership> loadByGroupId(Id groupId, Connection connection)
		throws KeyNotFoundException, PersistenceException;


	/**
	 * Loads the GroupMembership for a group-user pair.
	 * 
	 * @param groupId The group id.
	 * @param userId The user id.
	 * @return The GroupMembership object.
	 * @throws KeyNotFoundException if the group-user combination cannot be found.
	 * @throws PersistenceException
	 */
	public GroupMembership loadByGroupAndUserId(Id groupId, Id userId)
		throws KeyNotFoundException, PersistenceException;


	/**
	 * Loads the GroupMembership for a group-user pair.
	 * 
	 * @param groupId The group id.
	 * @param userId The user id.
	 * @param connection The database connection.
	 * @return The GroupMembership object.
	 * @throws KeyNotFoundException if the group-user combination cannot be found.
	 * @throws PersistenceException
	 */
	public GroupMembership loadByGroupAndUserId(Id groupId, Id userId, Connection connection)
		throws KeyNotFoundException, PersistenceException;

	
	/**
	 * Loads group memberships by group id and course membership role.
	 * 
	 * @param groupId The group id.
	 * @param role The course membership Role.
	 * @return A list of GroupMembership objects that satisfy the criteria.
	 * @throws KeyNotFoundException if the group id cannot be found.
	 * @throws PersistenceException
	 */
	public List<GroupMembership> loadByGroupAndRole(Id groupId, CourseMembership.Role role)
	throws KeyNotFoundException, PersistenceException;

	
	/**
	 * Loads group memberships by group id and course membership role.
	 * 
	 * @param groupId The group id.
	 * @param role The course membership role.
	 * @param connection The database connection.
	 * @return A list of GroupMembership objects that satisfy the criteria.
	 * @throws KeyNotFoundException if the group id cannot be found.
	 * @throws PersistenceException
	 */
	public List<GroupMembership> loadByGroupAndRole(Id groupId, CourseMembership.Role role, Connection connection)
	throws KeyNotFoundException, PersistenceException;
	

	/**
	 * Static accessor for the registered group membership loader.
	 */
	public final class Default
	{
		/**
		 * Retrieves the default GroupMembershipDbLoader.
		 * @return The GroupMembershipDbLoader
		 */
		public static GroupMembershipDbLoader getInstance() throws PersistenceException
		{
			BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			// The cast relies on the loader registered under TYPE implementing
			// GroupMembershipDbLoader.
			return (GroupMembershipDbLoader)pm.getLoader(TYPE);
		}
	}
	
}
