/*
 * Maps Classification objects to the classifications table. Each addMapping call pairs a property
 * name with a column, and the loader's queries filter by these names, such as "RowStatus" and
 * "BatchUid".
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Classification;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * A mapping rule handles the mapping between an object's business attributes
 * and the database relations that stored them.
 *
 * The map for classification
 */
public class ClassificationDbMap {

  /**
   * The static block runs once when the class is initialised, so MAP has all its mappings before
   * any other code can read it.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Classification.class, "classifications");
  static {
    // Only the id mapping uses OUTPUT and NONE and sets its last flag to true; every other mapping
    // here uses INPUT twice with that flag false.
    MAP.addMapping(new IdMapping("id",
                                 Classification.DATA_TYPE,
                                 "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("DataSourceId",
                                 BbDataSource.DATA_TYPE,
                                 "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title",
                                     "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("BatchUid",
                                     "batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("RowStatus",
                                      "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // ParentId carries the classification data type, which is how a row points at its parent;
    // LoadAllParent reads the same column as parent_pk1.
    MAP.addMapping(new IdMapping("ParentId",
                                 Classification.DATA_TYPE,
                                 "parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
