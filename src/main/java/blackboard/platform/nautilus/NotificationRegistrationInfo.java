/*
 * Holds a notification item together with the actors that send it and the actors that receive it.
 * The three values are fixed at construction and returned exactly as they were passed in.
 */
package blackboard.platform.nautilus;

import blackboard.platform.nautilus.service.NotificationActors;

/**
 * A notification to register: the item and who sends and who receives it.
 */
public class NotificationRegistrationInfo
{
  private final DiscoverableItem _item;
  private final NotificationActors _senders;
  private final NotificationActors _receivers;

  public NotificationRegistrationInfo( DiscoverableItem item, NotificationActors senders, NotificationActors receivers )
  {
    _item = item;
    _senders = senders;
    _receivers = receivers;
  }

  /**
   * Returns the item passed to the constructor. The getter name differs from the field name, but
   * both hold the same value.
   */
  public DiscoverableItem getNotification()
  {
    return _item;
  }

  public NotificationActors getSenders()
  {
    return _senders;
  }

  public NotificationActors getReceivers()
  {
    return _receivers;
  }
}
