/*
 * Builds the persistence mapping between CriterionValue objects and the criterion_value table
 * once, when the class is first loaded, and hands out that single shared map. The class is its own
 * mapping strategy: the static field passes a fresh instance to MappingBuilder, which calls
 * buildMapping to register the columns.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.listmanager.CriterionValue;
import blackboard.platform.listmanager.ListCriterion;

public class CriterionValueMappingFactory implements MappingStrategy<DbObjectMap>
{
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(new ReflectionObjectMap(CriterionValue.class, "criterion_value"), new CriterionValueMappingFactory());
  
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    map.addMapping(new IdMapping("id", CriterionValue.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Links each value to its parent criterion; CriterionValueDbLoaderImpl filters on this
    // property and ListCriterionDbLoaderImpl joins on it.
    map.addMapping(new IdMapping("listCriterionId", ListCriterion.DATA_TYPE, "list_criterion_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("value", "value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    return map;
  }

  public static final DbObjectMap getMap()
  {
    return MAP;
  }
}
