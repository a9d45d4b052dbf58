/*
 * Maps ReportParameterValue rows to the report_param_reg table, one row per parameter name and
 * value for a report. The map is built once at class load and shared through getMap.
 * ReportManagerImpl uses it to delete and insert a report's parameter values.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.reporting.Report;

/**
 * Database mapping for the report parameter value table.
 */
public class ReportParameterValueMappingFactory implements MappingStrategy<DbObjectMap>
{
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(
      new ReflectionObjectMap(ReportParameterValue.class, "report_param_reg"), new ReportParameterValueMappingFactory());
  
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    map.addMapping(new IdMapping("id", ReportParameterValue.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // report_pk1 ties each row to a report, and ReportManagerImpl deletes by this property when it
    // replaces a report's parameters.
    map.addMapping(new IdMapping("reportId", Report.DATA_TYPE, "report_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("name", "param_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The value is stored as a CLOB, so parameter values are not limited to the length of an
    // ordinary string column.
    map.addMapping(new ClobMapping("valueAsString", "param_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    return map;
  }

  //------------------------------------------------------------------------------
  public static final DbObjectMap getMap()
  {
    return MAP;
  }  

}
