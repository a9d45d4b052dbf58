/*
 * Describes how RecipientImpl objects are stored as rows of the deployment_recipient table for the
 * reflection-based persistence layer. The one shared MAP is filled in the static initializer, and
 * each mapping ties a bean property to a column.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.listmanager.service.RecipientImpl;

public class RecipientDbMap extends ReflectionObjectMap {
    /**
     * MAP is created before the static block runs, so the mappings below attach to this same
     * instance and are in place once the class is initialized.
     */
    public static final DbObjectMap MAP = new RecipientDbMap(RecipientImpl.class, "deployment_recipient");
    static {
        MAP.addMapping(new IdMapping("id", RecipientImpl.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        // Links each recipient to its list through materialized_list_pk1, using
        // RecipientListImpl.DATA_TYPE for the id.
        MAP.addMapping(new IdMapping("parentListId", RecipientListImpl.DATA_TYPE, "materialized_list_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false));
        MAP.addMapping(new IdMapping("userId", RecipientImpl.DATA_TYPE, "user_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false));
        MAP.addMapping(new IdMapping("courseId", RecipientImpl.DATA_TYPE, "course_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false));
        // emailAddress is INPUT in both use slots, while the id mappings above use Use.NONE in the
        // second slot.
        MAP.addMapping(new StringMapping("emailAddress", "email_address", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }

    /**
     * A new instance made here starts with no mappings, because the static block adds them only to
     * MAP.
     */
    public RecipientDbMap(Class<?> objectClass, String strTableName) {
        super(objectClass, strTableName);
    }
}
