package blackboard.platform.user.mapping.service;

import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * A manager for referencing a particular user by two different keys
 * 
 */
public interface UserMappingManager {
	/**
	 * Creates a map type
	 * 
	 * @param mapKey
	 *            the map key
	 * @param isCached
	 *            cached indicator
	 * @param mappingKeyField
	 *            mapping key field
	 */
	public void registerMap(String mapKey, boolean isCached,
			String mappingKeyField);

	/**
	 * Removes a map type
	 * 
	 * @param mapKey
	 *            the map key
	 */
	public void unregisterMap(String mapKey);

	/**
	 * Determines if a map type exists
	 * 
	 * @param mapKey
	 *            the map key
	 * 
	 * @return true if the map exists
	 */
	public boolean mapExists(String mapKey);

	/**
	 * Creates the mapping table and inserts all user data based on the map key
	 * 
	 * @param mapKey
	 *            the map key
	 * @param defaultSynchStatus
	 *            the default synch status
	 */
	@Transaction
	public void mapAllUsers(String mapKey,
			UserMapping.SynchStatus defaultSynchStatus);

	/**
	 * Gets a list of the duplicated mapping keys and associated users for a map
	 * type
	 * 
	 * @param mapKey
	 *            the map key
	 * 
	 * @return list of duplicated mappings
	 */
	public List<User> getDuplicatedMappedUsers(String mapKey);

	/**
	 * Determines if the user has the all the required properties.
	 * 
	 * @param user
	 *            The user
	 * @param mapKey
	 *            the map key
	 * 
	 * @return false if the given user does not have any of the required
	 *         properties
	 */
	public boolean userHasRequiredProperties(User user, String mapKey);

	/**
	 * Determines if a user mapping key will collide with an existing one from
	 * another user
	 * 
	 * @param userId
	 *            the user id
	 * @param mapKey
	 *            the map key
	 * 
	 * @return true if the user has a mapping key collision
	 */
	public boolean userHasMappingKeyCollision(Id userId, String mapKey)
			throws MappingSupportException, PersistenceException,
			UserMapException;

	/**
	 * Maps the specified user id
	 * 
	 * @param userId
	 *            The user id
	 * @param mapKey
	 *            the map key
	 */
	public void mapUser(Id userId, String mapKey) throws UserMapException,
			PersistenceException;

	/**
	 * Maps a specified user id with a mapping key
	 * 
	 * @param userId
	 *            The user id
	 * @param mapKey
	 *            the map key
	 * @param mappingKey
	 *            The common mapping key between two users
	 */
	public void mapUser(Id userId, String mapKey, String mappingKey)
			throws UserMapException;

	/**
	 * Updates the mapping state of the specified user id
	 * 
	 * @param userId
	 *            The user id
	 * @param mapKey
	 *            the map key
	 * @param newState
	 *            the newState
	 */
	@Transaction
	public void updateMappingState(Id userId, UserMapping.MappingState newState,
			String mapKey) throws UserMapException;

	/**
	 * Updates the state of the mappings with the current synch status
	 * 
	 * @param mapKey
	 *            the map key
	 * @param mappingState
	 *            The state of the mapping
	 * @param currentSynchStatus
	 *            the current synch status
	 * @param newSynchStatus
	 *            the new synch status
	 */
	@Transaction
	public void updateMappingStates(UserMapping.MappingState mappingState,
			UserMapping.SynchStatus currentSynchStatus,
			UserMapping.SynchStatus newSynchStatus, String mapKey)
			throws UserMapException;

	/**
	 * Updates the synch status for a group of mappings
	 * 
	 * @param mappings
	 *            the mappings
	 * @param synchStatus
	 *            the synch status
	 */
	public void updateSynchStatus(List<UserMapping> mappings,
			UserMapping.SynchStatus synchStatus);

	/**
	 * Updates the synch status for a mapping
	 * 
	 * @param mapping
	 *            The mapping to update
	 * @param synchStatus
	 *            the new synch status
	 */
	public void updateSynchStatus(UserMapping mapping,
			UserMapping.SynchStatus synchStatus);

	/**
	 * @param mappingState
	 *            the states
	 * @param synchStatus
	 *            the synch status
	 * @param mapKey
	 *            the map key
	 * 
	 * @return A list of mappings for a particular state
	 */
	public List<UserMapping> getUserMappings(
			UserMapping.MappingState[] mappingState,
			UserMapping.SynchStatus synchStatus, String mapKey);

	/**
	 * Deletes a mapping
	 * 
	 * @param mappingKey
	 *            the mapping key
	 * @param mapKey
	 *            the map key
	 */
	public void deleteMapping(String mapKey, String mappingKey)
			throws UserMapException;

	/**
	 * Deletes mappings of a particular state
	 * 
	 * @param mappingState
	 *            the state
	 * @param synchStatus
	 *            the synch status
	 * @param mapKey
	 *            the map key
	 */
	public void deleteMappingsByState(UserMapping.MappingState mappingState,
			UserMapping.SynchStatus synchStatus, String mapKey)
			throws UserMapException;

	/**
	 * Gets a user mapping by id
	 * 
	 * @param id
	 *            id
	 * @param mapKey
	 *            the map key
	 * 
	 * @return A user mapping object
	 */
	public UserMapping getUserMapping(String mapKey, String id)
			throws UserMapException;

	/**
	 * Gets the mapping keys for a list of user ids
	 * 
	 * @param userIds
	 *            user ids
	 * @param mapKey
	 *            the map key
	 * 
	 * @return user mapping keys
	 */
	public List<String> getUserMappingKeys(List<Id> userIds, String mapKey);

	/**
	 * Gets the user mapping by the primary key of the user table
	 * 
	 * @param userId
	 *            id
	 * @param mapKey
	 *            the map key
	 * 
	 * @return user mapping
	 * @throws UserMapException
	 */
	public UserMapping getUserMapping(Id userId, String mapKey)
			throws UserMapException;

	/**
	 * Persist a new UserMapping
	 * 
	 * @param userMapping
	 *            A UserMapping object that has been created or modified.
	 */
	public void saveMapping(UserMapping userMapping);
}
