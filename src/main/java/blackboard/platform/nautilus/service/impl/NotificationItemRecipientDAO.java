/*
 * Reads and writes rows of eud_item_recipient, which tie users to notification items with a
 * status, a type and, in some inserts, a group or a uuid. Simple loads, status updates and deletes
 * go through the DAO support's criteria queries. The rest are private ModificationQuery subclasses
 * that build SQL text in getSql and bind values in prepareStatement, so the bind order must follow
 * the placeholders getSql emitted. Shared static helpers supply a NOT EXISTS clause that stops an
 * item, type and user from being inserted twice, and a notification-setting filter with its
 * binders. Batch loaders run named external queries whose result handlers fold the whole result
 * set into one NotificationBatch or NotificationDigestBatch.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.course.Group;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationBatch;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Status;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Type;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationItemRecipientDAO extends SimpleDAO<NotificationItemRecipient>
{
  ///////////////////////////////////////////////////////////////////////////
  // CLASS DATA
  ///////////////////////////////////////////////////////////////////////////
  private static final String EUD_ITEM_RECIPIENT_ALIAS = "r";
  /**
   * The maximum number of users to include in the IN clause.
   */
  private static final int MAX_NO_USERS_INCLAUSE = 900;

  /**
   * Used by all private persistence classes to map notifications out of the database.
   */
  private static final DbObjectMap NOTIFICATION_MAPPING = AnnotationMappingFactory.getMap(NotificationItem.class);

  ///////////////////////////////////////////////////////////////////////////
  // CONSTRUCTORS
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Creates a new instance of this DAO.
   */
  public NotificationItemRecipientDAO()
  {
    super(NotificationItemRecipient.class, "EudItemRecipient");
  }
  
  /**
   * Brings a course's recipients in line with its enrollments in five statements run in order. The
   * delete first removes rows of users whose course_users row in the course has a non-zero
   * row_status. Four inserts then add active members whose role carries an item role's
   * entitlement: items other than CR_AVAIL with the caller's status, override-flagged ones first
   * and then settings-filtered ones, and after that CR_AVAIL items the same two ways, always as
   * UNPROCESSED. Every inserted row gets the uuid.
   */
  public void deltaEnrollmentBlitz(Id courseId, String uuid, Status status) throws PersistenceRuntimeException
  {
    // Runs before the inserts, and since every insert requires cu.row_status = 0, the users whose
    // rows are removed here are not added back.
    DeltaEnrollmentBlitzDeleteQuery updateQuery = new DeltaEnrollmentBlitzDeleteQuery(courseId);
    getDAOSupport().execute(updateQuery);
    // includeOnlyCourseAvail false and includeOnlyOverride true: items other than CR_AVAIL whose
    // override_setting_ind is 'Y', taken without looking at users' notification settings.
    DeltaEnrollmentBlitzInsertQuery insertQuery = new DeltaEnrollmentBlitzInsertQuery(courseId, uuid, status , false, true);
    getDAOSupport().execute(insertQuery);
    // Same items without the override condition, keeping only users who pass the
    // notification-setting filter; users already given a row for the same item and type by the
    // previous insert are skipped by the exclusion clause.
    insertQuery = new DeltaEnrollmentBlitzInsertQuery(courseId, uuid, status , false, false);
    getDAOSupport().execute(insertQuery);
    // CR_AVAIL items are inserted as UNPROCESSED whatever status the caller passed, the
    // override-flagged ones first.
    DeltaEnrollmentBlitzInsertQuery insertOnlyCRQuery = new DeltaEnrollmentBlitzInsertQuery(courseId, uuid, Status.UNPROCESSED, true, true);
    getDAOSupport().execute(insertOnlyCRQuery);
    // Then CR_AVAIL items for users who pass the notification-setting filter, again as
    // UNPROCESSED.
    insertOnlyCRQuery = new DeltaEnrollmentBlitzInsertQuery(courseId, uuid, Status.UNPROCESSED, true, false);
    getDAOSupport().execute(insertOnlyCRQuery);
  }

  /**
   * INSERT … SELECT that pairs active members of one course with items of that course having
   * important_ind 'Y' and data_pending_ind 'N', through the item's eud_item_role rows; the
   * recipient type is copied from the role row. The two flags choose CR_AVAIL versus other event
   * types and override-only versus settings-filtered items, and deltaEnrollmentBlitz runs all four
   * combinations.
   */
  private static class DeltaEnrollmentBlitzInsertQuery extends ModificationQuery
  {
    protected final Id _courseId;
    protected final Status _status;
    protected final String _uuid;
    protected final boolean _includeOnlyCourseAvail;
    protected boolean _includeOnlyOverride;

    public DeltaEnrollmentBlitzInsertQuery(Id courseId, String uuid, Status status, boolean includeOnlyCourseAvail, boolean includeOnlyOverride)
    {
      _courseId = courseId;
      _status = status;
      _uuid = uuid;
      _includeOnlyCourseAvail = includeOnlyCourseAvail;
      _includeOnlyOverride = includeOnlyOverride;
    }

    /**
     * Emits three placeholders in the order status, uuid, course id. With auto-increment keys pk1
     * is left out; otherwise the table sequence's next value fills pk1, which sits between type
     * and uuid in both the column list and the select list, so the bind order is the same for both
     * key styles.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      DbType dbType = getBbDatabase().getType();
      if(dbType.getProperties().usesAutoIncrementPrimaryKeys()) 
      {
        sql.append(" INSERT INTO eud_item_recipient ( eud_item_pk1, user_pk1, status, type, uuid ) ");
        sql.append(" SELECT i.pk1, cu.users_pk1, ?, r.type, ? ");
      }
      else 
      {
        sql.append(" INSERT INTO eud_item_recipient ( eud_item_pk1, user_pk1, status, type, pk1, uuid ) ");  
        sql.append(" SELECT i.pk1, cu.users_pk1, ?, r.type, ");
        sql.append(dbType.getDML().sequenceNextVal("eud_item_recipient"));
        sql.append(", ?");
      }
      // course_main is joined so the settings filter in the non-override case can read c.pk1 and
      // c.service_level through the 'c' alias.
      sql.append(" FROM course_users cu,eud_item i , eud_item_role r, course_main c ");
      sql.append(" WHERE cu.crsmain_pk1=i.crsmain_pk1 and c.pk1 = cu.crsmain_pk1 and cu.crsmain_pk1 = ? ");      
      sql.append(" AND i.data_pending_ind='N' AND r.eud_item_pk1=i.pk1  ");   
      sql.append(" AND cu.row_status = 0  AND i.important_ind='Y' ");
      // A member qualifies when their course role appears in course_roles_entitlement for the
      // entitlement named on the item's eud_item_role row.
      sql.append(" AND cu.role in (SELECT course_role FROM course_roles_entitlement where entitlement_uid=r.entitlement_entitlement_uid) ");
      // CR_AVAIL items are split off so deltaEnrollmentBlitz can give them UNPROCESSED instead of
      // the caller's status.
      if(_includeOnlyCourseAvail){
        sql.append(" AND i.event_type = 'CR_AVAIL' ");
      }
      else{
        sql.append(" AND i.event_type != 'CR_AVAIL' ");
      }
   
      // Skips any user who already holds a row of this item and role type in any status, so
      // repeated or overlapping inserts add no second row for the same item, type and user.
      sql.append("AND ").append(NotificationItemRecipientDAO.buildRecipientExclusionClause("i.pk1", "r.type", "cu.users_pk1"));
      sql.append(" AND ");
      // The override branch appends only the i.override_setting_ind test, and the other branch
      // appends the settings filter written with column references, so neither adds placeholders.
      if(_includeOnlyOverride){
        NotificationItemRecipientDAO.addOverrideinclusion(sql, "i");        
      }else {
        NotificationItemRecipientDAO.addOnlyCustomizationExclusions(sql, true, null, null, "i" , "c");
      }
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      return prepareSqlStatement(con, getSql());
    }
    
    /**
     * Binds the status key at 1, the uuid at 2 and the course id at 3.
     * prepareCustomizationExclusions gets a null item, so it binds nothing and returns 4 after
     * looking up the course; the SQL built here has no further placeholders in either branch.
     */
    protected Statement prepareSqlStatement(Connection con, String sql) throws SQLException, PersistenceException {
      PreparedStatement stmt = con.prepareStatement(sql);
      String strStatus = _status.getStatusKey();
      
      stmt.setString(1, strStatus);
      stmt.setString(2, _uuid);
      Bb5Util.setId(stmt, 3, _courseId);
      NotificationItemRecipientDAO.prepareCustomizationExclusions(stmt, 4, null, _courseId);
      return stmt;
    }
  } 

  /**
   * Deletes rows of the course's items whose user has a course_users row in that course with a
   * non-zero row_status, whatever the item's flags or the recipient row's status.
   */
  private static class DeltaEnrollmentBlitzDeleteQuery extends ModificationQuery
  {
    private final Id _courseId;

    public DeltaEnrollmentBlitzDeleteQuery(Id courseId)
    {
      _courseId = courseId;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" delete from eud_item_recipient ");
      // The three-table join only picks pk1 values, and the outer DELETE then names just
      // eud_item_recipient.
      sql.append(" where pk1 in (select ir.pk1 from eud_item i, eud_item_recipient ir, course_users cu ");
      sql.append("               where  i.pk1=ir.eud_item_pk1 AND  "); 
      sql.append("                      i.crsmain_pk1= cu.crsmain_pk1 AND ");
      sql.append("                      ir.user_pk1=cu.users_pk1 AND ");
      sql.append("                      i.crsmain_pk1=? AND ");
      sql.append("                      cu.row_status <> 0) ");
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      Bb5Util.setId(stmt, 1, _courseId);
      return stmt;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  ///////////////////////////////////////////////////////////////////////////
  public List<NotificationItemRecipient> loadByNotificationItem(Id notificationId,
                                                                      NotificationItemRecipient.Type recipientType)
  {
    // Delegates with a one-element array, so the same filters apply: rows with status DELETED are
    // left out, and a null type means every type.
    return loadByNotificationItems(new Id[]{ notificationId }, recipientType);
  }

  /**
   * Selects rows whose item is any of the given ids through an IN criterion and whose status is
   * not DELETED; recipientType narrows the result to one type only when it is not null.
   */
  public List<NotificationItemRecipient> loadByNotificationItems(Id[] notificationIds,
                                                                       NotificationItemRecipient.Type recipientType)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_RECIPIENT_ALIAS);

    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder(EUD_ITEM_RECIPIENT_ALIAS);
    criteria.add(builder.in("eudItemId", (Object[])notificationIds));
    criteria.add(builder.notEqual("status", Status.DELETED));
    if (recipientType != null)
    {
      criteria.add(builder.equal("type", recipientType));
    }

    return getDAOSupport().loadList(query);
  }

  /**
   * Same as loadByNotificationItems but limited to one user and with no type filter; DELETED rows
   * are left out.
   */
  public List<NotificationItemRecipient> loadByNotificationIdsAndUserId(Id[] notificationIds, Id userId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_RECIPIENT_ALIAS);

    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder(EUD_ITEM_RECIPIENT_ALIAS);
    criteria.add(builder.in("eudItemId", (Object[])notificationIds));
    criteria.add(builder.equal("userId", userId));
    criteria.add(builder.notEqual("status", Status.DELETED));

    return getDAOSupport().loadList(query);

  }

  /**
   * Unlike the other loaders, DELETED rows are not filtered out: a null status returns rows of
   * every status for the item, and passing DELETED returns just those.
   */
  public List<NotificationItemRecipient> loadByNotificationItemAndStatus(Id eudItemId, Status status)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_RECIPIENT_ALIAS);

    query.addWhere("eudItemId" , eudItemId);
    if (status != null)
    {
        query.addWhere("status", status);
    }
    return getDAOSupport().loadList(query);

  }

  /**
   * Returns rows of every item with the given status; nothing caps the size of the list.
   */
  public List<NotificationItemRecipient> loadByStatus(Status status)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_RECIPIENT_ALIAS);

    query.addWhere("status", status);

    return getDAOSupport().loadList(query);

  }
   /**
   * Updates all EUD_ITEM_RECIPIENT entities which have the specified notification id to the
   * passed status, optionally with the exception of those in status NEUTER.
   *
   * @param notificationId
   * @param status
   * @param exemptNeuters
   * @throws PersistenceRuntimeException
   */
  public void updateStatusByNotificationId(Id notificationId, final Status status, final boolean exemptNeuters) throws PersistenceRuntimeException
  {
    // Unlike resetNonNeuterRecipients, rows already DELETED are updated too, and the reminded and
    // seen indicators keep their values.
    GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());

    query.set("status", status);

    Criteria crit = query.getCriteria();
    crit.add(crit.equal("eudItemId", notificationId));
    if(exemptNeuters)
    {
      crit.add(crit.notEqual("status", Status.NEUTER));
    }
    getDAOSupport().execute(query);
  }

  /**
   *  Updates all non-deleted EUD_ITEM_RECIPIENT entities which have the specified notification item id to the
   *  passed status and resets their reminded and seen indicators to false.
   *
   * @param notificationId
   * @param status
   * @param exemptNeuters
   * @throws PersistenceRuntimeException
   */
   public void resetNonNeuterRecipients(Id notificationId, final Status status, final boolean exemptNeuters) throws PersistenceRuntimeException
  {
    // Status and both indicators change in one UPDATE. With exemptNeuters a second notEqual
    // criterion is added, so both DELETED and NEUTER rows keep their status and indicators.
    GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());

    query.set("status", status);
    query.set("reminded_ind", false);
    query.set("seen_ind", false);

    Criteria crit = query.getCriteria();
    crit.add(crit.equal("eudItemId", notificationId));
    crit.add(crit.notEqual("status", Status.DELETED));
    if(exemptNeuters)
    {
      crit.add(crit.notEqual("status", Status.NEUTER));
    }
    getDAOSupport().execute(query);
  }

  /**
   * Updates the EUD_ITEM_RECIPIENT entity which has the specified id to the passed status.
   *
   * @param eudRecipientId The id which will be used to find the entry
   * @param status
   * @throws PersistenceRuntimeException
   */
  public void updateStatusByNotificationRecipientId(Id eudRecipientId, Status status)throws PersistenceRuntimeException
  {

    // The match is on the recipient row's own id, not on the item id as in the methods above.
    GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());

    query.set("status", status);

    Criteria crit = query.getCriteria();
    crit.add(crit.equal("id",eudRecipientId));

    getDAOSupport().execute(query);
  }

  /**
   * Updates all EUD_ITEM_RECIPIENT entities which have the specified notification id and user id to the
   * passed status.
   * @param eudItemId
   * @param userId
   * @param status
   * @throws PersistenceRuntimeException
   */
  public void updateStatusByNotificationIdAndUserId(Id eudItemId, Id userId, final Status status) throws PersistenceRuntimeException
  {
    // Both conditions are joined into one AND criterion; rows of every status, DELETED and NEUTER
    // included, are updated.
    GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());

    query.set("status", status);

    Criteria coreCriteria = query.getCriteria();
    CriterionBuilder criterionBuilder = coreCriteria.createBuilder();
    Criterion criterion1 = criterionBuilder.equal("eudItemId", eudItemId);
    Criterion criterion2 = criterionBuilder.equal("userId", userId);
    Criterion criterionAnd = criterionBuilder.and(criterion1, criterion2);
    coreCriteria.add(criterionAnd);
    getDAOSupport().execute(query);
  }

  /**
  * Updates all EUD_ITEM_RECIPIENT records corresponding to the passed NotificationItem id AND list of users,
  * in batches of the database's IN expression limit.
  *
  * @param notificationId
  * @param userIdsSet
  * @param status
  * @param exemptNeuters
  * @throws PersistenceRuntimeException
  */
  public void updateStatusByNotificationIdAndUserIds(Id notificationId, Set<Id> userIdsSet, final Status status, final boolean exemptNeuters) throws PersistenceRuntimeException
  {
    // Does nothing, without error, when the set is null or empty or the id or status is null. The
    // ids are copied into a list and split by CollectionUtils into groups of getBatchSize() ids,
    // one UPDATE each; with a limit of 1000 and 2500 users there would be three statements of
    // 1000, 1000 and 500 ids.
    if (CollectionUtils.notEmpty(userIdsSet) && notificationId != null && status != null)
    {
      List<List<Id>> subsets = CollectionUtils.splitListIntoGroups(new ArrayList<Id>(userIdsSet), getBatchSize());
      for (List<Id> userIdBatch : subsets)
      {
        getDAOSupport().execute(new UpdateStatusQuery(notificationId, userIdBatch, status, exemptNeuters));
      }
    }
  }
  
  /**
   * Updates all EUD_ITEM_RECIPIENT records corresponding to the passed notificationIds and given user
   *
   * @param notificationIds
   * @param userId
   * @param status
   * @param exemptNeuters
   * @throws PersistenceRuntimeException
   */
   public void updateStatusByNotificationIdsAndUserId(Set<Id> notificationIds, Id userId, Status status, final boolean exemptNeuters) throws PersistenceRuntimeException
   {
     // Counterpart of updateStatusByNotificationIdAndUserIds that batches item ids for one user;
     // the same null and empty inputs make it a silent no-op.
     if (CollectionUtils.notEmpty(notificationIds) && userId != null && status != null)
     {
       List<List<Id>> subsets = CollectionUtils.splitListIntoGroups(new ArrayList<Id>(notificationIds), getBatchSize());
       for (List<Id> notificationIdBatch : subsets)
       {
         getDAOSupport().execute(new UpdateStatusByNotificationIdsQuery(notificationIdBatch, userId, status, exemptNeuters));
       
       }
     }
   }
   
  /**
   * hard deletes all EUD_ITEM_RECIPIENT records corresponding to the passed notification ids and given user.
   *
   * @param notificationIds
   * @param userId
   * @throws PersistenceRuntimeException
   */
   public void hardDeleteRecipientsByNotificationIdsAndUserId(List<String> notificationIds, Id userId) throws PersistenceRuntimeException
   {
     // The string ids are batched the same way; DeleteRecipientsQuery parses each one as an int,
     // so a bad entry fails when its batch is prepared, after earlier batches have already run.
     if (CollectionUtils.notEmpty(notificationIds)&& userId != null)
     {
       List<List<String>> subsets = CollectionUtils.splitListIntoGroups(notificationIds, getBatchSize());
       for (List<String> notificationIdBatch : subsets)
       {
         getDAOSupport().execute(new DeleteRecipientsQuery(notificationIdBatch, userId));
       }
     }
   }

   /**
    * Reads the IN-list parameter limit of the default database's DML dialect on each call rather
    * than caching it.
    */
   private int getBatchSize()
   {
     DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
     return dml.getDefaultInExpressionParameterLimit();
   }
   
  public void hardDeleteRecipient(Id notificationId, Id userId)
  {
    try
    {
      // Deletes every row for the item and user, of any type and status.
      DeleteQuery deleteQuery = new DeleteQuery(getDAOSupport().getMap());

      Criteria criteria = deleteQuery.getCriteria();
      criteria.add(criteria.equal("eudItemId", notificationId));
      criteria.add(criteria.equal("userId", userId));


      getDAOSupport().execute(deleteQuery);
    }
    catch (PersistenceRuntimeException pre)
    {
      // A PersistenceRuntimeException flagged as key-not-found means there was nothing to delete
      // and is swallowed; any other persistence failure propagates. The other delete methods below
      // follow the same rule.
      if (!pre.getIsKeyNotFoundException())
      {
        throw pre;
      }
    }
  }
  
  public void hardDeleteByNotificationId(Id notificationId)
  {
    try
    {
      // Removes every recipient row of the item, of any type and status.
      DeleteQuery deleteQuery = new DeleteQuery(getDAOSupport().getMap());

      Criteria criteria = deleteQuery.getCriteria();
      criteria.add(criteria.equal("eudItemId", notificationId));

      getDAOSupport().execute(deleteQuery);
    }
    catch (PersistenceRuntimeException pre)
    {
      if (!pre.getIsKeyNotFoundException())
      {
        throw pre;
      }
    }
  }

  /**
   * Executes a DELETE query restricted on groups and user.
   * @param groupId
   * @param membershipIds
   */
  public void hardDeleteByGroupAndMembership(Id groupId, Collection<Id> membershipIds )
  {
    // without this check a sql exception is thrown by the bulk delete
    if (membershipIds != null && membershipIds.size() > 0)
    {
    	// Membership ids are split into lists of MAX_NO_USERS_INCLAUSE (900), one DELETE per list;
    	// 2000 ids would give lists of 900, 900 and 200.
    	List<List<Id>> subsets = CollectionUtils.splitListIntoGroups(new ArrayList<Id>(membershipIds), MAX_NO_USERS_INCLAUSE);
    	for (List<Id> subLst : subsets)
    	{
        DeleteByGroupAndMembershipQuery query = new DeleteByGroupAndMembershipQuery(groupId, subLst );
        getDAOSupport().delete(query);
    	} //for
    } // empty membership
  }

  /**
   * Deletes the recipients of the given type for a notification, keeping only neutered recipients
   * who are still members of one of the given groups.
   * 
   * @param notificationId - notification
   * @param courseId - course the recipients are in
   * @param groupIds - groups that are still targets.
   * @param type - type of the recipients to be deleted
   */
	public void hardDeleteRecipientsByNotificationIdAndGroups(Id notificationId, Id courseId, Set<Id> groupIds, final Type type)
	{
		try
		{
			// The query constructor throws IllegalArgumentException for a null or unset
			// notification or course id or a null type, and that exception is not caught here. A
			// null or empty groupIds is allowed and leaves only the literal 0 in the group list.
			DeleteRecipientsByNotificationIdAndGroups query = new DeleteRecipientsByNotificationIdAndGroups(notificationId,
					courseId, groupIds, type);
			getDAOSupport().delete(query);
		}
		catch (PersistenceRuntimeException pre)
		{
			if (!pre.getIsKeyNotFoundException())
			{
				throw pre;
			}
		}
	}
  
  /**
   * Deletes the recipients of the given type who are members of any of the given groups in the course.
   * 
   * @param notificationId - notification
   * @param courseId - course the recipients are in
   * @param groupIds - groups whose members are deleted
   * @param type - type of recipient
   */
	public void hardDeleteActorsByNotificationIdAndGroupIds(Id notificationId, Id courseId, Set<Id> groupIds, final Type type)
	{
		try
		{
			// This query constructor also rejects a null or empty groupIds with
			// IllegalArgumentException, which passes through the catch.
			DeleteRecipientsByNotificationIdAndGroupId query = new DeleteRecipientsByNotificationIdAndGroupId(notificationId,
					courseId, groupIds, type);
			getDAOSupport().delete(query);
		}
		catch (PersistenceRuntimeException pre)
		{
			if (!pre.getIsKeyNotFoundException())
			{
				throw pre;
			}
		}
	}
  
	
  /**
   * Deletes the recipients of the given type among the given users.
   * 
   * @param notificationId - notification
   * @param userIds - users whose recipient entries are deleted
   * @param type - type of recipient
   */
  public void hardDeleteActorsByNotificationIdAndUserIds(Id notificationId, Set<Id> userIds, final Type type)
  {
    try
    {
      // Rejects a null or unset notification id, null or empty userIds or a null type with
      // IllegalArgumentException. No course filter applies, so rows go whatever the users'
      // enrollment.
      DeleteRecipientsByNotificationIdAndUserId query = new DeleteRecipientsByNotificationIdAndUserId(notificationId,
          userIds, type);
      getDAOSupport().delete(query);
    }
    catch (PersistenceRuntimeException pre)
    {
      if (!pre.getIsKeyNotFoundException())
      {
        throw pre;
      }
    }
  }

  /**
   * Deletes the recipients of the given type whose course role has one of the given entitlements.
   * 
   * @param notificationId - notification
   * @param courseId - course the recipients are in
   * @param entitlements - entitlements whose course roles are deleted
   * @param type - type of recipient
   */
	public void hardDeleteActorsByNotificationIdAndEntitlement(Id notificationId, Id courseId, Set<String> entitlements, final Type type)
	{
		try
		{
			// Course roles are resolved from the entitlements when the query object is built,
			// before the delete runs; an empty entitlement set is rejected with
			// IllegalArgumentException.
			DeleteRecipientsByNotificationIdAndEntitlement query = new DeleteRecipientsByNotificationIdAndEntitlement(notificationId,
					courseId, entitlements, type);
			getDAOSupport().delete(query);
		}
		catch (PersistenceRuntimeException pre)
		{
			if (!pre.getIsKeyNotFoundException())
			{
				throw pre;
			}
		}
	}
  
  /**
   * Recipient entries corresponding to a notification id, courseId and a set of groups are added to the EUD_ITEM_RECIPIENT
   * table unless the users are already neutered recipients of that type.
   */
	public void updateRecipientsByNotificationIdAndGroupIds(NotificationItem notification, Set<Id> groups,
			NotificationItemRecipient.Status status, NotificationItemRecipient.Type type) throws PersistenceRuntimeException
	{
		// Unlike insertByCourseIdAndGroups, no uuid is written and groups may be null or empty.
		// The duplicate check here looks only at rows with status 'N' for the same item and type,
		// not at rows of other statuses.
		InsertByCourseIdAndGroupsListCheckDuplicateQuery query = new InsertByCourseIdAndGroupsListCheckDuplicateQuery(
				notification, groups, status, type, getDAOSupport().getMap().getTableName());

		getDAOSupport().execute(query);
	}
  
  
  
  /**
   * Executes a DELETE query restricted to the specified course and user
   */
   public void hardDeleteByCourseAndUser(Id courseId, Id userId)
   {
     try
     {
       // The query class takes the user id first and the course id second, the reverse of this
       // method's parameters. Every row of the user on any item of the course is removed.
       DeleteByCourseAndUserIdQuery query = new DeleteByCourseAndUserIdQuery(userId, courseId);
       getDAOSupport().delete(query);
     }
     catch (PersistenceRuntimeException pre)
     {
       if (!pre.getIsKeyNotFoundException())
       {
         throw pre;
       }
     }
   }
   
   /**
    * Executes a DELETE query which removes all the recipient (user) entries associated with the 
    * source and user.
    * 
    * @param sourceId
    * @param userId
    */
   public void hardDeleteRecipientsBySourceIdAndUserId(SourceId sourceId, Id userId)
   {
     try
     {
       // Rows are matched on the item's source id, source type and parent id; a source with an
       // empty parent id string matches items whose parent_id is NULL.
       DeleteRecipientsBySourcePk1AndUserId query = new DeleteRecipientsBySourcePk1AndUserId(sourceId, userId);
       getDAOSupport().delete(query);
     }
     catch (PersistenceRuntimeException pre)
     {
       if (!pre.getIsKeyNotFoundException())
       {
         throw pre;
       }
     }
   }
  
   /**
    * Deletes the recipients of replaceable, non-important items overridden by the given notification and
    * marks those of replaceable, important items as deleted.
    * 
    * @param notificationId
    * @param deletionPolicy
    * @throws PersistenceRuntimeException
    */
   public void deleteOverridenRecipients(Id notificationId, final DiscoverableItem.RecipientDeletionPolicy deletionPolicy) throws PersistenceRuntimeException, PersistenceException
   {
     // With policy NONE nothing runs. Otherwise the hard delete of 'R' recipients on items with
     // can_replace_ind 'Y' and important_ind 'N' runs first, and updateOverridenRecipients then
     // runs the named soft-delete query for the same item and policy.
     if (deletionPolicy != DiscoverableItem.RecipientDeletionPolicy.NONE)
     {
       try
       {
         // A new NotificationItemDAO does the load; the two queries use only getId of the loaded
         // item.
         NotificationItem notification = new NotificationItemDAO().loadById(notificationId);
         DeleteOverridenRecipientsQuery query = new DeleteOverridenRecipientsQuery(notification, deletionPolicy);
         getDAOSupport().execute(query);
         updateOverridenRecipients(notification , deletionPolicy);
       }
       catch (PersistenceRuntimeException pre)
       {
         if (!pre.getIsKeyNotFoundException())
         {
           throw pre;
         }
       }
     }
   }
  
   public void deleteOverridenRecipientsBySourceIdAndUserIds(SourceId sourceId,
                                                                  Set<Id> senderUserIds,
                                                                  Set<Id> receiverUserIds,
                                                                  final DiscoverableItem.RecipientDeletionPolicy replacementPolicy) throws PersistenceRuntimeException
   {
     // Works from a source and sets of users instead of a stored item: the delete removes 'R'
     // recipients of items with can_replace_ind 'Y' and important_ind 'N', then the update sets
     // status 'D' on those of items with important_ind 'Y', both filtered the same way. Null or
     // empty sender or receiver sets make the query constructors throw IllegalArgumentException,
     // which this catch does not intercept.
     if (replacementPolicy != DiscoverableItem.RecipientDeletionPolicy.NONE)
     {
       try
       {
         DeleteOverrideRecipientsBySourceIdAndUserIds query = new DeleteOverrideRecipientsBySourceIdAndUserIds(sourceId, senderUserIds, receiverUserIds, replacementPolicy);
         getDAOSupport().execute(query);
         UpdateOverrideRecipientsBySourceIdAndUserIds updateQuery = new UpdateOverrideRecipientsBySourceIdAndUserIds(sourceId, senderUserIds, receiverUserIds, replacementPolicy);
         getDAOSupport().execute(updateQuery);
       }
       catch (PersistenceRuntimeException pre)
       {
         if (!pre.getIsKeyNotFoundException())
         {
           throw pre;
         }
       }
     }
   }

   
   /**
    * Loads up to numRecipientsToLoad into memory and based on that stores information
    * on the the notifications and its recipients into a Batch.
    *
    * @return The batch to send.
    */
   public NotificationBatch loadReadyNotifications(int numRecipientsToLoad)
   {
     // Runs the named external select with the notification mapping added; QueryResultHandler
     // folds the whole result set into one NotificationBatch and passes numRecipientsToLoad on to
     // NotificationBatchHelper.
     ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus_db_specific/load.ready.notifications");
     query.addMap(NOTIFICATION_MAPPING);
     query.setResultHandler(new QueryResultHandler(numRecipientsToLoad));
     try
     {
       query.run();
     }
     catch (NotificationException ne)
     {
       // NotificationException is rethrown unchanged so it is not wrapped twice; any other
       // exception is wrapped in a new NotificationException with the cause kept.
       throw ne;
     }
     catch (Exception e)
     {
       throw new NotificationException("Error attempting to load notificications by status", e);
     }

     List<NotificationBatch> results = query.getResults();

     // The handler returns a one-element list, so the first entry is the batch; null is returned
     // when the query hands back no results.
     if ((results != null) && (!results.isEmpty()))
       return results.get(0);
     else
       return null;
   }
 
   /**
    * Adapts NotificationBatchHelper.createBatch to the ResultHandler contract: the entire result
    * set goes into one batch, returned as a single-element list, with true and the recipient cap
    * passed through.
    */
   private static class QueryResultHandler implements ResultHandler
   {
     /**
      * Stored boxed; createBatch's last argument also accepts null, which
      * QueryResultByNotificationItemIdHandler passes.
      */
     Integer _maxRecipients = null;
     
     public QueryResultHandler(int maxRecipients)
     {
       _maxRecipients = maxRecipients;
     }

     @Override
     public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
     {
       NotificationBatch notificationBatch;
       notificationBatch = new NotificationBatchHelper().createBatch(query, rst, true, _maxRecipients);
       List<Object> results = new ArrayList<Object>();
       results.add(notificationBatch);
       return results;
     }
   }
   
   /**
    * Loads all notifications for a given notification id into a Batch.
    *
    * @return The batch to send.
    */
   public NotificationBatch loadNotificationsByNotificationItemId(Id notificationItemId)
   {
     // The item id is bound by name as notificationId. No notification mapping is added and no
     // recipient cap applies, unlike loadReadyNotifications.
     ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus_db_specific/load.notifications.by.notification.id");
     query.setValue("notificationId", notificationItemId);
     query.setResultHandler(new QueryResultByNotificationItemIdHandler());
     try
     {
       query.run();
     }
     catch (NotificationException ne)
     {
       throw ne;
     }
     catch (Exception e)
     {
       throw new NotificationException("Error attempting to load notificications by status", e);
     }

     List<NotificationBatch> results = query.getResults();

     if ((results != null) && (!results.isEmpty()))
       return results.get(0);
     else
       return null;
   }

   /**
    * Same wrapping as QueryResultHandler, but createBatch gets false and a null cap.
    */
   private static class QueryResultByNotificationItemIdHandler implements ResultHandler
   {
     @Override
     public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
     {
       NotificationBatch notificationBatch;
       notificationBatch = new NotificationBatchHelper().createBatch(query, rst, false, null);
       List<Object> results = new ArrayList<Object>();
       results.add(notificationBatch);
       return results;
     }
   }

   public void insertByCourseIdAndEntitlement(NotificationItem item,
                                              Set<String> entitlements,
                                              Status status,
                                              Type type,
                                              String uuid) throws PersistenceRuntimeException
   {
     // The assertions reject a null item, status or type and an empty entitlement set before any
     // lookup; uuid is not checked.
     NautilusToolbox.assertNotNull(item, "item");
     NautilusToolbox.assertNotEmpty(entitlements, "entitlements");
     NautilusToolbox.assertNotNull(status, "status");
     NautilusToolbox.assertNotNull(type, "type");

     // Entitlements are turned into the course roles that carry them. If none do, nothing is
     // inserted, which also keeps the role IN list in the SQL from being empty.
     Set<Role> roles = RoleUtil.getAllCourseRolesWithEntitlements(entitlements);
     
     if (roles.size() > 0)
     {
     
       InsertByCourseIdAndEntitlementQuery query = new InsertByCourseIdAndEntitlementQuery(item, roles, status, type, uuid, getDAOSupport().getMap().getTableName());
       getDAOSupport().execute(query);
     }
   }

