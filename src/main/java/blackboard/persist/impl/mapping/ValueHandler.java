package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;

/**
 * Reads and writes the value of a mapped field on a target object.
 */
public interface ValueHandler
{
  Object getTargetValue( Object target, DbObjectMap map, String mappingName ) throws PersistenceException;

  /**
   * mappingName is the mapping's name, not its column name.
   */
  void setTargetValue( Object target, DbObjectMap map, String mappingName, Object obj ) throws PersistenceException;
}
