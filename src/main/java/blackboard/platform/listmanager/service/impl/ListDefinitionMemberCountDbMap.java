/*
 * Holds a reflection map that reads ListDefinitionMemberCount beans from list_definition_vw: the
 * list definition id, its member count and its refreshable flag. ListDefinitionManagerImpl
 * recounts the members of entries with the refreshable flag set.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.listmanager.ListDefinitionMemberCount;

public class ListDefinitionMemberCountDbMap
{
  /**
   * Mapping for ListDefinitionMemberCount.  Associated with a view name
   * 
   */
  public final static DbObjectMap MAP =
    new ReflectionObjectMap(ListDefinitionMemberCount.class, "list_definition_vw");
  
  static
  {
    // Every mapping here passes NONE for both use arguments, and only list_def_pk1 is flagged as
    // the key.
    MAP.addMapping(new IdMapping("listDefId", ListDefRecord.DATA_TYPE,
                                 "list_def_pk1",
                                 Mapping.Use.NONE, Mapping.Use.NONE, true));
    MAP.addMapping(new IntegerMapping("memberCount",
                                      "num_members",
                                      Mapping.Use.NONE, Mapping.Use.NONE, false));
    
    MAP.addMapping(new BooleanMapping("refreshable",
                                      "refreshable_ind",
                                      Mapping.Use.NONE, Mapping.Use.NONE, false));
  }
}
