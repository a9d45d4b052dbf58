package blackboard.data;

import blackboard.platform.api.PublicAPI;

/**
 * An object that can be made available or unavailable to users.
 */
@PublicAPI
public interface Available
{
  /**
   * AvailabilityFilter reads this to keep or drop an object.
   */
  boolean getIsAvailable();

  void setIsAvailable( boolean isAvailable );
}
