/*
 * Builds, once in a static initializer, the single DbObjectMap that ties UserRegistryEntry
 * properties to columns of the user_registry table, and the loader and persister in this package
 * build their queries from it. Each mapping pairs a property name, used by addWhere and
 * addParameter, with a column. For example, Key pairs with registry_key, and UserId pairs with the
 * two columns users_pk1 and users_sos_id_pk2.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class UserRegistryEntryDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(UserRegistryEntry.class, "user_registry");
    //Super Columns
    MAP.addMapping(new IdMapping("id", UserRegistryEntry.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // The id mapping above, on pk1, is the only one given Use.OUTPUT and a trailing true, while
    // both date mappings use Use.NONE in both positions.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    //Data Columns
    MAP.addMapping(new StringMapping("Key", "registry_key", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Value", "registry_value", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", "users_sos_id_pk2", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isRequired", "required_ind", Use.INPUT, Use.INPUT, false));


    MAP.addMapping(new ClobMapping("longValue", "registry_long_value", Use.INPUT, Use.INPUT, false, true));
  }
}
