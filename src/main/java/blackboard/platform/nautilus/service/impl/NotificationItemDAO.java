package blackboard.platform.nautilus.service.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.Queries;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemGroup;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.util.StringUtil;
import blackboard.util.semaphore.FlowControl;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class NotificationItemDAO extends SimpleDAO<NotificationItem> {

    /**
     * Items still pending data after this many minutes are returned by
     * loadItemsWithExpiredPendingData.
     */
    public static final int DATE_PENDING_EXPIRATION_TIME = 15; // minutes

    /**
     * Mapping of the notification item recipient.
     */
    static final DbObjectMap RECIPIENT_MAPPING = AnnotationMappingFactory.getMap(NotificationItemRecipient.class);

    /**
     * Mapping of the course content.
     */
    static final DbObjectMap CONTENT_MAPPING = ContentDbMap.BASE_MAP;

    private static final String EUD_ITEM_RECIPIENT_ALIAS = "r";

    private static final String EUD_ITEM_GROUP_ALIAS = "G";

    private static final String EUD_ITEM_ALIAS = "n";

    /**
     * Default constructor that defines the DAO based on the notification item data type
     */
    public NotificationItemDAO() {
        super(NotificationItem.class, "EudItem");
    }

    /**
     * This will call a stored procedure to clean up stale notification data.
     */
    public void deleteStaleNotificationRecipients() {
        SimpleProcedureQuery q = new SimpleProcedureQuery("eud_stale_data_rm");
        getDAOSupport().execute(q);
    }

    /**
     * Performs housekeeping on the database related to due notifications.
     */
    public void performDueNotificationHousekeeping() {
        SimpleProcedureQuery q = new SimpleProcedureQuery("eud_due_notif_housekeeping");
        // The procedure receives the event type names as parameters, so they must match the values
        // stored in eventType.
        q.addInputParameter(new StringMapping("", "v_overdue_event_type", Mapping.Use.INPUT, Mapping.Use.NONE, false), "OVERDUE");
        q.addInputParameter(new StringMapping("", "v_due_event_type", Mapping.Use.INPUT, Mapping.Use.NONE, false), "DUE");
        getDAOSupport().execute(q);
    }

    /**
     * Load the notification items for a recipient by the recipient's status
     * 
     * @param status
     *            The type of {@link NotificationItemRecipient.Status status}
     * @return A list of notification items
     */
    public List<NotificationItem> loadByRecipientStatus(NotificationItemRecipient.Status status) {
        SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);
        // Only notification item columns are unmarshalled from the join; the recipient table
        // serves only as a filter.
        q.setSingleObject(true);
        SimpleJoinQuery.Join j = q.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(NotificationItemRecipient.class), EUD_ITEM_RECIPIENT_ALIAS, "eudItemId", "id", false);
        Criteria joinCriteria = j.getCriteria();
        CriterionBuilder m = joinCriteria.createBuilder(EUD_ITEM_RECIPIENT_ALIAS);
        joinCriteria.add(m.equal("status", status));

        return getDAOSupport().loadList(q);
    }

    /**
     * Load the notification item object using the {@link NotificationItemRecipient recipient id}
     * 
     * @param recipientId
     *            The {@link NotificationItemRecipient recipient}'s id
     * @return The {@link NotificationItem notification item} object if found
     * @throws KeyNotFoundException
     *             If the id is not found
     */
    public NotificationItem loadByRecipientId(Id recipientId) throws KeyNotFoundException {
        SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);
        query.setSingleObject(true);
        SimpleJoinQuery.Join j = query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(NotificationItemRecipient.class), EUD_ITEM_RECIPIENT_ALIAS, "eudItemId", "id", false);
        Criteria joinCriteria = j.getCriteria();
        CriterionBuilder m = joinCriteria.createBuilder(EUD_ITEM_RECIPIENT_ALIAS);
        joinCriteria.add(m.equal("id", recipientId));

        return getDAOSupport().load(query);
    }

    /**
     * Load the notification items that belong to the given group
     * 
     * @param groupId
     *            the group id
     * @return A list of {@link NotificationItem notification items}
     * 
     */
    public List<NotificationItem> loadByGroupId(Id groupId) {
        SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);

        SimpleJoinQuery.Join j = query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(NotificationItemGroup.class), EUD_ITEM_GROUP_ALIAS, "eudItemId", "id", false);

        Criteria joinCriteria = j.getCriteria();
        CriterionBuilder m = joinCriteria.createBuilder(EUD_ITEM_GROUP_ALIAS);
        joinCriteria.add(m.equal("groupId", groupId));
        query.setSingleObject(true);

        return getDAOSupport().loadList(query);
    }

    /**
     * Load the notification item object using the {@link SourceId source id}. DUE and OVERDUE
     * event types match each other.
     * 
     * @param sourceId
     *            The {@link SourceId sourceId} including the event type
     * @return The {@link NotificationItem notification item} object if found
     * @throws KeyNotFoundException
     *             if not found
     */
    public NotificationItem loadBySourceId(SourceId sourceId) throws KeyNotFoundException {
        return loadBySourceId(sourceId, false);
    }

    /**
     * Load the notification item object using the {@link SourceId source id}. If exact is false and the
     * event type of the source id is DUE or OVERDUE, an item with either of these two event types matches.
     * Otherwise the event type has to match exactly.
     * 
     * @param sourceId
     *            The {@link SourceId sourceId} including the event type
     * @param exact
     *            whether the event type has to match exactly
     * @return The {@link NotificationItem notification item} object if found
     * @throws KeyNotFoundException
     *             if not found
     */
    public NotificationItem loadBySourceId(SourceId sourceId, boolean exact) throws KeyNotFoundException {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);
        Criteria criteria = query.getCriteria();
        // An empty parent id must match a null parent_id column, since an equality test never
        // matches NULL.
        if (StringUtil.notEmpty(sourceId.getParentIdString()))
            criteria.add(criteria.equal("parentId", sourceId.getParentIdString()));
        else
            criteria.add(criteria.isNull("parentId"));
        criteria.add(criteria.equal("sourceId", sourceId.getSourceIdString()));
        criteria.add(criteria.equal("sourceType", sourceId.getSourceType()));
        // Unless exact matching is asked for, DUE and OVERDUE are treated as one event type, so
        // looking up an item by either finds the other.
        if (exact || !sourceId.getEventType().equals("DUE") && !sourceId.getEventType().equals("OVERDUE"))
            criteria.add(criteria.equal("eventType", sourceId.getEventType()));
        else
            criteria.add(criteria.or(criteria.equal("eventType", "DUE"), criteria.equal("eventType", "OVERDUE")));
        return getDAOSupport().load(query);
    }

    /**
     * Load a list of notification items that belong in a course
     * 
     * @param courseId
     *            The id of the course
     * @return A list of {@link NotificationItem notification items}
     */
    public List<NotificationItem> loadByCourse(Id courseId) {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);
        query.addWhere("courseId", courseId);
        return getDAOSupport().loadList(query);
    }

    public List<NotificationItem> loadByCourseAndImportantInd(Id courseId, boolean important) {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);
        query.addWhere("courseId", courseId);
        query.addWhere("important_ind", important);
        return getDAOSupport().loadList(query);
    }

    /**
     * Remove a notification by the source product.
     * 
     * @param source
     *            The source id that includes both parent and the actual source id, plus sourceType
     * @param allEventTypes
     *            deletes the notifications regardless of their event type
     */
    public void removeBySource(SourceId source, boolean allEventTypes) {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        query.addWhere("sourceId", source.getSourceIdString());
        query.addWhere("sourceType", source.getSourceType());
        // With allEventTypes set, every event type for this source is deleted. The parent id is
        // never part of the filter.
        if (!allEventTypes)
            query.addWhere("eventType", source.getEventType());

        getDAOSupport().delete(query);
    }

    /**
     * Remove a notification by the source pk1 and sourceType.
     * 
     * @param sourceId
     *            The source pk1
     * @param sourceType
     *            The source type
     */
    public void removeBySourcePk1AndSourceType(String sourceId, String sourceType) {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        query.addWhere("sourceId", sourceId);
        query.addWhere("sourceType", sourceType);
        getDAOSupport().delete(query);
    }

    /**
     * Remove a notification by the source pk1, sourceType, and the owner's id.
     * 
     * @param sourceId
     *            The source pk1
     * @param sourceType
     *            The source type
     * @param ownerId
     *            The owner user's Id
     */
    public void removeBySourcePk1AndSourceTypeAndOwnerId(String sourceId, String sourceType, Id ownerId) {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        query.addWhere("sourceId", sourceId);
        query.addWhere("sourceType", sourceType);
        query.addWhere("ownerUserId", ownerId);
        getDAOSupport().delete(query);
    }

    /**
     * Remove a notification by the parent id and source type.
     * 
     * @param parentId
     *            The parent id; not used as a filter if empty
     * @param sourceType
     *            The source type
     */
    public void removeByParentAndSourceType(String parentId, String sourceType) {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        // An empty parent id drops the filter, so every item of the source type is deleted.
        if (StringUtil.notEmpty(parentId))
            query.addWhere("parentId", parentId);
        query.addWhere("sourceType", sourceType);
        getDAOSupport().delete(query);
    }

    /**
     * Remove a notification using the parent and source primary key 1 values.
     * @param parentId
     * @param sourceId
     */
    public void removeByParentPk1AndSourcePk1(String parentId, String sourceId) {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        query.addWhere("parentId", parentId);
        query.addWhere("sourceId", sourceId);
        getDAOSupport().delete(query);
    }

    /**
     * Remove a list of notification by the parent ids and sourceType. This is a bulk delete
     * operations that will without any additional check delete all the notifications based on
     * parentIds and sourceType, so make sure that the caller will pass in the correct parentIds
     * 
     * @param parentIdSet
     *            parent ids
     * @param sourceType
     *            The source type
     */
    public void removeByParentIdSetAndSourceType(Set<Id> parentIdSet, String sourceType) throws PersistenceRuntimeException {
        // A null or empty set, or a missing source type, makes this a no-op instead of an
        // exception from the query constructor.
        if (parentIdSet != null && parentIdSet.size() > 0 && StringUtil.notEmpty(sourceType)) {
            DeleteByParentIdsAndSourceType query = new DeleteByParentIdsAndSourceType(parentIdSet, sourceType);
            getDAOSupport().execute(query);
        }
    }

    /**
     * Remove a list of notification by the source ids and sourceType. This is a bulk delete
     * operations that will without any additional check delete all the notifications based on
     * sourceIds and sourceType, so make sure that the caller will pass in the correct sourceIds
     * 
     * @param sourcePk1Set
     *            source ids
     * @param sourceType
     *            The source type
     */
    public void removeBySourcePk1SetAndSourceType(Set<Id> sourcePk1Set, String sourceType) throws PersistenceRuntimeException {
        // A null or empty set, or a missing source type, makes this a no-op instead of an
        // exception.
        if (sourcePk1Set != null && sourcePk1Set.size() > 0 && StringUtil.notEmpty(sourceType)) {
            DeleteBySourcePk1sAndSourceType query = new DeleteBySourcePk1sAndSourceType(sourcePk1Set, sourceType);
            getDAOSupport().execute(query);
        }
    }

    /**
     * Remove a notification by the parent id, source type and event type.
     * 
     * @param parentId
     *            The parent id; not used as a filter if empty
     * @param sourceType
     *            The source type
     * @param eventType
     *            The eventtype
     */
    public void removeByParentAndSourceTypeAndEventType(String parentId, String sourceType, String eventType) {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        // An empty parent id drops the filter, so every item of this source type and event type is
        // deleted.
        if (StringUtil.notEmpty(parentId))
            query.addWhere("parentId", parentId);
        query.addWhere("sourceType", sourceType);
        query.addWhere("eventType", eventType);
        getDAOSupport().delete(query);
    }

    /**
     * Load the Notification Items which are pending the delivery of additional data. These are the items which we are waiting for
     * the source product to respond from an asynchronous call with more display information
     * 
     * @param isDataPending
     *            boolean indicating whether we wish to return notifications with data pending yet or not
     * @return A list of {@link NotificationItem}s
     * @throws PersistenceRuntimeException
     *             if there is an error loading the items
     */
    public List<NotificationItem> loadByDataPendingInd(boolean isDataPending) throws PersistenceRuntimeException {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);
        q.addWhere("data_pending_ind", isDataPending);
        return getDAOSupport().loadList(q);
    }

    public List<NotificationItem> loadByIdListAndImportantInd(Id[] notificationIds, boolean important) throws PersistenceRuntimeException {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);
        Criteria criteria = q.getCriteria();
        CriterionBuilder b = criteria.createBuilder(EUD_ITEM_ALIAS);
        // An empty id array gives an empty IN list; what that produces depends on the criteria
        // builder.
        criteria.add(b.in("id", (Object[]) notificationIds));
        criteria.add(b.equal("important_ind", Boolean.valueOf(important)));
        return getDAOSupport().loadList(q);
    }

    public List<NotificationItem> loadByIdListAndImportantIndByUser(Id[] notificationIds, boolean important, Id userId) throws PersistenceRuntimeException {
        SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);
        q.setSingleObject(true);
        q.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(NotificationItemRecipient.class), EUD_ITEM_RECIPIENT_ALIAS, "eudItemId", "id", false);
        Criteria joinCriteria = q.getCriteria();
        joinCriteria.add(joinCriteria.createBuilder(EUD_ITEM_ALIAS).in("id", (Object[]) notificationIds));
        joinCriteria.add(joinCriteria.createBuilder(EUD_ITEM_RECIPIENT_ALIAS).equal("userId", userId));
        joinCriteria.add(joinCriteria.createBuilder(EUD_ITEM_ALIAS).equal("important_ind", Boolean.valueOf(important)));
        return getDAOSupport().loadList(q);
    }

    /**
     * Update the Notification Items' data pending ind for the notification with the given Id.
     * 
     * @param eudItemId
     *            the notification item's id
     * @param isDataPending
     *            True if data is pending or false if data is not pending.
     * @throws PersistenceRuntimeException
     *             if there is an error updating the item
     */
    public void updateDataPendingIndByNotificationId(Id eudItemId, boolean isDataPending) throws PersistenceRuntimeException {
        GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());
        query.set("data_pending_ind", isDataPending);
        Criteria crit = query.getCriteria();
        crit.add(crit.equal("id", eudItemId));
        getDAOSupport().execute(query);
    }

    /**
     * Sync the titles by the contentId
     * 
     * @param title
     * @param contentId
     * @throws PersistenceRuntimeException
     */
    public void updateTitleByContentId(String title, Id contentId) throws PersistenceRuntimeException {
        // An empty title or an unset content id makes this a no-op, so titles are never blanked.
        if (!StringUtil.notEmpty(title) || contentId == null || !contentId.getIsSet())
            return;
        GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());
        query.set("title", title);
        Criteria crit = query.getCriteria();
        crit.add(crit.equal("courseContentId", contentId));
        getDAOSupport().execute(query);
    }

    /**
     * Sync the CourseContentId and sourceType by the old contentId
     * 
     * @param oldCourseContentId
     * @param newCourseContentId
     * @param newSourceType
     * @param newEventUrl
     * @param newTitle
     * @throws PersistenceRuntimeException
     */
    public void updateCourseContentIdAndSourceType(Id oldCourseContentId, Id newCourseContentId, String newSourceType, String newEventUrl, String newTitle) throws PersistenceRuntimeException {

        // An unset old id would match nothing meaningful, so nothing is updated. An empty title or
        // source type keeps the stored value.
        if (oldCourseContentId == null || !oldCourseContentId.getIsSet())
            return;

        GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());

        // The new content id and event URL are written even when they are null.
        query.set("courseContentId", newCourseContentId);
        query.set("eventUrl", newEventUrl);

        if (StringUtil.notEmpty(newTitle))
            query.set("title", newTitle);

        if (StringUtil.notEmpty(newSourceType))
            query.set("sourceType", newSourceType);

        Criteria crit = query.getCriteria();
        crit.add(crit.equal("courseContentId", oldCourseContentId));

        getDAOSupport().execute(query);
    }

    /**
     * Load the list of notifications with expired data pending.
     * 
     * @return A list of {@link NotificationItem}'s
     */
    public List<NotificationItem> loadItemsWithExpiredPendingData() {
        LoadItemsWithExpiredDataPendingQuery query = new LoadItemsWithExpiredDataPendingQuery();
        return getDAOSupport().loadList(query);
    }

    private static class LoadItemsWithExpiredDataPendingQuery extends SelectQuery {
        protected Statement prepareStatement(Connection con) throws SQLException {
            PreparedStatement statement = con.prepareStatement(getSql());
            // Fills the single placeholder that timestampOlderThanNMinutes produces with the
            // expiry in minutes.
            statement.setInt(1, NotificationItemDAO.DATE_PENDING_EXPIRATION_TIME);
            return statement;
        }

        private String getSql() {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT pk1, crsmain_pk1, parent_id, source_id, source_type, event_type, owner_pk1");
            sql.append(" FROM eud_item WHERE ");
            DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
            // The timestamp comparison is database-specific, so it comes from the current database
            // type's functions and not from fixed SQL.
            sql.append(functions.timestampOlderThanNMinutes("dtcreated"));
            sql.append(" AND (data_pending_ind = 'Y')");
            return sql.toString();
        }

        protected void processRow(ResultSet rst) throws SQLException, PersistenceException {
            // Retrieve data from the result set
            Id pk1 = Id.generateId(NotificationItem.DATA_TYPE, rst.getLong("pk1"));
            Id courseId = Id.generateId(Course.DATA_TYPE, rst.getLong("crsmain_pk1"));
            String parentId = rst.getString("parent_id");
            String sourceId = rst.getString("source_id");
            String sourceType = rst.getString("source_type");
            String eventType = rst.getString("event_type");
            Id ownerUserId = Id.generateId(User.DATA_TYPE, rst.getLong("owner_pk1"));

            // Create the notification item. Add data to it from the result set
            NotificationItem item = new NotificationItem();
            item.setId(pk1);
            item.setCourseId(courseId);
            item.setParentId(parentId);
            item.setSourceId(sourceId);
            item.setSourceType(sourceType);
            item.setEventType(eventType);
            item.setOwnerUserId(ownerUserId);

            // Add the item to the results and continue
            addResult(item);
        }
    }

    /**
     * Queries for the specified course, and if the important
     * ind is passed in, filters on it as well.
     * 
     * Only returns attributes required for ItemWrapper
     * 
     * @param courseId
     * @param important
     * @return List of NotificationItems
     */
    public List<NotificationItem> loadLightWeightNonGroupItems(Id courseId, Boolean important) {
        LoadLightWeightNonGroupItemsQuery query = new LoadLightWeightNonGroupItemsQuery(courseId, important);
        return getDAOSupport().loadList(query);
    }

    /**
     * Only takes the pk1, default_receiver_status and default_sender_status of items that are not in a group
     * 
     */
    private static class LoadLightWeightNonGroupItemsQuery extends SelectQuery {

        /**
         * The course id we want to load items for.
         */
        Id _courseId = Id.UNSET_ID;

        /**
         * The important ind that we are filtering on.
         * 
         * null if we are not filtering on this
         */
        Boolean _important = null;

        /**
         * Constructor for LoadLightWeightNonGroupItemsQuery.
         * 
         * @param courseId
         * @param importantInd
         */
        public LoadLightWeightNonGroupItemsQuery(Id courseId, Boolean importantInd) {
            _courseId = courseId;
            _important = importantInd;
        }

        /**
         * @see blackboard.persist.impl.Query#prepareStatement(Connection)
         */
        protected Statement prepareStatement(Connection con) throws SQLException {
            PreparedStatement statement = con.prepareStatement(getSql());

            Bb5Util.setId(statement, 1, _courseId);
            // Placeholder 2 exists only when an important flag is given, which matches the
            // optional clause in getSql.
            if (_important != null) {
                statement.setString(2, _important.booleanValue() ? "Y" : "N");
            }

            return statement;
        }

        /**
         * @return the SQL
         */
        private String getSql() {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT pk1, default_receiver_status, default_sender_status ");
            sql.append("FROM eud_item ");
            sql.append("WHERE eud_item.crsmain_pk1 = ? ");

            if (_important != null) {
                sql.append("AND important_ind = ? ");
            }

            // Items listed in eud_item_group are left out, so only ungrouped items are returned.
            sql.append("AND pk1 NOT IN (select eud_item_pk1 from eud_item_group) ");
            return sql.toString();
        }

        /**
         * @see blackboard.persist.impl.SelectQuery#processRow(ResultSet)
         */
        @Override
        protected void processRow(ResultSet rst) throws SQLException, PersistenceException {
            // Create the notification item
            NotificationItem item = new NotificationItem();
            // Retrieve data from the result set
            Id pk1 = Id.generateId(NotificationItem.DATA_TYPE, rst.getLong("pk1"));
            String receiverStatusStr = rst.getString("default_receiver_status");
            // Each status string is turned into a Status by key; what an unknown or null key gives
            // depends on getStatusByKey.
            NotificationItemRecipient.Status receiverStatus = NotificationItemRecipient.Status.getStatusByKey(receiverStatusStr);
            String senderStatusStr = rst.getString("default_sender_status");
            NotificationItemRecipient.Status senderStatus = NotificationItemRecipient.Status.getStatusByKey(senderStatusStr);
            // set result
            item.setId(pk1);
            item.setDefaultReceiverStatus(receiverStatus);
            item.setDefaultSenderStatus(senderStatus);

            // Add the item to the results and continue
            addResult(item);
        }
    }

    /**
     * Load the ids of the notification items that belong to the given group
     * 
     * @param groupId
     * @param important
     * @return list of ids
     */
    public List<Id> loadIdsByGroupId(Id groupId, Boolean important) {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ei.pk1 ");
        sql.append("FROM eud_item ei, eud_item_group eig ");
        sql.append("WHERE ei.pk1 = eig.eud_item_pk1 ");
        sql.append("AND eig.groups_pk1 = ? ");
        // The optional clause and its bind at index 2 must stay in step with the check below.
        if (important != null) {
            sql.append("AND ei.important_ind = ? ");
        }

        JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());

        query.setId(1, groupId);
        if (important != null) {
            query.setYesNo(2, important);
        }

        return query.getAllIds(NotificationItem.DATA_TYPE);
    }

    /**
     * Load Source IDs of All 1st Level Notifications by CourseId. Returns a map of maps: sourceType -> {sourceIdStr ->
     * SourceId, ...}.
     * 
     * @param courseId
     * @return the map, or null if there are no results
     */
    public Map<String, Map<String, SourceId>> loadSourceIdsForFirstLevelNotificationsByCourseId(Id courseId) {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus/load.source.ids.of.first.level.notifications.by.courseid");

        query.setResultHandler(new SourceIdQueryResultHandler());

        query.setValue("courseId", courseId);

        try {
            query.run();
        } catch (Exception e) {
            // A missing key means no rows; it falls through and null is returned instead of an
            // error.
            if (!(e instanceof KeyNotFoundException)) {
                throw new PersistenceRuntimeException(e);
            }
        }

        // The handler always yields a single map, which is empty when nothing matched.
        List results = query.getResults();

        // Return the source id map
        if (results != null && !results.isEmpty()) {
            return (Map<String, Map<String, SourceId>>) results.get(0);
        }
        return null;
    }

    /**
     * This result handler builds the SourceId from a query
     * 
     */
    private static class SourceIdQueryResultHandler implements ResultHandler {

        public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {

            List<Object> results = new ArrayList<Object>();

            // first level map is sourceType -> second level map
            // second level map is sourceIdStr -> SourceId
            Map<String, Map<String, SourceId>> sourceTypeToSourceIdMap = new HashMap<String, Map<String, SourceId>>();

            // Handle result set
            while (rst.next()) {
                String parentIdStr = rst.getString("parent_id");
                String sourceIdStr = rst.getString("source_id");
                String sourceType = rst.getString("source_type");
                String eventType = rst.getString("event_type");
                Id courseContentId = Id.generateId(Content.DATA_TYPE, rst.getLong("crs_contents_pk1"));
                SourceId currentSourceId = new SourceId(parentIdStr, sourceIdStr, sourceType, eventType);
                currentSourceId.setContentId(courseContentId);
                Map<String, SourceId> sourceIdStrToSourceId = sourceTypeToSourceIdMap.get(sourceType);
                if (sourceIdStrToSourceId == null) {
                    sourceIdStrToSourceId = new HashMap<String, SourceId>();
                    sourceTypeToSourceIdMap.put(sourceType, sourceIdStrToSourceId);
                }
                // Within a source type a later row with the same source id replaces the earlier
                // one.
                sourceIdStrToSourceId.put(sourceIdStr, currentSourceId);
            }

            // Set the result
            results.add(sourceTypeToSourceIdMap);

            // Return the result
            return results;
        }

    }

    /**
     * Builds sourceType -> "('e1','e2',...)" for the external queries' sourceEventsMap variable. A
     * null or empty list gives an empty map.
     */
    private Map<String, String> parseNautilusEventTypes(List<NautilusEventType> viewSourceEvents) {
        Map<String, String> viewSourceEventsMap = new HashMap<String, String>();

        if (viewSourceEvents == null || viewSourceEvents.size() == 0)
            return viewSourceEventsMap;

        String sourceType = "", eventType = "";

        for (NautilusEventType viewSourceEvent : viewSourceEvents) {
            sourceType = viewSourceEvent.getSourceType();
            eventType = viewSourceEvent.getEventType();

            String tempEventTypes = null;
            // The first event type for a source type starts a new parenthesised list; later ones
            // extend it.
            if ((tempEventTypes = viewSourceEventsMap.get(viewSourceEvent.getSourceType())) == null) {
                viewSourceEventsMap.put(sourceType, "('" + eventType + "')");
            } else {
                // Reopens the stored "('A')" before its ")" and appends the next type; for types A
                // then B the value becomes "('A','B')". The text is used as a SQL list by the
                // external query, so event types are placed in it unescaped.
                viewSourceEventsMap.put(sourceType, tempEventTypes.substring(0, tempEventTypes.indexOf(")")) + ",'" + eventType + "')");
            }
        }

        return viewSourceEventsMap;
    }

    /**
     * Count number of available notifications given the params.
     * 
     * @param userId
     * @param courseId
     * @param sourceEvents
     * @return count
     */
    public int countAvailableNotifications(Id userId, Id courseId, List<NautilusEventType> sourceEvents) {

        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus_db_specific/count.available.notifications");

        setupAvailableNotifications(query, userId, sourceEvents);

        query.setResultHandler(new ResultHandler() {
            public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException {
                List<Object> results = new ArrayList<Object>();

                // Handle result set
                if (rst.next())
                    results.add(Integer.valueOf(rst.getInt(1)));

                // Return the result
                return results;
            }
        });

        try {
            // Same convention as the load: a null course is bound as id 0 to count across all
            // courses.
            if (courseId == null)
                courseId = Id.generateId(Course.DATA_TYPE, 0L);
            query.setValue("courseId", courseId);

            query.run();
            // If the result set holds no row the handler returns an empty list, and that result is
            // then unboxed or cast by the caller.
            return (Integer) query.getResult();
        } catch (Exception e) {
            throw new NotificationException("Error attempting to load available notificications", e);
        }
    }

    /**
     * Load all available notifications for the specified user and course. Make sure to also specify which
     * {@link NautilusEventType}s (view source events) to return
     * 
     * @param userId
     *            the user the notification is for
     * @param courseId
     *            the course the notifications are in
     * @param sourceEvents
     * @return A list of notification items
     * @throws NotificationException
     */
    public List<ExtendedNotificationItem> loadAvailableNotifications(Id userId, Id courseId, List<NautilusEventType> sourceEvents) {
        return loadAvailableNotifications(userId, courseId, sourceEvents, 0);
    }

    /**
     * Load all available notifications for the specified user across all courses.
     * Make sure to also specify which {@link NautilusEventType}s (view source events) to return. This will
     * return the number of rows specified by numRows.
     * 
     * @param userId
     *            the user the notification is for
     * @param sourceEvents
     *            the events that are allowed to be viewed by the user
     * @param numRows
     *            the number of rows to return
     * @return A list of notification items
     * @throws NotificationException
     */
    public List<ExtendedNotificationItem> loadPagedAvailableNotifications(Id userId,
            List<NautilusEventType> sourceEvents, int numRows) {
        return loadAvailableNotifications(userId, null, sourceEvents, numRows);
    }
    
    //Flow control object for loading available notifications
    private static FlowControl NOTIFICATION_FLOW_CONTROL = new FlowControl();

    /**
     * Load available notifications for the specified user.
     * If a courseId is given, load available
     * notifications for that particular course. Otherwise,
     * load all available notifications for the user across
     * all of his/her courses.
     * Make sure to also specify which {@link NautilusEventType}s (view source events) to return.
     * 
     * @param userId
     * @param courseId
     * @param viewSourceEvents
     * @param numRecords, number of rows to return (page size). Value of 0 means return all rows.
     * @return
     */
    private List<ExtendedNotificationItem> loadAvailableNotifications(Id userId, Id courseId, List<NautilusEventType> viewSourceEvents, int numRecords) {

        ExtendedNotificationRowHandler rowHandler = new ExtendedNotificationRowHandler();
        ArrayList<ExtendedNotificationItem> list = null;
        long startTime = 0L;
        try {
            // Loads are throttled by a shared flow control. acquire returns a nonzero start time
            // only once a slot is held, and that value must be passed back to release.
            startTime = NOTIFICATION_FLOW_CONTROL.acquire();
            TypedExternalSelectQuery<ExtendedNotificationItem> query = Queries.createSelect("nautilus/nautilus_db_specific/load.available.notifications");
            setupAvailableNotifications(query, userId, viewSourceEvents);
            query.setRowHandler(rowHandler);
            
            // Zero or a negative number leaves the result unbounded, which gives the "return all
            // rows" case.
            if (numRecords > 0)
                query.setMaxResults(numRecords);
            
            try {
                // With no course given, an id of 0 is bound, and the external query takes that to
                // mean all of the user's courses.
                if (courseId == null)
                    courseId = Id.generateId(Course.DATA_TYPE, 0L);
                query.setValue("courseId", courseId);

                list = Lists.newArrayList(query.getListResult());
            }
            catch (Exception e) {
                throw new NotificationException("Error attempting to load available notifications", e);
            } 
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the InterruptedException so callers up the
            // stack can still see it.
            Thread.currentThread().interrupt();
            throw new NotificationException("Error attempting to load available notifications", e);
        }      
        finally {
            // A zero start time means acquire did not succeed, so there is no slot to release;
            // releasing it would unbalance the flow control.
            if (0 != startTime)
                NOTIFICATION_FLOW_CONTROL.release(startTime);
        }
        
        return list;
    }

    /**
     * Does the basic set up of properties on the query.
     * 
     * @param query
     * @param userId
     * @param viewSourceEvents
     */
    private void setupAvailableNotifications(ExternalSelectQuery query, Id userId, List<NautilusEventType> viewSourceEvents) {
        query.addMap(getDAOSupport().getMap());
        query.addMap(RECIPIENT_MAPPING);
        query.setValue("userId", userId);
        query.setVariable("sourceEventsMap", parseNautilusEventTypes(viewSourceEvents));
    }

    /**
     * Load all available notifications for the specified user, course and group.
     * Make sure to also specify which {@link NautilusEventType}s (view source events) to return
     * 
     * @param userId
     *            the user the notification is for
     * @param courseId
     *            the course the notifications are in
     * @param groupId
     *            the group of the notifications
     * @param sourceEvents
     * @return A list of notification items
     * @throws NotificationException
     */
    public List<ExtendedNotificationItem> loadAvailableNotificationsForGroup(Id userId, Id courseId, Id groupId, List<NautilusEventType> sourceEvents) {
        ExtendedNotificationRowHandler rowHandler = new ExtendedNotificationRowHandler();

        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus_db_specific/load.available.notifications.for.group");
        query.addMap(getDAOSupport().getMap());
        query.addMap(RECIPIENT_MAPPING);
        query.setRowHandler(rowHandler);

        query.setValue("userId", userId);
        query.setValue("courseId", courseId);
        query.setValue("groupId", groupId);
        query.setVariable("sourceEventsMap", parseNautilusEventTypes(sourceEvents));

        // Execute the query
        try {
            query.run();
            List<ExtendedNotificationItem> results = query.getResults();

            return results;
        } catch (Exception e) {
            throw new NotificationException("Error attempting to load available notificications", e);
        }
    }

    /**
     * Handles notifications from the DB and processes them into extended notification items
     * 
     */
    private static class ExtendedNotificationRowHandler implements RowHandler {

        public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
            // Create a new notification item object and populate with data
            DbUnmarshaller um = ((ExternalSelectQuery) query).getUnmarshaller();
            NotificationItem item = (NotificationItem) um.unmarshall();            
            
            // The recipient columns come from the same joined row through RECIPIENT_MAPPING, so
            // the external query has to select them under the names that mapping expects.
            Id id = (PkId) RECIPIENT_MAPPING.getMapping("id").unmarshall(query.getContainer(), rst, null);
            Id groupId = (PkId) RECIPIENT_MAPPING.getMapping("groupId").unmarshall(query.getContainer(), rst, null);
            NotificationItemRecipient.Type type = (NotificationItemRecipient.Type) RECIPIENT_MAPPING.getMapping("type").unmarshall(query.getContainer(), rst, null);
            int recipCount = rst.getInt("receiver_count");
            // The result is unboxed directly, so a null seen_ind would throw a
            // NullPointerException.
            boolean seenInd = ((Boolean) RECIPIENT_MAPPING.getMapping("seen_ind").unmarshall(query.getContainer(), rst, null)).booleanValue();
            ExtendedNotificationItem exItem = new ExtendedNotificationItem(item, id, type, groupId, seenInd, recipCount);
            
            return exItem;
        }

    }

    /**
     * Performs a check to see if an item is available to the user based on the item containing a parent link to a
     * course toc and running a full parent path and status against the user.
     * 
     * @param item
     *            the item that has a parent
     * @param userId
     *            the user we are performing the filter on
     * @param existingAncestors
     *            a hash map that is accessed and keeps track of any previous checks. Key is the user id and value is the
     *            map of the parent content id, and the availability
     * @return the determination of whether the parent is available
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public static boolean areAncestorsAvailable(final NotificationItem item, Id userId, Map<Id, HashMap<Id, Boolean>> existingAncestors) throws KeyNotFoundException, PersistenceException {

        boolean isAvailable = true;
        // Items not tied to course content, or with no parent content, are always treated as
        // available.
        if (item.getCourseContentId() == null || item.getParentContentId() == null) {
            return isAvailable;
        }

        // The cache is keyed by user and then by parent content id; a hit skips loading the full
        // path.
        Map<Id, Boolean> map = existingAncestors.get(userId);
        Boolean determination = null;
        if (map != null) {
            determination = map.get(item.getParentContentId());
        }
        if (determination != null) {
            return determination.booleanValue();
        } else {
            isAvailable = getFullPathIsAvailable(item.getCourseContentId(), userId, existingAncestors);
        }

        return isAvailable;
    }

    /**
     * Runs the full path for a content against the user and adds the determinations to the hashmap. Returns the
     * determination of this content
     * 
     * @param contentId
     * @param userId
     * @param availableMap
     * @return
     * @throws PersistenceException
     * @throws KeyNotFoundException
     */
    private static boolean getFullPathIsAvailable(Id contentId, Id userId, Map<Id, HashMap<Id, Boolean>> availableMap) throws PersistenceException, KeyNotFoundException {
        ContentDbLoader loaderContent = ContentDbLoader.Default.getInstance();
        boolean isAvailable = true;
        String reason = null;

        // The returned path starts at the top-level ancestor; every entry but the last is a parent
        // checked below.
        List<Content> ancestors = loaderContent.loadPathAndStatus(contentId, userId, null);
        if (!ancestors.isEmpty()) {
            Id topAncestor = ancestors.get(0).getId();
            try {
                CourseToc toc = CourseTocDbLoader.Default.getInstance().loadByContentId(topAncestor);
                // A disabled course menu entry, or none at all, makes every ancestor unavailable,
                // since isAvailable starts false in the loop below.
                if (!toc.getIsEnabled()) {
                    isAvailable = false;
                }
            } catch (KeyNotFoundException knfe) {
                isAvailable = false;
            }

            HashMap<Id, Boolean> userMapping = new HashMap<Id, Boolean>();

            // Availability carries down the path: once one ancestor fails, every deeper ancestor
            // is recorded as unavailable. The last entry, the content itself, is left out of the
            // cache.
            for (Content parentContent : ancestors.subList(0, ancestors.size() - 1)) {
                if (isAvailable && parentContent.getContentStatus().getPassesRule()) {
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }
                // Set our mapping
                userMapping.put(parentContent.getId(), Boolean.valueOf(isAvailable));
            }

            // Now at the end of this process we need to combine our mapping with the map that was passed in
            // If the user mapping is already in there then add the new to the existing mapping.
            if (availableMap.containsKey(userId)) {
                HashMap<Id, Boolean> existingUserMapping = availableMap.get(userId);
                existingUserMapping.putAll(userMapping);
                availableMap.put(userId, existingUserMapping);
            } else {
                availableMap.put(userId, userMapping);
            }
        } else {
            // An empty path is logged and treated as unavailable; nothing is cached, so the next
            // call for this content tries again.
            isAvailable = false;
            reason = "Failed to load ancestor path and status for content Id: " + contentId + " and user Id: " + userId;
            NautilusToolbox.getLog().logError(reason);
        }
        return isAvailable;
    }

    // Private classes here.
    private static class DeleteByParentIdsAndSourceType extends ModificationQuery {

        private Set<Id> _parentIds;
        private String _sourceType;

        /**
         * This class deletes a bunch of NotificationItems using the parent IDs and source type.
         * 
         * @param parentIds
         * @param sourceType
         */
        public DeleteByParentIdsAndSourceType(Set<Id> parentIds, String sourceType) {
            // Repeats the caller's guard so this query can never be built with an empty IN list or
            // a missing source type.
            if (parentIds != null && parentIds.size() > 0 && StringUtil.notEmpty(sourceType)) {
                _parentIds = parentIds;
                _sourceType = sourceType;
            } else {
                final String msg = "Invalid arguments passed to DeleteByParentIdsAndSourceType of NotificationItemDAO.";
                throw new IllegalArgumentException(msg);
            }
        }

        private String getSql() {
            StringBuilder sql = new StringBuilder();

            sql.append(" DELETE FROM eud_item ");
            sql.append(" WHERE pk1 IN ( ");
            sql.append(" SELECT pk1 FROM eud_item ");
            sql.append(" WHERE source_type=? ");
            // The leading 0 keeps the IN list well formed before the loop adds ",?" per id; with
            // ids {a,b} it reads "IN ( 0,? ,? )". The constructor already rejects an empty set.
            sql.append(" AND parent_id IN ( 0");

            for (int i = 0; i < _parentIds.size(); i++) {
                sql.append(",? ");
            }
            sql.append("))");

            return sql.toString();
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {

            String sql = getSql();

            PreparedStatement stmt = con.prepareStatement(sql);
            stmt.setString(1, _sourceType);
            int bindIndex = 2;
            for (Id id : _parentIds) {
                // Placeholder 1 is the source type, so parent ids bind from 2 in the set's
                // iteration order, the same order getSql counted them in.
                stmt.setString(bindIndex++, BaseSourceId.getIdAndDataType(id));
            }

            return stmt;
        }
    }

    private static class DeleteBySourcePk1sAndSourceType extends ModificationQuery {

        private Set<Id> _sourcePk1s;
        private String _sourceType;

        /**
         * This class deletes a bunch of NotificationItems using the source IDs and source type.
         * 
         * @param sourcePk1s
         * @param sourceType
         */
        public DeleteBySourcePk1sAndSourceType(Set<Id> sourcePk1s, String sourceType) {
            // Same guard as the parent-id delete: a non-empty set and a source type are required
            // before any SQL is built.
            if (sourcePk1s != null && sourcePk1s.size() > 0 && StringUtil.notEmpty(sourceType)) {
                _sourcePk1s = sourcePk1s;
                _sourceType = sourceType;
            } else {
                final String msg = "Invalid arguments passed to DeleteBySourcePk1sAndSourceType of NotificationItemDAO.";
                throw new IllegalArgumentException(msg);
            }
        }

        private String getSql() {
            StringBuilder sql = new StringBuilder();

            sql.append(" DELETE FROM eud_item ");
            sql.append(" WHERE pk1 IN ( ");
            sql.append(" SELECT pk1 FROM eud_item ");
            sql.append(" WHERE source_type=? ");
            sql.append(" AND source_id IN ( ");

            for (int i = 0; i < _sourcePk1s.size(); i++) {
                sql.append("?,");
            }
            // Drops the trailing comma left by the loop, so three ids give "IN ( ?,?,?". The
            // constructor guarantees at least one id, so a lone "(" is never chopped.
            sql.deleteCharAt(sql.length() - 1);
            sql.append("))");

            return sql.toString();
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {

            String sql = getSql();

            PreparedStatement stmt = con.prepareStatement(sql);
            stmt.setString(1, _sourceType);
            int bindIndex = 2;
            for (Id id : _sourcePk1s) {
                // Ids bind from 2 because placeholder 1 holds the source type; the number of ids
                // bound must equal the number of "?," written by getSql.
                stmt.setString(bindIndex++, BaseSourceId.getIdAndDataType(id));
            }

            return stmt;
        }
    }

    /**
     * Mark one or more {@link NotificationItemRecipient}s as having been seen.
     * 
     * @param recipientIds
     *            The IDs of the recipients that need to be marked as seen
     * @throws PersistenceException
     *             On any errors
     */
    public void markNotificationsSeen(final Collection<Id> recipientIds) throws PersistenceException {
        // The ids are split into groups sized for an IN clause, and one update runs per group, so
        // a large collection never exceeds the database's placeholder limit.
        List<List<Id>> recipientGroups = QueryUtil.createGroupsForInClause(recipientIds);
        for (List<Id> recipientGroup : recipientGroups) {
            MarkNotificationsSeenQuery q = new MarkNotificationsSeenQuery(recipientGroup);
            getDAOSupport().getPersistenceManager().runDbQuery(q);
        }
    }

    /**
     * Delete the NotificationItems of a given course
     * 
     * @param courseId
     *            the course Id whose notifications will be removed
     */
    public void deleteByCourseId(Id courseId) {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        query.addWhere("courseId", courseId);
        getDAOSupport().delete(query);
    }

    public List<NotificationItem> loadBySourceAndEventType(String sourceType, String eventType) {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_ALIAS);
        query.addWhere("sourceType", sourceType);
        query.addWhere("eventType", eventType);
        return getDAOSupport().loadList(query);
    }

    public NautilusStatistics getNautilusStatistics() throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus_db_specific/load.notification_system_counts");
        query.setResultHandler(new ResultHandler() {
            public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
                ArrayList<Object> list = new ArrayList<Object>();
                // Assumes the counts query always returns exactly one row; the result of next() is
                // not checked.
                rst.next();
                NautilusStatistics statistics = new NautilusStatistics(rst.getLong("course_count"), rst.getLong("item_count"), rst.getLong("recipient_count"), rst.getLong("user_count"));
                list.add(statistics);
                return list;
            }
        });
        query.run();
        List<Object> results = query.getResults();
        return (NautilusStatistics) results.get(0);
    }

    public List<NautilusCourseStatistics> getNautilusCourseStatistics() throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus/load.notification_counts_by_course");
        query.setResultHandler(new ResultHandler() {
            public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
                ArrayList<Object> list = new ArrayList<Object>();
                while (rst.next()) {
                    list.add(new NautilusCourseStatistics(Bb5Util.unmarshallId(rst, "pk1", Course.DATA_TYPE, query.getContainer()), rst.getString("course_name"), rst.getLong("item_count"), rst
                        .getLong("recipient_count")));
                }
                return list;
            }
        });
        query.run();
        return query.getResults();
    }

    public List<NautilusEventStatistics> getNautilusEventStatistics() throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus/load.notification_counts_by_event");
        query.setResultHandler(new ResultHandler() {
            public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
                ArrayList<Object> list = new ArrayList<Object>();
                while (rst.next()) {
                    list.add(new NautilusEventStatistics(rst.getString("source_type"), rst.getString("event_type"), rst.getLong("item_count"), rst.getLong("recipient_count")));
                }
                return list;
            }
        });
        query.run();
        return query.getResults();
    }

    public List<NautilusUserStatistics> getNautilusUserStatistics() throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus/load.notification_counts_by_user");
        query.setResultHandler(new ResultHandler() {
            public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
                ArrayList<Object> list = new ArrayList<Object>();
                while (rst.next()) {
                    list.add(new NautilusUserStatistics(Bb5Util.unmarshallId(rst, "pk1", User.DATA_TYPE, query.getContainer()), rst.getString("user_id"), rst.getLong("item_count")));
                }
                return list;
            }
        });
        query.run();
        return query.getResults();
    }

    public static class NautilusStatistics {
        public NautilusStatistics(long courseCount, long notificationCount, long recipientCount, long userCount) {
            _courseCount = courseCount;
            _notificationCount = notificationCount;
            _recipientCount = recipientCount;
            _userCount = userCount;
        }

        public long getCourseCount(){
            return _courseCount;
        }

        /**
         * @return the notificationCount
         */
        public long getNotificationCount() {
            return _notificationCount;
        }

        /**
         * @return the recipientCount
         */
        public long getRecipientCount() {
            return _recipientCount;
        }

        public long getUserCount() {
            return _userCount;
        }

        public void setCourseCount(long courseCount){
            _courseCount = courseCount;
        }

        /**
         * @param notificationCount
         *            the notificationCount to set
         */
        public void setNotificationCount(long notificationCount) {
            _notificationCount = notificationCount;
        }

        /**
         * @param recipientCount
         *            the recipientCount to set
         */
        public void setRecipientCount(long recipientCount) {
            _recipientCount = recipientCount;
        }

        public void setUserCount(long userCount) {
            _userCount = userCount;
        }

        private long _courseCount;
        private long _notificationCount;
        private long _recipientCount;
        private long _userCount;
    }

    public static class NautilusEventStatistics {
        public NautilusEventStatistics(String sourceType, String eventType, long notificationCount, long recipientCount) {
            _sourceType = sourceType;
            _eventType = eventType;
            _notificationCount = notificationCount;
            _recipientCount = recipientCount;
        }

        /**
         * @param eventType
         *            the eventType to set
         */
        public void setEventType(String eventType) {
            _eventType = eventType;
        }

        /**
         * @param notificationCount
         *            the notificationCount to set
         */
        public void setNotificationCount(long notificationCount) {
            _notificationCount = notificationCount;
        }

        /**
         * @param recipientCount
         *            the recipientCount to set
         */
        public void setRecipientCount(long recipientCount) {
            _recipientCount = recipientCount;
        }

        /**
         * @param sourceType
         *            the sourceType to set
         */
        public void setSourceType(String sourceType) {
            _sourceType = sourceType;
        }

        /**
         * @return the eventType
         */
        public String getEventType() {
            return _eventType;
        }

        /**
         * @return the notificationCount
         */
        public long getNotificationCount() {
            return _notificationCount;
        }

        /**
         * @return the recipientCount
         */
        public long getRecipientCount() {
            return _recipientCount;
        }

        /**
         * @return the sourceType
         */
        public String getSourceType() {
            return _sourceType;
        }

        private String _sourceType;
        private String _eventType;
        private long _notificationCount;
        private long _recipientCount;
    }

    public static class NautilusCourseStatistics {
        public NautilusCourseStatistics(Id courseId, String courseName, long notificationCount, long recipientCount) {
            _courseId = courseId;
            _courseName = courseName;
            _notificationCount = notificationCount;
            _recipientCount = recipientCount;
        }

        /**
         * @return the courseId
         */
        public Id getCourseId() {
            return _courseId;
        }

        /**
         * @return the courseName
         */
        public String getCourseName() {
            return _courseName;
        }

        /**
         * @return the notificationCount
         */
        public long getNotificationCount() {
            return _notificationCount;
        }

        /**
         * @return the recipientCount
         */
        public long getRecipientCount() {
            return _recipientCount;
        }

        /**
         * @param courseId
         *            the courseId to set
         */
        public void setCourseId(Id courseId) {
            _courseId = courseId;
        }

        /**
         * @param courseName
         *            the courseName to set
         */
        public void setCourseName(String courseName) {
            _courseName = courseName;
        }

        /**
         * @param notificationCount
         *            the notificationCount to set
         */
        public void setNotificationCount(long notificationCount) {
            _notificationCount = notificationCount;
        }

        /**
         * @param recipientCount
         *            the recipientCount to set
         */
        public void setRecipientCount(long recipientCount) {
            _recipientCount = recipientCount;
        }

        private Id _courseId;
        private String _courseName;
        private long _notificationCount;
        private long _recipientCount;
    }

    public static class NautilusUserStatistics {
        public NautilusUserStatistics(Id userId, String userName, long notificationCount) {
            // The notification count argument is stored as the recipient count.
            _recipientCount = notificationCount;
            _userId = userId;
            _userName = userName;
        }

        /**
         * @return the recipientCount
         */
        public long getRecipientCount() {
            return _recipientCount;
        }

        /**
         * @return the userName
         */
        public String getUserName() {
            return _userName;
        }

        /**
         * @return userId
         */
        public Id getUserId() {
            return _userId;
        }

        /**
         * @param recipientCount
         *            the recipientCount to set
         */
        public void setRecipientCount(long recipientCount) {
            _recipientCount = recipientCount;
        }

        /**
         * @param userId
         *            user's Id
         */
        public void setUserId(Id userId) {
            _userId = userId;
        }

        /**
         * @param userName
         *            user's userName
         */
        public void setUserName(String userName) {
            _userName = userName;
        }

        private Id _userId;
        private String _userName;
        private long _recipientCount;
    }

    /**
     * Query class to mark one or more {@link NotificationItemRecipient}s as having been seen.
     */
    private final static class MarkNotificationsSeenQuery extends ModificationQuery {
        private List<Id> _recipientIds;

        /* package */MarkNotificationsSeenQuery(final List<Id> recipientIds) {
            _recipientIds = recipientIds;
        }

        @Override
        protected Statement prepareStatement(final Connection con) throws SQLException {
            final String sql = "update eud_item_recipient set seen_ind = 'Y' where pk1 in ( %s )";
            final StringBuilder idList = new StringBuilder();
            for (int i = 0; i < _recipientIds.size(); i++) {
                idList.append("?,");
            }
            // chop removes the final comma from "?,?,?," so the IN list has one placeholder per
            // recipient id. An empty list would leave "in (  )".
            final PreparedStatement stmt = con.prepareStatement(String.format(sql, StringUtils.chop(idList.toString())));

            int col = 1;
            for (final Id id : _recipientIds) {
                Bb5Util.setId(stmt, col++, id);
            }
            return stmt;
        }
    }
}
