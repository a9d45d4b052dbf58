/*
 * Builds the database mapping between ReportDefContextAssociation objects and the report_def_avail
 * table, which links a report definition to a work context by their ids; the map is built once and
 * shared through getMap.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.reporting.ReportDefContextAssociation;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.workctx.WorkContext;

public class ReportDefContextAssociationMappingFactory implements MappingStrategy<DbObjectMap>
{
  /**
   * Created once during class initialization from a reflection map of the association type on
   * report_def_avail, with this factory as the mapping strategy.
   */
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(new ReflectionObjectMap(ReportDefContextAssociation.class, "report_def_avail"), new ReportDefContextAssociationMappingFactory());

  public DbObjectMap buildMapping(final DbObjectMap map)
  {
    // The primary key is typed with this association's own type. It is
    // output-only, so the database assigns it on insert.
    map.addMapping(new IdMapping("id", ReportDefContextAssociation.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Both link columns are INPUT for insert and update alike, so a caller sets them and they are
    // written on every save.
    map.addMapping(new IdMapping("reportDefinitionId", ReportDefinition.DATA_TYPE, "report_def_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("workContextId", WorkContext.DATA_TYPE, "work_ctx_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));


    return map;
  }

  /**
   * Returns the same shared instance on every call.
   */
  public final static DbObjectMap getMap()
  {
    return MAP;
  }
}
