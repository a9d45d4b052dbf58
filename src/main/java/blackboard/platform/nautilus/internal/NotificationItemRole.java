/*
 * A stored row of table eud_item_role that ties a notification item to an entitlement uid, tagged
 * with a NotificationItemRecipient.Type. The three values are mapped through field annotations.
 * The class has no setters, so they are filled only by the three-argument constructor or by the
 * field mapping.
 */
package blackboard.platform.nautilus.internal;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * An entitlement that makes course members senders or receivers of a notification item.
 */
@Table( "eud_item_role" )
public class NotificationItemRole extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( NotificationItemRole.class );

  /**
   * Stored in column eud_item_pk1 and refers to the NotificationItem row.
   */
  @Column( value = "eud_item_pk1", def = "eudItemId" )
  @RefersTo( NotificationItem.class )
  private Id _notificationItemId;

  /**
   * The recipient type is stored in column type. Its values come from
   * NotificationItemRecipient.Type.
   */
  @Column( value = "type", def = "type" )
  private NotificationItemRecipient.Type _type;

  /**
   * Holds the entitlement's uid as a string, stored in column entitlement_entitlement_uid. Unlike
   * the item id, it is not declared as a reference to another row.
   */
  @Column( value = "entitlement_entitlement_uid", def = "entitlement" )
  private String _entitlement;

  /**
   * Leaves all three fields null.
   */
  public NotificationItemRole()
  {
  }

  public NotificationItemRole( Id notificationItemId, NotificationItemRecipient.Type type, String entitlement )
  {
    _notificationItemId = notificationItemId;
    _type = type;
    _entitlement = entitlement;
  }

  public Id getNotificationItemId()
  {
    return _notificationItemId;
  }

  public NotificationItemRecipient.Type getType()
  {
    return _type;
  }

  public String getEntitlement()
  {
    return _entitlement;
  }
}
