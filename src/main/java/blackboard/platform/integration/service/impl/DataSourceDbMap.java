/*
 * Defines the persistence mapping between BbDataSource objects and the data_source table,
 * registering four property-to-column mappings once, when the class loads.
 */
package blackboard.platform.integration.service.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * This is data_source map
 * 
 */
public class DataSourceDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(BbDataSource.class, "data_source");

  static
  {
    // The id column pk1 is marked OUTPUT for its first use and modifiedDate NONE for both, while
    // BatchUid and Description take INPUT for both.
    MAP.addMapping(new IdMapping("id", BbDataSource.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
