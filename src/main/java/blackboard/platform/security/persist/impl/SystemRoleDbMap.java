/*
 * Maps SystemRole objects to the system_roles table, one mapping per column, filled once by a
 * static initializer when the class loads.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.SystemRole;

public class SystemRoleDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(SystemRole.class, "system_roles");

  static
  {
    // The id is the only mapping marked OUTPUT and NONE; every other field is marked INPUT for
    // both uses.
    MAP.addMapping(new IdMapping("id", SystemRole.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("Identifier", "system_role", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // SystemRoleDbLoaderImpl filters on the property names IsRemovable and Identifier, so renaming
    // either one breaks those lookups.
    MAP.addMapping(new BooleanMapping("IsRemovable", "removable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
