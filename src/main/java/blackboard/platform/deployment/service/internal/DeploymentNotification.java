/*
 * Sends one message to each contact of a deployment, with a subclass supplying the subject and
 * each contact's body. send loads the contacts and resolves the sender and subject once. Then, for
 * each contact, it validates the user's address, builds the body and mails it through
 * DeploymentMailUtil.sendRawEmail. Any exception, including one for an invalid address, ends the
 * loop, so later contacts get nothing.
 */
package blackboard.platform.deployment.service.internal;

import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentContact;
import blackboard.platform.deployment.service.impl.DeploymentContactDAO;
import blackboard.platform.deployment.service.impl.DeploymentException;
import blackboard.platform.email.AddressUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

import java.util.List;

public abstract class DeploymentNotification
{
  protected final Deployment _deployment;

  public DeploymentNotification(final Deployment deployment)
  {
    _deployment = deployment;
  }

  public void send() throws Exception
  {
    final List<DeploymentContact> contacts = DeploymentContactDAO.get().loadByDeployment(_deployment);
    if (contacts.isEmpty())
    {
      return;
    }

    final String fromEmailAddress = getFromAddress();
    final String subject = getSubject();

    for (final DeploymentContact contact : contacts)
    {
      final String toEmailAddress = getToAddress(contact);
      final String message = getBody(contact);

      DeploymentMailUtil.sendRawEmail(fromEmailAddress, toEmailAddress, subject, message);
    }
  }

  private String getToAddress(final DeploymentContact contact) throws PersistenceException
  {
    final String toAddress = contact.getUser().getEmailAddress();
    validateAddress(toAddress);
    return toAddress;
  }

  private String getFromAddress()
  {
    String fromAddress = _deployment.getEmailFrom();

    // An empty deployment sender falls back to the admin address, and the result is then validated
    // the same way as a recipient address.
    if (StringUtil.isEmpty(fromAddress))
    {
      fromAddress = GeneralUtil.getAdminEmail();
    }

    validateAddress(fromAddress);
    return fromAddress;
  }

  private void validateAddress(final String emailAddress)
  {
    if (!AddressUtil.isValidAddress(emailAddress))
    {
      throw new DeploymentException(String.format("Invalid from address %s for deployment %s", emailAddress, _deployment.getId().toString()));
    }
  }

  protected abstract String getSubject();

  /**
   * Called once for each contact, so the body can differ by recipient; the reminder subclass uses
   * this to decide per contact whether addresses are shown.
   */
  protected abstract String getBody(final DeploymentContact contact) throws Exception;

}
