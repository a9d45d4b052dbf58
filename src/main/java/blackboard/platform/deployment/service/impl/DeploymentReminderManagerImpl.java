/*
 * Sends reminder e-mails to recipients whose responses to a deployment are still pending. It
 * handles either every active automatic reminder or a caller-supplied list of deployment ids. Both
 * paths call sendRemindersForDeployment, which checks that the deployment is Deployed, loads
 * pending responses and the instrument, and hands them to the static sendReminders. That method
 * sends mail inline or submits a SendReminderMail task to the long-running thread pool. Each
 * deployment yields one DeploymentReminderResult whose status tells the caller what happened, and
 * the single-argument overloads run asynchronously.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.DeployableReminder;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentReminder;
import blackboard.platform.deployment.Instrument;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.DeploymentManagerFactory;
import blackboard.platform.deployment.service.DeploymentReminderManager;
import blackboard.platform.deployment.service.DeploymentReminderResult;
import blackboard.platform.deployment.service.InstrumentManager;
import blackboard.platform.deployment.service.InstrumentManagerFactory;
import blackboard.platform.deployment.service.ResponseManager;
import blackboard.platform.deployment.service.ResponseManagerFactory;
import blackboard.platform.deployment.service.internal.DeploymentMailUtil;
import blackboard.platform.deployment.service.internal.DeploymentReport;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolServiceFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Sends reminders for deployments.
 *
 */
public class DeploymentReminderManagerImpl implements DeploymentReminderManager
{

  @Override
  public List<DeploymentReminderResult> sendAutomaticReminders()
  {
    // Passing false makes each send go through a background task, so this returns before the
    // e-mails are out.
    return sendAutomaticReminders(false);
  }
  
  @Override
  public List<DeploymentReminderResult> sendAutomaticReminders(boolean synchronous)
  {
    Log log = LogServiceFactory.getInstance().getDefaultLog();
    
    List<DeploymentReminderResult> results = new ArrayList<DeploymentReminderResult>();
    DeploymentReminderDAO reminderDAO = DeploymentReminderDAO.get();
    // For each active reminder, the loop sends, logs by status, records the result, then stamps
    // lastSent and persists. The stamp and persist happen for every status, because
    // sendAutomaticReminder catches exceptions and always returns a result.
    List<DeploymentReminder> activeReminders = reminderDAO.getActiveReminders();
    for (DeploymentReminder reminder : activeReminders)
    {
      DeploymentReminderResult singleResult = sendAutomaticReminder(reminder, synchronous);
      switch(singleResult.getStatus())
      {
        case NoPendingResponses:
          log.logWarning("No pending responses for automatic reminder " + reminder.getId());
          break;
      
        case NotDeployed:
          log.logWarning("Deployment is not deployed for automatic reminder " + reminder.getId());
          break;
      
        case FatalError:
          log.logError("Failed to send reminder " + reminder.getId());
          break;
      
        case ExceptionEncountered:
          log.logError("Exception encountered while processing reminder " + reminder.getId(), singleResult.getException());
          break;
      
        // Success reaches here and is not logged.
        default:
          // do nothing
      }
      results.add(singleResult);
      // lastSent is set to the current time even when the result was NotDeployed,
      // NoPendingResponses or an error.
      reminder.setLastSent(Calendar.getInstance());
      reminderDAO.persist(reminder);
    }
    return results;
  }

  private DeploymentReminderResult sendAutomaticReminder(DeploymentReminder reminder, boolean synchronous)
  {
    // As in the manual path, an exception here is recorded per reminder and the loop goes on.
    Deployment deployment = null;
    // deployment stays null in the result if getDeployment itself throws. Otherwise the result
    // carries the loaded deployment.
    try
    {
      deployment = DeploymentManagerFactory.getInstance().getDeployment(reminder.getDeploymentId());
      return sendRemindersForDeployment(deployment, reminder, synchronous);
    }
    catch (Exception e)
    {
      return new DeploymentReminderResult(DeploymentReminderResult.Status.ExceptionEncountered, deployment, e, null);
    }
  }

  @Override
  public List<DeploymentReminderResult> sendReminders(List<Id> deploymentIds, DeployableReminder reminder)
  {
    return sendReminders(deploymentIds, reminder, false);
  }
  
  public List<DeploymentReminderResult> sendReminders(List<Id> deploymentIds, DeployableReminder reminder, boolean synchronous)
  {
    List<DeploymentReminderResult> results = new ArrayList<DeploymentReminderResult>();
    for (Id deploymentId : deploymentIds)
    {
      // This lookup sits outside the try, so an exception while loading a deployment leaves this
      // method and skips the remaining ids. Exceptions while sending are caught and recorded per
      // id.
      Deployment deployment = DeploymentManagerFactory.getInstance().getDeployment(deploymentId);
      try
      {
        DeploymentReminderResult singleResult = sendRemindersForDeployment(deployment, reminder, synchronous);
        results.add(singleResult);
        // FatalError comes from an aborted e-mail notification. Deployments after this one get no
        // result entry. For example, with ids A, B and C, if B is fatal the list holds only A and
        // B.
        if (singleResult.getStatus() == DeploymentReminderResult.Status.FatalError)
        {
          // Stop processing the remaining deployments on a fatal error
          break;
        }
      }
      catch (Exception e)
      {
        results.add(new DeploymentReminderResult(DeploymentReminderResult.Status.ExceptionEncountered, deployment, e, null));
      }
    }
    return results;
  }

