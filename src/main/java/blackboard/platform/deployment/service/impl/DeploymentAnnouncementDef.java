package blackboard.platform.deployment.service.impl;

import blackboard.data.BbObjectDef;

/**
 * DeploymentAnnouncement Interface
 * 
 */
public interface DeploymentAnnouncementDef extends BbObjectDef
{
  /**
   * Deployment data field
   */
  public static final String DEPLOYMENT_PK1 = "deploymentId";

  /**
   * Announcement data field
   */
  public static final String ANNOUNCEMENT_PK1 = "announcementId";

  /**
   * Course data field
   */
  public static final String COURSE_PK1 = "courseId";

}
