/*
 * Builds one column map for module_layout rows that the layout loader shares: it filters by the
 * property names given here, lists the mapped columns under the "ml" alias in its own SQL, and
 * reads each row back through it. The map is filled once, in a static block that runs when the
 * class is first loaded.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.portal.data.Layout;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleLayout;

/**
 * ModuleLayout DB mapping.<br/>
 *
 */
public class ModuleLayoutDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(ModuleLayout.class, "module_layout");
    // The loader filters on the property names "id" and "ModuleId" in loadById and loadByModuleId,
    // so renaming either breaks those queries.
    MAP.addMapping(new IdMapping("id", ModuleLayout.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,
        true));
    MAP.addMapping(new IdMapping("ModuleId", Module.DATA_TYPE, "module_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("LayoutId", Layout.DATA_TYPE, "layout_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("ColumnNumber", "column_number", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Position", "position",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // IsRequired has no mapping here; the loader's custom unmarshaller sets it from a computed
    // is_required column.
    MAP.addMapping(new BooleanMapping("ManuallyAddedInd", "manually_added_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("MinimizedInd", "minimized_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
  }
}
