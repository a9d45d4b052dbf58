package blackboard.persist.impl;

/**
 * This interface indicates whether a data element can be cached.
 */
public interface Cacheable
{
  /**
   * Determine if this element is cacheable.
   *
   * @return true if this element can be cached
   */
  boolean isCacheable();
}
