/*
 * Gives instruments a do-nothing base for DeployableInstrument. Each deployment lifecycle hook
 * (create, start, end, copy, remove) ignores its deployment and connection. Each id, text, alert
 * and child-list getter returns null. A subclass overrides only the hooks and texts it needs.
 * getIsPublic answers false, and getLinkLabel falls back to the instrument's name.
 */
package blackboard.platform.deployment.service.internal;

import blackboard.persist.Id;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;

import java.sql.Connection;
import java.util.List;

public abstract class AbstractInstrument implements DeployableInstrument
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDeploymentCreate(final Deployment deployment, final Connection con)
  {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDeploymentStart(final Deployment deployment, final Connection con)
  {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDeploymentEnd(final Deployment deployment, final Connection con)
  {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDeploymentCopy(final Deployment deployment, final Connection con)
  {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDeploymentRemove(final Deployment deployment, final Connection con)
  {}

  /**
   * {@inheritDoc}
   */
  @Override
  public Id getWorkContextId()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAnnouncement()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCourseAnnouncementSubject()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSystemAnnouncementSubject()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCourseAlert(final Deployment deployment)
  {
    // Both alert overloads, with and without a response, return null here. A subclass that wants
    // alerts must override each one it needs, because overriding one leaves the other returning
    // null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCourseAlert(final Deployment deployment, final Response response)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMyBlackboardAlert(final Deployment deployment)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMyBlackboardAlert(final Deployment deployment, final Response response)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getReportDistributionAlert(final Id courseId, final List<Deployment> relatedDeployments)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<DeployableInstrument> getChildInstruments()
  {
    // Null, not an empty list, stands for no children here, so a caller that loops over the result
    // must check for null first or get a NullPointerException.
    return null;
  }

  @Override
  public String getContextOwnerTitle()
  {
    return null;
  }

  @Override
  public boolean getIsPublic()
  {
    return false;
  }

  @Override
  public String getDeploymentsNavigationHandle()
  {
    return null;
  }

  @Override
  public String getLinkLabel()
  {
    // Delegates to getName, which this class does not define, so the label follows the name unless
    // a subclass overrides this method.
    return getName();
  }

}