/**
 * Recipient entries corresponding to a notification id, courseId and a set of groups are added to the EUD_ITEM_RECIPIENT
 * table
 */

  public void insertByCourseIdAndGroups(NotificationItem item, Set<Id> groups, NotificationItemRecipient.Status status, NotificationItemRecipient.Type type,
                                                  String uuid) throws PersistenceRuntimeException
	{
    // A non-empty groups set is required: the SQL builder closes the group list by replacing the
    // last comma, and with no groups that comma would be one in the select list.
    NautilusToolbox.assertNotNull(item, "item");
    NautilusToolbox.assertNotEmpty(groups, "groups");
    NautilusToolbox.assertNotNull(status, "status");
    NautilusToolbox.assertNotNull(type, "type");

    InsertByCourseIdAndGroupsListQuery query = new InsertByCourseIdAndGroupsListQuery(item, groups, status, type, uuid, getDAOSupport().getMap().getTableName());
    getDAOSupport().execute(query);
	}
  
  /**
  * Simple method to persist a recipient unless extant.
  * @param recipient
  */
  public void persistUnlessExtant(NotificationItemRecipient recipient)
  {
    NautilusToolbox.assertNotNull(recipient, "recipient");
    // Inserts one row for the recipient's item, user, status and type only if no row exists yet
    // for that item, type and user; an existing row is left as it is, whatever its status. No
    // group or uuid is written.
    PersistUnlessExtantQuery query = new PersistUnlessExtantQuery(recipient);
    getDAOSupport().execute(query);
  }
  
  /**
   * This class is used internally for updating status of EUD item recipient table.
   * It takes in a notificationId and UserIdsSet to update all status.
   *
   */
  private static class UpdateStatusQuery extends ModificationQuery
  {
    private List<Id> _userIdsSet = null;
    private Status _status = null;
    private Id _notificationId = null;
    private boolean _exemptNeuters;

    public UpdateStatusQuery(Id notificationId, List<Id> userIdsSet, NotificationItemRecipient.Status status, final boolean exemptNeuters)
    {
      // Checks the arguments again so a direct caller with an empty list is rejected here, before
      // getSql, which needs at least one id to close its list.
      if (notificationId != null && userIdsSet != null && userIdsSet.size() > 0 && status != null)
      {
        _notificationId = notificationId;
        _status = status;
        _userIdsSet = userIdsSet;
        _exemptNeuters = exemptNeuters;
      }
      else
      {
        String msg = "Invalid arguments passed to UpdateStatusQuery of NotificationItemRecipientDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    /**
     * Builds UPDATE … WHERE pk1 IN (SELECT pk1 … WHERE eud_item_pk1=? [AND status!=?] AND user_pk1
     * IN (…)). One '?, ' is appended per user, then the last comma becomes the user list's closing
     * parenthesis and the appended ')' closes the subselect; with two users the tail reads
     * 'user_pk1 in ( ?, ?) )'.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" update eud_item_recipient set status=? ");
      sql.append(" where pk1 in ( select pk1 from eud_item_recipient where eud_item_pk1=? ");
      if(_exemptNeuters)
      {
        sql.append(" and status!=? ");
      }
      sql.append(" and user_pk1 in ( ");
      for (int i = 0; i < _userIdsSet.size(); i++)
      {
        sql.append("?, ");
      }
      sql.replace(sql.lastIndexOf(","), sql.lastIndexOf(",") + 1, ")");
      sql.append(")");
      return sql.toString();
    }


    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Bind order follows getSql: status key at 1, item id at 2, the NEUTER key at 3 only when
      // exemptNeuters is set, then the users; with exemptNeuters and two users the ids go to 4 and
      // 5, without it to 3 and 4.
      PreparedStatement stmt = con.prepareStatement(getSql());
      String strStatus = _status.getStatusKey();
      int bindIndex = 0;
      bindIndex++;
      stmt.setString(bindIndex, strStatus);
      bindIndex++;
      Bb5Util.setId(stmt, bindIndex, _notificationId);
      if(_exemptNeuters)
      {
        bindIndex++;
        stmt.setString(bindIndex, Status.NEUTER.getStatusKey());
      }
      for (Id userId : _userIdsSet)
      {
        bindIndex++;
        Bb5Util.setId(stmt, bindIndex, userId);
      }
      return stmt;
    }
  }

  /**
   * This class is used internally for updating status of EUD item recipient table.
   * It takes in a notificationIds and and current userId to update all status.
   *
   */
  private static class UpdateStatusByNotificationIdsQuery extends ModificationQuery
  {
    private List<Id> _notificationIdsSet = null;
    private Status _status = null;
    private Id _userId = null;
    private boolean _exemptNeuters;

    public UpdateStatusByNotificationIdsQuery(List<Id> notificationIds, Id userId, NotificationItemRecipient.Status status, final boolean exemptNeuters)
    {
      if (userId != null && notificationIds != null && notificationIds.size() > 0 && status != null)
      {
        _notificationIdsSet = notificationIds;
        _status = status;
        _userId = userId;
        _exemptNeuters = exemptNeuters;
      }
      else
      {
        String msg = "Invalid arguments passed to UpdateStatusByNotificationIdsQuery of NotificationItemRecipientDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    /**
     * Same SQL shape as UpdateStatusQuery with user_pk1 as the single match and eud_item_pk1 as
     * the IN list, closed by the same comma replacement.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" update eud_item_recipient set status=? ");
      sql.append(" where pk1 in ( select pk1 from eud_item_recipient where user_pk1=? ");
      if(_exemptNeuters)
      {
        sql.append(" and status!=? ");
      }
      sql.append(" and eud_item_pk1 in (");
      for (int i = 0; i < _notificationIdsSet.size(); i++)
      {
        sql.append("?, ");
      }
      sql.replace(sql.lastIndexOf(","), sql.lastIndexOf(",") + 1, ")");
      sql.append(")");
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Binds the status at 1, the user at 2, the NEUTER key at 3 when exempting, then each item
      // id in list order.
      PreparedStatement stmt = con.prepareStatement(getSql());
      String strStatus = _status.getStatusKey();
      int bindIndex = 0;
      bindIndex++;
      stmt.setString(bindIndex, strStatus);
      bindIndex++;
      Bb5Util.setId(stmt, bindIndex, _userId);
      if(_exemptNeuters)
      {
        bindIndex++;
        stmt.setString(bindIndex, Status.NEUTER.getStatusKey());
      }
      for (Id nId : _notificationIdsSet)
      {
        bindIndex++;
        Bb5Util.setId(stmt, bindIndex, nId);
      }
      return stmt;
    }
  }
  
  /**
   * This class is used internally for deleting the user from eud item recipient table.
   * It takes in a notificationIds and and current userId to delete.
   *
   */
  private static class DeleteRecipientsQuery extends ModificationQuery
  {
    private List<String> _notificationIdsSet = null;
    private Id _userId = null;

    public DeleteRecipientsQuery(List<String> notificationIds, Id userId)
    {
      if (userId != null && notificationIds != null && notificationIds.size() > 0)
      {
        _userId = userId;
        _notificationIdsSet = notificationIds;
      }
      else
      {
        String msg = "Invalid arguments passed to DeleteRecipientsQuery of NotificationItemRecipientDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    /**
     * Deletes by pk1 through a subselect on user_pk1=? and eud_item_pk1 IN (…), closed by the same
     * comma replacement; with three ids the tail is 'in (?, ?, ?) )'.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" delete from eud_item_recipient ");
      sql.append(" where pk1 in (select pk1 from eud_item_recipient where user_pk1=? and eud_item_pk1 in (");
      for (int i = 0; i < _notificationIdsSet.size(); i++)
      {
        sql.append("?, ");
      }
      sql.replace(sql.lastIndexOf(","), sql.lastIndexOf(",") + 1, ")");
      sql.append(")");
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // User at 1, item ids from 2 on. Integer.parseInt throws NumberFormatException for an id
      // that is not a decimal int, such as one above 2147483647, before the statement runs.
      PreparedStatement stmt = con.prepareStatement(getSql());
      Bb5Util.setId(stmt, 1, _userId);
      int bindIndex = 2;
      for (String nId : _notificationIdsSet)
      {
        // the ids are expected to be numeric
        stmt.setInt(bindIndex++, Integer.parseInt(nId));
      }
      return stmt;
    }
  }

  /**
   * Retrieves a single Notification Actor for an eventId and User
   * @param notificationItemId
   * @param userId
   * @return
   */
  public NotificationItemRecipient loadByItemAndUser(Id notificationItemId, Id userId) throws KeyNotFoundException
  {
    // DELETED rows are excluded, so a user whose only row for the item is DELETED is treated like
    // one with no row.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_RECIPIENT_ALIAS);
    query.addWhere("eudItemId", notificationItemId);
    query.addWhere("userId", userId);
    query.getCriteria().add(query.getCriteria().notEqual("status", Status.DELETED));
    return getDAOSupport().load(query);
  }

  /**
   * Loads a set of recipients for a specified recipient type
   * @param notificationItemId
   * @param type
   * @return
   */
  public List<NotificationItemRecipient> loadByItemAndType(Id notificationItemId, Type type)
  {
    // Rows of every status except DELETED are returned, NEUTER included.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), EUD_ITEM_RECIPIENT_ALIAS);
    query.addWhere("eudItemId", notificationItemId);
    query.addWhere("type", type);
    query.getCriteria().add(query.getCriteria().notEqual("status", Status.DELETED));
    return getDAOSupport().loadList(query);
  }

  ///////////////////////////////////////////////////////////////////////////
  // INNER CLASSES
  ///////////////////////////////////////////////////////////////////////////

  private static class InsertByCourseIdAndEntitlementQuery extends ModificationQuery
  {
    private final NotificationItem _item;
    private final NotificationItemRecipient.Status _status;
    private final NotificationItemRecipient.Type _type;
    private final String _tableName;
    private final String _uuid;
    private final Set<Role> _roles;

    public InsertByCourseIdAndEntitlementQuery(NotificationItem item, Set<Role> roles, Status status, Type type, String uuid, String tableName)
    {
      _item = item;
      _status = status;
      _type = type;
      _tableName = tableName;
      _uuid = uuid;
      _roles = roles;
    }

    /**
     * Builds INSERT … SELECT over course_users for one item. The item id, course id and the
     * exclusion's item id are the first three placeholders, while the status, type and uuid keys
     * and the role identifiers are written into the text with DbUtil.getLiteral. On sequence-keyed
     * databases pk1 comes first in both lists, filled from the table's sequence.
     */
    private String getSql() throws PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      DbType dbType = getBbDatabase().getType();
      sql.append("INSERT INTO eud_item_recipient (");
      if(! dbType.getProperties().usesAutoIncrementPrimaryKeys())
      {
        sql.append("pk1, ");
      }
      sql.append("eud_item_pk1, user_pk1, status, type, uuid ) SELECT ");
      if(! dbType.getProperties().usesAutoIncrementPrimaryKeys())
      {
        sql.append(dbType.getDML().sequenceNextVal(_tableName) + ", ");
      }
      sql.append("?, cu.users_pk1, " +
                 DbUtil.getLiteral(_status.getStatusKey()) + ", " +
                 DbUtil.getLiteral(_type.getTypeKey()) + ", " +
                 DbUtil.getLiteral(_uuid) + " ");
      sql.append("FROM course_users cu WHERE cu.crsmain_pk1 = ? AND cu.row_status = 0");
      // The exclusion gets '?' for the item and the type key as a literal, skipping users who
      // already have a row for this item and type.
      sql.append(" AND ").append(NotificationItemRecipientDAO.buildRecipientExclusionClause("?", DbUtil.getLiteral(_type.getTypeKey()), "cu.users_pk1"));
      sql.append(" AND cu.role IN ( ");
      boolean first = true;
      // The first flag keeps the comma out before the first role, so two roles give 'IN ( A, B)'
      // with no trailing comma.
      for (CourseMembership.Role role : _roles)
      {
        if (first)
        {
          first = false;
        }
        else
        {
          sql.append(", ");
        }

        sql.append(DbUtil.getLiteral(role.getIdentifier(), true));
      }
      sql.append(")");
      // Without an override, the literal-valued settings filter is added; it loads the course for
      // the context literal and leaves three course-id placeholders, which
      // prepareCustomizationExclusionsNew binds.
      if(! _item.getOverrideSettings())
      {
        NotificationItemRecipientDAO.addCustomizationExclusions(sql, _item, _item.getCourseId(),  null, null);
      }
      return sql.toString();
    }


    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      // Bind order: item id for the select list, course id for the course filter, item id for the
      // exclusion, then the three course ids from index 4 when the settings filter is present.
      PreparedStatement stmt = con.prepareStatement(getSql());
      int bindIndex = 1;
      Bb5Util.setId(stmt, bindIndex++, _item.getId());
      Bb5Util.setId(stmt, bindIndex++, _item.getCourseId());
      Bb5Util.setId(stmt, bindIndex++, _item.getId());
      if(! _item.getOverrideSettings())
      {
        NotificationItemRecipientDAO.prepareCustomizationExclusionsNew(stmt, bindIndex, _item, _item.getCourseId());
      }
      return stmt;
    }
  }
  
  private static class PersistUnlessExtantQuery extends ModificationQuery
  {
    private final Id _itemId;
    private final Id _userId;
    private final NotificationItemRecipient.Status _status;
    private final NotificationItemRecipient.Type _type;
    

    public PersistUnlessExtantQuery(NotificationItemRecipient recipient)
    {
      super();
      _itemId = recipient.getNotificationItemId();
      _userId = recipient.getUserId();
      _status = recipient.getStatus();
      _type = recipient.getType();
    }
    
    /**
     * Selects four bound values with no source table, guarded by the exclusion clause with every
     * value a placeholder. On sequence-keyed databases the next pk1 value is selected too, and
     * where the dialect needs a table to select a pseudocolumn, its pseudocolumn table becomes the
     * FROM clause.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      DbType dbType = _bbDatabase.getType();
      DbTypeDML dml = dbType.getDML();
      if(dbType.getProperties().usesAutoIncrementPrimaryKeys())
      {
        sql.append(" INSERT INTO eud_item_recipient ( eud_item_pk1, user_pk1, status, type ) ");
        sql.append(" SELECT ?, ?, ?, ? ");
      }
      else
      {
        sql.append(" INSERT INTO eud_item_recipient( eud_item_pk1, user_pk1, status, type, pk1 ) ");
        sql.append(" SELECT ?, ?, ?, ?, ");
        sql.append(dml.sequenceNextVal("eud_item_recipient"));
        if (dml.requiresTableNameForPseudocolumnSelect())
        {
          sql.append(" FROM ");
          sql.append(dml.getPseudocolumnSelectTable());
        }
      }
      sql.append(" WHERE ").append(NotificationItemRecipientDAO.buildRecipientExclusionClause("?", "?", "?"));
      
      return sql.toString();
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      // Seven binds: item, user, status key and type key for the inserted row, then item, type key
      // and user for the NOT EXISTS check, in the order buildRecipientExclusionClause places them.
      int bindIndex = 1;
      // set insert values
      Bb5Util.setId(stmt, bindIndex++, _itemId);
      Bb5Util.setId(stmt, bindIndex++, _userId);
      stmt.setString(bindIndex++, _status.getStatusKey());
      stmt.setString(bindIndex++, _type.getTypeKey());
      // set NOT EXISTS terms
      Bb5Util.setId(stmt, bindIndex++, _itemId);
      stmt.setString(bindIndex++, _type.getTypeKey());
      Bb5Util.setId(stmt, bindIndex++, _userId);
      
      return stmt;
    }
  }

  private static class DeleteByGroupAndMembershipQuery extends ModificationQuery
  {
    private final Id _groupId;
    private final Collection<Id> _membershipIds;

    public DeleteByGroupAndMembershipQuery(Id groupId, Collection<Id> courseMembershipIds)
    {
      _groupId = groupId;
      _membershipIds = courseMembershipIds;
    }

    /**
     * Deletes rows carrying the group whose user is behind any of the given course memberships;
     * users is joined only to reach course_users from r.user_pk1. One '?,' is appended per
     * membership and the last comma is dropped, so three ids give 'cu.pk1 in (?,?,?   ))', the
     * second ')' closing the pk1 subselect.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" DELETE FROM eud_item_recipient ");
      sql.append(" WHERE pk1 IN (");
      sql.append("   SELECT r.pk1 ");
      sql.append("   FROM   eud_item_recipient r, users u, course_users cu ");
      sql.append("   WHERE  r.group_pk1 = ? AND ");
      sql.append("          r.user_pk1 = u.pk1 AND ");
      sql.append("          u.pk1 = cu.users_pk1 AND ");
      sql.append("          cu.pk1 in (");
      for (int i = 0 ; i < _membershipIds.size(); i++)
      {
        sql.append("?,"); 
      }
      sql.deleteCharAt(sql.length() - 1); //get rid of last comma
      sql.append("   ))");
      return sql.toString();
    }


    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Group id at 1, membership keys from 2 on; each Id is cast to PkId for its numeric key, so
      // an Id of another kind fails with ClassCastException.
      PreparedStatement stmt = con.prepareStatement(getSql());
      Bb5Util.setId(stmt, 1, _groupId);
      int bindIndex = 2;
      for(Id id :_membershipIds)
      {
        stmt.setLong(bindIndex++, ((PkId)id).getKey());
      }
      return stmt;
    }
  }
  
  private static class DeleteRecipientsByNotificationIdAndGroups extends ModificationQuery
	{
		private Id _notificationId;
		private Id _courseId;
		private Set<Id> _groups;
		private Type _type;

		public DeleteRecipientsByNotificationIdAndGroups(Id notificationId, Id courseId, Set<Id> groups, Type type)
		{
			if (notificationId != null && notificationId.getIsSet() 
					&& courseId != null && courseId.getIsSet() && type != null)
			{
				_notificationId = notificationId;
				_courseId = courseId;
				_groups = groups;
				_type = type;
			}
			else
			{
				String msg = "Invalid arguments passed to InsertByCourseIdAndGroupsListQuery of NotificationItemRecipientDAO.";
				throw new IllegalArgumentException(msg);
			}
		}

		/**
		 * For one item and type, deletes rows whose status is not 'N', and 'N' rows whose user is
		 * no longer an active course member in any listed group. The group list starts with the
		 * literal 0 so it stays valid with no groups. With groups {G1}, an 'N' row of an active G1
		 * member stays, while that user's row of any other status is deleted.
		 */
		private String getSql()
		{
			StringBuilder sql = new StringBuilder();
			sql.append(" DELETE FROM eud_item_recipient ");
			sql.append(" WHERE pk1 in (select pk1 from eud_item_recipient where eud_item_pk1=? AND TYPE=? AND (status!='N' OR (status='N' AND user_pk1 NOT IN ( SELECT cu.users_pk1 ");
			sql.append(" FROM course_users cu, group_users g ");
			sql.append(" WHERE g.course_users_pk1=cu.pk1 and cu.crsmain_pk1 = ? ");
			sql.append(" AND cu.row_status = 0 ");
			sql.append(" AND g.groups_pk1 IN ( 0");
			
			if (_groups != null)
			{  
				for (int i = 0; i < _groups.size(); i++)
				{
					sql.append(",? ");
				}
			}
			// The four parentheses end the group list, the NOT IN subselect, the status='N' branch
			// and the OR group.
			sql.append("))))"); //close in expression, close status!='N'
			sql.append(")");    // close where clause
			return sql.toString();
		}

		@Override
		protected Statement prepareStatement(Connection con) throws SQLException
		{
			// Binds the item id, type key and course id at 1 to 3, then each group's PkId key from
			// 4; a null group set binds nothing more.
			String sql = getSql();
			PreparedStatement stmt = con.prepareStatement(sql);
			Bb5Util.setId(stmt, 1, _notificationId);
			stmt.setString(2, _type.getTypeKey());
			Bb5Util.setId(stmt, 3, _courseId);
			int bindIndex = 4;

			if (_groups != null)
			{
				for (Id groupId : _groups)
				{
					stmt.setLong(bindIndex++, ((PkId) groupId).getKey());
				}
			}
			return stmt;
		}
	}
	
	
	private static class DeleteRecipientsByNotificationIdAndGroupId extends ModificationQuery
	{
		private Id _notificationId;
		private Id _courseId;
		private Set<Id> _groups;
		private Type _type;


		public DeleteRecipientsByNotificationIdAndGroupId(Id notificationId, Id courseId, Set<Id> groups, Type type)
		{
			if (notificationId != null && notificationId.getIsSet() 
					&& courseId != null && courseId.getIsSet() && type != null
					&& groups != null && groups.size() > 0)
			{
				_notificationId = notificationId;
				_courseId = courseId;
				_groups = groups;
				_type = type;
			}
			else
			{
				String msg = "Invalid arguments passed to DeleteRecipientsByNotificationIdAndGroupId of NotificationItemRecipientDAO.";
				throw new IllegalArgumentException(msg);
			}
		}

		/**
		 * Deletes rows of the item and type whose user is an active course member in at least one
		 * listed group, whatever the row's status. The leading 0 follows the other group queries,
		 * though the constructor already requires at least one group.
		 */
		private String getSql()
		{
			StringBuilder sql = new StringBuilder();
			sql.append(" DELETE FROM eud_item_recipient ");
			sql.append(" WHERE pk1 in (select pk1 from eud_item_recipient where eud_item_pk1=? AND TYPE=? AND user_pk1 IN ( SELECT cu.users_pk1 ");
			sql.append(" FROM course_users cu, group_users g ");
			sql.append(" WHERE g.course_users_pk1=cu.pk1 and cu.crsmain_pk1 = ? ");
			sql.append(" AND cu.row_status = 0 ");
			sql.append(" AND g.groups_pk1 IN ( 0");
			
			for (int i = 0; i < _groups.size(); i++)
			{
				sql.append(",? ");
			}
			sql.append("))");    // close in expression
			sql.append(")");     // close where clause
			return sql.toString();
		}

		@Override
		protected Statement prepareStatement(Connection con) throws SQLException
		{
			String sql = getSql();
			// Same bind layout as DeleteRecipientsByNotificationIdAndGroups: item, type key,
			// course, then the group keys.
			PreparedStatement stmt = con.prepareStatement(sql);
			Bb5Util.setId(stmt, 1, _notificationId);
			stmt.setString(2, _type.getTypeKey());
			Bb5Util.setId(stmt, 3, _courseId);
			int bindIndex = 4;

			for (Id groupId : _groups)
			{
				stmt.setLong(bindIndex++, ((PkId) groupId).getKey());
			}
			return stmt;
		}
	}
	

  //
  // delete the recipients whose course role has one of the given entitlements.
  //
	private static class DeleteRecipientsByNotificationIdAndEntitlement extends ModificationQuery
	{
		private Id _notificationId;
		private Id _courseId;
		private Type _type;
    private final Set<String> _entitlements;
    private final Set<Role> _roles;

		public DeleteRecipientsByNotificationIdAndEntitlement(Id notificationId, Id courseId, Set<String> entitlements, Type type)
		{
			if (notificationId != null && notificationId.getIsSet() 
					&& courseId != null && courseId.getIsSet() && type != null
					&& entitlements != null && entitlements.size() > 0)
			{
				_notificationId = notificationId;
				_courseId = courseId;
        _entitlements = entitlements;
				_type = type;
        // getSql uses the size of this set for the number of placeholders and prepareStatement
        // binds one identifier per role, so both depend on this single lookup.
        _roles = RoleUtil.getAllCourseRolesWithEntitlements(_entitlements);
			}
			else
			{
				String msg = "Invalid arguments passed to DeleteRecipientsByNotificationIdAndRole of NotificationItemRecipientDAO.";
				throw new IllegalArgumentException(msg);
			}
		}

		private String getSql()
		{
			StringBuilder sql = new StringBuilder();
			sql.append(" DELETE FROM eud_item_recipient ");
			sql.append(" WHERE pk1 in (select pk1 from eud_item_recipient where eud_item_pk1=? AND TYPE=? AND user_pk1 IN ( SELECT cu.users_pk1 ");
			sql.append(" FROM course_users cu ");
			sql.append(" WHERE cu.crsmain_pk1 = ? ");
			sql.append(" AND cu.row_status = 0 ");
			// The literal 'Z' starts the role list so it stays valid SQL when no course role
			// carries the entitlements; each role then adds ',? '.
			sql.append(" AND cu.role IN ('Z'");
			
			for (int i = 0; i < _roles.size(); i++)
			{
				sql.append(",? ");
			}
			sql.append("))");    // close in expression
			sql.append(")");     // close where clause
			return sql.toString();
		}

		@Override
		protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
		{
			PreparedStatement stmt = con.prepareStatement(getSql());
			Bb5Util.setId(stmt, 1, _notificationId);
			stmt.setString(2, _type.getTypeKey());
			Bb5Util.setId(stmt, 3, _courseId);
			int bindIndex = 4;

			for (CourseMembership.Role role : _roles)
			{
			  // Role identifiers are bound through DbUtil.setNString with the query's database,
			  // after the item, type key and course id at 1 to 3.
			  DbUtil.setNString(_bbDatabase, stmt, bindIndex++, role.getIdentifier());
			}
			return stmt;
		}
	}
	
  
  private static class DeleteRecipientsByNotificationIdAndUserId extends ModificationQuery
  {
    private Id _notificationId;
    private Set<Id> _userIds;
    private Type _type;

    public DeleteRecipientsByNotificationIdAndUserId(Id notificationId, Set<Id> userIds, Type type)
    {
      if (notificationId != null && notificationId.getIsSet() 
          && userIds != null && userIds.size() > 0
          && type != null)
      {
        _notificationId = notificationId;
        _userIds = userIds;
        _type = type;
      }
      else
      {
        String msg = "Invalid arguments passed to DeleteRecipientsByNotificationIdAndUserId of NotificationItemRecipientDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    /**
     * Deletes rows of the item and type whose user is among the given ids, with no course or
     * status condition. The list opens with the literal 0 and gets ',? ' per user, so two users
     * give 'IN ( 0 ,? ,? )'.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" DELETE FROM eud_item_recipient ");
      sql.append(" WHERE pk1 in (select pk1 from eud_item_recipient where eud_item_pk1=? AND TYPE=? AND user_pk1 IN ( 0 ");
      for (int i = 0; i < _userIds.size(); i++)
      {
        sql.append(",? ");
      }
      sql.append(")");    // close in expression
      sql.append(")");     // close where clause
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      Bb5Util.setId(stmt, 1, _notificationId);
      stmt.setString(2, _type.getTypeKey());
      int bindIndex = 3;
      for (Id userId : _userIds)
      {
        // User keys come from PkId casts, starting at index 3.
        stmt.setLong(bindIndex++, ((PkId) userId).getKey());
      }
      return stmt;
    }
  }
	
	/**
	 * This class is used internally to insert all the users specific to a course
	 * and present within a group to the EUD item recipient table. It takes in a
	 * NotificationItem, courseId and groups table as arguments to insert to the
	 * EUD Item Recipient table, skipping users who are already neutered recipients
	 * of the same type.
	 */
	private static class InsertByCourseIdAndGroupsListCheckDuplicateQuery extends ModificationQuery
	{
		private final NotificationItem _notification;
		private final Set<Id> _groups;
		private final Status _status;
		private final Type _type;
		private final String _tableName;

		public InsertByCourseIdAndGroupsListCheckDuplicateQuery(NotificationItem item, Set<Id> groups, Status status,
				Type type, String tableName)
		{
			_notification = item;
			_groups = groups;
			_status = status;
			_type = type;
			_tableName = tableName;		
		}

		/*
		 * Private helper method to dynamically compose the SQL needed to carry
		 * out the query.
		 */
		private String getSql()
		{
			// Selects one row per group membership of an active course member in a listed group,
			// so a user in two listed groups yields two rows, each with its own group_pk1. Users
			// holding a status 'N' row for this item and type are left out by the NOT IN subquery.
			// The group list starts with the literal 0, so null or empty groups still give valid
			// SQL.
			StringBuilder sql = new StringBuilder();
			DbType dbType = _bbDatabase.getType();
			DbTypeDML dml = dbType.getDML();
			if(dbType.getProperties().usesAutoIncrementPrimaryKeys())
			{
			  sql.append(" INSERT INTO eud_item_recipient (group_pk1,eud_item_pk1, user_pk1, status, type ) ");
			  sql.append(" SELECT g.groups_pk1, ?, cu.users_pk1, ?, ? ");
			}
			else
			{
			  sql.append(" INSERT INTO eud_item_recipient ( group_pk1, eud_item_pk1, user_pk1, status, type, pk1 ) ");  
			  sql.append(" SELECT g.groups_pk1, ?, cu.users_pk1, ?, ?, ");
			  sql.append(dml.sequenceNextVal(_tableName));
			}
			sql.append(" FROM course_users cu, group_users g ");
			sql.append(" WHERE g.course_users_pk1=cu.pk1 and cu.crsmain_pk1 = ? ");
			sql.append(" AND cu.row_status = 0 ");
			sql.append(" AND cu.users_pk1 not in (select user_pk1 from eud_item_recipient where eud_item_pk1=? and type=? and status='N')");
			sql.append(" AND g.groups_pk1 IN ( 0 ");
			if (_groups != null)
			{
				for (int i = 0; i < _groups.size(); i++)
				{
					sql.append(",? ");
				}
			}
			sql.append(")"); // close in expression
			// Without an override, the bound-parameter form of the settings filter is added;
			// prepareStatement fills its eighteen placeholders after the group keys.
			if (!_notification.getOverrideSettings())
			{
				NotificationItemRecipientDAO.addCustomizationExclusions(sql, null, null);
			}
			return sql.toString();
		}

		@Override
		protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException 
		{
			PreparedStatement stmt = con.prepareStatement(getSql());
			// Bind order: item, status key and type key in the select list; course id; item and
			// type key for the 'N' check; group keys; then the settings filter. With two groups
			// the groups take 7 and 8 and the filter starts at 9.
			int bindIndex = 1;
			// 1st where clause
			Bb5Util.setId(stmt, bindIndex++, _notification.getId());
			stmt.setString(bindIndex++, _status.getStatusKey());
			stmt.setString(bindIndex++, _type.getTypeKey());
			// 2nd where clause
			Bb5Util.setId(stmt, bindIndex++, _notification.getCourseId());
			// 3rd where clause
			Bb5Util.setId(stmt, bindIndex++, _notification.getId());
			stmt.setString(bindIndex++, _type.getTypeKey());
			// 4th where/from clause
			if (_groups != null)
			{
				for (Id groupId : _groups)
				{
					stmt.setLong(bindIndex++, ((PkId) groupId).getKey());
				}
			}
			if (!_notification.getOverrideSettings())
			{
				NotificationItemRecipientDAO.prepareCustomizationExclusions(stmt, bindIndex, _notification, _notification.getCourseId());
			}
			return stmt;
		}
	}
  
  /**
  * This class is used internally to insert all the users specific to a course
  * and present within a group to the EUD item recipient table. It takes in a
  * NotificationItem, courseId and groups table as arguments to insert to the
  * EUD Item Recipient table, together with a uuid.
  */
  
  private static class InsertByCourseIdAndGroupsListQuery extends ModificationQuery
  {
    private final NotificationItem _notification;
    private final Set<Id> _groups;
    private final Status _status;
    private final Type _type;
    private final String _tableName;
    private final String _uuid;

    public InsertByCourseIdAndGroupsListQuery(NotificationItem item, Set<Id> groups, Status status,
                                              Type type, String uuid, String tableName)
    {
      _notification = item;
      _groups = groups;
      _status = status;
      _type = type;
      _tableName = tableName;    
      _uuid = uuid;
    }

    /*
     * Private helper method to dynamically compose the SQL needed to carry
     * out the query.
     */
    private String getSql()
    {
      // Unlike the duplicate-checking variant, this one writes the uuid and skips any user who
      // already has a row for the item and type, whatever its status. The uuid is the last
      // select-list value in both key styles, after pk1 on sequence-keyed databases. The group
      // list is closed by turning the last ', ' into ')', so two groups give 'IN ( ?, ?) '.
      StringBuilder sql = new StringBuilder();
      DbType dbType = _bbDatabase.getType();
      DbTypeDML dml = dbType.getDML();
      if(dbType.getProperties().usesAutoIncrementPrimaryKeys())
      {
        sql.append(" INSERT INTO eud_item_recipient (group_pk1,  eud_item_pk1, user_pk1, status,type,uuid ) ");
        sql.append(" SELECT g.groups_pk1,?, cu.users_pk1, ?,?,? ");
      }
      else
      {
        sql.append(" INSERT INTO eud_item_recipient ( group_pk1, eud_item_pk1, user_pk1, status, type, pk1 ,uuid) ");  
        sql.append(" SELECT g.groups_pk1, ?, cu.users_pk1, ?, ?, ");
        sql.append(dml.sequenceNextVal(_tableName));
        sql.append(",?");
      }
      sql.append(" FROM course_users cu, group_users g ");
      sql.append(" WHERE g.course_users_pk1=cu.pk1 and cu.crsmain_pk1 = ? ");
      sql.append(" AND cu.row_status = 0 ");
      sql.append("AND ").append(NotificationItemRecipientDAO.buildRecipientExclusionClause("?", "?", "cu.users_pk1"));
	    sql.append(" AND g.groups_pk1 IN ( ");
      for (int i = 0; i < _groups.size(); i++)
      {
        sql.append("?, ");
      }
      sql.replace(sql.lastIndexOf(","),sql.lastIndexOf(",")+1,")");
      if (!_notification.getOverrideSettings())
      {
        NotificationItemRecipientDAO.addCustomizationExclusions(sql, null, null);
      }
      return sql.toString();
    }

    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException 
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      // Bind order: item, status key, type key, uuid; course id; item and type key for the
      // exclusion clause; group keys; then the settings filter. With three groups the groups take
      // 8 to 10 and the filter starts at 11.
      int bindIndex = 1;
      // 1st where clause
      Bb5Util.setId(stmt, bindIndex++, _notification.getId());
      stmt.setString(bindIndex++, _status.getStatusKey());
      stmt.setString(bindIndex++, _type.getTypeKey());
      //1st SELECT 
      stmt.setString(bindIndex++, _uuid);
      // 2nd where clause
      Bb5Util.setId(stmt, bindIndex++, _notification.getCourseId());
      //3rd where clause
      Bb5Util.setId(stmt, bindIndex++, _notification.getId());
      stmt.setString(bindIndex++, _type.getTypeKey()); 
      // 4th where/from clause
      for (Id gId : _groups)
      {
        stmt.setLong(bindIndex++, ((PkId)gId).getKey());
      }	
      if(! _notification.getOverrideSettings())
      {
        NotificationItemRecipientDAO.prepareCustomizationExclusions(stmt, bindIndex, _notification, _notification.getCourseId());
      }
      return stmt;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // INNER CLASS: DeleteByCourseAndUserIdQuery
  ///////////////////////////////////////////////////////////////////////////
  private class DeleteByCourseAndUserIdQuery extends DeleteQuery
  {
    // ///////////////////////////////////////////////////////////////////////
    // FIELD DATA
    // ///////////////////////////////////////////////////////////////////////
    private final Id _userId;
    private final Id _courseId;

    // ///////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    // ///////////////////////////////////////////////////////////////////////
    public DeleteByCourseAndUserIdQuery(Id userId, Id courseId)
    {
      // The class is not static because it reaches the enclosing DAO's support object for the
      // mapping DeleteQuery needs.
      super(NotificationItemRecipientDAO.this.getDAOSupport().getMap());
      _userId = userId;
      _courseId = courseId;
    }

    // ///////////////////////////////////////////////////////////////////////
    // PRIVATE HELPER METHODS
    // ///////////////////////////////////////////////////////////////////////

    /*
     * Composes the SQL needed to delete records from the EUD_ITEM_RECIPIENT table.
     * The subselect picks the EUD_ITEM_RECIPIENT entries of the user given by _userId;
     * the join with EUD_ITEM restricts the deletion to notifications of the given course.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();

      sql.append("delete from eud_item_recipient ");
      sql.append("where pk1 in ( select r.pk1 ");
      sql.append("               from   eud_item_recipient r ");
      sql.append("                 inner join eud_item i on i.pk1 = r.eud_item_pk1 ");
      sql.append("               where r.user_pk1 = ?   and ");
      sql.append("               i.crsmain_pk1 = ? )  ");
      return sql.toString();
    }

    /**
     * Used to bind data into the prepared statement before actually executing it;
     * used by the base class to execute this modification query.
     */
    @Override
    public Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      Bb5Util.setId(stmt, 1, _userId);
      Bb5Util.setId(stmt, 2, _courseId);
      return stmt;
    }
  }
  
	 /**
	   * Deletes the 'R' recipients of replaceable, non-important items that are overridden by the given notification.
	   */
	  private static class DeleteOverridenRecipientsQuery extends ModificationQuery
	  {
	    private final NotificationItem _notificationItem;
	    private final DiscoverableItem.RecipientDeletionPolicy _replacementPolicy;

	    public DeleteOverridenRecipientsQuery(NotificationItem notification, final DiscoverableItem.RecipientDeletionPolicy replacementPolicy)
	    {
	      _notificationItem = notification;
	      _replacementPolicy = replacementPolicy;
	    }

	    /**
	     * Collects 'R' recipient rows of items e1 with can_replace_ind 'Y' and important_ind 'N'
	     * that the given item e2 overrides, through two SELECTs joined by UNION ALL. The first
	     * takes e1 whose source_id equals e2's parent_id and needs an 'S' recipient on e2. The
	     * second takes e1 with the same parent_id, source_type and source_id as e2 and needs only
	     * some recipient row on e2. A pk1 found by both branches is simply listed twice.
	     */
	    private String getSql()
	    {
	      StringBuilder sql = new StringBuilder();
	      sql.append(" DELETE FROM eud_item_recipient  ");
	      sql.append(" WHERE pk1 IN ( ");
	      sql.append("   SELECT r1.pk1 ");
	      sql.append("     FROM eud_item e1, eud_item e2, eud_item_recipient r1, eud_item_recipient r2 ");
	      sql.append("     WHERE   e2.pk1 = ?                              AND ");

	      sql.append("             r1.type = 'R'                           AND "); 
	      sql.append("             r1.eud_item_pk1 = e1.pk1                AND ");

	      sql.append("             r2.eud_item_pk1 = e2.pk1                AND ");

	      sql.append("             e1.can_replace_ind = 'Y'                AND ");
	      sql.append("             e1.important_ind = 'N'                  AND ");


	      sql.append("             e2.parent_id = e1.source_id             AND ");

	      sql.append("             r2.type = 'S'                           AND "); 
	      sql.append("             e2.pk1 <> e1.pk1                            ");

	      // With REPLACE_RELATED, only users who are also recipients of e2 lose their e1 rows;
	      // under any other policy every 'R' recipient of a matching e1 is deleted.
	      if(_replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
	      {      
	        sql.append("      AND  r2.user_pk1 = r1.user_pk1                   ");
	      }
	      // 'union all' has no spaces of its own; the padded text before it and the spaces leading
	      // the next SELECT keep the keywords apart.
	      sql.append("union all");
	      sql.append("   SELECT r1.pk1 ");
	      sql.append("     FROM eud_item e1, eud_item e2, eud_item_recipient r1, eud_item_recipient r2 ");
	      sql.append("     WHERE   e2.pk1 = ?                              AND ");

	      sql.append("             r1.type = 'R'                           AND ");
	      sql.append("             r1.eud_item_pk1 = e1.pk1                AND ");
	      sql.append("             r2.eud_item_pk1 = e2.pk1                AND ");
	      sql.append("             e1.can_replace_ind = 'Y'                AND ");
	      sql.append("             e1.important_ind = 'N'                  AND ");
	      sql.append("             e2.parent_id  = e1.parent_id            AND ");
	      sql.append("             e2.source_type = e1.source_type         AND ");
	      sql.append("             e2.source_id  = e1.source_id            AND ");
	      sql.append("             e2.pk1 <> e1.pk1                            ");

	      if(_replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
	      {      
	        sql.append("      AND  r2.user_pk1 = r1.user_pk1                   ");
	      }

	      sql.append(" ) ");
	      return sql.toString();
	    }

	    @Override
	    protected Statement prepareStatement(Connection con) throws SQLException
	    {
	      PreparedStatement stmt = con.prepareStatement(getSql());

	      // The same item id is bound once for each branch's e2.pk1.
	      Bb5Util.setId(stmt, 1, _notificationItem.getId());
	      Bb5Util.setId(stmt, 2, _notificationItem.getId());

	      return stmt;
	    }
	  }

  private static class DeleteOverrideRecipientsBySourceIdAndUserIds extends ModificationQuery
  {
    private SourceId _sourceId;
    private Set<Id> _senderIds;
    private Set<Id> _actorIds;
    /**
     * Starts as NONE and stays so when the caller passes null, so a null policy takes the
     * unrestricted paths in getSql.
     */
    private DiscoverableItem.RecipientDeletionPolicy _replacementPolicy = DiscoverableItem.RecipientDeletionPolicy.NONE; 
 

    public DeleteOverrideRecipientsBySourceIdAndUserIds(SourceId sourceId, 
                                                      Set<Id> senderUserIds,
                                                      Set<Id> receiverUserIds,
                                                      final DiscoverableItem.RecipientDeletionPolicy replacementPolicy)
    {
      if (sourceId != null 
          && senderUserIds != null && senderUserIds.size() > 0
          && receiverUserIds != null && receiverUserIds.size() > 0)
      {
        _sourceId = sourceId;
        _senderIds = senderUserIds;
        // The union of senders and receivers in a HashSet, so a user in both sets gets one
        // placeholder; senders {1,2} and receivers {2,3} give three ids.
        _actorIds = new HashSet<Id>();
        _actorIds.addAll(senderUserIds);
        _actorIds.addAll(receiverUserIds);

        if (replacementPolicy != null)
        {
          _replacementPolicy = replacementPolicy;
        }
      }
      else
      {
        String msg = "Invalid arguments passed to DeleteOverrideRecipientsBySourceIdAndUserIds of NotificationItemRecipientDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    /**
     * Deletes 'R' recipients of items with can_replace_ind 'Y' and important_ind 'N' that either
     * have source_id equal to the source's parent id, or share the source's parent id, type and
     * id. Under REPLACE_RELATED the first branch is limited to the senders and the second to
     * senders and receivers, each list opening with the literal 0.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();

      sql.append(" DELETE FROM eud_item_recipient          ");
      sql.append(" WHERE pk1 in (                          ");
      sql.append(" SELECT r.pk1                            ");
      sql.append(" FROM eud_item i, eud_item_recipient r   ");
      sql.append(" WHERE r.type = 'R'                      ");
      sql.append("   AND r.eud_item_pk1 = i.pk1            ");
      sql.append("   AND i.can_replace_ind = 'Y'           ");
      sql.append("   AND i.important_ind = 'N'             ");
      sql.append("   AND ( (i.source_id = ?                ");

      if(_replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
      {
        sql.append(" AND r.user_pk1 IN ( 0                ");
        for (int i = 0; i < _senderIds.size(); i++)
        {
          sql.append(",? ");
        }
        sql.append(")");    // close in expression
      }     

      sql.append("  )                                      ");

      sql.append("  OR           ((i.parent_id = ?)        ");
      sql.append("  AND           (i.source_type = ?)      ");
      sql.append("  AND           (i.source_id = ?)        ");

      if( _replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
      {
        sql.append("  AND      (r.user_pk1 IN ( 0          ");
        for (int i = 0; i < _actorIds.size(); i++)
        {
          sql.append(",? ");
        }
        sql.append("))");
      }
      sql.append(" ) ) )                                   ");
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());

      // The first placeholder compares i.source_id with the parent id string. For senders {1,2}
      // and receivers {2,3} under REPLACE_RELATED: parent id at 1, senders at 2 and 3, parent id,
      // source type and source id at 4 to 6, actors at 7 to 9.
      stmt.setString(1, _sourceId.getParentIdString());
      int bindIndex = 2;
      if( _replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
      {
        for (Id senderId : _senderIds)
        {
          stmt.setLong(bindIndex++, ((PkId) senderId).getKey());
        }
      }
      stmt.setString(bindIndex++, _sourceId.getParentIdString());
      stmt.setString(bindIndex++, _sourceId.getSourceType());
      stmt.setString(bindIndex++, _sourceId.getSourceIdString());

      if( _replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
      {
        for (Id actorId : _actorIds)
        {
          stmt.setLong(bindIndex++, ((PkId) actorId).getKey());
        }
      }

      return stmt;
    }

  }
  

  /**
   * Marks the recipients overridden by the given notification as soft deleted.
   * 
   * @param notification
   * @param replacementPolicy
   * @throws PersistenceRuntimeException
   */
  
  private void updateOverridenRecipients(NotificationItem notification, RecipientDeletionPolicy replacementPolicy) throws PersistenceRuntimeException
  {      
    // deleteOverridenRecipients calls this after its hard delete, with the item it loaded. The
    // item id is bound by name, and the replacement_policy variable is set to 'R' only for
    // REPLACE_RELATED.
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("nautilus/nautilus/update.notification_status_as_soft_delete");
    query.setValue("eud_item_pk1", notification.getId());
    if(replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
    {
      query.setVariable("replacement_policy", "R");
    }
   
    getDAOSupport().execute(query);
  }
  

  /**
   * Marks as deleted the 'R' recipients of replaceable, important items matching the source.
   */
  private static class UpdateOverrideRecipientsBySourceIdAndUserIds extends ModificationQuery
  {
    private SourceId _sourceId;
    private Set<Id> _senderIds;
    private Set<Id> _actorIds;
    private DiscoverableItem.RecipientDeletionPolicy _replacementPolicy = DiscoverableItem.RecipientDeletionPolicy.NONE; 

    public UpdateOverrideRecipientsBySourceIdAndUserIds(SourceId sourceId, 
        Set<Id> senderUserIds,
        Set<Id> receiverUserIds,
        final DiscoverableItem.RecipientDeletionPolicy replacementPolicy)
    {
      if (sourceId != null 
          && senderUserIds != null && senderUserIds.size() > 0
          && receiverUserIds != null && receiverUserIds.size() > 0)
      {
        _sourceId = sourceId;
        _senderIds = senderUserIds;
        _actorIds = new HashSet<Id>();
        _actorIds.addAll(senderUserIds);
        _actorIds.addAll(receiverUserIds);

        if (replacementPolicy != null)
        {
          _replacementPolicy = replacementPolicy;
        }
      }
      else
      {
        String msg = "Invalid arguments passed to UpdateOverrideRecipientsBySourceIdAndUserIds of NotificationItemRecipientDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    /**
     * Same filters and bind layout as DeleteOverrideRecipientsBySourceIdAndUserIds, but on items
     * with important_ind 'Y', and the rows are kept with status set to the literal 'D' instead of
     * being removed.
     */
    private String getSql()
    {
      StringBuilder sql = new StringBuilder();

      sql.append(" UPDATE eud_item_recipient  SET status='D'        ");
      sql.append(" WHERE pk1 in (                          ");
      sql.append(" SELECT r.pk1                            ");
      sql.append(" FROM eud_item i, eud_item_recipient r   ");
      sql.append(" WHERE r.type = 'R'                      ");
      sql.append("   AND r.eud_item_pk1 = i.pk1            ");
      sql.append("   AND i.can_replace_ind = 'Y'           ");
      sql.append("   AND i.important_ind = 'Y'             ");
      sql.append("   AND ( (i.source_id = ?                ");

      if(_replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
      {
        sql.append(" AND r.user_pk1 IN ( 0                ");
        for (int i = 0; i < _senderIds.size(); i++)
        {
          sql.append(",? ");
        }
        sql.append(")");    // close in expression
      }     

      sql.append("  )                                      ");

      sql.append("  OR           ((i.parent_id = ?)        ");
      sql.append("  AND           (i.source_type = ?)      ");
      sql.append("  AND           (i.source_id = ?)        ");

      if( _replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
      {
        sql.append("  AND      (r.user_pk1 IN ( 0          ");
        for (int i = 0; i < _actorIds.size(); i++)
        {
          sql.append(",? ");
        }
        sql.append("))");
      }
      sql.append(" ) ) )                                   ");
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());

      // Binding follows the delete query's layout: parent id, senders when REPLACE_RELATED, parent
      // id, source type, source id, then actors when REPLACE_RELATED.
      stmt.setString(1, _sourceId.getParentIdString());
      int bindIndex = 2;
      if( _replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
      {
        for (Id senderId : _senderIds)
        {
          stmt.setLong(bindIndex++, ((PkId) senderId).getKey());
        }
      }
      stmt.setString(bindIndex++, _sourceId.getParentIdString());
      stmt.setString(bindIndex++, _sourceId.getSourceType());
      stmt.setString(bindIndex++, _sourceId.getSourceIdString());

      if( _replacementPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED)
      {
        for (Id actorId : _actorIds)
        {
          stmt.setLong(bindIndex++, ((PkId) actorId).getKey());
        }
      }

      return stmt;
    }
  
  }
  
  private static class DeleteRecipientsBySourcePk1AndUserId extends ModificationQuery
  {
	  final private SourceId _sourceId;
	  final private Id _userId;

	  
	  public DeleteRecipientsBySourcePk1AndUserId(SourceId sourceId, Id userId)
	  {
		  _sourceId = sourceId;
		  _userId = userId;
	  }
	  
	  /**
	   * Matches items on source id and type, plus parent_id = ? when the source has a non-empty
	   * parent id string and parent_id IS NULL otherwise, then keeps the user's rows.
	   * prepareStatement repeats the same notEmpty test so the placeholders and the binds agree.
	   */
	  private String getSql()
	  {
		  StringBuilder sql = new StringBuilder();
		  sql.append(" DELETE FROM eud_item_recipient ");
			sql.append(" WHERE pk1 IN ");
			sql.append(" (SELECT ir.pk1 FROM eud_item i, eud_item_recipient ir  ");
			sql.append("  WHERE i.pk1=ir.eud_item_pk1 and i.source_id = ? ");
			sql.append("  AND i.source_type = ? ");
			if(StringUtil.notEmpty(_sourceId.getParentIdString()))
			{
        sql.append("  AND i.parent_id = ? ");
			}
			else
			{
			  sql.append("  AND i.parent_id IS NULL ");
			}
			sql.append("  AND ir.user_pk1 = ?) ");
		  return sql.toString();
	  }

	  @Override
	  protected Statement prepareStatement(Connection con) throws SQLException
	  {
	    // The user id lands at 4 with a parent id and at 3 without one.
	    PreparedStatement stmt = con.prepareStatement(getSql());
	    stmt.setString(1, _sourceId.getSourceIdString());
	    stmt.setString(2, _sourceId.getSourceType());
	    int index = 3;
	    if(StringUtil.notEmpty(_sourceId.getParentIdString()))
	    {
	      stmt.setString(index++, _sourceId.getParentIdString());
	    }
	    Bb5Util.setId(stmt, index, _userId);
	    return stmt;
	  }
  }

 /**
  * Clears the uuid on every row tagged with it, leaving status and the other columns as they were.
  */
 public void updateRecipientUUIDAsNull(String uuid)
   throws PersistenceRuntimeException
  {
    UpdateRecipientsByUUID query = new UpdateRecipientsByUUID(uuid);
    getDAOSupport().execute(query);
  }
  
  private static class UpdateRecipientsByUUID extends ModificationQuery
  {
    private final String _uuid;

    public UpdateRecipientsByUUID(String uuid)
    {
      _uuid = uuid;
    }

    private String getSql()
    {
      return " UPDATE eud_item_recipient SET uuid=null WHERE uuid=? ";
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      stmt.setString(1,  _uuid);
      return stmt;
    }
  }

  /**
   * Runs the blitz external select with the uuid wrapped in a StringWrapper and bound by name;
   * QueryResultBlitzHandler builds one NotificationDigestBatch from all rows. Returns null when
   * the query gives no results, and wraps other exceptions in NotificationException as
   * loadReadyNotifications does.
   */
  public NotificationDigestBatch loadBlitzNotifications(String uuid)
  {
    NotificationDigestBatch batch = null;
    
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus_db_specific/load.notifications.for.blitz.email");
    query.setValue("uuid", new StringWrapper(uuid, true));
    query.setResultHandler(new QueryResultBlitzHandler());
    try
    {
      query.run();
    }
    catch (NotificationException ne)
    {
      throw ne;
    }
    catch (Exception e)
    {
      throw new NotificationException("Error attempting to load notifications by status", e);
    }
    List<NotificationDigestBatch> results = query.getResults();
    if ((results != null) && (!results.isEmpty()))
    {
      batch = results.get(0);
    } 
    return batch;
  }

  /**
   * Builds the digest batch from the result set alone; unlike QueryResultDigestHandler it does not
   * pass the query to the helper.
   */
  private static class QueryResultBlitzHandler implements ResultHandler
  {
    @Override
    public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      NotificationDigestBatch notificationBatch;
      notificationBatch = new NotificationBatchHelper().createBlitzDigestBatch(rst);
      List<Object> results = new ArrayList<Object>();
      results.add(notificationBatch);
      return results;
    }
  }
  
  /**
   * Binds no parameters; the notification mapping is added for the digest handler, and the batch
   * comes back as the single result, or null when there is none.
   */
  public NotificationDigestBatch loadReadyNotificationsForDigestEmail()
  {
    NotificationDigestBatch batch = null;
    
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("nautilus/nautilus_db_specific/load.ready.notifications.for.digest.email");
    query.addMap(NOTIFICATION_MAPPING);
    query.setResultHandler(new QueryResultDigestHandler());
    try
    {
      query.run();
    }
    catch (NotificationException ne)
    {
      throw ne;
    }
    catch (Exception e)
    {
      throw new NotificationException("Error attempting to load notifications by status", e);
    }

    List<NotificationDigestBatch> results = query.getResults();
    if ((results != null) && (!results.isEmpty()))
    {
      batch = results.get(0);
    } 
    return batch;
  }

  /**
   * Hands both the query and the result set to createDigestBatch and wraps the batch in a
   * single-element list.
   */
  private static class QueryResultDigestHandler implements ResultHandler
  {
    @Override
    public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      NotificationDigestBatch notificationBatch;
      notificationBatch = new NotificationBatchHelper().createDigestBatch(query, rst);
      List<Object> results = new ArrayList<Object>();
      results.add(notificationBatch);
      return results;
    }
  }
  
  /**
   * Wraps the settings filter as ' AND ( … ) '. With an item alias the override inclusion comes
   * first and is joined by OR, so an item with override_setting_ind 'Y' passes whatever the
   * settings; with a null alias only the filter remains. The filter uses placeholders, so with
   * null aliases the caller binds eighteen values through prepareCustomizationExclusions.
   */
  private static void addCustomizationExclusions(StringBuilder sql, String itemAlias, String courseAlias)
  {
    sql.append(" AND ( ");   

    addOverrideinclusion(sql, itemAlias);
    if(itemAlias != null)
    {
      sql.append(" OR ");
    }

    addOnlyCustomizationExclusions(sql, true, null, null, itemAlias, courseAlias);

    sql.append(") ");
  }
  
  /**
   * Same wrapping, but source type, event type and context type are written as literals from the
   * item and the course, which is loaded here and can fail with PersistenceException. With a null
   * course alias only the three course-id comparisons stay placeholders, bound by
   * prepareCustomizationExclusionsNew.
   */
  private static void addCustomizationExclusions(StringBuilder sql, NotificationItem item, Id courseId, String itemAlias, String courseAlias)
  throws PersistenceException
  {
    sql.append(" AND ( ");   

    addOverrideinclusion(sql, itemAlias);
    if(itemAlias != null)
    {
      sql.append(" OR ");
    }

    Course course = CourseManagerFactory.getInstance().getCourse(courseId);
    addOnlyCustomizationExclusions(sql, false, item, course, itemAlias, courseAlias);

    sql.append(") ");
  }

  /**
   * Emits the condition that decides from eud_method_setting rows with method_type NULL whether
   * user cu.users_pk1 gets this source type, event type and context. The user passes with an
   * 'S'-level row for the course and none of them disabled, or with no 'S'-level row for the
   * course and no disabled 'G'-level row; either way, no disabled row with a NULL owner may exist.
   * The outer query must expose course_users as cu.
   */
  private static void addOnlyCustomizationExclusions(StringBuilder sql, boolean bindCharacterParams, NotificationItem item,  Course course, String itemAlias, String courseAlias)
  {
    // Each operand is a column of the given alias or a placeholder. With null aliases the
    // placeholders run source, event, context, course for the three 'S'-level checks, then source,
    // event, context for the 'G'-level check and for the owner-less check: eighteen in all.
    String sourceType = itemAlias == null ?  "?" : itemAlias + ".source_type";
    String eventType = itemAlias == null ? "?" : itemAlias + ".event_type";
    // With a course alias, service_level 'F' maps to context 'C' and any other value to 'O'.
    String contextType =  courseAlias == null ? "?" : "( case " + courseAlias + ".service_level when 'F' then 'C' else 'O' END ) ";
    String courseIdStr = courseAlias == null ? "?" : courseAlias + ".pk1";

    // When values are inlined, the item supplies the source and event type and the course's
    // service level gives 'O' for COMMUNITY and 'C' otherwise, while the course id stays a
    // placeholder without a course alias. The item must then be non-null when itemAlias is null,
    // and the course when courseAlias is null.
    if(!bindCharacterParams)
    {
      sourceType = itemAlias == null ?  "'" + item.getSourceType() + "'" : itemAlias + ".source_type";
      eventType = itemAlias == null ? "'" + item.getEventType() + "'" : itemAlias + ".event_type";
      contextType =  courseAlias == null ? "'" + (course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? "O" : "C")  + "'" : "( case " + courseAlias + ".service_level when 'F' then 'C' else 'O' END ) ";
      courseIdStr = courseAlias == null ? "?" : courseAlias + ".pk1";
    }
    sql.append("(");

    StringBuilder fragment = new StringBuilder();
    // if account is on specifically 
    fragment.append(" ((EXISTS( SELECT 1 FROM eud_method_setting ");
    fragment.append("          WHERE source_type = ").append(sourceType);
    fragment.append("          AND event_type = ").append(eventType);
    fragment.append("          AND context_type = ").append(contextType);
    fragment.append("          AND method_type IS NULL ");
    fragment.append("          AND setting_level= 'S' ");
    fragment.append("          AND owner_pk1 = cu.users_pk1 AND crsmain_pk1 = ").append(courseIdStr);
    fragment.append("           ) AND NOT EXISTS ( ");
    fragment.append("          SELECT 1 FROM eud_method_setting ");
    fragment.append("          WHERE source_type = ").append(sourceType);
    fragment.append("          AND event_type = ").append(eventType);
    fragment.append("          AND context_type = ").append(contextType);
    fragment.append("          AND enabled_ind = 'N' ");
    fragment.append("          AND method_type IS NULL ");
    fragment.append("          AND setting_level= 'S' ");
    fragment.append("          AND owner_pk1 = cu.users_pk1 AND crsmain_pk1 = ").append(courseIdStr);
    // The two alternatives are joined by OR inside one group, and the owner-less check that
    // follows is ANDed onto that group's result.
    fragment.append(" )) OR ");
    fragment.append(" (NOT EXISTS( SELECT 1 FROM eud_method_setting ");
    fragment.append("          WHERE source_type = ").append(sourceType);
    fragment.append("          AND event_type = ").append(eventType);
    fragment.append("          AND context_type = ").append(contextType);
    fragment.append("          AND method_type IS NULL ");
    fragment.append("          AND setting_level= 'S' ");
    fragment.append("          AND owner_pk1 = cu.users_pk1 AND crsmain_pk1 = ").append(courseIdStr);
    fragment.append("          ) AND NOT EXISTS (");
    fragment.append("          SELECT 1 FROM eud_method_setting ");
    fragment.append("          WHERE source_type = ").append(sourceType);
    fragment.append("          AND event_type = ").append(eventType);
    fragment.append("          AND context_type = ").append(contextType);
    fragment.append("          AND enabled_ind = 'N' ");
    fragment.append("          AND method_type IS NULL ");
    fragment.append("          AND setting_level = 'G' ");
    fragment.append("          AND owner_pk1 = cu.users_pk1 )))");

    //just check the organization setting
    fragment.append(" AND NOT EXISTS ( SELECT 1 ");
    fragment.append("             FROM eud_method_setting ");
    fragment.append("             WHERE source_type  = ").append(sourceType).append(" AND ");
    fragment.append("                   event_type   = ").append(eventType).append(" AND ");
    fragment.append("                   context_type = ").append(contextType).append(" AND ");
    fragment.append("                   enabled_ind  ='N' AND ");
    fragment.append("                   method_type IS NULL AND ");
    fragment.append("                      owner_pk1 IS NULL )");

    sql.append(fragment.toString());
    sql.append(")");
  }
  
  /**
   * Appends the override test with no leading AND or OR, so callers supply the connector; with a
   * null alias nothing is appended, which is why addCustomizationExclusions adds its OR only when
   * an alias is given.
   */
  private static void addOverrideinclusion(StringBuilder sql, String itemAlias)
  {
        if(itemAlias != null)
        {
          sql.append(itemAlias  +".override_setting_ind = 'Y' ");      
        }
  }
  
  /**
   * Binds the eighteen placeholders of the bound-parameter settings filter from bindIndex and
   * returns the next free index: 9 in gives 27 back. The course is loaded even when item is null,
   * in which case nothing is bound and bindIndex comes back unchanged;
   * DeltaEnrollmentBlitzInsertQuery passes a null item because its filter uses column references.
   */
  private static int prepareCustomizationExclusions(PreparedStatement stmt, int bindIndex, NotificationItem item,  Id courseId) throws SQLException, PersistenceException 
  {
	  Course course = CourseManagerFactory.getInstance().getCourse(courseId);

	  if (item != null)
	  {
		  stmt.setString(bindIndex++, item.getSourceType());
		  stmt.setString(bindIndex++, item.getEventType());
		  stmt.setString(bindIndex++, course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? "O" : "C");
		  Bb5Util.setId(stmt, bindIndex++, courseId);

		  // setup for the second query for the course level setup
		  stmt.setString(bindIndex++, item.getSourceType());
		  stmt.setString(bindIndex++, item.getEventType());
		  stmt.setString(bindIndex++, course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? "O" : "C");
		  Bb5Util.setId(stmt, bindIndex++, courseId);

		  stmt.setString(bindIndex++, item.getSourceType());
		  stmt.setString(bindIndex++, item.getEventType());
		  stmt.setString(bindIndex++, course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? "O" : "C");
		  Bb5Util.setId(stmt, bindIndex++, courseId);

		  stmt.setString(bindIndex++, item.getSourceType());
		  stmt.setString(bindIndex++, item.getEventType());
		  stmt.setString(bindIndex++, course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? "O" : "C");

		  //just check the organization setting
		  stmt.setString(bindIndex++, item.getSourceType());
		  stmt.setString(bindIndex++, item.getEventType());
		  stmt.setString(bindIndex++, course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? "O" : "C");

	  }
	  return bindIndex;
  }
  
  /**
   * Fills the three course-id placeholders of the three 'S'-level checks left by the five-argument
   * addCustomizationExclusions, and returns bindIndex plus three, or bindIndex unchanged for a
   * null item.
   */
  private static int prepareCustomizationExclusionsNew(PreparedStatement stmt, int bindIndex, NotificationItem item,  Id courseId) 
  throws SQLException 
  {
  	if (item != null)
  	{
  		// only the course ids are bound; the other values are written as literals
  		Bb5Util.setId(stmt, bindIndex++, courseId);
  		Bb5Util.setId(stmt, bindIndex++, courseId);
  		Bb5Util.setId(stmt, bindIndex++, courseId);
  	}
  	return bindIndex;
  }
  
  /**
   * Returns ' NOT EXISTS (…)' matching any recipient row with the same item, type and user, of any
   * status. Each argument is pasted in as SQL text, so it may be a column, a '?' or a quoted
   * literal; for example ('?', '?', 'cu.users_pk1') adds two placeholders that the caller binds as
   * item id and type key, in that order.
   */
  private static String buildRecipientExclusionClause(String itemValue, String typeValue, String user_pk1)
  {
  	StringBuilder fragment = new StringBuilder();
  	fragment.append(" NOT EXISTS ( SELECT 1 ");
    fragment.append("         FROM eud_item_recipient ");
    fragment.append("         WHERE eud_item_pk1=").append(itemValue).append(" AND type=").append(typeValue);
    fragment.append("         AND user_pk1 =").append(user_pk1).append(")");
    return fragment.toString();        	
  }
  
  
  /**
   * Updates all EUD_ITEM_RECIPIENT records corresponding to the passed recipient information
   * 
   *
   * @param parentId
   * @param sourceType
   * @param userId
   * @param status
   * @throws PersistenceRuntimeException
   */
  public void updateStatusByParentIdSourceTypeAndUserId(String parentId, String sourceType, Id userId,
                                                               NotificationItemRecipient.Status status) throws PersistenceRuntimeException
  {
    // Sets the status on all of the user's rows for items with this parent id and source type; an
    // empty parentId or sourceType, an invalid user id or a null status make the query constructor
    // throw IllegalArgumentException.
    getDAOSupport().execute(new UpdateStatusByParentIdSourceTypeAndUserId(parentId, sourceType, userId, status));
  }
  
  private static class UpdateStatusByParentIdSourceTypeAndUserId extends ModificationQuery
  {
    private String _parentId = null;
    private String _sourceType = null;
    private Id _userId = null;
    private NotificationItemRecipient.Status _status = null;

    public UpdateStatusByParentIdSourceTypeAndUserId(String parentId, String sourceType, Id userId,
                                                     NotificationItemRecipient.Status status)
    {
      if (StringUtil.notEmpty(parentId) && StringUtil.notEmpty(sourceType) 
          && Id.isValidPkId(userId) && status != null)
      {
        _parentId = parentId;
        _sourceType = sourceType;
        _userId = userId;
        _status = status;
      }
      else
      {
        String msg = "Invalid arguments passed to UpdateStatusByParentIdSourceTypeAndUserId of NotificationItemRecipientDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" UPDATE eud_item_recipient SET status=? ");
      sql.append(" WHERE pk1 IN ");
      sql.append(" (SELECT ir.pk1 FROM eud_item i, eud_item_recipient ir  ");
      sql.append("  WHERE i.pk1=ir.eud_item_pk1 and i.parent_id = ? ");
      sql.append("  AND i.source_type = ? ");
      sql.append("  AND ir.user_pk1 = ?) ");
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Bind order: status key, parent id, source type, user id.
      PreparedStatement stmt = con.prepareStatement(getSql());
      String strStatus = _status.getStatusKey();
      stmt.setString(1, strStatus);
      stmt.setString(2, _parentId);
      stmt.setString(3, _sourceType);
      Bb5Util.setId(stmt, 4, _userId);
      return stmt;
    }
  }
  
  /**
   * hard deletes the EUD_ITEM_RECIPIENT records corresponding to the passed recipient information
   *
   * @param parentId
   * @param sourceType
   * @param userId
   */
  public void hardDeleteRecipientsByParentIdSourceTypeAndUserId(String parentId, String sourceType, Id userId)
  {
    try
    {
      // Same matching as the status update by parent id, source type and user, but the rows are
      // removed; the argument checks throw IllegalArgumentException, which the key-not-found catch
      // does not cover.
      DeleteRecipientsByParentIdSourceTypeAndUserId query = 
        new DeleteRecipientsByParentIdSourceTypeAndUserId(parentId, sourceType, userId);
      getDAOSupport().delete(query);
    }
    catch (PersistenceRuntimeException pre)
    {
      if (!pre.getIsKeyNotFoundException())
      {
        throw pre;
      }
    }
  }
  
  private static class DeleteRecipientsByParentIdSourceTypeAndUserId extends ModificationQuery
  {
    private final String _parentId;
    private final String _sourceType;
    private final Id _userId;

    public DeleteRecipientsByParentIdSourceTypeAndUserId(String parentId, String sourceType, Id userId)
    {
      if (StringUtil.notEmpty(parentId) && StringUtil.notEmpty(sourceType) && Id.isValidPkId(userId))
      {
        _parentId = parentId;
        _sourceType = sourceType;
        _userId = userId;
      }
      else
      {
        String msg = "Invalid arguments passed to DeleteRecipientsByParentIdSourceTypeAndUserId of NotificationItemRecipientDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" DELETE FROM eud_item_recipient ");
      sql.append(" WHERE pk1 IN ");
      sql.append(" (SELECT ir.pk1 FROM eud_item i, eud_item_recipient ir  ");
      sql.append("  WHERE i.pk1=ir.eud_item_pk1 and i.parent_id = ? ");
      sql.append("  AND i.source_type = ? ");
      sql.append("  AND ir.user_pk1 = ?) ");
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      stmt.setString(1, _parentId);
      stmt.setString(2, _sourceType);
      Bb5Util.setId(stmt, 3, _userId);
      return stmt;
    }
  }
  
  public List<Id> loadUserIdsWithNoAttemptSubmittedForDueEvent(final Id courseId, final Id gradableItemId)
  {
    // Runs the named external query with the course and gradable item ids bound by name;
    // ExternalQueryPatterns.getIdList turns the result into Ids of the User data type.
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "nautilus/nautilus/load.user.ids.who.have.not.submitted.attempt.by.course.and.gradable.item.id");
    query.setValue("courseId", courseId);
    query.setValue("gradableItemId", gradableItemId);
    return ExternalQueryPatterns.getIdList(query, User.DATA_TYPE);
  }

  public List<Id> loadGroupIdsWithNoAttemptSubmittedForDueEvent(final Id gradableItemId)
  {
    // Group counterpart: only the gradable item id is bound, and the ids come back typed as Group
    // ids.
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "nautilus/nautilus/load.group.ids.who.have.not.submitted.attempt.by.gradable.item.id");
    query.setValue("gradableItemId", gradableItemId);
    return ExternalQueryPatterns.getIdList(query, Group.DATA_TYPE);
  }

 

}
