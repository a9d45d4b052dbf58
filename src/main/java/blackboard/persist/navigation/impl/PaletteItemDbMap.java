/*
 * Describes how PaletteItem objects map to the palette_item table, filling the shared MAP once
 * during class initialization so every mapping is present before PaletteItemDbLoaderImpl builds
 * queries from it. The property names registered here, such as PaletteFamily, NavigationItemHandle
 * and Position, are the names that loader filters and sorts on.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.PaletteItem;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class PaletteItemDbMap
{
    static public final DbObjectMap MAP = new DbBbObjectMap(PaletteItem.class, "palette_item");
    static
    {
        MAP.addMapping(new IdMapping("id", PaletteItem.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
        MAP.addMapping(new BooleanMapping("IsEnabled", "enabled_ind", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false, true));
        // The property name differs from the column: NavigationItemHandle is stored in
        // internal_handle, and queries must use the property name.
        MAP.addMapping(new StringMapping("NavigationItemHandle", "internal_handle", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("PaletteFamily", "palette_family", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new IntegerMapping("Position", "position", Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("Url", "url", Use.INPUT, Use.INPUT, false));

        // Type is stored as the strings APPLICATION or HREF; DEFAULT gets no string of its own and
        // is set as the mapping's default.
        BbEnumMapping ttMap = new BbEnumMapping("Type", "type", Use.INPUT, Use.INPUT, false);
        ttMap.bind(PaletteItem.Type.APPLICATION, "APPLICATION");
        ttMap.bind(PaletteItem.Type.HREF, "HREF");
        ttMap.setDefault(PaletteItem.Type.DEFAULT);
        MAP.addMapping(ttMap);
    }
}
