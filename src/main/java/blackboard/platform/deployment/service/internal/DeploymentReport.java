/*
 * Holds a mutable record filled while a deployment starts or mails its recipients: a recipient
 * count, success and e-mail-aborted flags, the Future of the background e-mail work, and four
 * lists. The lists are created empty with the object and grow through the add methods. The getters
 * return the live lists, not copies, so a caller's changes show in the report.
 */
package blackboard.platform.deployment.service.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Outcome of starting a deployment or mailing its recipients.
 */
public class DeploymentReport
{
  private int _totalRecipients;
  private boolean _isSuccessfulDeployment;
  private boolean _isEmailNotificationAborted;
  /**
   * Null until a task is set, so a caller that waits on it through Future.get must handle the null
   * case.
   */
  private Future<?> _emailBackgroundTask;
  private final List<String> _successEmailAddresses = new ArrayList<String>();
  private final List<String> _failedEmailAddresses = new ArrayList<String>();
  private final List<String> _invalidEmailAddresses = new ArrayList<String>();
  /**
   * Holds recipient names rather than addresses, unlike the three lists above.
   */
  private final List<String> _failedRecipients = new ArrayList<String>();

  public int getTotalRecipients()
  {
    return _totalRecipients;
  }

  public void setTotalRecipients(int totalRecipients)
  {
    _totalRecipients = totalRecipients;
  }

  public boolean getIsSuccessfulDeployment()
  {
    return _isSuccessfulDeployment;
  }

  public void setIsSuccessfulDeployment(boolean isSuccessfulDeployment)
  {
    _isSuccessfulDeployment = isSuccessfulDeployment;
  }

  public boolean getIsEmailNotificationAborted()
  {
    return _isEmailNotificationAborted;
  }

  public void setIsEmailNotificationAborted(boolean aborted)
  {
    _isEmailNotificationAborted = aborted;
  }

  public Future<?> getEmailBackgroundTask()
  {
    return _emailBackgroundTask;
  }

  public void setEmailBackgroundTask(Future<?> task)
  {
    _emailBackgroundTask = task;
  }

  public List<String> getSuccessEmailAddresses()
  {
    return _successEmailAddresses;
  }

  public void addSuccessEmailAddress(String address)
  {
    _successEmailAddresses.add(address);
  }

  public List<String> getFailedEmailAddresses()
  {
    return _failedEmailAddresses;
  }

  public void addFailedEmailAddress(String address)
  {
    _failedEmailAddresses.add(address);
  }

  public void addInvalidEmailAddress(String address)
  {
    _invalidEmailAddresses.add(address);
  }

  public List<String> getFailedRecipients()
  {
    return _failedRecipients;
  }

  public void addFailedRecipient(String name)
  {
    _failedRecipients.add(name);
  }
}
