/*
 * Mails a deployment's link to the address of each response, then reports the outcome to the
 * deployment's contacts. deployToEmail takes the sender, subject, template and link text from the
 * deployment and calls sendEmail. sendEmail checks the sender, attaches resolvers and passes each
 * response to sendResponseEmail. Each per-recipient outcome and the abort flag go into the report
 * from deployment.getErrors(), which sendEmail returns. Once that flag is set, no more responses
 * are mailed and no contact is notified. sendRawEmail builds and sends one message and is shared
 * with DeploymentNotification.
 */
package blackboard.platform.deployment.service.internal;

import blackboard.data.ValidationException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Instrument;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.DeploymentUrlManager;
import blackboard.platform.deployment.service.DeploymentUrlManagerFactory;
import blackboard.platform.deployment.service.impl.DeploymentException;
import blackboard.platform.deployment.util.DeploymentResolver;
import blackboard.platform.deployment.util.MessageDisplayUtil;
import blackboard.platform.email.AddressUtil;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.InstrumentResolver;
import blackboard.util.resolver.Resolver;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

public class DeploymentMailUtil
{
  public static DeploymentReport deployToEmail(final Deployment deployment, final Instrument instrument, final List<Response> responses)
  {
    // sendEmail falls back to the admin address when the sender is empty, but this entry point
    // throws DeploymentException instead.
    if (StringUtil.isEmpty(deployment.getEmailFrom()))
      throw new DeploymentException("From address not available. Cannot deploy to email.");

    final String subject = deployment.getEmailSubject();
    final String fromEmailAddress = deployment.getEmailFrom();
    final String message = deployment.getEmailMessage();
    return sendEmail(deployment, instrument, responses, fromEmailAddress, subject, message, true, deployment.getEmailInstLinkMessage());
  }

  @SuppressWarnings("squid:S3776")
  public static DeploymentReport sendEmail(final Deployment deployment, final Instrument instrument, final List<Response> responses, String fromEmailAddress,
      final String subject, final String messageTemplate, final boolean notifyDeploymentContacts, final String instrumentLinkText)
  {
    final DeploymentReport errors = deployment.getErrors();

    // With no responses the report is returned unchanged: nothing is mailed and the contacts get
    // no reminder.
    if ((null == responses) || responses.isEmpty())
    {
      return errors;
    }

    if (StringUtil.isEmpty(fromEmailAddress))
    {
      fromEmailAddress = GeneralUtil.getAdminEmail();
    }

    // An unusable sender marks the whole run aborted instead of recording a failure for each
    // recipient.
    if (!AddressUtil.isValidAddress(fromEmailAddress))
    {
      errors.setIsEmailNotificationAborted(true);
      return errors;
    }

    final DeploymentResolver deploymentResolver = new DeploymentResolver(deployment);
    Resolver.attachResolverToContext(deploymentResolver);

    final InstrumentResolver instrumentResolver = new InstrumentResolver(instrument, deployment.getContextId());
    Resolver.attachResolverToContext(instrumentResolver);

    // The abort flag is checked after each response, so a provider or authentication failure on
    // one message stops the rest.
    for (final Response response : responses)
    {
      sendResponseEmail(deployment, fromEmailAddress, subject, messageTemplate, errors, response, instrumentLinkText);
      if (errors.getIsEmailNotificationAborted())
      {
        break;
      }
    }

    // Contacts are told only after the loop, so the reminder body can list the addresses recorded
    // during this run.
    if (notifyDeploymentContacts && !errors.getIsEmailNotificationAborted())
    {
      final DeploymentNotification notification = new DeploymentReminderNotification(deployment, subject,
                                                      messageTemplate, instrumentLinkText);
      sendNotification(notification);
    }

    return errors;
  }

  private static void sendResponseEmail(final Deployment deployment, final String fromEmailAddress, final String subject, final String messageTemplate,
      final DeploymentReport errors, final Response response, final String instrumentLinkText)
  {
    // A response already in Received status gets no mail and leaves no entry in the report.
    final boolean skipEmail = response.getStatus().equals(Response.Status.Received);

    if (skipEmail)
    {
      // ignore previously received responses
      return;
    }

    final String emailAddress = response.getEmailAddress();

    if (StringUtil.isEmpty(emailAddress))
    {
      errors.addFailedRecipient(response.getPersonName());
      return;
    }
    else if (!AddressUtil.isValidAddress(emailAddress))
    {
      errors.addInvalidEmailAddress(emailAddress);
      return;
    }

    final DeploymentUrlManager depUrlMgr = DeploymentUrlManagerFactory.getInstance();

    final String url = depUrlMgr.getEmailUrl(deployment, response);
    final String resolvedSubject = MessageDisplayUtil.displayTitle(subject, deployment, response);
    final String message = MessageDisplayUtil.displayMessage(messageTemplate, instrumentLinkText, url, deployment, response);
    final String emailPersonName = (response.getPersonName() == null) ? "" : " (" + response.getPersonName() + ")";
    final String formattedEmailAddress = emailAddress + emailPersonName;

    try
    {
      sendRawEmail(fromEmailAddress, emailAddress, resolvedSubject, message);
      errors.addSuccessEmailAddress(formattedEmailAddress);
    }
    catch (final Exception e)
    {
      // Every failure records the formatted address. Provider and authentication errors also abort
      // the run. A ValidationException is recorded without logging, and any other error is logged
      // with the deployment id.
      errors.addFailedEmailAddress(formattedEmailAddress);

      if ((e instanceof NoSuchProviderException) || (e instanceof AuthenticationFailedException))
      {
        // stop all since the mail server is unusable
        errors.setIsEmailNotificationAborted(true);
      }
      else if (!(e instanceof ValidationException))
      {
        LogServiceFactory.getInstance().logError("Could not send an email for deployment " + deployment.getId(), e);
      }
    }
  }

  protected static void sendRawEmail(final String fromEmailAddress, final String toEmailAddress, final String subject, final String message)
      throws UnsupportedEncodingException, MessagingException, ValidationException
  {
    final BbMail mail = BbMailManagerFactory.getInstance().createMessage();
    // Exceptions are not caught here: sendResponseEmail and DeploymentNotification.send each
    // decide how to handle them.
    mail.doNotBccSender();
    mail.setTo(toEmailAddress);
    mail.setFrom(fromEmailAddress);
    mail.setSubject(subject);
    mail.setBody(message);
    mail.send();
  }

  public static void sendNotification(final DeploymentNotification notification)
  {
    // Any failure while notifying contacts is logged and swallowed, so it never changes the report
    // that sendEmail returns.
    try
    {
      notification.send();
    }
    catch (final Exception e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception while sending notifications", e);
    }
  }

}
