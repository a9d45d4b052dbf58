package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;
import blackboard.platform.nautilus.SimpleMessage;

import java.io.Serializable;
import java.util.Set;

/**
 * Message object carrying notification distribution information.
 */
public class DistributionMessage implements Serializable
{
  /**
   * Serialized form depends on the field types below; the info, message and user ids must be
   * serializable too.
   */
  private static final long serialVersionUID = 1L;
  
  private NotificationDistributionInfo _info;
  private SimpleMessage _message;
  /**
   * The set is stored as passed, not copied; changes by the caller show through this message.
   */
  private Set<Id> _targetUsers;
  
  
  /**
   * The constructor for the class
   * @param info Notification distribution info
   * @param message SimpleMessage with the content of the notification
   * @param targetUsers All of the users that will receive this notification
   */
  public DistributionMessage(NotificationDistributionInfo info, SimpleMessage message, Set<Id> targetUsers)
  {
    _info = info;
    _message = message;
    _targetUsers = targetUsers;
  }
  
  public NotificationDistributionInfo getInfo()
  {
    return _info;
  }

  public void setInfo(NotificationDistributionInfo info)
  {
    _info = info;
  }

  /**
   * Returns the SimpleMessage for this object
   * @return
   */
  public SimpleMessage getMessage()
  {
    return _message;
  }
  
  /**
   * Sets the SimpleMessage for this object
   * @param message
   */
  public void setMessage(SimpleMessage message)
  {
    _message = message;
  }
  
  /**
   * Returns the target users Ids
   * @return
   */
  public Set<Id> getTargetUsers()
  {
    return _targetUsers;
  }
  
  /**
   * Sets the target users Ids
   * @param targetUsers
   */
  public void setTargetUsers(Set<Id> targetUsers)
  {
    _targetUsers = targetUsers;
  }  
  
}
