/*
 * Manages named user maps and the per-user mappings inside them, handing persistence to two shared
 * DAOs. Most public methods resolve a map name through getMap. On the first lookup of a name,
 * getMap loads the map, caches it, and resolves its mapping support extension into a second cache
 * under the same name. getMappingSupport reads only that second cache, so it finds a support only
 * after getMap has run for the map. unregisterMap clears both caches before deleting the map row.
 * registerMap persists a new map but caches nothing.
 */
package blackboard.platform.user.mapping.service.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.user.mapping.service.MappingSupport;
import blackboard.platform.user.mapping.service.MappingSupportException;
import blackboard.platform.user.mapping.service.UserMap;
import blackboard.platform.user.mapping.service.UserMapException;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMapping.MappingState;
import blackboard.platform.user.mapping.service.UserMapping.SynchStatus;
import blackboard.platform.user.mapping.service.UserMappingException;
import blackboard.platform.user.mapping.service.UserMappingManager;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserMappingManagerImpl implements UserMappingManager
{
  private static final UserMapDAO MAP_DAO = new UserMapDAO();
  private static final UserMappingDAO USER_MAPPING_DAO = new UserMappingDAO();
  
  /**
   * Static, so every instance shares it. getMap fills it lazily and only clearMapCache removes
   * entries, so a map edited in storage is not reloaded until it is unregistered.
   */
  private static final HashMap<String, UserMap> MAP_NAME_TO_MAP = new HashMap<String, UserMap>();
  /**
   * Holds an entry only for maps whose mapping support string is non-empty and resolved to an
   * extension, so a missing entry also means the map has no support.
   */
  private static final HashMap<String, MappingSupport> MAP_NAME_TO_MAPPING_SUPPORT = new HashMap<String, MappingSupport>();
  
  private static final Log LOG = LogServiceFactory.getInstance().getDefaultLog();

  /** 
   * {@inheritDoc}
   */
  public UserMapping getUserMapping(String key, String mapName) throws UserMapException
  {
    // getMap throws UserMapException for an unknown name, so the DAO is never queried with a
    // missing map id.
    return USER_MAPPING_DAO.loadByMappingKey(key, getMap(mapName).getId());
  }
  
  /** 
   * {@inheritDoc}
   */
  public void mapAllUsers(String mapName, SynchStatus initialSynchStatus)
  {
    UserMap map = getMap(mapName);
    // Null when the map declares no support; it is passed to the DAO unchanged.
    MappingSupport mappingSupport = getMappingSupport(map);
    try
    {
      USER_MAPPING_DAO.createInitialMap(map.getId(), mappingSupport, false, initialSynchStatus);
    }
    catch (PersistenceRuntimeException e)
    {
      // The DAO's runtime persistence failure is logged, then rethrown wrapped as
      // UserMappingException.
      LOG.logError("Error performing initial mapping of all users", e);
      throw new UserMappingException("Error performing initial mapping of all users", e);
    }
  }
    
  /** 
   * {@inheritDoc}
   */
  public List<User> getDuplicatedMappedUsers(String mapName)
  {
    List<User> duplicateUsers = null;
    UserMap map = getMap(mapName);
    MappingSupport mappingSupport = getMappingSupport(map);
    
    try {
      duplicateUsers = USER_MAPPING_DAO.getUsersWithDuplicatedMappingKey(map.getId(), mappingSupport, false);
    }
    catch (PersistenceRuntimeException pe) {
      // On failure the error is only logged, and the method returns null rather than an empty
      // list, so callers must handle null.
      LOG.logError("Error getting duplicate mapping key for initial mapping of all users",pe);
    }
    
    return(duplicateUsers);
  }
  
  public boolean userHasRequiredProperties( User user, String mapName ) {
    // check required properties if the mapping support exists
    // and has required properties specified
    boolean hasRequiredProperties = true;
    UserMap map = getMap(mapName);
    MappingSupport support = getMappingSupport(map);
    // Each required category passes if at least one of its properties has a value, meaning a
    // non-empty string or any non-null non-string. The first failing category returns false at
    // once. No support, or no required categories, gives true. Example: categories {email,
    // altEmail} and {studentId}; a user with a blank email, altEmail set and a null studentId
    // passes the first category, fails the second, and gets false.
    if( support != null && CollectionUtils.notEmpty(support.getRequiredUserProperties()) )
    {
      // loop through categories of properties
      try {
        for( MappingSupport.UserPropertyCategory property : support.getRequiredUserProperties() ) {
          // get value of each property in category
          for( String userProp : property.getProperties() ) {
            // Reads the user's field through UserDbMap by property name; an unknown name surfaces
            // as PersistenceException, which makes the result false.
            Object value = UserDbMap.MAP.getTargetValue(user, userProp);
            hasRequiredProperties = value instanceof String ?
              StringUtil.notEmpty((String)value) :
              value != null;
            // user has a value of a property in the category so continue
            if( hasRequiredProperties ) {
              break;
            }
          }
          // no values exist for category so get out
          if( !hasRequiredProperties ) {
            return(hasRequiredProperties);
          }
        }
      }
      catch (PersistenceException e) {
        String msg = "Error interrogating user " + user.getUserName() + "to determine if it has all required mapping properties";
        LOG.logError(msg);
        hasRequiredProperties = false;
      }
    }
    return(hasRequiredProperties);
  }


  /** 
   * {@inheritDoc}
   */
  public void deleteMapping(String mappingKey, String mapName) throws UserMapException
  {
    USER_MAPPING_DAO.deleteByMappingKey(mappingKey, getMap(mapName).getId());
  }

  /** 
   * {@inheritDoc}
   */
  public void deleteMappingsByState(MappingState state, SynchStatus synchStatus, String mapName) throws UserMapException
  {
    USER_MAPPING_DAO.deleteByState(state, synchStatus, getMap(mapName).getId());
  }
  
  /** 
   * {@inheritDoc}
   */
  public void mapUser(Id userId, String key, String mapName)
  {
    // Rejects a second mapping for the same user in the same map. It does not check whether
    // another user already holds this key; userHasMappingKeyCollision answers that.
    if (USER_MAPPING_DAO.loadByUserId(userId, getMap(mapName).getId()) != null)
    {
      String msg = "Attempt to create an existing mapping for user [" + userId.toExternalString() + "] and map [" + mapName + "]";
      LOG.logError(msg);
      throw new UserMappingException(msg);
    }
    else
    {
      UserMapping mapping = new UserMapping(); 
      // getMap is called again, but the earlier call has already cached the map.
      mapping.setMapId(getMap(mapName).getId());
      mapping.setUserId(userId);
      mapping.setMappingKey(key);
      USER_MAPPING_DAO.persist(mapping);
    }
  }

  /** 
   * {@inheritDoc}
   */
  public void mapUser(Id userId, String mapName) throws PersistenceException
  {
    UserMap map = getMap(mapName);
    MappingSupport support = getMappingSupport(map);
    
    String key = null;
    try
    {
      // The key comes from the map's support. With no support, or when the support returns null,
      // the string from IdWrapper.getPk1AsString is used instead. A generation failure is rethrown
      // as UserMapException.
      key = support == null ? null : support.generateMappingKey(userId);
    }
    catch (MappingSupportException e)
    {
      String msg = "Could not generate key for user: " + userId.toString() + " and map: " + mapName;
      LOG.logError(msg);
      throw new UserMapException(msg, e);
    }
    
    if (key == null)
    {
      key = IdWrapper.getPk1AsString(userId);
    }
    mapUser(userId, key, mapName);
  }
  
  /** 
   * {@inheritDoc}
   */
  public void unregisterMap(String mapName)
  {
    // Loads straight from the DAO rather than getMap, so an unknown name raises nothing. The cache
    // is cleared either way, and the row is deleted only if it exists.
    UserMap map = MAP_DAO.loadByName(mapName);
    
    clearMapCache(mapName);
    
    if (map != null)
    {
      MAP_DAO.deleteById(map.getId());
    }
  }
  
  /** 
   * {@inheritDoc}
   */
  public void updateMappingState(Id userId, MappingState mappingState, String mapName) throws UserMapException
  {
    Id mapId = getMap(mapName).getId();
    // The user id narrows the update, and no current synch status is given.
    USER_MAPPING_DAO.updateMappingState(mappingState, mapId, userId, null);
  }
  
  /** 
   * {@inheritDoc}
   */
  public void updateMappingStates(MappingState mappingState, SynchStatus synchStatus, SynchStatus currentSynchStatus, String mapName) throws UserMapException
  {
    Id mapId = getMap(mapName).getId();
    // Each update runs only if its new value is non-null, and both match all mappings of the map
    // that currently have currentSynchStatus. The state update goes first because the status
    // update changes the very status used as the filter. If the status update ran first, the state
    // update would then match none of the rows.
    if (mappingState != null)    
    {
      USER_MAPPING_DAO.updateMappingState(mappingState, mapId, null, currentSynchStatus);
    }
    if (synchStatus != null)
    {
      USER_MAPPING_DAO.updateSynchStatus(synchStatus, mapId, null, currentSynchStatus);
    }
  }
  
  /** 
   * {@inheritDoc}
   */
  public void updateSynchStatus(List<UserMapping> mappings, SynchStatus status)
  {
    USER_MAPPING_DAO.updateSyncStatus(mappings,  status);
  }
  
  /** 
   * {@inheritDoc}
   */
  public void updateSynchStatus(UserMapping mapping, SynchStatus status)
  {
    // The mapping's own current synch status is passed as the filter, together with its map and
    // user ids.
    USER_MAPPING_DAO.updateSynchStatus(status, mapping.getMapId(), mapping.getUserId(), mapping.getSynchStatus());
  }
  
  /** 
   * {@inheritDoc}
   */
  public List<UserMapping> getUserMappings(MappingState[] withState, SynchStatus synchStatus, String mapName)
  {
    return USER_MAPPING_DAO.loadByMappingState(withState, synchStatus, getMap(mapName).getId());
  }
  
  /** 
   * {@inheritDoc}
   */
  public List<String> getUserMappingKeys(List<Id> userIds, String mapName)
  {
    ArrayList<String> keys = new ArrayList<String>();
    // Does one DAO lookup per id and skips users with no mapping. The result can be shorter than
    // userIds, and its positions need not line up with the ids. An empty input gives an empty
    // list.
    for (Id userId : userIds)
    {
      UserMapping mapping = USER_MAPPING_DAO.loadByUserId(userId, getMap(mapName).getId());
      if (mapping != null)
      {
        keys.add(mapping.getMappingKey());
      }
    }
    return keys;
  }

  /** 
   * {@inheritDoc}
   */
  public void registerMap(String name, boolean automaticUpdate, String mappingSupportExtension)
  {
    // Name uniqueness is checked against storage, not the cache. The extension name is not
    // resolved here, so an unknown extension fails only on the first getMap for this map.
    if (MAP_DAO.loadByName(name) != null)
    {
      throw new UserMapException("A map with name " + name + " already exists. All maps must have unique names.");
    }
    else
    {
      UserMap map = new UserMap(); 
      map.setName(name);
      map.setAutomaticUpdate(automaticUpdate);
      map.setMappingSupport(mappingSupportExtension);

      MAP_DAO.persist(map);
    }
  }

  /**
   * Queries storage directly, so it neither fills the cache nor reads it.
   */
  public boolean mapExists(String mapName)
  {
    return MAP_DAO.loadByName(mapName) != null;
  }
  /**
   * Returns null both for maps without support and for maps that getMap has not yet loaded. Every
   * caller here calls getMap first.
   */
  private static synchronized MappingSupport getMappingSupport(UserMap map)
  {
    return MAP_NAME_TO_MAPPING_SUPPORT.get(map.getName());
  }

  /**
   * Order: check the cache, load from storage, throw if absent, cache the map, then resolve its
   * support through the extension registry. Synchronized on the class together with the other
   * cache methods.
   */
  private static synchronized UserMap getMap(String name) throws UserMapException
  {
    UserMap map = MAP_NAME_TO_MAP.get(name);
    if (map == null)
    {
      map = MAP_DAO.loadByName(name);
      if (map == null)
      {
        throw new UserMapException("Could not find user map with name: " + name);
      }
      else
      {
        MAP_NAME_TO_MAP.put(name, map);
        
        if (StringUtil.notEmpty(map.getMappingSupport()))
        {
          try
          {
            MappingSupport support =  (MappingSupport) ExtensionRegistryFactory.getInstance().getExtension(map.getMappingSupport());
            if (support == null)
            {
              // This throw is caught by the enclosing catch, so callers see the "Error getting
              // mapping support service" message with this exception as its cause.
              throw new UserMapException("Nonexistent mapping support service: " + map.getMappingSupport());
            }
            else
            {
              MAP_NAME_TO_MAPPING_SUPPORT.put(map.getName(), support);
            }

          }
          catch (Exception e)
          {
            throw new UserMapException("Error getting mapping support service: " + map.getMappingSupport(), e);
          }
        }
      }
    }
    return map;
  }

  /** 
   * {@inheritDoc}
   */
  public UserMapping getUserMapping(Id userId, String mapName) throws UserMapException
  {
    return USER_MAPPING_DAO.loadByUserId(userId, getMap(mapName).getId());
  }

  /** 
   * {@inheritDoc}
   */
  public void saveMapping(UserMapping mapping)
  {
    // Persists the mapping exactly as given, with no map lookup and no check for an existing
    // mapping.
    USER_MAPPING_DAO.persist(mapping);    
  }

  private static synchronized void clearMapCache(String mapName)
  {
    // Removes both entries, so the next getMap for this name reloads the map and resolves its
    // support again.
    MAP_NAME_TO_MAP.remove(mapName);
    MAP_NAME_TO_MAPPING_SUPPORT.remove(mapName);
  }

  /**
   * Returns true only when the map has support, the user has no mapping in it yet, and the key the
   * support would generate is already held in that map. Example: an unmapped user whose generated
   * key is "jsmith", while another user is mapped to "jsmith", gives true. A
   * MappingSupportException propagates unwrapped here, unlike in mapUser.
   */
  public boolean userHasMappingKeyCollision(Id userId, String mapName) throws MappingSupportException, PersistenceException, UserMapException
  {
    UserMap map = getMap(mapName);
    MappingSupport support = getMappingSupport(map);
    if (null != support)
    {
      UserMapping mapping = USER_MAPPING_DAO.loadByUserId(userId, map.getId());
      
      // if this fails then the user does not have a mapping
      if (null == mapping)
      {
        String generatedMappingKey = support.generateMappingKey(userId);
        mapping = USER_MAPPING_DAO.loadByMappingKey(generatedMappingKey, map.getId());
        
        // the mapping key generated can already exist
        // so return true if it already exists
        return (null != mapping);
      }
    }
    
    //if we get here there is no mapping support for the map
    // or a mapping key has already been assigned for this user
    return false;
  }

}
