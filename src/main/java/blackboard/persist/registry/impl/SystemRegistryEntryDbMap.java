/*
 * Maps SystemRegistryEntry objects onto the system_registry table. The loader and persister select
 * and delete rows through the "id" and "Key" properties, and the loader's missing-value check
 * compares against the persistent value stored in registry_value.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class SystemRegistryEntryDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(SystemRegistryEntry.class, "system_registry");

  static
  {
    MAP.addMapping(new IdMapping("id", SystemRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,
        true));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    // The Key property is the filter for loadByKeyFromDb and deleteByKey, and its value is also
    // the cache key.
    MAP.addMapping(new StringMapping("Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The boolean CanBeModified property is stored in the permissions column.
    MAP.addMapping(new BooleanMapping("CanBeModified", "permissions", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Long values are kept in a CLOB column alongside the short registry_value string.
    MAP.addMapping(new ClobMapping("longValue", "registry_long_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
