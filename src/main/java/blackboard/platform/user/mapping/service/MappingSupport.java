package blackboard.platform.user.mapping.service;

import blackboard.base.AppVersion;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;

import java.util.Arrays;
import java.util.List;

/**
 * Support object for UserMappingManager.
 */
public abstract class MappingSupport
{
  /**
   * @return true if unavailable users should also be mapped.
   */
  public abstract boolean includeUnavailableUsers();
  
  /**
   * Generates the mapping key for the user of specified userId.
   * @param userId The user Id
   * @return The mapping key as a string
   */
  public abstract String generateMappingKey(Id userId) throws MappingSupportException, PersistenceException;
  
  /**
   * @param query the parent query. </p>
   * Should return a sub-select column key which will then be used as:<br/>
   * <code>select &lt;result of getInititialMappingKeyGenerator(...)&gt; mapping_key, pk1 user_pk1 from users</code>
   * 
   * @return A database column name to be used as the mapping key
   */
  public abstract String getInitialMappingKeyGenerator(Query query) throws PersistenceException;
  
  /**
   * Used for a filter on a SELECT * FROM.
   * 
   * @param query the query
   * 
   * @return A sql Where clause used to eliminate duplicate keys being inserted into a user_mapping table
   */
  public abstract String getDuplicateGuard(Query query) throws PersistenceException;
  
  /**
   * The restrictions implementation is provided by specializations of this class.
   * 
   * @param appVersion
   *          the version of the application
   * @return restrictions The restrictions to apply to the select query when initializing the mapping table
   */
  public abstract String getInitialMappingFieldRestrictions(AppVersion appVersion);
  
  /**
   * This method will provide a list of the user properties that needed for generating the mapping key
   * 
   * @return list of required user properties
   */
  public abstract List<UserPropertyCategory> getRequiredUserProperties();
  
  /**
   * This class defines the list of properties for a specific category 
   */
  public static class UserPropertyCategory
  {      
    /**
     * The list is fixed-size and backed by the varargs array, so add or remove throws
     * UnsupportedOperationException.
     */
    public UserPropertyCategory(String ... properties)
    {
      _properties = Arrays.asList(properties);
    }
    
    /**
     * Required properties in one category are alternatives: a user needs at least one non-empty
     * column from each category.
     */
    public List<String> getProperties()
    {
      return _properties;
    }
    
    private List<String> _properties;
  }
}
