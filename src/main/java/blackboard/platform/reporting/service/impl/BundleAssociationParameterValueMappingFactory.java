/*
 * Builds, once at class load, the database mapping between BundleAssociationParameterValue objects
 * and the report_bdl_asc_param_reg table, with each column declared by hand in buildMapping.
 * BundleAssociationDAO uses the single map returned by getMap to insert parameter rows, to delete
 * them by bundleAssociationId and to left-join them when loading bundle associations.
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
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.ReportDefinition;

/**
 * {@link MappingStrategy} for {@link BundleAssociationParameterValue}.
 * 
 */
public class BundleAssociationParameterValueMappingFactory implements
    MappingStrategy<DbObjectMap>
{
  /**
   * Manually configure parameter mappings in {@link #buildMapping(DbObjectMap)}.
   */
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(
      new ReflectionObjectMap(BundleAssociationParameterValue.class,
          "report_bdl_asc_param_reg"), new BundleAssociationParameterValueMappingFactory());

  /**
   * {@inheritDoc}
   */
  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // pk1 is the only column mapped with Use.OUTPUT and the final true flag; every other field
    // here is INPUT for both uses.
    map.addMapping(new IdMapping("id", BundleAssociationParameterValue.DATA_TYPE,
        "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // BundleAssociationDAO filters and joins on the property name bundleAssociationId, so renaming
    // it here breaks those queries.
    map.addMapping(new IdMapping("bundleAssociationId",
        BundleAssociation.DATA_TYPE, "report_bundle_assoc_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("reportDefinitionId",
            ReportDefinition.DATA_TYPE, "report_def_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("name", "param_name", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    // The parameter value is written and read through its valueAsString property and kept in the
    // CLOB column param_value.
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
