/*
 * Maps ReportPublication fields to columns of the report_pub_ctx table. The map is built once,
 * when the class initialises: MappingBuilder calls buildMapping on a fresh factory instance.
 * getMap then returns that same shared map to every caller.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DateCreatedMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportPublication;
import blackboard.platform.workctx.WorkContext;

public class ReportPublicationMappingFactory implements MappingStrategy<DbObjectMap>
{
  private static final DbObjectMap MAP =
    MappingBuilder.buildMapping(new ReflectionObjectMap(ReportPublication.class, "report_pub_ctx"),
                                new ReportPublicationMappingFactory());
  
  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // The primary key field id is bound to column pk1 with the OUTPUT and NONE uses and the true
    // flag. The other fields use INPUT for both uses and false.
    map.addMapping(new IdMapping("id", ReportPublication.DATA_TYPE, "pk1",
                                 Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    map.addMapping(new IdMapping("reportId", Report.DATA_TYPE, "report_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("workContextId", WorkContext.DATA_TYPE, "work_ctx_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The creation-date column takes the mapping's default settings.
    map.addMapping(new DateCreatedMapping());
    // includeDescendants is stored as a boolean indicator column.
    map.addMapping(new BooleanMapping("includeDescendants", "incl_descendant_ind",
                                      Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    return map;
  }

  public static final DbObjectMap getMap()
  {
    return MAP;
  }

}
