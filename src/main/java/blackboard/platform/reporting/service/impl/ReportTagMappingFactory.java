/*
 * Describes how ReportTag objects map to rows of the report_tag table, using three Id columns. The
 * class serves as its own MappingStrategy: when the class loads, MappingBuilder hands it a
 * reflection-based map to fill through buildMapping, and getMap then returns that one shared map.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportTag;
import blackboard.platform.tagging.Tag;

/**
 * Database mapping for report tags (table report_tag).
 */
public class ReportTagMappingFactory implements MappingStrategy<DbObjectMap>
{

  /**
   * Built once at class load, with a fresh instance of this class as the strategy that fills in
   * the columns.
   */
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(new ReflectionObjectMap( ReportTag.class, "report_tag" ), new ReportTagMappingFactory());

  public DbObjectMap buildMapping(DbObjectMap map)
  {
    map.addMapping( new IdMapping("id", ReportTag.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true) );
    map.addMapping( new IdMapping("reportId", Report.DATA_TYPE, "report_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false) );
    map.addMapping( new IdMapping("tagId", Tag.DATA_TYPE, "tag_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false) );
    return map;
  }

  public static final DbObjectMap getMap() {
    return MAP;
  }
}
