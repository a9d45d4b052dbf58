package blackboard.data;

import blackboard.base.ListFilter;

/**
 * Passes the {@link Available} objects whose availability is the one asked for.
 */
public class AvailabilityFilter extends ListFilter
{
  private final boolean _targetAvailability;

  public AvailabilityFilter( boolean targetAvailability )
  {
    _targetAvailability = targetAvailability;
  }

  @Override
  protected boolean passesFilter( Object listElement )
  {
    // Elements that are not Available never pass, whichever availability is asked for.
    return listElement instanceof Available && ( (Available) listElement ).getIsAvailable() == _targetAvailability;
  }
}
