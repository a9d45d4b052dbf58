/*
 * Maps ReportBrand properties to columns of the report_brand table. The static MAP is built once,
 * when the class initialises, by handing a new instance to MappingBuilder, which calls
 * buildMapping to register each column. getMap then hands that same map to the persister and to
 * the manager's queries. Those queries filter on the property names registered here, such as "id",
 * "unitId" and "name", so renaming one breaks them.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.workctx.WorkContext;

/**
 * Factory class to build singleton Data Object Map instance for persisting objects of type ReportBrand to report_brand table.
 * 
 * report_brand table holds the data that define look and feel of reports.
 * 
 */
public class ReportBrandMappingFactory implements MappingStrategy<DbObjectMap>
{
  /**
   * Map for ReportBrand entity
   */
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(new ReflectionObjectMap(ReportBrand.class, "report_brand"),
      new ReportBrandMappingFactory());

  /**
   * {@inheritDoc}
   */
  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // add all column mappings here
    map.addMapping(new IdMapping("id",          ReportBrand.DATA_TYPE , "pk1",                Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // unitId has no fixed data type; a null value here is what the manager's system-wide queries
    // select on.
    map.addMapping(new IdMapping("unitId",      DataType.NULL_DATA_TYPE, "clp_operating_unit_pk1",     Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("workCtxId",   WorkContext.DATA_TYPE, "work_ctx_pk1",        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The text properties each map to a snake-case column of the same name, and the boolean flags
    // map to *_ind columns, while the first three mappings hold ids.
    map.addMapping(new StringMapping("name",                   "name",                    Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("description",            "description",             Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("footerAltText",          "footer_alt_text",         Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("footerImgName",          "footer_img_name",         Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new BooleanMapping("footerLocal",           "footer_local_ind",            Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("headerAltText",          "header_alt_text",         Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("headerImgName",          "header_img_name",         Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new BooleanMapping("headerLocal",           "header_local_ind",            Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("default",           "default_ind",            Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    return map;
  }

  /**
   * @return the static instance of this mapping factory
   */
  public static final DbObjectMap getMap()
  {
    // Every call returns the same shared instance, so any change to it would reach every user of
    // the map.
    return MAP;
  }

}
