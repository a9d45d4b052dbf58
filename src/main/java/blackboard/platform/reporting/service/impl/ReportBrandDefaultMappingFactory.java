package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportBrandDefault;
import blackboard.platform.workctx.WorkContext;

/**
 * Factory class to build singleton Data Object Map instance for persisting objects of type ReportBrandDefault to report_brand_default table.
 * 
 * report_brand_default table holds the data that define default ReportBrand for a specific WorkContext.
 * 
 */
public class ReportBrandDefaultMappingFactory implements MappingStrategy<DbObjectMap>
{
  /**
   * Map for ReportBrandDefault entity
   */
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(new ReflectionObjectMap(ReportBrandDefault.class, "report_brand_default"),
      new ReportBrandDefaultMappingFactory());

  /**
   * {@inheritDoc}
   */
  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // add all column mappings here
    map.addMapping(new IdMapping("id",          ReportBrandDefault.DATA_TYPE , "pk1",                Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Both foreign keys are written on insert and on update and are not marked as primary keys.
    map.addMapping(new IdMapping("reportBrandId",ReportBrand.DATA_TYPE, "report_brand_pk1",        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The work_ctx_pk1 column links this default brand row to the WorkContext it applies to.
    map.addMapping(new IdMapping("workCtxId", WorkContext.DATA_TYPE, "work_ctx_pk1",        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // The map is built once, when the static MAP field is initialised, and is shared by every
    // caller.
    return map;
  }

  /**
   * @return the static instance of this mapping factory
   */
  public static final DbObjectMap getMap()
  {
    // Callers receive the shared instance; changes to it would affect every later query and
    // persist.
    return MAP;
  }

}
