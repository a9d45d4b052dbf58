package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;

import org.apache.commons.lang.ObjectUtils;

/**
 * This notification item is being used during query to join the recipient type table.
 * It contains all properties from NotificationItem along with recipientId and recipientType.
 *
 */
public class ExtendedNotificationItem extends NotificationItem
{
  private static final long serialVersionUID = 1L;
  Id _recipientId = null;
  Id _groupId = null;
  int _receiverCount = 0;
  boolean _seen = false;
  NotificationItemRecipient.Type _recipientType = null;

  /**
   *
   * @param notificationItem - The NotificationItem data to be copied from
   * @param recipientId - The recipient ID
   * @param recipientType - The recipient type
   * @param groupId - The Group ID
   * @param seen - Is it seen or not
   * @param receiverCount - The number of receivers
   */
  public ExtendedNotificationItem(NotificationItem notificationItem, Id recipientId, NotificationItemRecipient.Type recipientType, Id groupId, boolean seen, int receiverCount)
  {
    super();

    // Only the listed properties are copied from the source item; any other state held by
    // NotificationItem keeps its default in this object.
    setId(notificationItem.getId());
    setCourseContentId(notificationItem.getCourseContentId());
    setCourseId(notificationItem.getCourseId());
    setDataPending(notificationItem.getDataPending());
    setDateAdded(notificationItem.getDateAdded());
    setDueDate(notificationItem.getDueDate());
    setEndDate(notificationItem.getEndDate());
    setEventType(notificationItem.getEventType());
    setOwnerUserId(notificationItem.getOwnerUserId());
    setParentId(notificationItem.getParentId());
    setSourceId(notificationItem.getSourceId());
    setSourceType(notificationItem.getSourceType());
    setStartDate(notificationItem.getStartDate());
    setTitle(notificationItem.getTitle());
    setType(notificationItem.getType());
    setOverrideSettings(notificationItem.getOverrideSettings());

    // Recipient fields are set after the base copy, so they are never overwritten by it.
    setRecipientId(recipientId);
    setGroupId(groupId);
    setRecipientType(recipientType);
    setSeen(seen);
    setReceiverCount(receiverCount);
  }

  /**
   * @return the recipientType
   */
  public NotificationItemRecipient.Type getRecipientType()
  {
    return _recipientType;
  }

  /**
   * @return the recipientId
   */
  public Id getRecipientId()
  {
    return _recipientId;
  }

  /**
   * @return the groupId
   */
  public Id getGroupId()
  {
    return _groupId;
  }

  /**
   * @param recipientType the recipientType to set
   */
  public void setRecipientType(NotificationItemRecipient.Type recipientType)
  {
    _recipientType = recipientType;
  }

  /**
   * @param recipientId the recipientId to set
   */
  public void setRecipientId(Id recipientId)
  {
    _recipientId = recipientId;
  }

  /**
   * @param groupId the groupId to set
   */
  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  /**
   * @return the receiverCount
   */
  public int getReceiverCount()
  {
    return _receiverCount;
  }

  /**
   * @param receiverCount the receiverCount to set
   */
  public void setReceiverCount(int receiverCount)
  {
    _receiverCount = receiverCount;
  }

  /**
   * @return the seen
   */
  public boolean isSeen()
  {
    return _seen;
  }

  /**
   * @param seen the seen to set
   */
  public void setSeen(boolean seen)
  {
    _seen = seen;
  }

  /**
   * {@inheritDoc}
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    // Builds on the base hash so equal objects keep equal hashes, because equals also requires the
    // base fields to match.
    int result = super.hashCode();
    result = prime * result + ((_groupId == null) ? 0 : _groupId.hashCode());
    result = prime * result + _receiverCount;
    result = prime * result + ((_recipientId == null) ? 0 : _recipientId.hashCode());
    result = prime * result + ((_recipientType == null) ? 0 : _recipientType.hashCode());
    // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
    result = prime * result + (_seen ? 1231 : 1237);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object o)
  {
    // The base comparison runs first; when it fails, none of the recipient fields are compared.
    boolean isEqual = super.equals(o);

    if (isEqual)
    {
      // A plain NotificationItem is never equal to an extended one, even when every base field
      // matches.
      if (o instanceof ExtendedNotificationItem)
      {
        ExtendedNotificationItem notificationItem = (ExtendedNotificationItem)o;
        // ObjectUtils.equals treats two nulls as equal, so items whose recipient id, group id or
        // type are all unset still compare equal.
        isEqual = ObjectUtils.equals(_recipientId, notificationItem._recipientId);
        isEqual &= ObjectUtils.equals(_groupId, notificationItem._groupId);
        isEqual &= ObjectUtils.equals(_recipientType, notificationItem._recipientType);
        isEqual &= _receiverCount == notificationItem._receiverCount;
        isEqual &= _seen == notificationItem._seen;
      }
      else
      {
        isEqual = false;
      }
    }

    return isEqual;
  }
}
