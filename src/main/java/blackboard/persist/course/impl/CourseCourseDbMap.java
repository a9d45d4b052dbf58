/*
 * Maps CourseCourse objects to the course_course table. Each row pairs a parent course with a
 * child course through two course ids, and also holds creation and modification dates, a data
 * source and a row status.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCourse;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * A mapping rule handles the mapping between an object's business attributes
 * and the database relations that stored them.
 *
 */
public class CourseCourseDbMap {

  /**
   * Mappings are added once in the static block, so MAP is complete before any caller reads it.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseCourse.class, "course_course");
  static {
    MAP.addMapping(new IdMapping("id",
                                 CourseCourse.DATA_TYPE,
                                 "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Both dates use NONE for both uses, unlike the id mapping, which uses OUTPUT for one of them.
    MAP.addMapping(new CalendarMapping("createdDate",
                                       "dtcreated",
                                       Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate",
                                       "dtmodified",
                                       Mapping.Use.NONE, Mapping.Use.NONE, false));
    // Both course ids carry Course.DATA_TYPE, so only the property and column names tell them
    // apart: crsmain_parent_pk1 holds the parent and crsmain_pk1 the child.
    MAP.addMapping(new IdMapping("ParentCourseId",
                                 Course.DATA_TYPE,
                                 "crsmain_parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ChildCourseId",
                                 Course.DATA_TYPE,
                                 "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId",
                                 BbDataSource.DATA_TYPE,
                                 "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Typed as an integer like RowStatus in ClassificationDbMap, where the classification loader
    // filters on the value 0.
    MAP.addMapping(new IntegerMapping("RowStatus",
                                      "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
