/*
 * Registers, once when the class loads, how CourseNavigationItem's fields map to the pk1,
 * crsmain_pk1, internal_handle and enabled_ind columns of course_navigation_item.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps the course navigation items (whether a tool's navigation item is enabled in a course) to the
 * table course_navigation_item.
 */
public class CourseNavigationItemDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseNavigationItem.class, "course_navigation_item");

  static
  {
    MAP.addMapping(new IdMapping("id", CourseNavigationItem.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The loader and persister use the property names CourseId and InternalHandle in their where
    // clauses and criteria, so renaming one here breaks those lookups.
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsEnabled", "enabled_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
