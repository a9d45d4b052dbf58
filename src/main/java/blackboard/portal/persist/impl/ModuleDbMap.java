/*
 * Defines, once in a static initializer, how each Module attribute maps to a column of the module
 * table: ids, strings, a one-letter text-format code, boolean flags and two integers.
 * ModuleDbPersisterImpl saves and deletes through this single MAP, so adding or renaming a column
 * here changes those queries.
 */
package blackboard.portal.persist.impl;

import blackboard.base.FormattedText;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleDef;

/**
 * Maps Module attributes onto the module table.
 */
public class ModuleDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(Module.class, "module");
    // Only the id uses OUTPUT and NONE with a true flag; every mapping below takes INPUT for both
    // uses with false next.
    MAP.addMapping(new IdMapping("id", Module.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping(ModuleDef.PLUG_IN_ID, PlugIn.DATA_TYPE, "plugins_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(ModuleDef.EXT_REF, "ext_ref", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(ModuleDef.MODULE_TYPE_EXT_REF, "module_type_ext_ref", Use.INPUT, Use.INPUT, false));
    // Title, description and short name take an extra true argument that the two reference strings
    // above do not.
    MAP.addMapping(new StringMapping(ModuleDef.TITLE, "title", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping(ModuleDef.DESCRIPTION, "description", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping(ModuleDef.SHORT_NAME, "short_name", Use.INPUT, Use.INPUT, false, true));
    // The text format is stored as a one-letter code: for example, FormattedText.Type.PLAIN_TEXT
    // is bound to "P" and SMART_TEXT to "S".
    BbEnumMapping format = new BbEnumMapping(ModuleDef.TEXT_FORMAT, "text_format_type", Use.INPUT, Use.INPUT, false);
    format.bind(FormattedText.Type.HTML, "H");
    format.bind(FormattedText.Type.PLAIN_TEXT, "P");
    format.bind(FormattedText.Type.SMART_TEXT, "S");
    // HTML, bound to "H", is set as the mapping's default.
    format.setDefault(FormattedText.Type.HTML);
    MAP.addMapping(format);
    MAP.addMapping(new BooleanMapping(ModuleDef.ADMIN_IND, "admin_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping(ModuleDef.ALLOW_PERSONALIZATION, "allow_personalization", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping(ModuleDef.DELETABLE_IND, "deletable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping(ModuleDef.DETACHABLE_IND, "detachable_ind", Use.INPUT, Use.INPUT, false));
    // The HIDE_TITLE_IND attribute is bound to the display_title_ind column; any change to either
    // side must keep this pairing.
    MAP.addMapping(new BooleanMapping(ModuleDef.HIDE_TITLE_IND, "display_title_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping(ModuleDef.ENABLED_IND, "enabled_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping(ModuleDef.INSTALL_AVAILABLE, "install_available", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping(ModuleDef.USER_ADDABLE_IND, "user_addable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping(ModuleDef.MANAGEABLE_IND, "manageable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping(ModuleDef.ASYNC_IND, "async_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping(ModuleDef.ALLOW_ASYNC_IND, "allow_async_ind", Use.INPUT, Use.INPUT, false));
    // Sort priority and the availability mask are each held in a single integer column.
    MAP.addMapping(new IntegerMapping(ModuleDef.SORT_PRIORITY, "sort_priority", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping(ModuleDef.AVAILABILITY_MASK, "availability_mask", Use.INPUT, Use.INPUT, false));
  }
}
