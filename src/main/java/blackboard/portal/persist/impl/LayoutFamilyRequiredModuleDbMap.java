/*
 * Builds the column map once, in its static initializer; LayoutFamilyRequiredModuleDbPersisterImpl
 * uses it to write and delete the rows that link a layout family to a module it requires.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.LayoutFamilyRequiredModule;
import blackboard.portal.data.Module;

/**
 * Maps LayoutFamilyRequiredModule onto the layout_family_req_module table.
 */
public class LayoutFamilyRequiredModuleDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(LayoutFamilyRequiredModule.class, "layout_family_req_module");
    // Only the id mapping uses OUTPUT and NONE with a true final flag; the two foreign ids below
    // take INPUT for both uses and false.
    MAP.addMapping(new IdMapping("id", LayoutFamilyRequiredModule.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("LayoutFamilyId", LayoutFamily.DATA_TYPE, "layout_family_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ModuleId", Module.DATA_TYPE, "module_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
