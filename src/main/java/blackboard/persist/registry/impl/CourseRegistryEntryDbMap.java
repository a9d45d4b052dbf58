/*
 * Builds, once when the class is loaded, the mapping between CourseRegistryEntry properties and
 * the course_registry columns. The loader and persister in this package pass MAP to their queries
 * and refer to its property names as strings.
 */
package blackboard.persist.registry.impl;

import blackboard.data.course.Course;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Column map of course_registry, shared by the course registry loader and persister.
 */
public class CourseRegistryEntryDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    // Every property name added below (Key, CourseId and the rest) is what callers pass to
    // addWhere and to criteria, so renaming one here means changing those strings too.
    MAP = new DbBbObjectMap(CourseRegistryEntry.class, "course_registry");
    //Super Columns
    MAP.addMapping(new IdMapping("id", CourseRegistryEntry.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    //Data Columns
    MAP.addMapping(new StringMapping("Key", "registry_key", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Value", "registry_value", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
  }
}
