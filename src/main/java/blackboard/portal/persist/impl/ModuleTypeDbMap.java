/*
 * Declares how ModuleType properties map to module_type columns, built once in a static
 * initializer and shared as MAP by every query in ModuleTypeDbLoaderImpl. The property names
 * registered here ("id", "ExtRef", "PlugInId", "Title") are the ones that loader passes to
 * addWhere and addOrderBy, so renaming one here breaks those queries.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.portal.data.ModuleType;

public class ModuleTypeDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ModuleType.class, "module_type");
  
  static
  {
    // The primary key is the only mapping here with uses OUTPUT and NONE instead of INPUT and
    // INPUT, and the only IdMapping whose last argument is true.
    MAP.addMapping(new IdMapping("id", ModuleType.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    
    // The plugin foreign key in plugins_pk1 is typed with PlugIn.DATA_TYPE; loadByPluginId filters
    // on it.
    MAP.addMapping(new IdMapping("PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Use.INPUT, Use.INPUT, false));
    
    // Title is the only StringMapping here given a sixth argument, true.
    MAP.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("ExtRef", "ext_ref", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("ClassName", "class", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("JspDir", "jsp_dir", Use.INPUT, Use.INPUT, false));    
    MAP.addMapping(new StringMapping("ViewJsp", "view_jsp", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("EditJsp", "edit_jsp", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("AdminJsp", "admin_jsp", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("UICreatableInd", "ui_creatable_ind", Use.INPUT, Use.INPUT, false));  
    MAP.addMapping(new BooleanMapping("EnabledInd", "enabled_ind", Use.INPUT, Use.INPUT, false));
    
    MAP.addMapping(new StringMapping("WebappContext", "webapp_context", Use.INPUT, Use.INPUT, false));
  }
}
