/*
 * Builds the reflection map that ties ListDefinitionMapping objects to the deployment_list_def
 * table, linking a list definition id to a deployment id. The static block fills in the columns
 * when the class loads, so MAP is complete before getMap returns it.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.listmanager.ListDefinitionMapping;

public class ListDefinitionMappingDbMapFactory extends ReflectionObjectMap
{
  public final static DbObjectMap MAP = new ListDefinitionMappingDbMapFactory(ListDefinitionMapping.class,
      "deployment_list_def");

  static
  {
    // pk1 is the only mapping flagged as the key by the final true argument, and it uses OUTPUT
    // and NONE where the other two use INPUT twice.
    MAP.addMapping(new IdMapping("id", ListDefinitionMapping.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
        Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("listDefinitionId", ListDefRecord.DATA_TYPE, "list_definition_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("deploymentId", Deployment.DATA_TYPE, "deployment_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }

  public ListDefinitionMappingDbMapFactory(final Class<?> objectClass, final String strTableName)
  {
    super(objectClass, strTableName);
  }
  
  public static final DbObjectMap getMap()
  {
    return MAP;
  }

}
