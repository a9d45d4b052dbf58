package blackboard.platform.deployment.service;

/**
 * Starts and stops deployments whose scheduled dates have come.
 */
public interface DeploymentSchedulingManager
{
  /**
   * Takes no arguments: each call finds the due deployments itself.
   */
  void runScheduledDeployments();
}
