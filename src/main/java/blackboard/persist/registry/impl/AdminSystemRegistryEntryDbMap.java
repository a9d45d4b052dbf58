/*
 * Registers, when the class loads, how AdminSystemRegistryEntry's id, key, value, modifiability
 * flag and description map to columns of system_registry.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Column mapping for AdminSystemRegistryEntry onto the system_registry table of the administration
 * database.
 */
public class AdminSystemRegistryEntryDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(AdminSystemRegistryEntry.class, "system_registry");

  static
  {
    MAP.addMapping(new IdMapping("id", AdminSystemRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,
        true));
    // Key is the property name the loader matches on. The key and value mappings take a sixth
    // argument that the description mapping leaves out.
    MAP.addMapping(new StringMapping("Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // CanBeModified is read from and written to the permissions column as a boolean.
    MAP.addMapping(new BooleanMapping("CanBeModified", "permissions", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
