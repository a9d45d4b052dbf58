/*
 * Declares three ways to send deployment reminders: automatic ones, with or without a synchronous
 * flag, and a given reminder for a list of deployment ids; each returns a list of results.
 */
package blackboard.platform.deployment.service;

import blackboard.persist.Id;
import blackboard.platform.deployment.DeployableReminder;

import java.util.List;

/**
 * Sends reminder e-mails to the pending recipients of deployments.
 */
public interface DeploymentReminderManager
{
  List<DeploymentReminderResult> sendAutomaticReminders();

  List<DeploymentReminderResult> sendAutomaticReminders(boolean synchronous);

  List<DeploymentReminderResult> sendReminders(List<Id> deploymentIds, DeployableReminder reminder);
}
