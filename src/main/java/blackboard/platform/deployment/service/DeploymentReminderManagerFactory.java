/*
 * Builds one DeploymentReminderManagerImpl when the class is initialized and returns that same
 * object from every getInstance call; the private constructor keeps the class from being
 * instantiated.
 */
package blackboard.platform.deployment.service;

import blackboard.platform.deployment.service.impl.DeploymentReminderManagerImpl;

/**
 * Holds the single DeploymentReminderManager.
 */
public class DeploymentReminderManagerFactory
{
  private static final DeploymentReminderManager INSTANCE = new DeploymentReminderManagerImpl();

  private DeploymentReminderManagerFactory()
  {
  }

  public static DeploymentReminderManager getInstance()
  {
    return INSTANCE;
  }
}
