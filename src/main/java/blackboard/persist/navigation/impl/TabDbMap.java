/*
 * Builds one shared map that ties each Tab property name to a column of the "tab" table.
 * TabDbLoaderImpl hands MAP to every query it builds, and LoadForUserQuery also asks it for the
 * select column list under the alias "t". The property names it filters and sorts by, such as
 * "id", "NavigationItemHandle" and "Position", therefore have to match the names registered here.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Tab;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

@Deprecated
public class TabDbMap
{
  // map used by the loader
  public static final DbObjectMap MAP;
  
  // static block used to initialize the map
  static
  {
    // MAP is assigned and filled inside the static block, so every mapping is in place before any
    // other class can read the field.
    MAP = new DbBbObjectMap(Tab.class, "tab");
    // Only the primary key uses the OUTPUT/NONE pair of uses and a true final flag; every other
    // mapping below uses INPUT/INPUT with false.
    MAP.addMapping(new IdMapping("id", Tab.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new BooleanMapping("AllowDelete", "allow_delete", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowDisable", "allow_disable", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsEnabled", "enabled_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The extra trailing true argument appears only on some string mappings: the labels, ShortName
    // and ExtRef.
    MAP.addMapping(new StringMapping("Label", "label", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // loadByNavigationItem filters on the property name "NavigationItemHandle", which reaches the
    // internal_handle column through this entry.
    MAP.addMapping(new StringMapping("NavigationItemHandle", "internal_handle", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // loadAll and LoadForUserQuery both order tabs by this position column.
    MAP.addMapping(new IntegerMapping("Position", "position", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Url", "url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("RestrictToRoles", "restrict_to_roles", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLinksAvailable", "links_avl_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsSearchAvailable", "search_avl_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsSponsorsAvailable", "sponsors_avl_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsToolsAvailable", "tools_avl_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("LinksLabel", "links_label", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("SearchLabel", "search_label", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("SponsorsLabel", "sponsors_label", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("ToolsLabel", "tools_label", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("ShortName", "short_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("ExtRef", "ext_ref", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
