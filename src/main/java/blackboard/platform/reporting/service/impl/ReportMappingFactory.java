/*
 * Maps the Report object to the "report" table by reflection, pairing each property with a column.
 * The map is built once when the class loads: MappingBuilder invokes buildMapping on a new
 * instance, and getMap hands out that shared map. The loaders, persisters and the query classes in
 * this package use it.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.workctx.WorkContext;

/**
 * Database mapping for the report table.
 */
public class ReportMappingFactory implements MappingStrategy<DbObjectMap>
{
  /**
   * Static initialisation runs buildMapping once, so every getMap call returns the same
   * DbObjectMap instance.
   */
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(
      new ReflectionObjectMap(Report.class, "report"), new ReportMappingFactory());
  
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // The id maps to column pk1. Its Use arguments differ from the other fields (OUTPUT and NONE
    // instead of INPUT and INPUT), and it is the only mapping here with a final true flag.
    map.addMapping(new IdMapping("id", Report.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    map.addMapping(new IdMapping("workContextId", WorkContext.DATA_TYPE, "work_ctx_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("reportDefinitionId", ReportDefinition.DATA_TYPE, "report_def_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("reportBrandId", ReportBrand.DATA_TYPE, "report_brand_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new CalendarMapping("dateScheduled", "date_scheduled", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new LongMapping("executionDuration", "execution_duration", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // dateExecuted is the value ReportFileFactory uses to build the dated storage path and URL, so
    // changing this column affects where report files are found.
    map.addMapping(new CalendarMapping("dateExecuted", "date_executed", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("reportFileName", "report_file_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("reportOwner", "report_owner", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The three flags map to *_ind columns: secure and public drive visibility filtering, and
    // in_queue is what the onlyInQueue loads test.
    map.addMapping(new BooleanMapping("isSecure", "secure_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("isPublic", "public_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("isInQueue", "in_queue_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    // Format is stored through an enum mapping restricted to the constants in
    // Report.Format.values(), so a new Format constant is picked up here without changes.
    map.addMapping(new JavaEnumMapping("format", "format", Mapping.Use.INPUT, Mapping.Use.INPUT, Report.Format.values()));
    return map;
  }

  //------------------------------------------------------------------------------
  public static final DbObjectMap getMap()
  {
    return MAP;
  }  

}
