/*
 * Maps RecipientListImpl objects to rows of the materialized_list table. Each list row points to
 * its list definition and stores a name, a description and a calendar timestamp. The shared MAP is
 * populated once in the static initializer.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;

public class RecipientListDbMap extends ReflectionObjectMap {
    public static final DbObjectMap MAP = new RecipientListDbMap(RecipientListImpl.class, "materialized_list");
    static {
        MAP.addMapping(new IdMapping("id", RecipientListImpl.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        // Stores the owning list definition's id, typed with ListDefRecord.DATA_TYPE, in
        // list_definition_pk1.
        MAP.addMapping(new IdMapping("parentListDefinitionId", ListDefRecord.DATA_TYPE, "list_definition_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false));
        // name and description pass an extra trailing true that the emailAddress mapping in
        // RecipientDbMap does not pass.
        MAP.addMapping(new StringMapping("name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
        MAP.addMapping(new CalendarMapping("timestamp", "timestamp", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }

    /**
     * Instances built through this constructor have none of the mappings above; only MAP carries
     * them.
     */
    public RecipientListDbMap(Class<?> objectClass, String strTableName) {
        super(objectClass, strTableName);
    }
}
