package blackboard.platform.security.persist.impl;

import blackboard.base.AppVersion;
import blackboard.base.BbEnum;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.EntitlementDbLoader;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Initial Api implementation of the EntitlementsLoader.
 *
 *
 */
public class EntitlementDbLoaderImpl
  extends NewBaseDbLoader<Entitlement>
  implements EntitlementDbLoader 
{

  /**
   * Role enum to identifier lookups, filled by initRoleEnumMaps during init.
   */
  private Map<BbEnum, String> _systemRoles = null;
  private Map<BbEnum, String> _courseRoles = null;
  
  public static final String TYPE = "EntitlementDbLoader";

  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    this.initRoleEnumMaps();
  }
  
  /**
   * Clears every cached role entry, so the next lookups reload from the database.
   */
  public void refreshCache()
  {
    EntitlementCache cache = EntitlementCache.getInstance();
    cache.flushAllEntitlements();
  }
  
  public String getCacheFileName()
  {
    return "entitlements";
  }
  
  /**
   * Helper method to initalize the enumerator maps of roles
   */
  private void initRoleEnumMaps()
  {
    _courseRoles = new HashMap<BbEnum, String>();
    CourseMembership.Role[] courseRoleEnums = CourseMembership.Role.getValues();
    for(CourseMembership.Role cRole : courseRoleEnums)
    {
      _courseRoles.put(cRole, cRole.getIdentifier());
    }
    
    _systemRoles = new HashMap<BbEnum, String>();
    User.SystemRole[] systemRoleEnums = User.SystemRole.getValues();
    for(User.SystemRole sRole : systemRoleEnums)
    {
      _systemRoles.put(sRole, sRole.getIdentifier());
    }
    
  }
    
  /**
   * Load an entitlements object that is designated for the input course-role object.
   * @param courseRole
   * @return the Entitlements object
   */
  public Entitlements loadByCourseRole(CourseMembership.Role courseRole)
  {
    try
    {
      String courseRoleString = _courseRoles.get(courseRole);
      
      // An empty lookup result can mean the maps were built before this role existed, so they are
      // rebuilt once and the lookup retried.
      if(StringUtil.notEmpty(courseRoleString))
      {
        return loadByCourseRole(courseRoleString);
      } else
      { 
        initRoleEnumMaps();
        courseRoleString = _courseRoles.get(courseRole);
        return loadByCourseRole(courseRoleString);     
      }

    } catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Security infrastructure has not been initialized correctly", e);
      // Any failure, including use before init, is turned into an unchecked exception with a
      // localized message.
      throw new RuntimeException(SecurityUtil.getBundle().getString("security.entitlementloader.error"));
    }
  }
  
  
  /**
   * load and cache an entitlenents object
   * @param systemRole
   * @return the Entitlements object
   */
  public Entitlements loadBySystemRole(User.SystemRole systemRole)
  {
    try
    {
      String sysRoleString = _systemRoles.get(systemRole);
      return loadBySystemRole(sysRoleString);
    } catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Security infrastructure has not been initialized correctly", e);
      throw new RuntimeException(SecurityUtil.getBundle().getString("security.entitlementloader.error"));
    }
    
  }
  
  /**
   * load and cache an entitlenents object
   * @param role
   * @return the Entitlements object
   */
  public Entitlements loadBySystemRole(SystemRole role)
  {
    try
    {
      // Unlike the enum overload, failure here is only logged and null is returned.
      return loadBySystemRole(role.getIdentifier());
    } 
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Unrecoverable error initializing entitlements", e);
    }
    return null;
  }
  
  /**
   * Looks up a {@link Entitlement} object based on the entitlement's unique identifier
   * 
   * @param uid
   * @return An entitlement if found, else null
   */
  public Entitlement loadByEntitlementUid(String uid)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(EntitlementDbMap.MAP);
    query.addWhere("entitlementUid",  uid);
    try
    {
      // A missing entitlement is swallowed and null returned; other persistence errors become
      // unchecked.
      return super.loadObject(query, null);
    } catch (KeyNotFoundException e)
    {
    } catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
    return null;
  }
  
  
  /**
   * private helper for calling roles by course identifier
   * @param cRoleVal
   * @return
   */
  private Entitlements loadByCourseRole(String cRoleVal)
  {
    return loadByTypeAndRole(EntitlementCache.TYPE_COURSE_ROLE, cRoleVal);
  }

  /**
   * private helper for caller roles by system identifiers
   * @param sRoleVal
   * @return
   */
  private Entitlements loadBySystemRole(String sRoleVal)
  {
    return loadByTypeAndRole(EntitlementCache.TYPE_SYSTEM_ROLE, sRoleVal);
  }
  
  
  public Entitlements loadByTypeAndRole(String type, String role)
  {
    EntitlementCache cache = EntitlementCache.getInstance();

    // The cached value is cast to EntitlementList, which holds because this loader only ever
    // stores EntitlementList instances.
    EntitlementList value = (EntitlementList) cache.getEntitlementsByTypeAndRole(type, role);
    if (value != null)
    {
      return value;
    }

    try
    {
      SelectQuery query = new GenericRoleEntitlementSelectQuery(type, role);
      // Get the list of entitlements
      List<Entitlement> list = super.loadList(query, null);
      EntitlementList result = new EntitlementList(list);
      // store to cache
      cache.putEntitlementsInCache(type, role, result);
      return result;
    } 
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error loading entitlements by Type and Role", e);
    }
    // just return empty so we never return null
    return new EntitlementList();
  }
  
  
  
  public Entitlements loadByTypeAndRole(String type, Id roleId)
  {
    EntitlementCache cache = EntitlementCache.getInstance();

    // Id-based roles are cached under the id's external string, so the same key must be used for
    // both get and put.
    EntitlementList value = (EntitlementList) cache.getEntitlementsByTypeAndRole(type, roleId.toExternalString());
    if (value != null)
    {
      return value;
    }

    try
    {
      SelectQuery query = new GenericRoleEntitlementSelectQuery(type, roleId);
      // Get the list of entitlements
      List<Entitlement> list = super.loadList(query, null);
      EntitlementList result = new EntitlementList(list);
      // store to cache
      cache.putEntitlementsInCache(type, roleId.toExternalString(), result);
      return result;
    } 
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error loading entitlements by Type and Role", e);
    }
    // just return empty so we never return null
    return new EntitlementList();
  }

  /**
   * Returns the Entitlement objects that are installed by the specified Plug-In.
   * 
   * @param plugInId
   * @return the entitlements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Entitlements loadByPlugInId(Id plugInId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(EntitlementDbMap.MAP);
    query.addWhere("plugInId", plugInId);
    // Results are sorted by label.
    query.addOrderBy("label");
    List<Entitlement> lst = super.loadList(query, null);
    return new EntitlementList(lst);
  }

  /**
   * Return the entitlements that are of the specified {@link Entitlement.Type}.
   * 
   * @param type
   * @return the entitlements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Entitlements loadByEntitlementType(Entitlement.Type type) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(EntitlementDbMap.MAP);
    query.addWhere("type", type);
    query.addOrderBy("label");
    List<Entitlement> lst = super.loadList(query, null);
    return new EntitlementList(lst);
  }
  
  /**
   * Perform a query to load entitlements by role.  The entitlements relate to the role through one of
   * four tables, so our query must join to the appropriate role-entitlement table.
   * 
   *
   */
  private static class GenericRoleEntitlementSelectQuery extends UnmarshallSelectQuery
  {
    /**
     * Course, system and group types join by role value; the caliper type lives in a separate map
     * because it joins by role id.
     */
    private static final Map<String, String[]> TYPE_TO_TABLE_MAP = new HashMap<String, String[]>();
    private static final Map<String, String[]> CALIPER_TYPE_TO_TABLE_MAP = new HashMap<String, String[]>();
    
    /*
     * Key = type, values = {table, field_name} for the join
     */
    static
    {
      // Each value is {join table, role column}, filling the two %s slots of the SQL in that
      // order.
      TYPE_TO_TABLE_MAP.put(EntitlementCache.TYPE_COURSE_ROLE, new String[] {"course_roles_entitlement", "course_role"});
      TYPE_TO_TABLE_MAP.put(EntitlementCache.TYPE_SYSTEM_ROLE, new String[] {"system_roles_entitlement", "system_role"});
      TYPE_TO_TABLE_MAP.put(EntitlementCache.TYPE_GROUP_ROLE, new String[] {"group_role_entitlement", "group_role"});
    }
    
    static
    {
        CALIPER_TYPE_TO_TABLE_MAP.put(EntitlementCache.TYPE_CALIPER_ROLE, new String[] {"clp_role_entitlement", "clp_role_pk1"});
    }
    
    private String _roleValue = null;
    private String _roleType = null;
    private Id _roleId = Id.UNSET_ID;
    
    
    GenericRoleEntitlementSelectQuery(String type, String roleValue)
    {
      _roleValue = roleValue;
      _roleType = type;
    }
    
    GenericRoleEntitlementSelectQuery(String type, Id roleId)
    {
      _roleId = roleId;
      _roleType = type;
    }
    
    
    protected DbUnmarshaller createUnmarshaller()
    {
      DbUnmarshaller unmarshaller = new DbBbObjectMapUnmarshaller(EntitlementDbMap.MAP);
      return unmarshaller;
    }

    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      // Query needs to find type of table to join, based on roleType
      String[] lookups = TYPE_TO_TABLE_MAP.get(_roleType);
      
      //If regular lookup fails then check in caliper specific
      if(null == lookups) {
          // A caliper type without a set role id is rejected, since its column holds an id, not a
          // role value.
          lookups = CALIPER_TYPE_TO_TABLE_MAP.get(_roleType);
          //check if Id is set
          if(null == lookups || !_roleId.isSet())
            throw new KeyNotFoundException("Unsupported role type or role id is not set");
      }
      
      
      // Perform a query to get the Entitlement out
      String sql = "SELECT e.pk1, e.entitlement_uid, e.plugins_pk1, e.entitlement_type, e.label " +
      			   "FROM entitlement e inner join %s t on e.entitlement_uid = t.entitlement_uid " +
      			   "WHERE t.%s = ?";
      
      // Only table and column names from the fixed maps are formatted into the SQL; the role
      // itself is bound as a parameter.
      PreparedStatement stmt = con.prepareStatement(String.format(sql, (Object []) lookups));
      
      // A set id wins; otherwise the role value is bound as a national string.
      if(_roleId.isSet())
        Bb5Util.setId(stmt, 1, _roleId);
      else
        DbUtil.setNString(_bbDatabase, stmt, 1, _roleValue);
      return stmt;
    }
  }
}
