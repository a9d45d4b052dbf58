/*
 * Property names used to refer to ResponseImpl fields in queries, each equal to a property name in
 * ResponseDbMap. DEPLOYMENT_PK1 and MATERIALIZED_LIST_PK1 hold property names, not the columns
 * deployment_pk1 and materialized_list_pk1.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.data.BbObjectDef;

public interface ResponseDef extends BbObjectDef {
    public static final String DEPLOYMENT_PK1 = "deploymentId";
    public static final String MATERIALIZED_LIST_PK1 = "parentMaterializedListId";
    public static final String EMAIL_ADDRESS = "emailAddress";
    public static final String TOKEN = "token";
    public static final String STATUS = "status";
    public static final String RECEIVED_DATE = "receivedDate";
    public static final String INCLUDE_IN_REPORT = "includeInReports";
    public static final String USER_ID = "userId";
    public static final String COURSE_ID = "courseId";
    public static final String COURSE_BATCH_UID = "courseBatchUid";
}
