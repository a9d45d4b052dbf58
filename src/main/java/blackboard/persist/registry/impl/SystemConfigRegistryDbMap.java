/*
 * Maps SystemConfigRegistry objects onto the bb_config_registry table, with the host name in one
 * column and the configuration properties in a CLOB column.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.SystemConfigRegistry;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class SystemConfigRegistryDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(SystemConfigRegistry.class, "bb_config_registry");

  static
  {
    // pk1 carries the OUTPUT and NONE uses, so it is read back rather than written; the two INPUT
    // columns are the ones persist writes.
    MAP.addMapping(new IdMapping("id", SystemConfigRegistry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,
        true));
    MAP.addMapping(new StringMapping("HostName", "hostname", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new ClobMapping("BbConfigProps", "bb_config_props", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
