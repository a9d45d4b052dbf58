/*
 * Declares how PortalRole fields map to the INSTITUTION_ROLES table, as one static DbObjectMap
 * that the static block fills in when the class loads. The loader builds its queries from this
 * map, filtering by its property names or taking its select column list and table name. The
 * persister saves and deletes through the same map.
 */
package blackboard.persist.role.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class PortalRoleDbMap
{
  /**
   * The property names registered below are the strings the loader passes to addWhere, such as
   * "RoleName", "IsRemovable" and "RowStatus", so renaming one here breaks those filters.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(PortalRole.class, "INSTITUTION_ROLES");

  static
  {
    // pk1 is the column that the hand-written user and user-role queries join against
    // institution_roles_pk1.
    MAP.addMapping(new IdMapping("id", PortalRole.DATA_TYPE,
                                 "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    // Non-Key columns mapping.
    MAP.addMapping(new StringMapping("RoleName", "role_name",
                                     Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new StringMapping("RoleID", "role_id",
                                     Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new StringMapping("Description", "description",
                                     Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE,
                                 "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("IsGuest", "guest_ind", Mapping.Use.INPUT,
                                      Mapping.Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("IsRemovable", "removable_ind", Mapping.Use.INPUT,
                                      Mapping.Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("IsSelfSelectable", "self_selectable_ind",
                                      Mapping.Use.INPUT,
                                      Mapping.Use.INPUT, false));

    // The loader treats 0 here as an active role; each of its queries keeps only rows with
    // row_status 0.
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status",
                                      Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