  private DeploymentReminderResult sendRemindersForDeployment(Deployment deployment, DeployableReminder reminder, boolean synchronous)
  {

    // Only the Deployed status continues. Created or Complete deployments get NotDeployed with a
    // count of 0.
    boolean isDeployed = Deployment.Status.Deployed.equals(deployment.getStatus());

    if (!isDeployed)
      return new DeploymentReminderResult(DeploymentReminderResult.Status.NotDeployed, deployment, 0, null);

    ResponseManager responseManager = ResponseManagerFactory.getInstance("Caliper");
    // Responses come from the "Caliper" response manager and are filtered to the Pending status.
    List<Response> responses = responseManager.getResponses(deployment.getId(), Response.Status.Pending, null);

    // A null list and an empty list both count as having no pending responses.
    boolean hasPendingResponses = null != responses && responses.size() > 0;
    if (!hasPendingResponses)
      return new DeploymentReminderResult(DeploymentReminderResult.Status.NoPendingResponses, deployment, 0, null);

    InstrumentManager im = InstrumentManagerFactory.getInstance(deployment.getInstrumentType());
    // The instrument manager is chosen by the deployment's instrument type, and the instrument is
    // looked up by the deployment's collection key.
    Instrument instrument = im.loadByInstrumentKey(deployment.getDeploymentCollectionKey(), null);

    DeploymentReport dr = sendReminders(deployment, instrument, responses, reminder, synchronous);

    // The abort flag was cleared at the start of sendReminders. In the synchronous path the mail
    // has already run, so it reflects the send. In the background path the mail runs later, so the
    // result here only covers what happened before submission. On success the count is the number
    // of pending responses, so 12 pending gives 12.
    if (dr.getIsEmailNotificationAborted())
      return new DeploymentReminderResult(DeploymentReminderResult.Status.FatalError, deployment, 0, dr);
    else
      return new DeploymentReminderResult(DeploymentReminderResult.Status.Success, deployment, responses.size(), dr);
  }

  /**
   * Sends out reminder e-mails for the given pending responses of the specified deployment,
   * either right away or in a background task.
   * @param deployment The Deployment to send reminders for; it must be deployed.
   * @param instrument The instrument of the deployment.
   * @param responses The pending responses whose recipients are reminded.
   * @param reminder The reminder holding sender, subject and message.
   * @param synchronous Whether to send the e-mails in the current thread.
   * @throws DeploymentException if the deployment is not deployed
   */
  private static DeploymentReport sendReminders(Deployment deployment, Instrument instrument, List<Response> responses, DeployableReminder reminder, boolean synchronous)
  {

    // The error message is looked up in the clp_instrument_core bundle, with the deployment name
    // as its argument.
    if (!Deployment.Status.Deployed.equals(deployment.getStatus()))
    {
      BbResourceBundle b = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
      throw new DeploymentException( b.getString("deployment.reminders.undeployed.error", 
                                                 deployment.getName()));
    }

    // The report returned is the deployment's own error report, which the background task also
    // returns. Clearing the abort flag first keeps an earlier abort from marking this send as
    // fatal.
    DeploymentReport deploymentReport = deployment.getErrors();
    deploymentReport.setIsEmailNotificationAborted(false);

    if (synchronous)
    {
      DeploymentMailUtil.sendEmail(deployment, instrument, responses, reminder.getFromAddress(), reminder.getSubject(), reminder.getFormattedMessage(), reminder.isNotifyDeploymentContacts(), reminder.getInstLinkMessage());
    }
    else
    {
      // Submit a background task that sends the emails asynchronously.
      final SendReminderMail worker = new SendReminderMail(deployment, instrument, responses, reminder);
      // executeTask returns a Future for the submitted worker. Storing it on the report lets a
      // caller wait on the background send or inspect its outcome.
      Future<?> longRunningTask = LongRunningTaskThreadPoolServiceFactory.getInstance().executeTask(worker);

      // Add the background task and return immediately
      deploymentReport.setEmailBackgroundTask(longRunningTask);
    }
    return deploymentReport;

  }
  
  /**
   * Holds references to everything one send needs so it can run later on a pool thread. The
   * deployment, instrument, response list and reminder are used as they are when call runs.
   */
  private static class SendReminderMail implements Callable<Object>
  {
    private final Deployment _deployment;
    private final Instrument _instrument;
    private final List<Response> _responses;
    private final DeployableReminder _reminder;

    public SendReminderMail(Deployment deployment, Instrument instrument, List<Response> responses, DeployableReminder reminder)
    {
      super();
      _deployment = deployment;
      _instrument = instrument;
      _responses = responses;
      _reminder = reminder;
    }

    @Override
    public Object call() throws Exception
    {
      // Perform the entire send email process in a new transaction.
      ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction("SendReminderMail")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          DeploymentMailUtil.sendEmail(_deployment, _instrument, _responses, _reminder.getFromAddress(), _reminder.getSubject(), _reminder.getFormattedMessage(),
                                       _reminder.isNotifyDeploymentContacts(), _reminder.getInstLinkMessage());
        }
      });
      // Returns the deployment's error report, which is the same object the caller received from
      // sendReminders.
      return _deployment.getErrors();
    }
  }
}
