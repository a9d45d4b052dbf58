package blackboard.platform.nautilus.service;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * This class represents the bundling up of the set of notification items
 * for the specified user.
 *
 */
public class UserNotificationsParcel
{
  /**
   * The no-argument constructor gives an unset id, empty collections and the current time.
   */
  private Id _userId;
  private Collection<ExtendedNotificationItem> _availableNotifications;
  private Collection<Id> _unseenRecipients;
  private Date _createDate;

  public UserNotificationsParcel()
  {
    this(Id.UNSET_ID, Collections.<ExtendedNotificationItem>emptyList(), Collections.<Id>emptyList(), null);
  }

  /**
   * Creates a new instance of <code>UserNotificationsParcel</code> for the
   * specified user.
   *
   * @param userId The user the notification items are set for
   * @param availableNotifications The set of notification items
   * @param unseenRecipients A set of unseen recipients
   * @param createDate The datetime this instance of the class was created
   */
  public UserNotificationsParcel(final Id userId,
                                 final Collection<ExtendedNotificationItem> availableNotifications,
                                 final Collection<Id> unseenRecipients,
                                 final Date createDate)
  {
    _userId = userId;
    _availableNotifications = availableNotifications;
    _unseenRecipients = unseenRecipients;
    // A null date is replaced with the current time, so getCreateDate never returns null.
    _createDate = (createDate == null) ? Calendar.getInstance().getTime() : createDate;
  }

  /**
   * @return The user Id the notification items are for
   */
  public Id getUserId()
  {
    return _userId;
  }

  /**
   * @return The set of notification items
   */
  public Collection<ExtendedNotificationItem> getAvailableNotifications()
  {
    return _availableNotifications;
  }

  /**
   * @return A set of unseen recipients
   */
  public Collection<Id> getUnseenRecipients()
  {
    return _unseenRecipients;
  }

  /**
   * @return The datetime this instance of the class was created
   */
  public Date getCreateDate()
  {
    return _createDate;
  }
}
