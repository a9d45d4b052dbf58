/*
 * Abstract source that produces a cache value for a given key.
 */
package blackboard.platform.session;

public abstract class CacheLoader<V>
{
  protected CacheLoader()
  {
    
  }
  
  public abstract V load(String key);
}
