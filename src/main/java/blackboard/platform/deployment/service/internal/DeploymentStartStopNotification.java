/*
 * Builds the notification for a scheduled start or stop from the deployment, the action and
 * whether it succeeded. The subject and the body both come from the clp_instrument_core bundle,
 * with the deployment name as the message argument. The body ignores the contact, so each contact
 * gets the same text.
 */
package blackboard.platform.deployment.service.internal;

import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentContact;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Tells the contacts of a deployment that a scheduled start or stop ran, and whether it succeeded.
 */
public class DeploymentStartStopNotification extends DeploymentNotification
{
  public enum Action
  {
    Start, Stop;
  }

  private final Action _action;
  private final boolean _success;

  public DeploymentStartStopNotification(final Deployment deployment, final Action action, final boolean success)
  {
    super(deployment);
    _action = action;
    _success = success;
  }

  private String getKey(final String part)
  {
    // Builds the resource key from the action and the outcome; a failed Stop gives
    // "deployment.notification.stop.failure.subject" for the subject.
    return "deployment.notification." + _action.name().toLowerCase() + "." + (_success ? "success" : "failure") + "."
           + part;
  }

  @Override
  protected String getSubject()
  {
    final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
    return bundle.getString(getKey("subject"), _deployment.getName());
  }

  @Override
  protected String getBody(final DeploymentContact contact)
  {
    final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
    return bundle.getString(getKey("body"), _deployment.getName());
  }
}
