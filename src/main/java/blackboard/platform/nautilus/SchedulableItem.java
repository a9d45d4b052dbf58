/*
 * Adds a start date, a due date and an end date to DiscoverableItem. The dates can be copied from
 * a stored NotificationItem, passed to the full constructor, or set afterwards. The Calendar
 * references are kept as given, so a later change to a passed Calendar shows up through the
 * getters.
 */
package blackboard.platform.nautilus;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItem;

import java.util.Calendar;

/**
 * An item with dates that users must act on, such as a due date; notifications are raised as the dates come and go.
 */
public class SchedulableItem extends DiscoverableItem
{
  private Calendar _startDate;
  private Calendar _dueDate;
  private Calendar _endDate;

  public SchedulableItem( SourceId sourceId )
  {
    // Only the source id is set here. All three dates stay null until a setter fills them.
    super( sourceId );
  }

  public SchedulableItem( NotificationItem item )
  {
    super( item );
    // Copies all three date references from the stored item. Any of them may be null if the item
    // lacks that date.
    _startDate = item.getStartDate();
    _dueDate = item.getDueDate();
    _endDate = item.getEndDate();
  }

  public SchedulableItem( Id courseId, String title, SourceId sourceId, Id originatorUserId, Id contentId,
                          Calendar startDate, Calendar dueDate, Calendar endDate, boolean important )
  {
    // Everything except the dates goes to the superclass constructor, including the important
    // flag.
    super( courseId, title, sourceId, originatorUserId, contentId, important );
    _startDate = startDate;
    _dueDate = dueDate;
    _endDate = endDate;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate( Calendar startDate )
  {
    _startDate = startDate;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate( Calendar dueDate )
  {
    _dueDate = dueDate;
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
