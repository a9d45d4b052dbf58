/*
 * Maps WorkContextListDefinitionMapping objects to the work_ctx_list_def table, where each row
 * pairs a list definition with a work context. Despite the class name, it creates no maps on
 * demand. The single MAP instance is filled in the static initializer, and getMap returns that
 * same instance.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.listmanager.WorkContextListDefinitionMapping;
import blackboard.platform.workctx.WorkContext;

public class WorkContextListDefinitionMappingDbMapFactory extends ReflectionObjectMap {

    /**
     * DbObjectMap to the work_ctx_list_def table
     */
    public static final DbObjectMap MAP = new WorkContextListDefinitionMappingDbMapFactory(WorkContextListDefinitionMapping.class, "work_ctx_list_def");
    static {
        // pk1 is the only mapping here with Use.NONE in its second slot and true as its last
        // argument.
        MAP.addMapping(new IdMapping("id", WorkContextListDefinitionMapping.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        // The list definition id is typed with ListDefRecord.DATA_TYPE and is INPUT in both use
        // slots, like the work context id below.
        MAP.addMapping(new IdMapping("listDefinitionId", ListDefRecord.DATA_TYPE, "list_definition_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new IdMapping("workContextId", WorkContext.DATA_TYPE, "work_ctx_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }

    /**
     * Objects built through this constructor start without the three mappings, which are added
     * only to MAP.
     */
    public WorkContextListDefinitionMappingDbMapFactory(Class<?> objectClass, String strTableName) {
        super(objectClass, strTableName);
    }

    /**
     * Returns the object map that maps WorkContextListDefinitionMapping objects to the
     * work_ctx_list_def table
     */
    public static final DbObjectMap getMap()
    {
        return MAP;
    }
}
