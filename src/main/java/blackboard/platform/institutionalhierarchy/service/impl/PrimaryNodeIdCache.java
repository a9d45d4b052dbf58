package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.CacheEh;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

import java.util.List;

public class PrimaryNodeIdCache extends SimpleCache 
{
	private static final String CACHE_NAME = "PrimaryNodeIdCache";
	/**
	 * A single shared instance; the private constructor keeps it the only one.
	 */
	private static final PrimaryNodeIdCache PRIMARY_NODE_ID_CACHE = new PrimaryNodeIdCache();

	private PrimaryNodeIdCache() 
	{
	  super(CACHE_NAME);
	}

	/**
	 * 
	 * Gets the instance of the cache
	 * 
	 * @return PrimaryNodeIdCache instance
	 */
	public final static PrimaryNodeIdCache getInstance() 
	{
	  return PRIMARY_NODE_ID_CACHE;
	}
	
	/***********************************************************************************
	 * 
	 * Gets the object Id from the cache based on the key value
	 * 
	 * @param key value 
	 * @return Id
	 */
	public Id getIdByKey(String key) 
	{
	  // Returns null when the key is not cached.
	  return (Id)getCache().get(CACHE_NAME, key);
	}
	
	/********************************************************************************************
	 * 
	 * Gets the keys from the cache
	 * 
	 * @return List<String>
	 */
    public List<String> getKeys()
    {
    	return getCache().getKeys(CACHE_NAME);    	 
    }
	
	/***********************************************************************************************
	 * 
	 * Put the ID value in the cache via the cache key
	 * 
	 * @param cacheKey
	 * @param objectId
	 */
	public void putIdInCache(String cacheKey, Id objectId) 
	{
      CacheEh cache = getCache();
	  cache.put(CACHE_NAME, cacheKey, objectId);
	}
	
	/************************************************************************************************
	 * 
	 * Remove an element from the cache
	 * 
	 * @param cacheKey
	 */
	public void flushIdByKey(String cacheKey) 
	{
      CacheEh cache = getCache();
	  Id id = (Id)cache.get(CACHE_NAME, cacheKey);
	  // Flushing happens only when an entry exists, so flushing a missing key does nothing.
	  if (id != null)
	  {
	    cache.flush(CACHE_NAME, cacheKey);
	  }
	}
	
	/************************************************************************************************
	 * 
	 * Clear the PrimaryNodeId Cache
	 */
	public void flushAllPrimaryNodeIds() 
	{
      // Removes every entry in this named cache, not just one key.
      getCache().flushAll(CACHE_NAME);
	}

}
