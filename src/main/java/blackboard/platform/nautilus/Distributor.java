package blackboard.platform.nautilus;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;

import java.util.List;

/**
 * A way of delivering notifications to users (email, SMS, voice...). Distributors are registered
 * as extensions of the point "blackboard.platform.distributor".
 */
public interface Distributor
{
  DistributorCharacteristics getDistributorCharacteristics();

  /**
   * Delivers the given notifications.
   */
  void postNotifications( List<DistributionMessage> messages ) throws DistributionException;

  /**
   * Applies to the distributor as a whole. isEnabledForUser answers the question for a single
   * user.
   */
  boolean isEnabled();

  /**
   * @return null when the user can receive through this distributor, otherwise why not
   */
  String isEnabledForUser( Id userId );

  boolean isNotificationAvailable( String sourceType, String eventType, Id userId,
                                   NotificationMethodSetting.ContextType contextType );

  /**
   * @return where this distributor delivers to the user (an address, a number), or null
   */
  String getDestination( Id userId );
}
