/*
 * Defines, once at class load, how CourseBranding objects map to the course_brands table. pk1 is
 * the key, OUTPUT on insert and NONE on update, and the three course image navigation properties
 * are plain string columns that are INPUT for both.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.CourseBranding;

public class CourseBrandingDbMap
{

    public static final DbObjectMap MAP;

    static
    {
        MAP = new DbBbObjectMap(CourseBranding.class, "course_brands");
        MAP.addMapping(new IdMapping("id", CourseBranding.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        MAP.addMapping(new StringMapping("CourseImageNavSrc", "course_image_nav_src", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("CourseImageNavLink", "course_image_nav_link", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("CourseImageNavName", "course_image_nav_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }
}
