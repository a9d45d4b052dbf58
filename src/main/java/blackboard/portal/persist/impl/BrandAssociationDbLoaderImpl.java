/*
 * Loads BrandAssociation rows from the brands table through the shared CoreCache, by virtual host,
 * id, role, host plus role, or all at once. Each lookup builds a CacheKey from the loader name and
 * the lookup name. A non-null cached value is returned at once; otherwise a SimpleSelectQuery runs
 * over BrandAssociationDbMap.MAP and the result is stored under that key. loadAll also stores
 * every row under the per-id, per-host, per-role and host-plus-role keys, so later single lookups
 * can be answered from cache until refreshCache clears the loader's entries.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.persist.BrandAssociationDbLoader;

import java.sql.Connection;
import java.util.List;

public class BrandAssociationDbLoaderImpl extends NewBaseDbLoader<BrandAssociation>
    implements BrandAssociationDbLoader
{
  // This is to grab the entry in the BRANDS table where PortalBranding = vrtHost
  //
  public BrandAssociation loadByVirtualHost(Id vrtHost)
    throws KeyNotFoundException, PersistenceException
  {
    // The one-argument overloads pass a null Connection to the two-argument form, which hands it
    // on to NewBaseDbLoader.
    return loadByVirtualHost(vrtHost,null);
  }

  public BrandAssociation loadByVirtualHost(Id vrtHost, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // check our cache first
    //
    CacheKey ck = new CacheKey("BrandAssociationDbLoader","loadByVirtualHost");
    // The parameter must be the same Id that loadAll takes from getPortalBrandingId, or entries
    // primed there are never found here.
    ck.addParameter(vrtHost);

    CoreCache cache       = CoreCache.getInstance();
    BrandAssociation value = (BrandAssociation)cache.getValue(ck);
    // Only a non-null hit returns early, so a missing entry and a stored null both fall through to
    // the query.
    if( value != null )
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);

    // "PortalBranding" is the mapping name bound to virtual_hosts_pk1 in BrandAssociationDbMap,
    // not the column itself.
    query.addWhere("PortalBranding",vrtHost);

    value = super.loadObject(query,con);

    // The row stays cached under this key until refreshCache removes it.
    cache.addEntry(ck,value);

    return value;
  }

  public BrandAssociation loadById(Id id)
          throws KeyNotFoundException, PersistenceException
  {
    return loadById(id,null);
  }

  public BrandAssociation loadById(Id id, Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    // check our cache first
    //
    CacheKey ck = new CacheKey("BrandAssociationDbLoader","loadById");
    ck.addParameter(id);

    CoreCache cache       = CoreCache.getInstance();
    BrandAssociation value = (BrandAssociation)cache.getValue(ck);
    if( value != null )
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);

    query.addWhere("id",id);

    value = super.loadObject(query,con);

    cache.addEntry(ck,value);

    return value;
  }

  public BrandAssociation loadByRoleId(Id userRoleId)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByRoleId(userRoleId,null);
  }

  public BrandAssociation loadByRoleId(Id userRoleId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // check our cache first
    //
    CacheKey ck = new CacheKey("BrandAssociationDbLoader","loadByRoleId");
    ck.addParameter(userRoleId);

    CoreCache cache       = CoreCache.getInstance();
    BrandAssociation value = (BrandAssociation)cache.getValue(ck);
    if( value != null )
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);

    // "PortalRole" is the mapping name for institution_roles_pk1.
    query.addWhere("PortalRole",userRoleId);

    value = super.loadObject(query,con);

    cache.addEntry(ck,value);

    return value;
  }

  public BrandAssociation loadByHostAndRoleId(String hostName, Id userRoleId)
      throws KeyNotFoundException, PersistenceException
  {
      return loadByHostAndRoleId(hostName, userRoleId, null);
  }

  public BrandAssociation loadByHostAndRoleId(String hostName, Id userRoleId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
      // check our cache first
      //
      CacheKey ck = new CacheKey("BrandAssociationDbLoader","loadByHostAndRoleId");
      // The key parameter is the bare host when there is no role, otherwise host + "_userRole_" +
      // the role's external string; host h with a role whose external string is R gives
      // h_userRole_R. loadAll builds the same string, so the two formats must stay in step.
      String keyParam = hostName;
      if (userRoleId != null)
      {
          keyParam = keyParam + "_userRole_" + userRoleId.toExternalString();
      }
      ck.addParameter(keyParam);

      CoreCache cache       = CoreCache.getInstance();
      BrandAssociation value = (BrandAssociation)cache.getValue(ck);
      if( value != null )
          return value;

      SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);

      // Without a role the query filters on Hostname alone, whatever PortalRole the rows hold.
      if (userRoleId != null)
      {
          query.addWhere("PortalRole",userRoleId);
      }
      query.addWhere("Hostname", hostName);

      value = super.loadObject(query,con);

      cache.addEntry(ck,value);

      return value;
  }

  public List<BrandAssociation> loadAll()
    throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  public List<BrandAssociation> loadAll(Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // check our cache first
    //
    CacheKey ck = new CacheKey("BrandAssociationDbLoader","loadAll");

    CoreCache cache = CoreCache.getInstance();
    List<BrandAssociation> value = (List<BrandAssociation>)cache.getValue(ck);
    if( value != null )
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);

    // Ordering by PortalBranding fixes the order of the cached and returned list.
    query.addOrderBy("PortalBranding");

    List<BrandAssociation> lst = super.loadList(query,con);

    // The whole list is cached first; the loop below then files each row under the single-lookup
    // keys.
    cache.addEntry(ck,lst);

    for(int i = 0 ; i < lst.size() ; i++)
    {
        BrandAssociation pb = lst.get(i);

        // grab the item by id and add it to our cache
        //
        CacheKey keyById = new CacheKey("BrandAssociationDbLoader","loadById");
        keyById.addParameter(pb.getId());
        cache.addEntry(keyById,pb);

        // Host and role keys reuse getPortalBrandingId and getPortalRoleId, the values the single
        // lookups are called with.
        CacheKey keyByVirtualHost = new CacheKey("BrandAssociationDbLoader","loadByVirtualHost");
        keyByVirtualHost.addParameter(pb.getPortalBrandingId());
        cache.addEntry(keyByVirtualHost,pb);

        CacheKey keyByRoleId = new CacheKey("BrandAssociationDbLoader","loadByRoleId");
        keyByRoleId.addParameter(pb.getPortalRoleId());
        cache.addEntry(keyByRoleId,pb);

        Id portalRoleId = pb.getPortalRoleId();
        // Rows without a role are not primed for loadByHostAndRoleId, whose role-less key is the
        // bare host name, so that lookup still reaches the database the first time.
        if (null != portalRoleId)
        {
            // Cache with key on host and role id
            //
            String keyParam = pb.getHostName() + "_userRole_" + pb.getPortalRoleId().toExternalString();
            CacheKey keyByHostAndRoleId = new CacheKey("BrandAssociationDbLoader","loadByHostAndRoleId");
            keyByHostAndRoleId.addParameter(keyParam);
            cache.addEntry(keyByHostAndRoleId,pb);
        }
    }

    return lst;
  }

  /**
   * Returns the default brands set up for a given site
   *
   * @param hostName
   * @return a List of BrandAssociations.  Should only contain one brand association object
   * @throws PersistenceException
   */
  public List<BrandAssociation> loadByHostNameWithNullRole(String hostName)
          throws PersistenceException
  {
    // Check the cache
    CacheKey ck = new CacheKey("BrandAssociationDbLoader","loadByHostnameWithNullRole");
    // This key name is spelled differently from the method but still carries the loader name, so
    // refreshCache clears it too.
    ck.addParameter(hostName);

    CoreCache cache = CoreCache.getInstance();
    List<BrandAssociation> value = (List<BrandAssociation>)cache.getValue(ck);
    if( value != null )
      return value;


    SimpleSelectQuery query = new SimpleSelectQuery(BrandAssociationDbMap.MAP);

    Criteria criteria = query.getCriteria();
    // The criteria keep rows for this host whose PortalRole column is null; the list is then
    // loaded with a null connection.
    criteria.add(criteria.equal("Hostname", hostName));
    criteria.add(criteria.isNull("PortalRole"));
    value = super.loadList(query, null);

    cache.addEntry(ck,value);
    return value;
  }

  public void refreshCache()
  {
    // Every key in this class is built with the loader name "BrandAssociationDbLoader", so this
    // filter drops all of them at once.
    FilterCacheByLoader filter = new FilterCacheByLoader("BrandAssociationDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  public String getCacheFileName()
  {
    return "brand.db";
  }

}
