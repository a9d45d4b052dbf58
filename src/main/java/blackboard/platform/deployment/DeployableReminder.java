package blackboard.platform.deployment;

/**
 * The sender, subject and message of a reminder sent to the pending recipients of a deployment.
 */
public interface DeployableReminder
{
  String getFromAddress();

  String getSubject();

  String getFormattedMessage();

  String getInstLinkMessage();

  /**
   * When true, deployment contacts get the reminder as well.
   */
  boolean isNotifyDeploymentContacts();
}
