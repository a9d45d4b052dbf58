/*
 * Maps one deployment_reminder row and supplies the sender, subject, message, link text and
 * contact flag that DeployableReminder asks for. It also holds the repeat interval and the
 * last-sent time. isDue reads only those two values and the given time, so the next due time moves
 * only when setLastSent receives a new value.
 */
package blackboard.platform.deployment;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A stored reminder of a deployment, sent automatically every {@link #getIntervalDays()} days
 * (never when the interval is 0).
 */
@Table("deployment_reminder")
public class DeploymentReminder extends AbstractIdentifiable implements DeployableReminder
{
  public static final DataType DATA_TYPE = new DataType(DeploymentReminder.class);

  @Column(value = "deployment_pk1", def = "deploymentId")
  @RefersTo(Deployment.class)
  private Id _deploymentId;

  @Column(value = "from_address", def = "fromAddress")
  private String _fromAddress;

  @Column(value = "subject", def = "subject", multiByte = true)
  private String _subject;

  @Column(value = "message", def = "formattedMessage", multiByte = true)
  private String _formattedMessage;

  @Column(value = "inst_link_msg", def = "instLinkMessage", multiByte = true)
  private String _instLinkMessage;

  @Column(value = "notify_contacts_ind", def = "notifyDeploymentContacts")
  private boolean _notifyDeploymentContacts;

  @Column(value = "interval_days", def = "intervalDays")
  private int _intervalDays;

  /**
   * Null means the reminder has not been sent yet, which isDue treats as due at once.
   */
  @Column(value = "last_sent", def = "lastSent")
  private Calendar _lastSent;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId(Id deploymentId)
  {
    _deploymentId = deploymentId;
  }

  public String getFromAddress()
  {
    return _fromAddress;
  }

  public void setFromAddress(String fromAddress)
  {
    _fromAddress = fromAddress;
  }

  public String getSubject()
  {
    return _subject;
  }

  public void setSubject(String subject)
  {
    _subject = subject;
  }

  public String getFormattedMessage()
  {
    return _formattedMessage;
  }

  public void setFormattedMessage(String message)
  {
    _formattedMessage = message;
  }

  public String getInstLinkMessage()
  {
    return _instLinkMessage;
  }

  public void setInstLinkMessage(String instLinkMessage)
  {
    _instLinkMessage = instLinkMessage;
  }

  public boolean isNotifyDeploymentContacts()
  {
    return _notifyDeploymentContacts;
  }

  public void setNotifyDeploymentContacts(boolean notify)
  {
    _notifyDeploymentContacts = notify;
  }

  public int getIntervalDays()
  {
    return _intervalDays;
  }

  public void setIntervalDays(int intervalDays)
  {
    _intervalDays = intervalDays;
  }

  public Calendar getLastSent()
  {
    return _lastSent;
  }

  public void setLastSent(Calendar lastSent)
  {
    _lastSent = lastSent;
  }

  /**
   * True when the reminder repeats and its interval has passed since it was last sent.
   */
  public boolean isDue(Calendar now)
  {
    // An interval of zero or less means no repeat, so such a reminder is never due, whatever
    // lastSent holds.
    if (_intervalDays <= 0)
    {
      return false;
    }
    if (_lastSent == null)
    {
      // A repeating reminder that was never sent is due immediately.
      return true;
    }
    // Cloned so that adding days does not move the stored last-sent time.
    Calendar next = (Calendar) _lastSent.clone();
    // Calendar.add carries over month and year ends, so seven days after the last day of a month
    // lands in the next month.
    next.add(Calendar.DAY_OF_MONTH, _intervalDays);
    // Due when the next time is at or before now. If it was sent on day 1 with an interval of 7,
    // the next time is day 8: it is due at day 8 exactly or later, and not due at day 7.
    return !next.after(now);
  }
}
