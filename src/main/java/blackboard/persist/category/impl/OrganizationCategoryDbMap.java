/*
 * Declares the mapping between BbOrganizationCategory properties and the columns of the
 * community_categories table. The loaders use it to build queries and unmarshal rows. The property
 * names registered here, such as id, Title, BatchUid and ParentId, are the names that the loaders
 * pass to addWhere, addOrderBy and FilteredDbObjectMap, so renaming one here breaks those
 * references.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class OrganizationCategoryDbMap
{
  /**
   * MAP is created with the table name and filled in the static block below when the class is
   * initialized, so it is complete before any loader reads it.
   */
  static public final DbObjectMap MAP = new DbBbObjectMap(BbOrganizationCategory.class, "community_categories");
  static
  {
    // The primary key pk1 maps to id. Unlike most mappings here, it uses Use.OUTPUT and Use.NONE.
    MAP.addMapping(new IdMapping("id", BbOrganizationCategory.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,
        true));
    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("FrontPageInd", "frontpage_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    // Both date columns use Use.NONE for both uses, unlike the INPUT mappings around them.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    
    // The parent category is stored in commcat_pk1. The loaders treat a null value here as a root
    // category.
    MAP.addMapping(new IdMapping("ParentId", BbOrganizationCategory.DATA_TYPE, "commcat_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false,
        true));
    MAP.addMapping(new BooleanMapping("IsRestricted", "restrict_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
  }
}
