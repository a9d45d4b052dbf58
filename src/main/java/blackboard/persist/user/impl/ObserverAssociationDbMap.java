/*
 * Binds BbObserverAssociation properties to columns of the observer_user table through one shared
 * mapping object. MAP only gains its column mappings in the static block, which runs when the
 * class initializes.
 */
package blackboard.persist.user.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

public class ObserverAssociationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(BbObserverAssociation.class, "observer_user");

  public static final String TABLE_NAME = "observer_user";

  public static final String TABLE_ALIAS = "obs_user";

  static
  {
    // The pk1 key is the only mapping typed as BbObserverAssociation, the only output-only
    // mapping, and the only one flagged true.
    MAP.addMapping(new IdMapping("id", BbObserverAssociation.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // ObserverId and UsersId both point at User rows; each property string must equal the
    // attribute key BbObserverAssociation uses.
    MAP.addMapping(new IdMapping("ObserverId", User.DATA_TYPE, "observer_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("UsersId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("dataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("rowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
