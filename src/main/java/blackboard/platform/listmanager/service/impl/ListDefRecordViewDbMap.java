/*
 * Maps ListDefRecord objects onto the list_definition_vw view, which adds version and materialized
 * list columns to the definition fields. ListDefRecordDbLoaderImpl reads single records and full
 * lists through this map, which follows the same pattern of a public instance filled in by a
 * static block.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DateCreatedMapping;
import blackboard.persist.impl.mapping.DateModifiedMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.listmanager.MaterializedList;

public class ListDefRecordViewDbMap extends ReflectionObjectMap
{
  public static final DbObjectMap MAP = new ListDefRecordViewDbMap(ListDefRecord.class, "list_definition_vw");

  static
  {
    MAP.addMapping(new IdMapping("id", ListDefRecord.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // type, versions, MLId and MLTimestamp are given Use.NONE in both positions. The table map
    // gives type INPUT for both.
    MAP.addMapping(new JavaEnumMapping("type", "type", Mapping.Use.NONE, Mapping.Use.NONE, ListDefRecord.ListType.values()));
    MAP.addMapping(new JavaEnumMapping("contextAvailability", "context_avail_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, ListDefRecord.Availability.values()));
    MAP.addMapping(new StringMapping("typeKey", "type_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isRefreshable", "refreshable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("versions", "versions", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new StringMapping("pointOfContact", "point_of_contact", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new DateCreatedMapping());
    MAP.addMapping(new DateModifiedMapping());
    // ml_pk1 links a definition to its materialized list, and the recipient count query joins the
    // view on this column.
    MAP.addMapping(new IdMapping("MLId", MaterializedList.DATA_TYPE, "ml_pk1", Mapping.Use.NONE, Mapping.Use.NONE, false));
    // The ml_ prefixed columns expose the linked materialized list's name, description and
    // timestamp on the same record, with the timestamp read as a Calendar.
    MAP.addMapping(new StringMapping("MLName", "ml_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("MLDescription", "ml_description", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("MLTimestamp", "ml_timestamp", Mapping.Use.NONE, Mapping.Use.NONE, false));
  }

  /**
   * The constructor passes straight through to ReflectionObjectMap; the class adds behaviour only
   * through the mappings placed on MAP.
   */
  public ListDefRecordViewDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }
}
