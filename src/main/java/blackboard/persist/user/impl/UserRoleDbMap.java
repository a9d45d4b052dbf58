/*
 * Maps UserRole objects onto the user_roles table, built once in a static block when the class
 * loads. The id maps to pk1 with OUTPUT and NONE uses. The user, portal role, row status and data
 * source columns use INPUT for both. Its loaders add RowStatus 0 to most queries to select rows by
 * status.
 */
package blackboard.persist.user.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.data.user.UserRole;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

public class UserRoleDbMap {
  public static final DbObjectMap MAP = new DbBbObjectMap(UserRole.class, "user_roles");

  static {
    MAP.addMapping(new IdMapping("id", UserRole.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT,
                                 Mapping.Use.INPUT, false));

    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
     MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT,
                                 Mapping.Use.INPUT, false));
  }
}
