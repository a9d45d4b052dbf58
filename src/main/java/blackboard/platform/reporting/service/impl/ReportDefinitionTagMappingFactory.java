/*
 * Builds one shared database mapping between ReportDefinitionTag objects and the report_def_tag
 * table. It does this by handing this strategy to MappingBuilder once, when the class loads, and
 * callers reach the result through getMap.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportDefinitionTag;
import blackboard.platform.tagging.Tag;

/**
 * Mapping strategy for writing the ReportDefinitionTag VO objects.
 */
public class ReportDefinitionTagMappingFactory implements MappingStrategy<DbObjectMap>
{
  /**
   * Built in a static initializer, so buildMapping runs once per class load and every getMap call
   * returns this same map.
   */
  private static final DbObjectMap MAP = MappingBuilder
      .buildMapping(new ReflectionObjectMap(ReportDefinitionTag.class, "report_def_tag"), 
                    new ReportDefinitionTagMappingFactory());

  @Override
  public DbObjectMap buildMapping(DbObjectMap objMap)
  {
    objMap.addMapping(new IdMapping("id", ReportDefinitionTag.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Both link columns hold Ids typed by the data type of the object they point at:
    // report_def_pk1 for a ReportDefinition and tag_pk1 for a Tag.
    objMap.addMapping(new IdMapping("reportDefinitionId", ReportDefinition.DATA_TYPE, "report_def_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    objMap.addMapping(new IdMapping("tagId", Tag.DATA_TYPE, "tag_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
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
