/*
 * Maps RecipientListMapping objects to rows of the deployment_mat_list table. Each row links a
 * recipient list to a deployment and records a send time. The shared MAP is populated once in the
 * static initializer for the reflection-based persistence layer.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.RecipientListMapping;

public class RecipientListMappingDbMap extends ReflectionObjectMap {

    public static final DbObjectMap MAP = new RecipientListMappingDbMap(RecipientListMapping.class, "deployment_mat_list");
    static {
        // Only the id mapping uses Use.NONE in its second use slot and passes true last. The other
        // three mappings are INPUT in both slots.
        MAP.addMapping(new IdMapping("id", RecipientListMapping.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        // The recipient list id is typed with MaterializedList.DATA_TYPE and stored in
        // materialized_list_pk1.
        MAP.addMapping(new IdMapping("recipientListId", MaterializedList.DATA_TYPE, "materialized_list_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new IdMapping("deploymentId", Deployment.DATA_TYPE, "deployment_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new CalendarMapping("sendTime", "send_time", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }

    /**
     * A new instance made through this constructor has no mappings, since the static block adds
     * them only to MAP.
     */
    public RecipientListMappingDbMap(Class<?> objectClass, String strTableName) {
        super(objectClass, strTableName);
    }
}
