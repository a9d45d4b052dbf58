/*
 * Maps ModuleAdmin, a link between a user and a module, onto the module_admin table; the map is
 * built once in the static initializer.
 */
package blackboard.portal.persist.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleAdmin;

/**
 * Maps ModuleAdmin onto the module_admin table.
 */
public class ModuleAdminDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(ModuleAdmin.class, "module_admin");
    // pk1 alone gets OUTPUT and NONE with a true flag; module_pk1 and users_pk1 are plain INPUT
    // ids.
    MAP.addMapping(new IdMapping("id", ModuleAdmin.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("ModuleId", Module.DATA_TYPE, "module_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
