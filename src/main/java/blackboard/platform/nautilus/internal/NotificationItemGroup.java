/*
 * A stored row of table eud_item_group that links one course group to one notification item,
 * mapped through field annotations. Both ids are foreign keys, declared with @RefersTo. The class
 * has no setters, so the ids come only from the two-argument constructor or from the field
 * mapping.
 */
package blackboard.platform.nautilus.internal;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Ties a notification item to a course group, so that only the group's members see it.
 */
@Table( "eud_item_group" )
public class NotificationItemGroup extends AbstractIdentifiable
{
  /**
   * The DataType that identifies this class for persistence.
   */
  public static final DataType DATA_TYPE = new DataType( NotificationItemGroup.class );

  /**
   * Stored in column groups_pk1 under the definition name groupId, and refers to a Group row.
   */
  @Column( value = "groups_pk1", def = "groupId" )
  @RefersTo( Group.class )
  private Id _groupId;

  /**
   * Stored in column eud_item_pk1 under the definition name eudItemId, and refers to a
   * NotificationItem row.
   */
  @Column( value = "eud_item_pk1", def = "eudItemId" )
  @RefersTo( NotificationItem.class )
  private Id _notificationItemId;

  /**
   * Leaves both ids null.
   */
  public NotificationItemGroup()
  {
  }

  public NotificationItemGroup( Id groupId, Id notificationItemId )
  {
    _groupId = groupId;
    _notificationItemId = notificationItemId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public Id getNotificationItemId()
  {
    return _notificationItemId;
  }
}
