package blackboard.platform.nautilus.internal;

import blackboard.data.course.CourseMembership;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.SimpleMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class to represent a particular nautilus event
 *
 */
public class NautilusEvent
{

  /**
   * Constructor for NautilusEvent
   *
   * @param eventKey
   * @param eventNameKey
   * @param eventDescriptionKey
   * @param messages
   * @param digestMessage
   * @param associatedRoles
   * @param associatedSettingEventType
   * @param defaultAction
   * @param isImportant
   * @param senderActions
   * @param receiverActions
   * @param actorActions
   */
  public NautilusEvent(String eventKey, String eventNameKey, String eventDescriptionKey, List<MessageBolus> messages,
      SimpleMessage digestMessage, Set<CourseMembership.Role> associatedRoles, String associatedSettingEventType,
      NautilusAction defaultAction, boolean isImportant, NautilusAction [] senderActions, NautilusAction [] receiverActions, NautilusAction [] actorActions)
  {
    // Arrays and the role set are stored without copying, so the caller's changes to them show up
    // in this event.
    _eventKey = eventKey;
    _eventNameKey = eventNameKey;
    _eventDescriptionKey = eventDescriptionKey;
    _emailDigestMessage = digestMessage;
    _applicableRoles = associatedRoles;
    _associatedSettingEvent = associatedSettingEventType;
    _important = isImportant;
    _senderActions = senderActions;
    _receiverActions = receiverActions;
    _actorActions = actorActions;
    // Senders and receivers start with the same default; each can be replaced separately with the
    // chained setters.
    _defaultActionForReceivers = defaultAction;
    _defaultActionForSenders = defaultAction;
    // A null list becomes an empty list, so getDistributorMessages never returns null unless
    // setDistributionMessages(null) is called.
    if (messages == null)
    {
      _messages = new ArrayList<MessageBolus>();
    }
    else {
      _messages = messages;
    }
  }

  /**
   * True if the event has a top-level setting that should be shown in the UI, false otherwise
   *
   * @return
   */
  public boolean hasTopLevelSetting()
  {
    return (_associatedSettingEvent == null);
  }

  /**
   * getEventKey
   *
   * @return
   */
  public String getEventKey()
  {
    return _eventKey;
  }

  /**
   * getEventNameKey
   *
   * @return
   */
  public String getEventNameKey()
  {
    return _eventNameKey;
  }

  /**
   * getEventDescriptionKey
   *
   * @return
   */
  public String getEventDescriptionKey()
  {
    return _eventDescriptionKey;
  }

  /**
   * getSenderActions
   *
   * @return
   */
  public NautilusAction[] getSenderActions()
  {
    return _senderActions;
  }

  /**
   * getReceiverActions
   *
   * @return
   */
  public NautilusAction[] getReceiverActions()
  {
    return _receiverActions;
  }

  /**
   * getActorActions
   *
   * @return
   */
  public NautilusAction[] getActorActions()
  {
    return _actorActions;
  }

  /**
   * getDefaultAction
   * @param recipentType 
   *
   * @return
   */
  public NautilusAction getDefaultAction(NotificationItemRecipient.Type recipentType)
  {
    // RECEIVER gets the receiver default; any other type, null included, gets the sender default.
    return NotificationItemRecipient.Type.RECEIVER.equals(recipentType) ? _defaultActionForReceivers : _defaultActionForSenders;
  }

  /**
   * setEventKey
   *
   * @param eventKey
   */
  public void setEventKey(String eventKey)
  {
    this._eventKey = eventKey;
  }

  /**
   * setEventNameKey
   *
   * @param eventNameKey
   */
  public void setEventNameKey(String eventNameKey)
  {
    this._eventNameKey = eventNameKey;
  }

  /**
   * setSenderActions
   *
   * @param actions
   */
  public void setSenderActions(NautilusAction[] actions)
  {
    _senderActions = actions;
  }

  /**
   * setReceiverActions
   *
   * @param receiverActions
   */
  public void setReceiverActions(NautilusAction[] receiverActions)
  {
    _receiverActions = receiverActions;
  }

  /**
   * setActorActions
   *
   * @param actorActions
   */
  public void setActorActions(NautilusAction[] actorActions)
  {
    _actorActions = actorActions;
  }

  /**
   * set default action for receivers
   *
   * @param action
   */
  public NautilusEvent setDefaultActionForReceivers(NautilusAction action)
  {
    _defaultActionForReceivers = action;

    return this;
  }

  /**
   * set default action for sender
   */
  public NautilusEvent setDefaultActionForSenders(NautilusAction action)
  {
    _defaultActionForSenders = action;

    return this;
  }

  /**
   * getSettingsRoles
   *
   * @return
   */
  public Set<CourseMembership.Role> getSettingsRoles()
  {
    return _applicableRoles;
  }

  /**
   * setSettingsRoles
   *
   * @param settingsRoles
   */
  public void setSettingsRoles(Set<CourseMembership.Role> settingsRoles)
  {
    _applicableRoles = settingsRoles;
  }

  /**
   * getAssociatedSettingEvent
   *
   * @return
   */
  public String getAssociatedSettingEvent()
  {
    return _associatedSettingEvent;
  }

  /**
   * setAssociatedSettingEvent
   *
   * @param settingsEvents
   */
  public void setAssociatedSettingEvent(String settingsEvents)
  {
    _associatedSettingEvent = settingsEvents;
  }

  public boolean isImportant()
  {
    return _important;
  }

  /**
   * Get the email digest message for this event.
   * @return The current email digest message for the event.
   */
  public SimpleMessage getEmailDigestMessage()
  {
    return _emailDigestMessage;
  }

  /**
   * Set the email digest message for an event.
   * @param aEmailDigestMessage The email digest message.
   */
  public void setEmailDigestMessage(SimpleMessage aEmailDigestMessage)
  {
    _emailDigestMessage = aEmailDigestMessage;
  }

  /**
   * @return
   */
  public List<MessageBolus> getDistributorMessages()
  {
    return _messages;
  }

  /**
   * @param messages
   */
  public void setDistributionMessages(List<MessageBolus> messages)
  {
    _messages = messages;
  }

  private String _eventKey;
  private String _eventNameKey;
  private final String _eventDescriptionKey;
  private final boolean _important;
  private NautilusAction [] _senderActions;
  private NautilusAction [] _receiverActions;
  private NautilusAction [] _actorActions;
  private NautilusAction _defaultActionForReceivers;
  private NautilusAction _defaultActionForSenders;
  private Set<CourseMembership.Role> _applicableRoles = null;
  private String _associatedSettingEvent = null;
  private SimpleMessage _emailDigestMessage;
  private List<MessageBolus> _messages = null;
}
