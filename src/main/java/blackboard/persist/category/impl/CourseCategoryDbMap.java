/*
 * Maps BbCourseCategory properties to gateway_categories columns in one static map. The loaders
 * build their select lists, WHERE clauses and unmarshallers from this map, so the property names
 * here are the names they pass to addWhere and addOrderBy.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategory;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Database object mapping for <code>BbCourseCategory</code> objects.
 */
public class CourseCategoryDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(BbCourseCategory.class, "gateway_categories");
  static
  {
    // Only the id mapping passes true as its last argument, and its second use is NONE, unlike
    // every other IdMapping here.
    MAP.addMapping(new IdMapping("id", BbCourseCategory.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // A null gatewaycat_pk1 marks a root category; the loader's root queries test this column with
    // IS NULL.
    MAP.addMapping(new IdMapping("ParentId", BbCourseCategory.DATA_TYPE, "gatewaycat_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // BatchUid and Title are the exact names the loader passes to addWhere and addOrderBy, so
    // renaming either breaks those lookups.
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The front-page query compares frontpage_ind with 'Y' in raw SQL rather than through this
    // mapping.
    MAP.addMapping(new BooleanMapping("FrontPageInd", "frontpage_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsRestricted", "restrict_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Both date columns use NONE for both uses, unlike every other mapping in this map.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
  }
}
