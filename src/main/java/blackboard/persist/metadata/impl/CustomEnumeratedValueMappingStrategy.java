/*
 * Builds the object map that ties CustomEnumeratedValue properties to columns of the
 * enum_attribute_value table. The static MAP is produced by handing a ReflectionObjectMap for the
 * class and a new strategy instance to MappingBuilder, which calls buildMapping to register the
 * columns. getMap then returns that one shared map to every caller.
 */
package blackboard.persist.metadata.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;

public class CustomEnumeratedValueMappingStrategy implements MappingStrategy<DbObjectMap>
{
  private static final DbObjectMap MAP = buildMap();
  
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    map.addMapping(new IdMapping("id", CustomEnumeratedValue.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The persistentLabel property is mapped rather than label, so the stored value is the
    // unlocalized resource key that getLabel later looks up.
    map.addMapping(new StringMapping("persistentLabel", "label", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("stringValue", "string_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new IdMapping("enumeratedAttributeTypeId", EnumeratedAttributeType.DATA_TYPE, "enum_attribute_type_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, true));
    // display_order feeds elementIndex, the first key the EnumeratedAttributeType comparator sorts
    // values by.
    map.addMapping(new IntegerMapping("elementIndex", "display_order", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("available", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    return map;
  }

  private static DbObjectMap buildMap()
  {
    return MappingBuilder.buildMapping(new ReflectionObjectMap(CustomEnumeratedValue.class, "enum_attribute_value"), new CustomEnumeratedValueMappingStrategy());
  }
  
  public static final DbObjectMap getMap()
  {
    return MAP;
  }
}
