/*
 * Keeps DistributorSetting objects in a named singleton cache and also indexes each one under a
 * key built from its distributor and user, so a setting can be found without its id. Settings are
 * copied on the way in and on the way out, so callers never hold the instance the cache stores.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.DistributorSetting;

import java.util.List;

/**
 * Cache of distributor settings, keyed by distributor and user.
 */
public class DistributorSettingsCache extends AbstractObjectCache<DistributorSetting>
{
    private static final DistributorSettingsCache INSTANCE = new DistributorSettingsCache();
    
    private static final String CACHE_NAME = "nautilusDistributorSettingsCache";
    private static final String KEY_PREFIX = "loadByDistribAndUser::";
    
    public static final DistributorSettingsCache getInstance()
    {
        return INSTANCE;
    }
    
    @Override
    protected String getCacheName()
    {
        return CACHE_NAME;
    }

    public void put(DistributorSetting setting)
    {
        // Defaults doNotNotifyCacheReplicators to true.
        put(setting, true);
    }

    @Override
    public void put(DistributorSetting setting, boolean doNotNotifyCacheReplicators)
    {
        // A new object to avoid modifying the cached object
        super.put(new DistributorSetting(setting), doNotNotifyCacheReplicators);
    }
    
    public DistributorSetting getByDistributorAndUser(String distributor, Id userId)
    {        
        // Looks up with the same distributor-and-user key and prefix that getKeys adds, and
        // returns null when nothing is cached.
        DistributorSetting cachedSetting = getByKey(getKey(distributor, userId), KEY_PREFIX);
        // A new object to avoid modifying the cached object
        return (null == cachedSetting) ? cachedSetting : new DistributorSetting(cachedSetting);
    }

    @Override
    protected List<String> getKeys(DistributorSetting t)
    {
        List<String> keys = super.getKeys(t);
        if (t != null)
        {
            String key = getKey(t.getDistributor(), t.getUserId());
            // Example: distributor "Email" gives "loadByDistribAndUser::email:" followed by the
            // user's external id string. Lowercasing makes the distributor part case-insensitive.
            keys.add(KEY_PREFIX + key);
        }
        return keys;
    }
    
    private String getKey(String distributor, Id userId)
    {
        return distributor.toLowerCase() + ":" + userId.toExternalString();
    }
}
