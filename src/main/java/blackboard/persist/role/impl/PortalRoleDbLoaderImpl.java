package blackboard.persist.role.impl;

import blackboard.base.BbList;
import blackboard.data.role.PortalRole;
import blackboard.db.DbUtil;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.persist.user.impl.UserRoleDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loads portal roles, caching most results in the shared CoreCache under keys named
 * "PortalRoleDbLoader" so refreshCache can clear them together, and per-user results in
 * UserPortalRoleCache.
 */
public class PortalRoleDbLoaderImpl extends NewBaseDbLoader<PortalRole> implements PortalRoleDbLoader
{
   /**
   * Loads a PortalRole object by id. Returns the loaded object. 
   *
   * @param id Id of the PortalRole to load. Cannot be unset or null.
   * @return the loaded object
   * @throws KeyNotFoundException if the PortalRole data cannot be found
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public PortalRole loadById(Id id) throws KeyNotFoundException, PersistenceException
   {
     return loadById(id, null);
   }

   /**
   * Loads a PortalRole object by id. Returns the loaded object.
   *
   * @param id Id of the PortalRole to load. Cannot be unset or null.
   * @param con connection to conduct the load on.
   * @return the loaded object
   * @throws KeyNotFoundException if the PortalRole data cannot be found
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public PortalRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
   {
     // Create an appropriate CacheKey key from the info being passed 
     CacheKey ck = new CacheKey("PortalRoleDbLoader", "loadById");
     // The id is part of the key, so each role id gets its own cache entry; a null id still forms
     // a key and goes on to the query.
     ck.addParameter(id);
     PortalRole value;
     
     // Get the singleton CoreCache instance and check to see if the cache 
     // contains this key already.
     CoreCache cache = CoreCache.getInstance();
     value = (PortalRole)cache.getValue(ck);
     
     // Unlike the other lookups, a cached role is reused only when its own id is valid; otherwise
     // the row is read again and the entry is overwritten.
     if (value != null && Id.isValid(value.getId())) 
     {
       return value;
     }
      SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
      query.addWhere("id", id);
      // Only rows with row_status 0 count as active; a role with any other status is reported as
      // not found.
      query.addWhere("RowStatus", 0);
      value = super.loadObject(query, con);
      // The entry is added only after loadObject returns, so a lookup that throws caches nothing
      // and will hit the database again next time.
      cache.addEntry(ck, value);
      return value;
   }

   /**
   * Loads a PortalRole object by roleName. Returns the loaded object. 
   *
   * @param roleName The role names of the PortalRole to load. Cannot be null. Cannot be unset.
   * @return the loaded PortalRole
   * @throws KeyNotFoundException if the PortalRole data cannot be found
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public PortalRole loadByRoleName(String roleName) throws KeyNotFoundException, PersistenceException
   {
     return loadByRoleName(roleName, null);
   }

   /**
   * Loads a PortalRole object by roleName. Returns the loaded object. 
   *
   * @param roleName The role names of the PortalRole to load. Cannot be null. Cannot be unset.
   * @param con connection to conduct the load on
   * @return the loaded PortalRole
   * @throws KeyNotFoundException if the PortalRole data cannot be found
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public PortalRole loadByRoleName(String roleName, Connection con) throws KeyNotFoundException, PersistenceException
   {
     // Create an appropriate CacheKey key from the info being passed 
     CacheKey ck = new CacheKey("PortalRoleDbLoader", "loadByRoleName");
     // Role names are matched exactly here, so keys differing only by case make separate cache
     // entries.
     ck.addParameter(roleName);
     PortalRole value;
     
     // Get the singleton CoreCache instance and check to see if the cache 
     // contains this key already.
     CoreCache cache = CoreCache.getInstance();
     value = (PortalRole)cache.getValue(ck);
      if (value != null)
      {
        return value;
      }
      SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
      query.addWhere("RoleName", roleName);
      query.addWhere("RowStatus", 0);
      value = super.loadObject(query, con);
      cache.addEntry(ck, value);
      return value;
   }

   /**
   * Loads a PortalRole object by roleId. Returns the loaded object. 
   *
   * @param roleId The role id of the PortalRole to load. Cannot be null. Cannot be unset.
   * @return the loaded PortalRole
   * @throws KeyNotFoundException if the PortalRole data cannot be found
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public PortalRole loadByRoleId(String roleId) throws KeyNotFoundException, PersistenceException
   {
     return loadByRoleId(roleId, null);
   }

   /**
   * Loads a PortalRole object by roleId. Returns the loaded object. 
   *
   * @param roleId The role id of the PortalRole to load. Cannot be null. Cannot be unset.
   * @param con connection to conduct the load on
   * @return the loaded PortalRole
   * @throws KeyNotFoundException if the PortalRole data cannot be found
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public PortalRole loadByRoleId(String roleId, Connection con) throws KeyNotFoundException, PersistenceException
   {
     // Create an appropriate CacheKey key from the info being passed 
     CacheKey ck = new CacheKey("PortalRoleDbLoader", "loadByRoleId");
     ck.addParameter(roleId);
     PortalRole value;
     
     // Get the singleton CoreCache instance and check to see if the cache 
     // contains this key already.
     CoreCache cache = CoreCache.getInstance();
     value = (PortalRole)cache.getValue(ck);
     if (value != null)
     {
       return value;
     }
     
     // This query compares role ids case-insensitively, yet the cache key keeps the caller's
     // casing, so "student" and "STUDENT" share a row but not a cache entry.
     LoadByRoleIdQuery query = new LoadByRoleIdQuery(roleId);
      value = super.loadObject(query, con);
      cache.addEntry(ck, value);
      return value;
   }

  /*
   * Clears the entries of this loader from the core cache.
   */
  public void refreshCache()
  {
    // Drops every CoreCache entry whose key was built with "PortalRoleDbLoader", which covers all
    // the keyed lookups in this loader but not UserPortalRoleCache.
    FilterCacheByLoader filter = new FilterCacheByLoader("PortalRoleDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  /*
   * Returns the cache filename.
   */
  public String getCacheFileName()
  {
    return "institution_roles.db";
  }

   /**
   * Loads all removable portal roles. Returns the loaded list. 
   *
   * @return the loaded BbList of roles
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public BbList<PortalRole> loadRemovable() throws PersistenceException
   {
     return loadRemovable(null);
   }

   /**
   * Loads all removable portal roles. Returns the loaded list. 
   *
   * @param con connection to conduct the load on
   * @return the loaded BbList of roles
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public BbList<PortalRole> loadRemovable(Connection con) throws PersistenceException
   {
     BbList<PortalRole> value;
     
     // Create an appropriate CacheKey key from the info being passed 
     CacheKey ck = new CacheKey("PortalRoleDbLoader", "loadRemovable");
     
     // Get the singleton CoreCache instance and check to see if the cache 
     // contains this key already.
     CoreCache cache = CoreCache.getInstance();
     // The cached list object itself is returned, so a caller that changes it changes what later
     // callers get.
     value = (BbList<PortalRole>)cache.getValue(ck);
     
     if (value != null) 
     {
       return value;
     }
     // If the object is not found in the cache, do the actual load and 
     // add it to the cache.
      SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
      query.addWhere("RowStatus", 0);
      // Removable roles are the active rows whose removable_ind is set.
      query.addWhere("IsRemovable", Boolean.TRUE);
      value = super.loadList(query, con);
      cache.addEntry(ck, value);
      return value;
   }


   /**
   * Loads all active portal roles. Returns the loaded list. 
   *
   * @return the loaded BbList of roles
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public BbList<PortalRole> loadAll() throws PersistenceException
   {
     return loadAll(null);
   }

   /**
   * Loads all active portal roles. Returns the loaded list. 
   *
   * @param con connection to conduct the load on
   * @return the loaded BbList of roles
   * @throws PersistenceException if persistence exception occurs during the load operation
   */
   public BbList<PortalRole> loadAll(Connection con) throws PersistenceException
   {
     BbList<PortalRole> value;
     
     // Create an appropriate CacheKey key from the info being passed 
     CacheKey ck = new CacheKey("PortalRoleDbLoader", "loadAll");    
     
     // Get the singleton CoreCache instance and check to see if the cache 
     // contains this key already.
     CoreCache cache = CoreCache.getInstance();
     // As in loadRemovable, the same cached list is handed to every caller.
     value = (BbList<PortalRole>)cache.getValue(ck);
     
     if (value != null) 
     {
       return value;
     }
     // If the object is not found in the cache, do the actual load and 
     // add it to the cache.
      SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
      query.addWhere("RowStatus", 0);
      value = super.loadList(query, con);
      cache.addEntry(ck, value);
      return value;
   }

  /**
   * Loads all active portal roles without using the cache.
   *
   * @return The loaded BbList.
   * @throws PersistenceException Thrown when persistence exception occurs during the load
   * operation.
   */
  public BbList<PortalRole> loadAvailableRolesAll() throws PersistenceException
  {
    return loadAvailableRolesAll((Connection)null);
  }

  /**
   * Loads all active portal roles without using the cache.
   *
   * @param con The connection to conduct the load on. Can be null.
   * @return The loaded BbList.
   * @throws PersistenceException Thrown when persistence exception occurs during the load
   * operation.
   */
  public BbList<PortalRole> loadAvailableRolesAll(Connection con) throws PersistenceException
  {
    // This path never reads or fills the cache, so it sees rows written since the last refresh.
    BbList<PortalRole> value = null;
    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    query.addWhere("RowStatus", 0);
    value = super.loadList(query, con);
    return value;
  }

  /**
   * Loads the default portal role.
   *
   * @return The loaded PortalRole object.
   * @throws PersistenceException Thrown when persistence exception occurs during the load
   * operation.
   */
  public PortalRole loadDefault() throws PersistenceException
  {
    return loadDefault(null);
  }

  /**
   * Loads the default portal role.
   *
   * @param con The connection to conduct the load on. Can be null.
   * @return The loaded PortalRole.
   * @throws PersistenceException Thrown when persistence exception occurs during the load
   * operation.
   */
  public PortalRole loadDefault(Connection con) throws PersistenceException
  {
    PortalRole value;
    // Create an appropriate CacheKey key from the info being passed
    CacheKey ck = new CacheKey("PortalRoleDbLoader", "loadDefault");    
    // Get the singleton CoreCache instance and check to see if the cache
    // contains this key already.
    CoreCache cache = CoreCache.getInstance();
    value = (PortalRole)cache.getValue(ck);
    if (value != null)
    {
      return value;
    }
    // If the object is not found in the cache, do the actual load and
    // add it to the cache.
    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    // The default role is the active row whose role id is exactly "STUDENT"; if no such row
    // exists, the load fails and nothing is cached.
    query.addWhere("RoleID", "STUDENT");
    query.addWhere("RowStatus", 0);
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);
    return value;
  }

  /**
   * Loads the BbList of Portal Roles objects by User Id. Returns the loaded 
   * objects.
   *
   * @param userId Id of the User bbPersistable whose PortalRole roles is to be
   * loaded.
   * @return The loaded object.
   * @throws PersistenceException Thrown when persistence exception occurs
   * during the load operation.
   */
  public BbList<PortalRole> loadAllByUserId(Id userId)
  throws PersistenceException
  {
    return loadAllByUserId(userId, (Connection)null);
  }

  /**
   * Loads the BbList of Portal Roles objects by User Id. Returns the loaded 
   * objects.
   *
   * @param userId Id of the User bbPersistable whose PortalRole roles is to be
   * loaded.
   * @param con The connection to conduct the load on. Can be null.
   * @return The loaded BbList.
   * @throws PersistenceException Thrown when persistence exception occurs
   * during the load operation.
   */
  public BbList<PortalRole> loadAllByUserId(Id userId, Connection con)
  throws PersistenceException
  {
    BbList<PortalRole> secondaryList = null;
    PortalRole primaryRole = null;
    // Secondary roles are loaded first because the returned list is a fresh copy, so adding the
    // primary role to it leaves the cached secondary list unchanged.
    secondaryList = this.loadSecondaryRolesByUserId(userId, con);
    primaryRole = this.loadPrimaryRoleByUserId(userId, con);
    // The primary role goes last; with no primary role the result is only the secondary roles,
    // possibly empty.
    if (primaryRole != null)
    {
      secondaryList.add(primaryRole);
    }
    return secondaryList;
  }

  /**
   * Loads the primary portal roles object by user id. Returns the loaded object.
   *
   * @param userId Id of the user whose PortalRole role is to be loaded. 
   * @return the loaded object
   * @throws PersistenceException Thrown when persistence exception occurs 
   * during the load operation.
   */
  public PortalRole loadPrimaryRoleByUserId(Id userId)
  throws PersistenceException
  {
    return loadPrimaryRoleByUserId(userId, (Connection)null);
  }

  /**
   * Loads the primary portal role object by user id. Returns the loaded object.
   *
   * @param userId Id of the user whose PortalRole role is to be loaded. 
   * @param con The connection to load on. Can be null.
   * @return the loaded object
   * @throws PersistenceException Thrown when persistence exception occurs 
   * during the load operation.
   */
  public PortalRole loadPrimaryRoleByUserId(Id userId, Connection con)
  throws PersistenceException
  {
    PortalRole portalRole = null;

    UserPortalRoleCache userPortalRoleCache = UserPortalRoleCache.getInstance();

    portalRole = userPortalRoleCache.getPrimaryRoleByUserId(userId);

    if (portalRole != null)
    {
      return portalRole;
    }

    LoadPrimaryRoleByUserIdQuery query = new LoadPrimaryRoleByUserIdQuery(
        userId);

    // Only a role returned without an exception is cached; a user whose primary role cannot be
    // loaded is queried again on every call.
    portalRole = super.loadObject(query, con);

    userPortalRoleCache.putPrimaryRoleByUserId(userId, portalRole);

    return portalRole;
  }

  /**
   * Loads the BbList of secondary Portal Roles object by user id.
   * Returns the loaded objects. 
   *
   * @param userId Id of the user whose list of PortalRole roles is to be loaded.
   * The input value cannot be Id.UNSET_ID value.
   * @return the loaded BbList of roles. It is the list of secondary roles.
   * @throws PersistenceException Thrown when persistence exception occurs
   * during the load operation.
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId)
  throws PersistenceException
  {
    return loadSecondaryRolesByUserId(userId, (Connection)null);
  }

  /**
   * Loads the BbList of secondary PortalRole roles object list by user id.
   * Returns the loaded objects. 
   *
   * @param userId Id of the user whose list of PortalRole roles is to be loaded.
   * The input value cannot be Id.UNSET_ID value.
   * @param con The connection to load on. Can be null.
   * @return The loaded PortalRole. It is the list of secondary roles.
   * @throws PersistenceException Thrown when persistence exception occurs
   * during the load operation.
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, Connection con)
  throws PersistenceException
  {
    BbList<PortalRole> portalRoles = null;

    UserPortalRoleCache userPortalRoleCache = UserPortalRoleCache.getInstance();

    portalRoles = userPortalRoleCache.getSecondaryRoleByUserId(userId);

    if (portalRoles != null)
    {
      return portalRoles;
    }

    LoadSecondaryRolesByUserIdQuery query = new LoadSecondaryRolesByUserIdQuery(
        userId);

    portalRoles = super.loadList(query, con);

    // The loaded list is cached as is and a copy is returned, so the caller and the cache never
    // share one list.
    userPortalRoleCache.putSecondaryRoleByUserId(userId, portalRoles);

    return new BbList<PortalRole>(portalRoles);
  }

  /**
   * Loads the BbList of secondary PortalRole roles by user id, either the
   * active ones or, when the flag is set, the disabled ones.
   *
   * @param userId Id of the user whose list of PortalRole roles is to be loaded.
   * The input value cannot be Id.UNSET_ID value.
   * @param disableSecondaryRolesFlag boolean variable to decide whether the
   * disabled or the active secondary roles of a user are loaded.
   * @return the loaded BbList of roles. It is the list of secondary roles.
   * @throws PersistenceException Thrown when persistence exception occurs
   * during the load operation.
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId,
                                                       boolean disableSecondaryRolesFlag)
  throws PersistenceException
  {
    return loadSecondaryRolesByUserId(userId, disableSecondaryRolesFlag, (Connection)null);
  }

  /**
   * Loads the BbList of secondary PortalRole roles by user id, either the
   * active ones or, when the flag is set, the disabled ones.
   *
   * @param userId Id of the user whose list of PortalRole roles is to be loaded.
   * The input value cannot be Id.UNSET_ID value.
   * @param disableSecondaryRolesFlag boolean variable to decide whether the
   * disabled or the active secondary roles of a user are loaded.
   * @param con The connection to load on. Can be null.
   * @return the loaded BbList of roles. It is the list of secondary roles.
   * @throws PersistenceException Thrown when persistence exception occurs
   * during the load operation.
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, boolean disableSecondaryRolesFlag, 
      Connection con)
  throws PersistenceException
  {
    // This overload reads no cache and stores nothing, since it may return disabled roles, which
    // the cached list must not hold.
    LoadSecondaryRolesByUserIdQuery query = new LoadSecondaryRolesByUserIdQuery(
        userId, disableSecondaryRolesFlag);

    return super.loadList(query, con);
  }

  /**
   * Query loading an active portal role by its role id, ignoring case.
   */
  private static class LoadByRoleIdQuery extends UnmarshallSelectQuery
  {
    //The role Id
    String _roleId = null;

    /**
     * Constructor.
     * @param id Role Id.
     */
    public LoadByRoleIdQuery(String id)
    {
      _roleId = id;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "pr" must match the alias used in the SQL below so the unmarshaller finds the
      // selected columns.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(PortalRoleDbMap.MAP, "pr"); //$NON-NLS-1$

      return um;
    }

    /**
     * @see UnmarshallSelectQuery#prepareStatement(Connection)
     */
    protected Statement prepareStatement(Connection con)
        throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + PortalRoleDbMap.MAP.getSelectColumnListSql("pr"));
      sql.append(" FROM " + PortalRoleDbMap.MAP.getTableName() + " pr");
      // Lowering both sides makes the role id match case-insensitive; the parameter is bound as an
      // NString.
      sql.append(" WHERE LOWER(role_id) = LOWER(?)");
      sql.append(" AND row_status = 0");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setNString(_bbDatabase, stmt, 1, _roleId);
      return stmt;
    }
  }

  /**
   * Query loading the secondary portal roles of a user.
   */
  private static class LoadSecondaryRolesByUserIdQuery extends UnmarshallSelectQuery
  {
    //The user Id
    Id _userId = Id.UNSET_ID;
    
    //A flag that determines whether the disabled or the active secondary roles are loaded
    boolean disableSecondaryRolesFlag = false;

    /**
     * Constructor.
     * @param id User Id.
     */
    public LoadSecondaryRolesByUserIdQuery(Id id)
    {
      _userId = id;
    }

    /**
     * Constructor.
     * @param id User Id.
     */
    public LoadSecondaryRolesByUserIdQuery(Id id, boolean disableRolesFlag)
    {
      _userId = id;
      disableSecondaryRolesFlag = disableRolesFlag;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(PortalRoleDbMap.MAP, "pr"); //$NON-NLS-1$

      return um;
    }

    /**
     * @see UnmarshallSelectQuery#prepareStatement(Connection)
     */
    protected Statement prepareStatement(Connection con)
        throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + PortalRoleDbMap.MAP.getSelectColumnListSql("pr"));
      sql.append(" FROM " + PortalRoleDbMap.MAP.getTableName() + " pr, ");
      sql.append("      " + UserRoleDbMap.MAP.getTableName() + " ur");
      // Secondary roles come from the user-role link table; the role row itself must always be
      // active, whatever the flag.
      sql.append(" WHERE ur.users_pk1 = ?");
      sql.append("       AND pr.row_status = 0");
      // The flag picks between active links (row_status 0) and disabled links (any other status);
      // exactly one of the two conditions is added.
      if(!disableSecondaryRolesFlag)
        sql.append("       AND ur.row_status = 0");
      if(disableSecondaryRolesFlag)
        sql.append("       AND ur.row_status != 0");
      sql.append("       AND pr.pk1 = ur.institution_roles_pk1");
      
      // Rejects an unset user id before the statement is prepared, so no query runs for it.
      _userId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);

      return stmt;
    }
  }

  /**
   * Query loading the primary portal role of a user.
   */
  private static class LoadPrimaryRoleByUserIdQuery extends UnmarshallSelectQuery
  {
    //The user Id
    Id _userId = Id.UNSET_ID;

    /**
     * Constructor.
     * @param id User Id.
     */
    public LoadPrimaryRoleByUserIdQuery(Id id)
    {
      _userId = id;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(PortalRoleDbMap.MAP, "pr"); //$NON-NLS-1$

      return um;
    }

    /**
     * @see UnmarshallSelectQuery#prepareStatement(Connection)
     */
    protected Statement prepareStatement(Connection con)
        throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + PortalRoleDbMap.MAP.getSelectColumnListSql("pr"));
      sql.append(" FROM " + PortalRoleDbMap.MAP.getTableName() + " pr, ");
      sql.append("      " + UserDbMap.MAP.getTableName() + " u");
      // The primary role is the one referenced directly by the user's own row through
      // institution_roles_pk1.
      sql.append(" WHERE u.pk1 = ?");

      sql.append("       AND pr.row_status = 0");
      // If that role row is not active, the join yields no row for the user.
      sql.append("       AND pr.pk1 = u.institution_roles_pk1");

      _userId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);

      return stmt;
    }
  }
}
