package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.PortalExtraInfoDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Database implementation for Portal Extra Info (Module Preferences) loading. 
 * loadById does not use the cache and only executes a DB query.
 *
 * @see PortalExtraInfo
 * @see PortalExtraInfoDbPersisterImpl
 */

public class PortalExtraInfoDbLoaderImpl
extends NewBaseDbLoader<PortalExtraInfo>
implements PortalExtraInfoDbLoader
{
  private final PortalExtraInfoCache _peiCache = PortalExtraInfoCache.getInstance();

  /**
   * Accesses the database on every invocation. It is up to the caller to maintain this data.
   * @see blackboard.portal.persist.PortalExtraInfoDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public final PortalExtraInfo loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, (Connection) null);
  }

  
  /* (non-Javadoc)
   * @see blackboard.persist.impl.NewBaseDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   * Accesses the database on every invocation. It is up to the caller to maintain this data.
   */
  @Override
  public final PortalExtraInfo loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    //ensure the select uses the correct database map
    SimpleSelectQuery query = new SimpleSelectQuery(PortalExtraInfoDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con); //pick it up in the base class, purposefully avoiding cache usage
  }

  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.PortalExtraInfoDbLoader#loadByCompositeId(blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public final PortalExtraInfo loadByCompositeId(Id moduleId, Id portalViewerId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCompositeId(moduleId, portalViewerId, (String) null, (Connection) null);
  }

    
  /* (non-Javadoc)
   * @see blackboard.portal.persist.PortalExtraInfoDbLoader#loadByCompositeId(blackboard.persist.Id, blackboard.persist.Id,
   * java.lang.String)
   */
  @Override
  public final PortalExtraInfo loadByCompositeId(Id moduleId, Id portalViewerId, String folderName)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCompositeId(moduleId, portalViewerId, folderName, (Connection) null);
  }


  /* (non-Javadoc)
   * @see blackboard.portal.persist.PortalExtraInfoDbLoader#loadByCompositeId(blackboard.persist.Id, blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public final PortalExtraInfo loadByCompositeId(Id moduleId, Id portalViewerId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCompositeId(moduleId, portalViewerId, (String) null, con);
  }


  /* (non-Javadoc)
   * @see blackboard.portal.persist.PortalExtraInfoDbLoader#loadByCompositeId(blackboard.persist.Id,
   * blackboard.persist.Id, java.lang.String, java.sql.Connection)
   */
  @Override
  public final PortalExtraInfo loadByCompositeId(Id moduleId, Id portalViewerId, String folderName, 
      Connection con) throws KeyNotFoundException, PersistenceException
  {
    PortalExtraInfo pei = null;
    // Only the module-only lookup (no portal viewer, no folder) goes through the cache, since the cache is
    // keyed by module external string alone.
    boolean moduleOnly = portalViewerId == null && moduleId != null && (folderName == null || folderName.equals(""));
    if (moduleOnly)
    {
      pei =  _peiCache.getByModuleExternalString(moduleId.getExternalString());
      if (pei != null)
      {
        // A cached placeholder means an earlier lookup found no row, so the miss is reported again
        // without a query.
        if (pei.getId().equals(Id.UNSET_ID))
        {
          String msg = BundleManagerFactory.getInstance().getBundle("platform")
              .getString("db.persist.err.not.found", new Object[]{});
          throw new KeyNotFoundException(msg);
        }
        else
          return pei;
      }
    }
    
    // couldn't find it in the cache  - so look for it in the database
    //ensure the select uses the correct database map
    SimpleSelectQuery query = new SimpleSelectQuery(PortalExtraInfoDbMap.MAP);
    // A null or unset module id matches rows whose module_pk1 is NULL, not any module.
    if(moduleId != null && moduleId.isSet())
    {
      query.addWhere("ModuleId", moduleId);
    }
    else
    {
      query.addNullWhere("ModuleId");
    }
    // Same rule for the viewer: a null or unset id selects rows with no portal viewer.
    if(portalViewerId != null && portalViewerId.isSet())
    {
      query.addWhere("PortalViewerId", portalViewerId);
    }
    else
    {
      query.addNullWhere("PortalViewerId");
    }
    // Null and empty folder names are treated alike and both match a NULL folder_name.
    if (folderName != null && !folderName.equals(""))
    {
      query.addWhere("FolderName", folderName);
    }
    else
    {
      query.addNullWhere("FolderName");
    }
    try
    {
      pei = super.loadObject(query, con); //pick it up in the base class
      // Caching only happens on the same path that reads the cache, so viewer-specific rows never
      // land in it.
      if (moduleOnly)
      {
        _peiCache.put(pei); //put in the cache by external string key as well as PK1 key
      }
      return pei;
    }
    catch (KeyNotFoundException knfe)
    {
      // The placeholder is cached before the exception is rethrown, so later calls for this module
      // fail from the cache until the persister flushes it.
      if (moduleOnly)  //putting in an "errored-out" placeholder keeps getting this given Module from continually hitting the database
      {
        //couldn't find it - put in place holder that can scan cache if necessary
        pei = PortalExtraInfoCache.getEmptyPortalExtraInfo(moduleId);
        _peiCache.put(pei); //put in the cache
        throw knfe;
      }
      else
      {
        throw knfe;
      }
    }
  }

   
  /**
   * @param moduleExtRef
   * @param userId
   * @return list of extra info records matching the module external reference and user id
   */
  @Override
  public List<String> loadExtraInfoByModuleExtRefAndViewerId(String moduleExtRef, Id userId)
  {
    // The RIGHT JOINs keep the module row even when the user has no preference, so a matching
    // module yields a null extra_info entry rather than no row; the EXISTS clause limits results
    // to modules placed on an enabled tab in an enabled tab group the user can see, with a module
    // group open to everyone ('E') or to the user's institution role.
    String sql =
        "select pei.extra_info from portal_extra_info pei " +
        "RIGHT JOIN portal_viewer pv ON pei.portal_viewer_pk1 = pv.pk1 " +
        "RIGHT JOIN module m ON pei.module_pk1 = m.pk1 " +
        "and pv.users_pk1 = ? " +
        "and m.enabled_ind = 'Y' " +
        "where m.ext_ref = ? " +
        "and exists " +
          "(select 1 " +
          "from module_layout ml, layout l, layout_family lf, tab t, tab_tab_group ttg, tab_group tg " +
          " where " +
          "t.enabled_ind = 'Y' " +
          "and tg.enabled_ind = 'Y' " +
          "and l.users_pk1 = ? " +
          "and (tg.restrict_to_roles = 'N' " +
              "or exists (select 1 "+
              "from tab_group_inst_roles tgir, users u " +
              "where u.pk1 = ? " +
              "and tgir.tab_group_pk1 = tg.pk1 " +
              "and tgir.institution_roles_pk1 = u.institution_roles_pk1)) " +
          "and exists (select 1 from module_module_group mmg, module_group mg " +
              "where " +
              "(mg.module_group_type = 'E' " +
              "or exists (select 1 from users u2 " +
                  "where mg.institution_roles_pk1 = u2.institution_roles_pk1 " +
                  "and u2.pk1 = ?)) " +
              "and mmg.module_group_pk1 = mg.pk1 " +
              "and mmg.module_pk1 = m.pk1) " +
          "and ml.module_pk1 = m.pk1 " +
          "and ml.layout_pk1 = l.pk1 " +
          "and l.layout_family_pk1 = lf.pk1 " +
          "and lf.tab_pk1 = t.pk1 " +
          "and ttg.tab_pk1 = t.pk1 " +
          "and ttg.tab_group_pk1 = tg.pk1)";
    
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    // Parameter order follows the placeholders in the SQL: the user id fills four of them and the
    // module reference the second.
    query.setId(1, userId);
    query.setString(2, moduleExtRef);
    query.setId(3, userId);
    query.setId(4, userId);
    query.setId(5, userId);
    try
    {
      query.executeQuery();
      List<String> extraInfoList = new ArrayList<String>();
      while (query.next())
      {
        extraInfoList.add(query.getString(1));
      }
      return extraInfoList;
    }
    finally
    {
      // Closing in finally releases the query even when execution or reading throws.
      query.close();
    }
  }
  
}
