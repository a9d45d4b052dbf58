/*
 * Orders the services named in a services configuration by init level. Keys come from property
 * names starting with blackboard.service.name, taking the text after the last dot, and each key's
 * level is read from blackboard.service.<key>.initlevel. Levels are scanned in ascending order,
 * with a full pass over the keys for each level.
 */
package blackboard.platform.service;

import blackboard.base.InitializationException;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ServiceConfigUtil
{
    /**
     * The loops include this bound, so 31 levels, 0 to 30, are checked; a key whose level falls
     * outside them, or is written another way such as 07, is never returned.
     */
    private static final int MAX_SERVICES = 30;
    private final Properties _config;

    public ServiceConfigUtil(Properties config)
    {
        _config = config;
    }

    public List<String> getServiceKeysByInitLevel() throws InitializationException
    {
        List<String> serviceKeys = new ArrayList<String>();
        for (int initLevel = 0; initLevel <= MAX_SERVICES; initLevel++)
        {
            List<String> serviceKeysForLevel = getServiceKeysForInitLevel(initLevel);
            serviceKeys.addAll(serviceKeysForLevel);
        }
        return serviceKeys;
    }

    public List<Integer> findDuplicateInitLevels()
        throws InitializationException
    {
        List<Integer> duplicateLevels = new ArrayList<Integer>();
        for (int initLevel = 0; initLevel <= MAX_SERVICES; initLevel++)
        {
            // A level is a duplicate when two or more keys share it; key order within a level
            // follows the Properties key set.
            if (getServiceKeysForInitLevel(initLevel).size() > 1)
            {
                duplicateLevels.add(Integer.valueOf(initLevel));
            }
        }
        return duplicateLevels;
    }

    private List<String> getServiceKeysForInitLevel(int currentInitLevel) throws InitializationException
    {
        List<String> serviceKeys = new ArrayList<String>();

        for (String serviceKey : getServiceKeys())
        {
            String initLevel = this._config.getProperty("blackboard.service." + serviceKey + ".initlevel");

            // A missing or empty level fails the whole call, whichever level is being scanned.
            if (StringUtil.isEmpty(initLevel))
            {
                throw new InitializationException("Error in services config file with key: " + serviceKey);
            }

            initLevel = initLevel.trim();

            // Compared as text after trimming, so " 7 " matches level 7.
            if (initLevel.equals(String.valueOf(currentInitLevel)))
            {
                serviceKeys.add(serviceKey);
            }
        }

        return serviceKeys;
    }

    private List<String> getServiceKeys()
    {
        List<String> serviceKeys = new ArrayList<String>();

        for (Object key : this._config.keySet())
        {
            String next = (String)key;
            if (!next.startsWith("blackboard.service.name")) {
                continue;
            }

            // For blackboard.service.name.search the key is search.
            String serviceKey = next.substring(next.lastIndexOf(".") + 1);
            serviceKeys.add(serviceKey);
        }
        return serviceKeys;
    }
}
