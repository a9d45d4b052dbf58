/*
 * Maps ButtonStyle objects onto the buttonstyles table. A static block builds one shared map with
 * an id key, two enum columns and three string columns. The loader's queries use this map for
 * their select lists and where clauses, and the loader's hand-written SQL for solid rectangular
 * buttons relies on the stored codes bound here.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class ButtonStyleDbMap {
	public static final DbObjectMap MAP;
    public static final BbEnumMapping TYPE_MAPPING;
    public static final BbEnumMapping SHAPE_MAPPING;

    static {

    	MAP = new DbBbObjectMap(ButtonStyle.class, "buttonstyles");

    	MAP.addMapping(new IdMapping("id", ButtonStyle.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    	
    	TYPE_MAPPING = new BbEnumMapping("Type", "bttnstyls_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
        TYPE_MAPPING.bind(ButtonStyle.Type.PATTERN, "pattern");
        // The stored code solid, together with sq for RECTANGULAR below, is what the loader's
        // hand-written query compares against, so renaming either code changes which buttons that
        // query returns.
        TYPE_MAPPING.bind(ButtonStyle.Type.SOLID, "solid");
        TYPE_MAPPING.bind(ButtonStyle.Type.STRIPED, "striped");
        TYPE_MAPPING.setDefault(ButtonStyle.Type.DEFAULT);
        MAP.addMapping(TYPE_MAPPING);
        
        SHAPE_MAPPING = new BbEnumMapping("Shape", "shape", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
        SHAPE_MAPPING.bind(ButtonStyle.Shape.RECTANGULAR, "sq");
        SHAPE_MAPPING.bind(ButtonStyle.Shape.ROUNDED_CORNERS, "rc");
        SHAPE_MAPPING.bind(ButtonStyle.Shape.ROUNDED_ENDS, "re");
        SHAPE_MAPPING.setDefault(ButtonStyle.Shape.DEFAULT);
        MAP.addMapping(SHAPE_MAPPING);
    	
    	MAP.addMapping(new StringMapping("TextColor", "textcolor", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    	// Name is held in the style column, not in a column called name.
    	MAP.addMapping(new StringMapping("Name", "style", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    	MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
     }
}
