/*
 * Adds three column mappings to the given DbObjectMap for a closure table: ancestor and descendant
 * ids of the data type passed to the constructor, and an integer distance. The map is changed in
 * place and returned.
 */
package blackboard.persist.util;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingStrategy;

/**
 * Defines a transative closure database mapping.
 */
public class TransativeClosureMappingFactory implements MappingStrategy<DbObjectMap>
{
  private final DataType _dataType;

  public TransativeClosureMappingFactory(DataType type)
  {
	  _dataType = type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // Both id mappings use the same _dataType, so ancestor and descendant must be the same kind of
    // object.
    map.addMapping(new IdMapping("ancestorId", _dataType, "ancestor_pk1",
                                    Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new IdMapping("descendantId", _dataType, "descendant_pk1",
            Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new IntegerMapping("distance", "distance", Mapping.Use.NONE, Mapping.Use.NONE, false));

    return map;
  }
}
