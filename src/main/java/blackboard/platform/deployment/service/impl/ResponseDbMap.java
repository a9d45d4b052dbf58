/*
 * Builds, once at class load, the mapping between ResponseImpl properties and the
 * deployment_response table, and publishes it as the shared MAP. Each mapping pairs a property
 * name with a column. The property names equal the constants in ResponseDef, so renaming either
 * side means renaming the other.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;
import blackboard.platform.listmanager.service.impl.RecipientListImpl;

public class ResponseDbMap extends ReflectionObjectMap {
    public static final DbObjectMap MAP;
    
    static {
        MAP = new ResponseDbMap(ResponseImpl.class, "deployment_response");
        // Only the id mapping uses OUTPUT and NONE for its two uses, while every other mapping
        // uses INPUT for both. Its trailing flag is true, where the other IdMappings pass false.
        MAP.addMapping(new IdMapping("id", ResponseImpl.DATA_TYPE, "pk1",
                Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        
        MAP.addMapping(new IdMapping("deploymentId", Deployment.DATA_TYPE, "deployment_pk1",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        
        // Stores the id of a RecipientListImpl in materialized_list_pk1. ResponseImpl keeps it in
        // _materializedListId.
        MAP.addMapping(new IdMapping("parentMaterializedListId", RecipientListImpl.DATA_TYPE,
                "materialized_list_pk1",  Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        
        MAP.addMapping(new StringMapping("emailAddress", "email",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        
        MAP.addMapping(new StringMapping("token", "token",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        
        // Response.Status.values() is passed in full, so every Status constant can be stored in
        // and read from the status column.
        MAP.addMapping(new JavaEnumMapping("status", "status", Mapping.Use.INPUT,
                Mapping.Use.INPUT, Response.Status.values()));
        
        MAP.addMapping(new CalendarMapping("receivedDate", "received_date",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        
        MAP.addMapping(new BooleanMapping("includeInReports", "include_in_reports",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        
        MAP.addMapping(new IdMapping("userId", User.DATA_TYPE, "user_pk1", 
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IdMapping("courseId", Course.DATA_TYPE, "crsmain_pk1",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        // Unlike the other StringMappings, this one takes an extra trailing true argument.
        MAP.addMapping(new StringMapping("courseBatchUid", "crsmain_batch_uid",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    }

    public ResponseDbMap(Class<?> objectClass, String strTableName) {
        super(objectClass, strTableName);
    }
    
}
