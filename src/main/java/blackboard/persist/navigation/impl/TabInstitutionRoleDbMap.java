/*
 * Maps TabInstitutionRole to table tab_institution_roles: its key plus the tab and
 * institution-role foreign keys, each typed by its own data type. The field initializer runs
 * before the static block, so MAP exists when the mappings are added.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabInstitutionRole;
import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

@Deprecated
public class TabInstitutionRoleDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(TabInstitutionRole.class, "tab_institution_roles");

  static {
    MAP.addMapping(new IdMapping("id", TabInstitutionRole.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The loader's loadByTabId filters on this property name.
    MAP.addMapping(new IdMapping("TabId", Tab.DATA_TYPE, "tab_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
