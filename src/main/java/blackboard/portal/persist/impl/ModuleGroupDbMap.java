/*
 * Maps ModuleGroup onto module_group in a static initializer that runs once;
 * ModuleGroupDbLoaderImpl and ModuleGroupDbPersisterImpl both read and write through this MAP.
 */
package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.ModuleGroup;

/**
 * Maps ModuleGroup onto the module_group table.
 */
public class ModuleGroupDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(ModuleGroup.class, "module_group");
    MAP.addMapping(new IdMapping("id", ModuleGroup.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Ties a group to a portal role through column institution_roles_pk1.
    MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The group type is stored as one letter, INST_ROLE as "R" and EVERYONE as "E", with INST_ROLE
    // set as the default.
    BbEnumMapping type = new BbEnumMapping("ModuleGroupType", "module_group_type", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false);
    type.bind(ModuleGroup.Type.INST_ROLE, "R");
    type.bind(ModuleGroup.Type.EVERYONE, "E");
    type.setDefault(ModuleGroup.Type.INST_ROLE);
    MAP.addMapping(type);
  }
}
