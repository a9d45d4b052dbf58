/*
 * Maps organization category membership objects onto the community_course_categories table, one
 * property to one column, in a static block that runs once when the class is first loaded.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.course.Course;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

public class OrganizationCategoryMembershipDbMap
{
  /**
   * Java runs this initializer before the static block below, so the map exists before any mapping
   * is added to it.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(BbOrganizationCategoryMembership.class, "community_course_categories");
  static
  {
    // pk1 is the only column whose uses are OUTPUT and NONE rather than INPUT and INPUT, and the
    // only mapping with true as the last argument.
    MAP.addMapping(new IdMapping("id", BbOrganizationCategoryMembership.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Each foreign key carries the DataType of the object it refers to, so ids from commcat_pk1,
    // crsmain_pk1 and data_src_pk1 are typed as category, course and data source ids.
    MAP.addMapping(new IdMapping("CategoryId", BbOrganizationCategory.DATA_TYPE, "commcat_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
