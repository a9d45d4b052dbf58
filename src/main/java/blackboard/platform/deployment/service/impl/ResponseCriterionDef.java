/*
 * Property names of a ResponseCriterion, which links a deployment response to a deployment
 * criterion.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.data.IdentifiableDef;

public interface ResponseCriterionDef extends IdentifiableDef {
    public static final String DEPLOYMENT_RESPONSE_ID = "deploymentResponseId";
    public static final String DEPLOYMENT_CRITERION_ID = "deploymentCriterionId";
}
