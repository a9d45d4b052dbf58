/*
 * Records the outcome of one deployment's reminder run in final fields: a status, the deployment,
 * either a sent count or the exception, and the report. The two public constructors split on
 * outcome. The count-based one leaves the exception null, and the exception-based one fixes the
 * count at zero. Both delegate to the private constructor.
 */
package blackboard.platform.deployment.service;

import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.internal.DeploymentReport;

/**
 * Outcome of sending the reminders of one deployment.
 */
public class DeploymentReminderResult
{
  public enum Status
  {
    /**
     * The class does not check that a status matches the constructor used, so a caller must pair,
     * for example, ExceptionEncountered with the exception constructor.
     */
    Success, NotDeployed, NoPendingResponses, FatalError, ExceptionEncountered;
  }

  private final Status _status;
  private final Deployment _deployment;
  private final int _remindersSent;
  private final Exception _exception;
  private final DeploymentReport _report;

  public DeploymentReminderResult(Status status, Deployment deployment, int remindersSent, DeploymentReport report)
  {
    this(status, deployment, remindersSent, null, report);
  }

  public DeploymentReminderResult(Status status, Deployment deployment, Exception exception, DeploymentReport report)
  {
    this(status, deployment, 0, exception, report);
  }

  private DeploymentReminderResult(Status status, Deployment deployment, int remindersSent, Exception exception,
                                   DeploymentReport report)
  {
    _status = status;
    _deployment = deployment;
    _remindersSent = remindersSent;
    _exception = exception;
    _report = report;
  }

  public Status getStatus()
  {
    return _status;
  }

  public Deployment getDeployment()
  {
    return _deployment;
  }

  public int getRemindersSent()
  {
    return _remindersSent;
  }

  public Exception getException()
  {
    return _exception;
  }

  public DeploymentReport getReport()
  {
    return _report;
  }
}
