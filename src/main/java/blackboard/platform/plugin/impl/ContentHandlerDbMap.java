/*
 * Defines, once at class load, how ContentHandler properties map to content_handlers columns. The
 * loader and persister in this package build their queries and unmarshal rows from this shared
 * MAP. All mappings are added in the static block, so they are in place before any query uses MAP.
 */
package blackboard.platform.plugin.impl;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.proxytool.dao.ProxyTool;

public class ContentHandlerDbMap
{
    /**
     * DataMap for the content_handlers table
     */
    public static final DbObjectMap MAP = new DbBbObjectMap(ContentHandler.class, "content_handlers");
    static
    {
        // The primary key uses different insert and update rules from the other columns, which are
        // INPUT for both.
        MAP.addMapping(new IdMapping("id", ContentHandler.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        MAP.addMapping(new StringMapping("Name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("Handle", "handle", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("HttpActionCreate", "action_http_create", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("HttpActionModify", "action_http_modify", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("HttpActionRemove", "action_http_remove", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // The loader's course query filters on this available_ind column, keeping only rows equal
        // to 'Y'.
        MAP.addMapping(new BooleanMapping("Available", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new BooleanMapping("Alignable", "alignable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new BooleanMapping("CanCopy", "can_copy_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("IconList", "icon_list", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("IconToolbar", "icon_toolbar", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // Foreign keys to the plug-in, proxy tool and Basic LTI placement rows. loadByPluginId
        // filters on PlugInId.
        MAP.addMapping(new IdMapping("PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new IdMapping("ProxyToolId", ProxyTool.DATA_TYPE, "proxy_tools_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new IdMapping("BasicLTIPlacement", BasicLTIPlacement.DATA_TYPE, "blti_placement_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("HttpActionView", "action_http_view", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("HttpActionCPView", "action_http_cpview", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // The course query joins this column to application.application to find the enabled mask.
        MAP.addMapping(new StringMapping("Application", "application", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        // enabled_state is stored through the NavigationApplication.EnabledState enum values.
        MAP.addMapping(new JavaEnumMapping(
                "EnabledState",
                "enabled_state",
                Mapping.Use.INPUT,
                Mapping.Use.INPUT,
                NavigationApplication.EnabledState.values()));
    }
}
