package blackboard.platform.nautilus;

import blackboard.platform.nautilus.internal.NotificationItem;

import java.util.Calendar;

/**
 * An item that becomes available to users at a point in time (content, announcement, message) and may stop being available at its end date.
 */
public class AvailableItem extends DiscoverableItem
{
  /**
   * Either date may be null, for example when the item is built from a SourceId alone.
   */
  private Calendar _startDate;
  private Calendar _endDate;

  public AvailableItem( SourceId sourceId )
  {
    super( sourceId );
  }

  /**
   * Only the start and end dates are copied. A due date on the notification item is not carried
   * over.
   */
  public AvailableItem( NotificationItem item )
  {
    super( item );
    _startDate = item.getStartDate();
    _endDate = item.getEndDate();
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate( Calendar startDate )
  {
    _startDate = startDate;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate( Calendar endDate )
  {
    _endDate = endDate;
  }
}
