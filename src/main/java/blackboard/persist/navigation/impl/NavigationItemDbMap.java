/*
 * Declares how NavigationItem objects are stored in the navigation_item table by building one
 * shared DbObjectMap and adding one mapping per persisted property, each pairing a property name
 * with its column name. MAP is created in the field initializer and filled in the static block, so
 * Java class initialization finishes every addMapping call before any code can read MAP. Queries
 * built on this map address columns through the property names given here, so changing a property
 * string changes how callers must refer to it. Two enum-valued properties are stored as fixed
 * strings.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class NavigationItemDbMap
{
    /**
     * Shared by reference with every user of this class, so anything added to it is seen by all of
     * them; in this class mappings are added only inside the static block below.
     */
    static public final DbObjectMap MAP = new DbBbObjectMap(NavigationItem.class, "navigation_item");
    static
    {
        MAP.addMapping(new IdMapping("id", NavigationItem.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
        // Property names are capitalized and column names are in snake case; callers filter by the
        // property name, for example Application, not by the application column.
        MAP.addMapping(new StringMapping("Application", "application", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("EntitlementUid", "entitlement_uid", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("Family", "family", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("Href", "href", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("InternalHandle", "internal_handle", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new MaskMapping("IsEnabledMask", "enabled_mask", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new BooleanMapping("LaunchInd", "launch_ind", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new IntegerMapping("Position", "position", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("RedirectUrl", "redirect_url", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("Src", "src", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("SubGroup", "sub_group", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("UserLabel", "user_label", Use.INPUT, Use.INPUT, false, true));
        MAP.addMapping(new BooleanMapping("IsVisible", "visible_ind", Use.INPUT, Use.INPUT, false));

        // Each ComponentType constant is bound to the exact string held in component_type, so a
        // bind string must match the stored value; a constant left out here has no string
        // registered in this mapping.
        BbEnumMapping ctMap = new BbEnumMapping("ComponentType", "component_type", Use.INPUT, Use.INPUT, false);
        ctMap.bind(NavigationItem.ComponentType.ADMIN_ENTRY, "ADMIN_ENTRY");
        ctMap.bind(NavigationItem.ComponentType.CHILD, "CHILD");
        ctMap.bind(NavigationItem.ComponentType.COURSE_ENTRY, "COURSE_ENTRY");
        ctMap.bind(NavigationItem.ComponentType.CP_ENTRY, "CP_ENTRY");
        ctMap.bind(NavigationItem.ComponentType.MENU_ITEM, "MENU_ITEM");
        ctMap.bind(NavigationItem.ComponentType.NONE, "NONE");
        ctMap.bind(NavigationItem.ComponentType.SYSTEM_ENTRY, "SYSTEM_ENTRY");
        // DEFAULT is not given its own string; it is registered as the mapping's default value
        // instead.
        ctMap.setDefault(NavigationItem.ComponentType.DEFAULT);
        MAP.addMapping(ctMap);
        
        // NavigationType follows the same pattern with three bound values: COURSE, SYSTEM and
        // GROUP are stored under their own names in navigation_type.
        BbEnumMapping ntMap = new BbEnumMapping("NavigationType", "navigation_type", Use.INPUT, Use.INPUT, false);
        ntMap.bind(NavigationItem.NavigationType.COURSE, "COURSE");
        ntMap.bind(NavigationItem.NavigationType.SYSTEM, "SYSTEM");
        ntMap.bind(NavigationItem.NavigationType.GROUP, "GROUP");
        // As with ComponentType, DEFAULT is set as the default rather than bound to a string.
        ntMap.setDefault(NavigationItem.NavigationType.DEFAULT);
        MAP.addMapping(ntMap);
    }
}
