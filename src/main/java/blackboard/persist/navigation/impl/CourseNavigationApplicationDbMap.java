/*
 * Maps CourseNavigationApplication properties to the columns of the course_application table. The
 * static block registers every mapping once, when the class loads, into the shared MAP. The loader
 * uses MAP in its queries, its column list and its unmarshalling, and the persister passes it to
 * doPersist and to its delete queries. The property names registered here ("id", "CourseId",
 * "Application") are the names those queries filter on.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * DbMapping for CourseNavigationApplication.
 */
public class CourseNavigationApplicationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseNavigationApplication.class, "course_application");

  static
  {
    // pk1 is the only mapping with OUTPUT and NONE uses; all the other columns are registered
    // INPUT for both uses.
    MAP.addMapping(new IdMapping("id", CourseNavigationApplication.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // crsmain_pk1 holds the course or organization id. The available-apps query binds it directly
    // through its PkId key.
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Application", "application", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Label", "label", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // enable_ind is stored as a boolean indicator; the available-apps query treats 'Y' or null as
    // enabled.
    MAP.addMapping(new BooleanMapping("IsEnabled", "enable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsVisible", "visible_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
