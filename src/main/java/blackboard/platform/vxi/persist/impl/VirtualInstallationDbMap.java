/*
 * Defines, once when the class loads, how VirtualInstallation attributes map to columns of
 * bb_instance, and VirtualInstallationDbLoaderImpl builds its queries from it. Each attribute name
 * must match a key that VirtualInstallation stores. The main connection settings, the statistics
 * database settings and the pool bounds all appear side by side, while DbInstanceType and the
 * three count attributes have no entry.
 */
package blackboard.platform.vxi.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.vxi.data.VirtualInstallation;

/**
 * The Mapping object for doing row and object mapping
 */
public class VirtualInstallationDbMap
{
  /**
   * Database mapping for bb_instance objects.
   */
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(VirtualInstallation.class, "bb_instance");

    // pk1 is marked OUTPUT for the first use and NONE for the second, whereas the ordinary columns
    // below are INPUT for both.
    MAP.addMapping(new IdMapping("id", VirtualInstallation.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The created and modified date columns use NONE for both uses, unlike every other non-key
    // column, and VirtualInstallation's constructor seeds neither attribute.
    MAP.addMapping(new CalendarMapping("createdDate", "created_date",
        Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "modified_date",
        Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new StringMapping("DbHost", "db_host", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "name", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("DbType", "db_type", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Bbuid", "bbuid", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    // The port and pool-size columns use IntegerMapping, matching the setInteger calls in
    // VirtualInstallation.
    MAP.addMapping(new IntegerMapping("DbPort", "db_port", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("DbUser", "db_user", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("DbPass", "db_pass", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("DbInstance", "db_instance",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("OnlineInd", "online_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("StatDbPort", "stat_db_port",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("StatDbPass", "stat_db_pass",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("StatDbHost", "stat_db_host",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("StatEnabledInd", "stat_enabled_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("MinConnPoolSize", "min_conn_pool_size",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("MaxConnPoolSize", "max_conn_pool_size",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
