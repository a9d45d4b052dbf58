/*
 * Maps module_module_group rows, each of which links one module to one module group through its
 * two key columns.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleModuleGroup;

/**
 * ModuleModuleGroup DB mapping.<br/>
 *
 */
public class ModuleModuleGroupDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    // The default-layout query in the loader joins this table through the raw column names
    // module_pk1 and module_group_pk1, so a rename here does not reach that SQL.
    MAP = new DbBbObjectMap(ModuleModuleGroup.class, "module_module_group");
    MAP.addMapping(new IdMapping("id", ModuleModuleGroup.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
        Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("ModuleGroupId", ModuleGroup.DATA_TYPE,
        "module_group_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ModuleId", Module.DATA_TYPE, "module_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
  }
}
