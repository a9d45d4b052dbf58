package blackboard.platform.security.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.persist.CourseRoleEntitlementDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Data loader for getting CourseRoleEntitlement objects from the database.
 *
 *
 */
public class CourseRoleEntitlementDbLoaderImpl extends NewBaseDbLoader<RoleEntitlement>
                                               implements CourseRoleEntitlementDbLoader
{

  public RoleEntitlement loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // A null connection is passed through so the base loader picks the connection itself; the same
    // pattern is used by every one-argument overload in this class.
    return loadById(id, (Connection)null);
  }


  public RoleEntitlement loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP);
    // Matches on the primary key; a missing row surfaces as KeyNotFoundException from loadObject
    // rather than a null return.
    query.addWhere("id", id);    
    return super.loadObject(query, con);
  }

 /**
  * Loads all the entitlement relations based on a specific course role, passed in by
  * the role's value.
  * @param strRoleIdentifier the role value
  * @return list of the entitlement to role relations
  * @throws PersistenceException
  */
  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier) throws PersistenceException
  {
    return loadByRoleIdentifier(strRoleIdentifier, (Connection)null);
  }

  public List<RoleEntitlement> loadByEntitlementId(String uid) throws PersistenceException
  {
    return loadByEntitlementId(uid, (Connection)null);
  }

  public List<RoleEntitlement> loadByEntitlementIds(Set<String> uid) throws PersistenceException
  {
    return loadByEntitlementIds(uid, (Connection)null);
  }
  
  public RoleEntitlement loadByRoleIdentifierAndEntitlement(String strRoleIdentifier, String uid) throws PersistenceException
  {
    return loadByRoleIdentifierAndEntitlement(strRoleIdentifier, uid, (Connection)null);
  }

  
  /**
   * Loads all the entitlement relations based on a specific course role, passed in by
   * the role's value.
   * @param strRoleIdentifier the role value
   * @param con a database connection
   * @return list of the entitlement to role relations
   * @throws PersistenceException
   */
  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP);
    query.addWhere("roleIdentifier", strRoleIdentifier);
    // The raw List cast is needed because loadList is typed to the base loader's result; each
    // element is a RoleEntitlement built from CourseRoleEntitlementDbMap.
    return (List)super.loadList(query, con);   
  }
  
  public List<RoleEntitlement> loadByEntitlementId(String uid, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP);
    query.addWhere("entitlementUid", uid);
    return (List)super.loadList(query, con);
  }
  
  /**
   * Returns an empty list when no entitlement uids are given.
   */
   public List<RoleEntitlement> loadByEntitlementIds(Set<String> uid, Connection con) throws PersistenceException
   {
	List<RoleEntitlement> emptyList = new ArrayList<RoleEntitlement>();
     // The "cre" alias must match the alias given to createBuilder below, or the IN criterion
     // would refer to an unknown table.
     SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP, "cre");
     Criteria criteria = query.getCriteria();
     CriterionBuilder builder = criteria.createBuilder("cre");
     // The query only runs when at least one uid is present, because an IN clause with no values
     // is not valid SQL.
     boolean runQuery = false;
     if (uid != null && uid.size() > 0){
    	 // The set is copied to an array because the builder takes the values as an Object array;
    	 // a set of three uids yields an IN list of three values.
    	 Object[] entitlements = uid.toArray();
    	 criteria.add(builder.in("entitlementUid", entitlements));
    	 runQuery = true;
     }
     if (runQuery)  return (List)super.loadList(query, con);
     // A null or empty set returns a fresh empty list and never touches the database.
     return emptyList;
   }

   public RoleEntitlement loadByRoleIdentifierAndEntitlement(String strRoleIdentifier, String uid, Connection con) throws PersistenceException
   {
     SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP);
     query.addWhere("roleIdentifier", strRoleIdentifier);
     query.addWhere("entitlementUid", uid);
     // Both conditions are ANDed, so at most one relation is expected per role and entitlement
     // pair.
     return super.loadObject(query, con);
   }
}
