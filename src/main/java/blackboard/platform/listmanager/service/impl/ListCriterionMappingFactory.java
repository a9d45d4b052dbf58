/*
 * Builds and shares the mapping between ListCriterion objects and the list_criterion table. It is
 * created once at class load by passing a fresh instance of this strategy to MappingBuilder.
 * ListCriterionDbLoaderImpl uses this map as the base of its joined query.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.listmanager.ListCriterion;

public class ListCriterionMappingFactory implements MappingStrategy<DbObjectMap>
{
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(new ReflectionObjectMap(ListCriterion.class, "list_criterion"), new ListCriterionMappingFactory());
  
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    map.addMapping(new IdMapping("id", ListCriterion.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The foreign key to the owning list definition is typed with ListDefRecord.DATA_TYPE, and
    // ListCriterionDbLoaderImpl filters on this property.
    map.addMapping(new IdMapping("listDefinitionId", ListDefRecord.DATA_TYPE, "list_definition_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("entityType", "entity_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("attributeName", "attribute_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The operator column is converted using the constants of ListCriterion.Operator.
    map.addMapping(new JavaEnumMapping("operator", "operator", Mapping.Use.INPUT, Mapping.Use.INPUT, ListCriterion.Operator.values()));
    return map;
  }

  public static final DbObjectMap getMap()
  {
    return MAP;
  }
}
