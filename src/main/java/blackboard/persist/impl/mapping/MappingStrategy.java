package blackboard.persist.impl.mapping;

/**
 * Adds the mappings of one class to a map.
 */
public interface MappingStrategy<T extends DbObjectMap>
{
  /**
   * Adds this class's mappings to map and returns the map to use.
   */
  T buildMapping( T map );
}
