/*
 * Maps BbCourseCategoryMembership fields to columns of gateway_course_categories. The mappings are
 * added once in a static block when the class loads, so loaders can build queries against MAP.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.course.Course;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

public class CourseCategoryMembershipDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(BbCourseCategoryMembership.class, "gateway_course_categories");
  static
  {
    // id is the only mapping with OUTPUT and NONE uses and with the final flag true; every other
    // mapping is INPUT for both uses.
    MAP.addMapping(new IdMapping("id", BbCourseCategoryMembership.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Each Id mapping carries the data type of the object it refers to; for example,
    // gatewaycat_pk1 is typed as BbCourseCategory.
    MAP.addMapping(new IdMapping("CategoryId", BbCourseCategory.DATA_TYPE, "gatewaycat_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
