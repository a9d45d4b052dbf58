/*
 * Defines the mapping between ListDefRecord objects and the list_definition table itself, as
 * opposed to the view map used for loading. It is a ReflectionObjectMap subclass whose single
 * public instance is filled in by a static block when the class loads.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DateCreatedMapping;
import blackboard.persist.impl.mapping.DateModifiedMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;

public class ListDefRecordDbMap extends ReflectionObjectMap
{
  /**
   * The field is declared before the static block, which Java requires because the block reads it
   * and static initializers run in textual order.
   */
  public static final DbObjectMap MAP = new ListDefRecordDbMap(ListDefRecord.class, "list_definition");

  static
  {
    MAP.addMapping(new IdMapping("id", ListDefRecord.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // name, description and pointOfContact use the six-argument StringMapping with a trailing
    // true. The view map declares the same columns with five arguments.
    MAP.addMapping(new StringMapping("name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new JavaEnumMapping("type", "type", Mapping.Use.INPUT, Mapping.Use.INPUT, ListDefRecord.ListType.values()));
    MAP.addMapping(new JavaEnumMapping("contextAvailability", "context_avail_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, ListDefRecord.Availability.values()));
    MAP.addMapping(new StringMapping("typeKey", "type_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isRefreshable", "refreshable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("pointOfContact", "point_of_contact", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new DateCreatedMapping());
    MAP.addMapping(new DateModifiedMapping());
  }

  public ListDefRecordDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }
}
