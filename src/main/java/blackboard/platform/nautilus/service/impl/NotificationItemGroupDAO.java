/*
 * Loads NotificationItemGroup rows in two ways. The first collects every group of one notification
 * through a criteria query. The second collects, for a course member, the item groups of the
 * groups that member is enrolled in, through a named external query with an optional filter on the
 * important flag. Both use the DAO support's loadList, and the object mapping comes from the
 * annotations on NotificationItemGroup.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.nautilus.internal.NotificationItemGroup;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.List;

/**
 * DAO class for Notification item group.
 */
public class NotificationItemGroupDAO extends SimpleDAO<NotificationItemGroup> {

  public NotificationItemGroupDAO() {
    super(NotificationItemGroup.class, "EudItemGroup");
  }

  /**
   * Load Notification item group by notification Id
   * 
   * @param notificationId
   * @return the notification item groups
   */
  public List<NotificationItemGroup> loadByNotificationId(final Id notificationId) {

    // Build query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "g");
    // The builder alias "g" must match the alias given to the query, or the criterion refers to no
    // table.
    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder("g");
    criteria.add(builder.equal("eudItemId", notificationId));
    return getDAOSupport().loadList(query);
  }

  public List<NotificationItemGroup> loadItemGroupsForGroupsEnrolledByUser(final Id courseId, final Id courseUserId, final Boolean important) {
    // The SQL is looked up by this resource name and bound to the annotation map from getMap, so
    // the result columns map onto NotificationItemGroup.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus/load.notification.item.groups_for_groups_enrolled_by_user", getMap());

    query.setValue("courseId", courseId);
    query.setValue("courseUserId", courseUserId);

    // A null important leaves the filter off. TRUE or FALSE switches the filterByImportantInd
    // variable on and binds isImportant to the value from DbUtil.booleanToYN, wrapped as a string.
    if (important != null) {
      query.setVariable("filterByImportantInd", true);
      StringWrapper wrapper = new StringWrapper(DbUtil.booleanToYN(important), false);
      query.setValue("isImportant", wrapper);
    } else {
      query.setVariable("filterByImportantInd", false);
    }

    List<NotificationItemGroup> itemGroups = getDAOSupport().loadList(query);
    return itemGroups;
  }

  /**
   * Returns the DbObjectMap for this DAO and datatype.
   * 
   * @return The DbObjectMap.
   */
  public DbObjectMap getMap() {
    // Builds the mapping from the annotations on NotificationItemGroup; the external query above
    // depends on it.
    return AnnotationMappingFactory.getMap(NotificationItemGroup.class);
  }
}
