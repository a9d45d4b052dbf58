/*
 * Defines how MaterializedList maps to the materialized_list table, built once into a static map
 * when the class loads. MappingBuilder hands a reflection map to buildMapping, which adds
 * attribute-to-column entries. The attribute names here, such as parentListDefinitionId and name,
 * are the ones the loader's criteria refer to.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DateModifiedMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.listmanager.MaterializedList;

public class MaterializedListMappingFactory implements MappingStrategy<DbObjectMap>
{
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(new ReflectionObjectMap(MaterializedList.class, "materialized_list"), new MaterializedListMappingFactory());

  public DbObjectMap buildMapping(DbObjectMap map) {
    map.addMapping(new IdMapping("id", MaterializedList.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    // Links each list to its list definition through list_definition_pk1; loadByName and
    // loadByListDefinitionId both filter on this attribute.
    map.addMapping(new IdMapping("parentListDefinitionId", ListDefRecord.DATA_TYPE, "list_definition_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    map.addMapping(new StringMapping("name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    map.addMapping(new StringMapping("description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    map.addMapping(new CalendarMapping("timestamp", "timestamp", Mapping.Use.NONE, Mapping.Use.NONE, false));

    map.addMapping(new DateModifiedMapping());

    return map;
  }

  public static final DbObjectMap getMap()
  {
    return MAP;
  }
}
