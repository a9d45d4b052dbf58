package blackboard.platform.deployment.service.impl;

import blackboard.data.IdentifiableDef;

/**
 * {@link blackboard.platform.deployment.service.DeploymentCriterion} definitions
 * 
 */
public interface DeploymentCriterionDef extends IdentifiableDef
{
  /**
   * Course Id
   */
  public static final String COURSE_ID = "courseId";

  /**
   * Course role
   */
  public static final String COURSE_ROLE = "courseRole";

  /**
   * Deployment Id
   */
  public static final String DEPLOYMENT_ID = "deploymentId";

  /**
   * Portal role Id
   */
  public static final String PORTAL_ROLE_ID = "portalRoleId";

  /**
   * Node Id
   */
  public static final String NODE_ID = "nodeId";

  /**
   * Term Id
   */
  public static final String TERM_ID = "termId";

  /**
   * User Id
   */
  public static final String USER_ID = "userId";

  /**
   * Reference type
   */
  public static final String REFERENCE_TYPE = "referenceType";

  /**
   * Reference uid
   */
  public static final String REFERENCE_UID = "referenceUid";

  /**
   * Reference Id
   */
  public static final String REFERENCE_ID = "referenceId";
}
