/*
 * Loads and saves per-user, per-distributor enablement settings, checking the shared
 * DistributorSettingsCache before the database. On a cache miss it queries by user id and
 * lowercased distributor key and caches the result. When no row exists it caches a default enabled
 * setting and still throws KeyNotFoundException, and later hits on that default throw the same
 * exception without another query.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.nautilus.internal.DistributorSetting;
import blackboard.platform.query.Criteria;

/**
 * DAO and cache manager for DistributorSetting and DistributorSettingsCache. 
 * DO NOT CALL. 
 * For internal use only.
 */
public class DistributorSettingDAO extends SimpleCachedDAO<DistributorSetting>
{   
    private final DistributorSettingsCache _settingsCache;
    
    private static final boolean DEFAULT_IS_ENABLED = true;
        
    public DistributorSettingDAO() 
    {
        super(DistributorSetting.class, DistributorSettingsCache.getInstance());
        getDAOSupport().setPermissionTarget("DistributorSetting");
        // _cache is the object passed to super, so this cast always yields the singleton cache.
        _settingsCache = (DistributorSettingsCache) _cache; 
    }
    
    @Override
    @Transaction
    public void persist(DistributorSetting setting)
    {
        try
        {
            super.persist(setting);
        }
        finally
        {
            // Flushing in finally drops the cached entry even when the save fails, so the next
            // load goes back to the database.
            _settingsCache.flush(setting);
        }
    }
    
    public DistributorSetting loadByDistributorAndUser(String distributorKey, Id userId) throws KeyNotFoundException
    {
        DistributorSetting setting = _settingsCache.getByDistributorAndUser(distributorKey, userId);
        
        if (null == setting)
        {
            SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
            Criteria criteria = query.getCriteria();
            criteria.add(criteria.equal("userId", userId));
            // The key is lowercased, as the cache key is, so database and cache lookups agree
            // regardless of case.
            criteria.add(criteria.equal("distributor", distributorKey.toLowerCase()));
            
            try
            {
                setting = getDAOSupport().load(query);
            } 
            catch (KeyNotFoundException knfe)
            {
                // no setting in the db; cache one with the default value
                setting = new DistributorSetting(distributorKey, userId, DEFAULT_IS_ENABLED);
                throw knfe;
            } 
            finally {
                // Runs after a successful load and after the not-found case, so the default
                // placeholder is cached before the exception leaves the method.
                _settingsCache.put(setting, true);
            }
        }

        else if(!Id.isValidPkId(setting.getId()) && setting.isEnabled())
        {
            // no setting saved to db.
            String messageFmt = "Distributor setting for the distributor key, %s, does not exist for the user with id %s.";
            throw new KeyNotFoundException(String.format(messageFmt, distributorKey, userId.toExternalString()));
        }
        
        return setting;
    }
}
