/*
 * Maps MaterializedListMemberCount onto the material_list_mem_count_vw view, taking the list id
 * from materialized_list_pk1 and the count from num_members. The loader joins this map on
 * materializedListId to a list's id when counts are requested.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.MaterializedListMemberCount;

public class MaterializedListMemberCountDbMap
{
  public static final DbObjectMap MAP = new ReflectionObjectMap(MaterializedListMemberCount.class, "material_list_mem_count_vw");
  /**
   * Fills MAP during class initialisation, before any caller can read it.
   */
  static
  {
    MAP.addMapping(new IdMapping("materializedListId", MaterializedList.DATA_TYPE, "materialized_list_pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    MAP.addMapping(new IntegerMapping("memberCount", "num_members", Mapping.Use.NONE, Mapping.Use.NONE, false));
  }
}
