package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;

/**
 * Holds one notification item together with the sender and receiver actors to apply to it and the
 * policies that govern how they are applied. Only the item is required; senders, receivers, UUID
 * and status override may all be null.
 */
public class NotificationItemComposite
{
  /** The notification item that needs to get sent to recipients */
  private NotificationItem                    _notificationItem;

  /** The list of sender actors to apply to the notification item */
  private NotificationActors                  _senders;

  /** The list of actors who will receive the notification item */
  private NotificationActors                  _receivers;

  /** How existing recipients are handled when the actors are applied */
  private DiscoverableItem.RecipientDeletionPolicy _recipientDeletionPolicy = DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED;

  /** How the roles of the actors are modified */
  private DiscoverableItem.RoleModifyPolicy   _roleModifyPolicy        = DiscoverableItem.RoleModifyPolicy.NONE;

  /**
   * Defaults to ADD_NEW; setActorOperation ignores null, so this field is never null and the
   * getIs* checks cannot throw.
   */
  private ActorOperation                      _actorOperation          = ActorOperation.ADD_NEW;

  private String                              _uuid;

  /** Optional status to override the actor status with. **/
  private NotificationItemRecipient.Status    _statusOverride;

  /**
   * Creates a composite with a role modify policy of NONE.
   */
  public NotificationItemComposite( NotificationItem item, NotificationActors fromActors,
                                    NotificationActors toActors, DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy )
  {
    // Delegates with a role modify policy of NONE, the same value the field is initialised to.
    this( item, fromActors, toActors, recipientDeletionPolicy, DiscoverableItem.RoleModifyPolicy.NONE );
  }

  /**
   * Creates a composite for the given item and actors. The item must not be null.
   */
  public NotificationItemComposite( NotificationItem item, NotificationActors fromActors,
                                    NotificationActors toActors, DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                                    DiscoverableItem.RoleModifyPolicy roleModifyPolicy )
  {
    // Only the item is checked; the actor lists and policies are stored as given and may be null,
    // which replaces the field defaults.
    NautilusToolbox.assertNotNull( item, "item" );
    _notificationItem = item;
    _senders = fromActors;
    _receivers = toActors;
    _recipientDeletionPolicy = recipientDeletionPolicy;
    _roleModifyPolicy = roleModifyPolicy;
  }

  /**
   * @return the _roleModifyPolicy
   */
  public DiscoverableItem.RoleModifyPolicy getRoleDeletionPolicy()
  {
    return _roleModifyPolicy;
  }

  /**
   * @param roleMoidifyPolicy
   *          the _roleModifyPolicy to set
   */
  public void setRoleDeletionPolicy( DiscoverableItem.RoleModifyPolicy roleMoidifyPolicy )
  {
    _roleModifyPolicy = roleMoidifyPolicy;
  }

  /**
   * Get the notification item to process
   * 
   * @return NotificationItem A notification item.
   */
  public NotificationItem getNotificationItem()
  {
    return _notificationItem;
  }

  /**
   * Set the notification item to process
   * 
   * @param notificationItem
   *          A notification item.
   */
  public void setNotificationItem( NotificationItem notificationItem )
  {
    _notificationItem = notificationItem;
  }

  /**
   * Obtain the source id for this notification item
   * 
   * @return returns the source id
   */
  public SourceId getSourceId()
  {
    // Builds a new SourceId on each call from the item's parent id, source id, source type and
    // event type, so later changes to the item show up in the next call.
    SourceId sourceId = new SourceId( _notificationItem.getParentId(), _notificationItem.getSourceId(), _notificationItem
        .getSourceType(), _notificationItem.getEventType() );
    return sourceId;
  }

  public String getSourceType()
  {
    return _notificationItem.getSourceType();
  }

  public Id getNotificationItemId()
  {
    return _notificationItem.getId();
  }

  /**
   * @return the recipientDeletionPolicy
   */
  public DiscoverableItem.RecipientDeletionPolicy getRecipientDeletionPolicy()
  {
    return _recipientDeletionPolicy;
  }

  /**
   * @param deletionPolicy
   */
  public void setRecipientDeletionPolicy( DiscoverableItem.RecipientDeletionPolicy deletionPolicy )
  {
    this._recipientDeletionPolicy = deletionPolicy;
  }

  /**
   * @return the list of sender actors to apply to the notification item or null
   *         if none
   */
  public NotificationActors getSenders()
  {
    return _senders;
  }

  /**
   *
   * @param senders
   *          the list of sender actors to apply to the notification item or
   *          null
   */
  public void setSenders( NotificationActors senders )
  {
    this._senders = senders;
  }

  /**
   * @return the list of actors who will receive the notification item
   */
  public NotificationActors getReceivers()
  {
    return _receivers;
  }

  /**
   * @param receivers
   *          the list of actors who will receive the notification item
   */
  public void setReceivers( NotificationActors receivers )
  {
    this._receivers = receivers;
  }

  /**
   * @return true IFF the _actorOperation is set to APPEND
   */
  public boolean getIsAppend()
  {
    // Each getIs* check matches one operation only; with ENROLLMENT_BLITZ set, all three return
    // false.
    return ( _actorOperation.equals( ActorOperation.APPEND ));
  }

  /**
   * @return true IFF the _actorOperation is set to REPLACE
   */
  public boolean getIsReplace()
  {
    return ( _actorOperation.equals( ActorOperation.REPLACE ));
  }

  /**
   * @return true IFF the _actorOperation is set to ADD_NEW
   */
  public boolean getIsAddNew()
  {
    return ( _actorOperation.equals( ActorOperation.ADD_NEW ));
  }

  /**
   * @param operation
   *          The ActorOperation to perform on the NotificationActors; null is ignored
   */
  public void setActorOperation( ActorOperation operation )
  {
    // A null argument leaves the current operation unchanged rather than clearing it.
    if (operation != null)
      _actorOperation = operation;
  }

  /**
   * @return whether the actors should be added
   */
  public boolean getAddActors()
  {
    return _addActors;
  }

  /**
   * Set whether the actors should be added.
   *
   * @param actors
   */
  public void setAddActors( boolean actors )
  {
    this._addActors = actors;
  }

  /**
   * @return the _overrideSettings
   */
  public boolean getOverrideSettings()
  {
    return _overrideSettings;
  }

  /**
   * @param _overrideSettings
   *          the _overrideSettings to set
   */
  public void setOverrideSettings( boolean _overrideSettings )
  {
    this._overrideSettings = _overrideSettings;
  }

  /**
   * Defaults to false; the field is declared after its accessors, but that has no effect on
   * initialisation order.
   */
  private boolean _overrideSettings = false;

  public static enum ActorOperation
  {
    ADD_NEW, REPLACE, APPEND, ENROLLMENT_BLITZ
  }

  /**
   * Defaults to true, so actors are added unless a caller turns this off.
   */
  private boolean _addActors = true;

  public String getUUID()
  {
    return _uuid;
  }

  public void setUUID( String uuid )
  {
    _uuid = uuid;
  }

  public NotificationItemRecipient.Status getStatusOverride()
  {
    return _statusOverride;
  }

  public void setStatusOverride( NotificationItemRecipient.Status status )
  {
    this._statusOverride = status;
  }

}
