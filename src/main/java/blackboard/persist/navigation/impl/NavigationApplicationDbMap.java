/*
 * Builds, in a static initializer, the single DbObjectMap that binds NavigationApplication
 * properties to columns of the "application" table. The loader's query strings, such as
 * "PlugInId", "Label", "Application" and the tool flags, are resolved through this map. The map is
 * filled once, when the class is first loaded. Every mapping except the id uses INPUT for both
 * uses.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.proxytool.dao.ProxyTool;

public class NavigationApplicationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(NavigationApplication.class, "application");

  static {
    // The primary key pk1 is the only mapping with OUTPUT and NONE uses and a true final flag.
    MAP.addMapping(new IdMapping("id", NavigationApplication.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));

    // The plug-in and proxy tool foreign keys are optional. The loader's BB filter selects rows
    // where both are null.
    MAP.addMapping(new IdMapping("PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ProxyToolId", ProxyTool.DATA_TYPE, "proxy_tools_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("BasicLTIPlacement", BasicLTIPlacement.DATA_TYPE, "blti_placement_pk1", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new MaskMapping("AllowGuestMask", "allow_guest_mask", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new MaskMapping("AllowObserverMask", "allow_observer_mask", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("Application", "application", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("CanAllowGuest", "can_allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("CanAllowObserver", "can_allow_observer_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("CanRelabel", "can_relabel_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("CanConfigure", "can_configure_ind", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("ConfigureUrl", "configure_url", Use.INPUT, Use.INPUT, false));
    // Description, Label and Name take an extra true argument that the other string mappings lack.
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false, true));

    MAP.addMapping(new MaskMapping("IsEnabledMask", "enabled_mask", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("IsRelabeled", "relabel_ind", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("LargeIcon", "large_icon", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false, true));

    MAP.addMapping(new StringMapping("SmallIcon", "small_icon", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("TreeIcon", "tree_icon", Use.INPUT, Use.INPUT, false));

    // The loader picks one of these flags according to the requested Type. IsGrpTool below is
    // queried only by loadByTypeAndFilter.
    MAP.addMapping(new BooleanMapping("IsSysTool", "system_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsCrsTool", "course_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsOrgTool", "org_tool_ind", Use.INPUT, Use.INPUT, false));
    
    MAP.addMapping(new BooleanMapping("IsGrpTool", "group_tool_ind", Use.INPUT, Use.INPUT, false));
    
    // Both enabled-state columns are mapped against the full set of
    // NavigationApplication.EnabledState values.
    MAP.addMapping(new JavaEnumMapping("CourseEnabledState", "course_enabled_state", Use.INPUT, Use.INPUT, NavigationApplication.EnabledState.values()));
    MAP.addMapping(new JavaEnumMapping("OrgEnabledState", "org_enabled_state", Use.INPUT, Use.INPUT, NavigationApplication.EnabledState.values()));
    
  }


}
