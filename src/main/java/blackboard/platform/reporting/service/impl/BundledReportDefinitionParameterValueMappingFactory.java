/*
 * Builds, once at class load, the database mapping between BundledReportDefinitionParameterValue
 * objects and the report_bdl_def_param_reg table, with each column declared by hand in
 * buildMapping; getMap hands out that one shared map.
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
import blackboard.platform.reporting.BundledReportDefinition;

/**
 * {@link MappingStrategy} for {@link BundledReportDefinitionParameterValue}.
 * 
 */
public class BundledReportDefinitionParameterValueMappingFactory implements
    MappingStrategy<DbObjectMap>
{
  /**
   * Manually configure parameter mappings in {@link #buildMapping(DbObjectMap)}.
   */
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(
      new ReflectionObjectMap(BundledReportDefinitionParameterValue.class,
          "report_bdl_def_param_reg"), new BundledReportDefinitionParameterValueMappingFactory());

  /**
   * {@inheritDoc}
   */
  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // As in the bundle association parameter mapping, pk1 alone uses Use.OUTPUT and the final true
    // flag, while the other fields are INPUT for both uses.
    map.addMapping(new IdMapping("id", BundledReportDefinitionParameterValue.DATA_TYPE,
        "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Each row points at its owning bundled report definition through report_bdl_report_def_pk1;
    // unlike the bundle association parameters, no report definition id column is mapped.
    map.addMapping(new IdMapping("bundledReportDefId",
        BundledReportDefinition.DATA_TYPE, "report_bdl_report_def_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("name", "param_name", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    // The parameter value goes through its valueAsString property into the CLOB column
    // param_value.
    map.addMapping(new ClobMapping("valueAsString","param_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    return map;
  }

  /**
   * @return {@link #MAP}
   */
  public static final DbObjectMap getMap()
  {
    return MAP;
  }
}
