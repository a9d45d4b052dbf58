/*
 * Joins three ids (deployment, announcement and course) into one stored link that has its own id.
 * The fields are set and read as given, with no checks.
 */
package blackboard.platform.deployment;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Links an announcement posted for a deployment to the deployment and its course.
 */
public class DeploymentAnnouncement
{
  public static final DataType DATA_TYPE = new DataType(DeploymentAnnouncement.class);

  /**
   * Starts as Id.UNSET_ID until a stored id is set.
   */
  private Id _id = Id.UNSET_ID;
  private Id _deploymentId;
  private Id _announcementId;
  private Id _courseId;

  public Id getId()
  {
    return _id;
  }

  public void setId(Id id)
  {
    _id = id;
  }

  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId(Id deploymentId)
  {
    _deploymentId = deploymentId;
  }

  public Id getAnnouncementId()
  {
    return _announcementId;
  }

  public void setAnnouncementId(Id announcementId)
  {
    _announcementId = announcementId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }
}
