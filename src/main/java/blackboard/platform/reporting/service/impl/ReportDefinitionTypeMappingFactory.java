/*
 * Builds one shared database mapping between ReportDefinitionType rows and the report_def_type
 * table. The mapping is built once, when the class loads, by passing this strategy to
 * MappingBuilder, and it is read through getMap.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.reporting.ReportDefinition;

/**
 * Mapping strategy for writing the ReportDefinitionType VO objects.
 */
public class ReportDefinitionTypeMappingFactory implements MappingStrategy<DbObjectMap>
{
  /**
   * Static, so buildMapping runs once and getMap hands out this single instance.
   */
  private static final DbObjectMap MAP = MappingBuilder
      .buildMapping(new ReflectionObjectMap(ReportDefinitionType.class, "report_def_type"),
                    new ReportDefinitionTypeMappingFactory());

  @Override
  public DbObjectMap buildMapping(DbObjectMap objMap)
  {
    objMap.addMapping(new IdMapping("id", ReportDefinitionType.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    objMap.addMapping(new IdMapping("reportDefinitionId", ReportDefinition.DATA_TYPE, "report_def_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The type name is stored as plain text in the name column, next to the owning definition's Id
    // in report_def_pk1.
    objMap.addMapping(new StringMapping("name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    return objMap;
  }

  /**
   * Static factory method
   */
  public static final DbObjectMap getMap()
  {
    return MAP;
  }
}
