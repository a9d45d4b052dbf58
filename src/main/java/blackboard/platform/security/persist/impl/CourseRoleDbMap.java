/*
 * Maps CourseRole properties to the columns of the course_roles table in a single shared
 * DbObjectMap, which CourseRoleDAO uses for every query, insert and delete. The static block fills
 * the map when the class is initialized, before any DAO query can read MAP.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.CourseRole;

public class CourseRoleDbMap
{
    public static final DbObjectMap MAP = new DbBbObjectMap(CourseRole.class, "course_roles");

    static
    {
        // pk1 is the only mapping with OUTPUT use, so the id value comes from the database rather
        // than from the object being saved.
        MAP.addMapping(new IdMapping("id", CourseRole.DATA_TYPE, "pk1",
            Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        // Identifier is stored in course_role, the column the entitlement join in CourseRoleDAO
        // matches on.
        MAP.addMapping(new StringMapping("Identifier", "course_role", Mapping.Use.INPUT,
            Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("CourseName", "name", Mapping.Use.INPUT,
            Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("OrgName", "org_name", Mapping.Use.INPUT,
            Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT,
            Mapping.Use.INPUT, false, true));
        MAP.addMapping(new BooleanMapping("IsRemovable", "removable_ind", Mapping.Use.INPUT,
            Mapping.Use.INPUT, false));
        // Stored values come from CourseRole.RoleAvailability, the same constants the DAO passes
        // in its in-criteria on CourseOrgFlag.
        MAP.addMapping(new JavaEnumMapping("CourseOrgFlag", "course_org_ind", Mapping.Use.INPUT,
            Mapping.Use.INPUT, CourseRole.RoleAvailability.values()));
        MAP.addMapping(new BooleanMapping("IsActAsInstructor", "act_as_instructor_ind",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new LongMapping("SortOrder", "sort_order", Mapping.Use.INPUT,
            Mapping.Use.INPUT, false));

    }
}
