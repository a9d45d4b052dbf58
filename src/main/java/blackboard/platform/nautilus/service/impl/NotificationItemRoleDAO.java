package blackboard.platform.nautilus.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Type;
import blackboard.platform.nautilus.internal.NotificationItemRole;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.Entitlement;
import blackboard.util.StringUtil;

import java.util.List;
import java.util.Set;

/**
 * DAO class for Notification item role.
 */
public class NotificationItemRoleDAO extends SimpleDAO<NotificationItemRole> {

  /**
   * Create a DAO for NotificationItemRole objects.
   */
  public NotificationItemRoleDAO() {
    super(NotificationItemRole.class, "EudItemRole");
  }

  /**
   * Inserts a notification item role for each of the given entitlements.
   * 
   * @param notificationItemId
   * @param entitlements
   *          entitlements to construct NotificationItemRole objects against
   * @param type
   */
  public void insertByNotificationItemIdAndEntitlements(final Id notificationItemId, final Set<String> entitlements, Type type) {

    // Each role is persisted on its own, so an empty set inserts nothing. A failure part way
    // through leaves the earlier roles stored.
    for (String entitlement : entitlements) {

      NotificationItemRole itemRole = new NotificationItemRole(notificationItemId, type, entitlement);

      persist(itemRole);
    }

  }

  /**
   * Insert a notification item role for the given notification id and 
   * the given entitlement.
   * 
   * @param notificationItemId
   * @param entitlement
   * @param type
   */
  public void insertByNotificationItemIdAndEntitlement(final Id notificationItemId, final Entitlement entitlement, Type type) {

    NotificationItemRole itemRole = new NotificationItemRole(notificationItemId, type, entitlement.getEntitlementUid());

    persist(itemRole);

  }

  /**
   * Load Notification item roles by notification Id and recipient type
   * 
   * @param notificationId
   * @param recipientType
   * @return the notification item roles
   */
  public List<NotificationItemRole> loadByNotificationAndRecipientType(Id notificationId, Type recipientType) {
    // Build query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "i");
    Criteria criteria = query.getCriteria();
    // Both conditions are added to the same criteria, so a role must match the type and the item
    // id.
    criteria.add(criteria.equal("type", recipientType));
    criteria.add(criteria.equal("eudItemId", notificationId));
    return getDAOSupport().loadList(query);
  }

  /**
   * Load Notification item roles by notification Id
   * 
   * @param notificationId
   * @return the notification item roles
   */
  public List<NotificationItemRole> loadByNotificationId(Id notificationId) {
    // Build query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "i");
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.equal("eudItemId", notificationId));
    return getDAOSupport().loadList(query);
  }

  /**
   * Delete existing item role records for the given notification item.
   * 
   * This deletion is by item ID and type
   * 
   * @param notificationItemId
   * @param type the recipient type of the roles to delete
   */
  public void deleteByNotificationItemIdAndType(Id notificationItemId, Type type) {

    // Build query
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());

    // If the id is invalid, the item filter is left out. If the type key is also empty, the delete
    // carries no conditions at all.
    if (Id.isValid(notificationItemId)) {
      query.addWhere("eudItemId", notificationItemId);
    }

    // type must not be null, since getTypeKey is called on it.
    if (StringUtil.notEmpty(type.getTypeKey())) {
      query.addWhere("type", type);
    }

    getDAOSupport().delete(query);
  }

}
