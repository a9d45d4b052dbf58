package blackboard.persist;

/**
 * A cache listener of a cache shared by all virtual installations.
 */
public interface GlobalCacheListener extends CacheListener
{
}
