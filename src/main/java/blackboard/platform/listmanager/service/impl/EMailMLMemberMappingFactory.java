/*
 * Builds the mapping between EMailMLMember objects and the email_list_member table once at class
 * load and exposes it as one shared map. It passes a new instance of itself to MappingBuilder,
 * which invokes buildMapping to register the columns.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.listmanager.EMailMLMember;
import blackboard.platform.listmanager.MaterializedList;

public class EMailMLMemberMappingFactory implements MappingStrategy<DbObjectMap>
{
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(new ReflectionObjectMap(EMailMLMember.class, "email_list_member"), new EMailMLMemberMappingFactory());
  
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    map.addMapping(new IdMapping("id", EMailMLMember.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    map.addMapping(new IdMapping("MLId", MaterializedList.DATA_TYPE, "materialized_list_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The Java property is email but the column is email_address, so queries must use the property
    // name.
    map.addMapping(new StringMapping("email", "email_address", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    return map;
  }

  public static final DbObjectMap getMap()
  {
    return MAP;
  }
}
