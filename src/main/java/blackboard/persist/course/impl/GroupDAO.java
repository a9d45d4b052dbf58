package blackboard.persist.course.impl;

import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.course.Group;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.UniversallyIdentifiableDAO;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.dao.impl.UniversallyIdentifiableDAOImpl;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.coursecontent.impl.GroupAssignmentDAO;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;

import java.util.List;

/**
 * Data access object for {@link Group}.
 */
public final class GroupDAO extends SimpleDAO<Group> implements UniversallyIdentifiableDAO<Group>
{

  /**
   * Built lazily by getGroupLiteUpdateDAOSupport on first call and then reused for this instance.
   */
  private DAOSupport<Group> groupLiteUpdateDAOSupport;
  private UniversallyIdentifiableDAO<Group> _uiDAO;

  /**
   * Private so instances come only from get().
   */
  private GroupDAO()
  {
    super(Group.class, "Group");
  }

  /**
   * Returns an instance of this data access object.
   * 
   * @return GroupDAO
   */
  public static GroupDAO get()
  {
    // Each call returns a new instance, so the cached lite support and UUID DAO are never shared
    // between callers.
    return new GroupDAO();
  }

  /**
   * Returns a group defined by provided batch uid.
   * 
   * @param batchUid The batch uid of the {@link Group}
   * @return A {@link Group} defined by provided batch uid
   * @throws KeyNotFoundException If a definition could not be found for the {@link Group}
   * @throws PersistenceRuntimeException If an error occurs
   */
  public Group loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("batchUid", batchUid);
    return getDAOSupport().load(query);
  }

  /**
   * Returns a list of groups defined by course id. If the group sets flag is set to true then groups and group sets are 
   * returned. If false then only groups are returned.
   * 
   * @param courseId The bb db id of the course
   * @param withGroupSets If true then groups and group sets are 
   * returned. If false then only groups are returned.
   * @return list of {@link Group}
   */
  public List<Group> loadByCourseId(Id courseId, boolean withGroupSets)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("courseId", courseId);
    // Group sets share the table with groups and differ only by isGroupSet, so leaving this filter
    // out returns both kinds.
    if (!withGroupSets)
    {
      query.addWhere("isGroupSet", false);
    }
    query.addOrderBy("title");
    return getDAOSupport().loadList(query);
  }

  /**
   * Returns a list of groups (without group sets) defined by course id.
   * 
   * @param courseId The bb db id of the course
   * @return list of {@link Group}
   */
  public List<Group> loadByCourseId(Id courseId)
  {
    return loadByCourseId(courseId, false);
  }
  
  /**
   * Load the list of groups which belongs to the group set.
   * 
   * @param groupSetId
   * @return groups List
   */
  public List<Group> loadGroupSetList(Id groupSetId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("setId", groupSetId);
    query.addOrderBy("title");
    return getDAOSupport().loadList(query);
  }

  /**
   * Returns a list of Groups available for sign up.
   * 
   * @param courseId The {@link Id} of the {@link blackboard.data.course.Course}
   * @return A list of {@link Group}
   */
  public List<Group> loadPrimaryAvailableForSignUp(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();

    crit.add(criterionBuilder.equal("courseId", courseId));
    crit.add(criterionBuilder.equal("selfEnrolledAllowed", true));
    crit.add(criterionBuilder.equal("showSignUp", true));

    // exclude Groups that belong to Group Sets
    Criterion isInGroupSet = criterionBuilder.and(criterionBuilder.isNotNull("setId"), criterionBuilder
        .equal("isGroupSet", false));

    // A group shows for sign-up when it is available, or when it is sign-up only even if
    // unavailable.
    Criterion showForSignUp = criterionBuilder.or(criterionBuilder.equal("isAvailable", true), criterionBuilder.equal(
        "isSignUpOnly", true));

    // Removes groups inside a set (setId present, not a set itself); single groups and group sets
    // remain candidates.
    crit.add(criterionBuilder.not(isInGroupSet));
    crit.add(showForSignUp);

    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));

    return getDAOSupport().loadList(query);
  }

  /**
   * Returns a list of primary groups: single groups and group sets that are not within a group set.
   * 
   * @param courseId The bb db id of the course
   * @return list of {@link Group}
   */
  public List<Group> loadPrimaryGroups(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();

    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    crit.add(courseIdCriterion);

    // A single group has no parent set and is not a set; a group set likewise has no parent.
    // Groups inside a set are excluded from the primary list.
    Criterion isSingle = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet",
        false));
    Criterion isGroupSet = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet",
        true));

    Criterion criterionOr = criterionBuilder.or(isSingle, isGroupSet);
    crit.add(criterionOr);

    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));

    return getDAOSupport().loadList(query);
  }

  /**
   * Returns a list of Single Groups ONLY. 
   * 
   * @param courseId
   * @return list of {@link Group}
   */
  public List<Group> loadSingleGroupsOnly(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();

    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    crit.add(courseIdCriterion);

    // Same single-group rule as loadPrimaryGroups: no parent set and not itself a set.
    Criterion isSingle = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet",
        false));

    crit.add(isSingle);

    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));

    return getDAOSupport().loadList(query);
  }

  /**
   * Returns a list of Group Sets ONLY. 
   * 
   * @param courseId The bb db id of the course 
   * @return list of {@link Group}
   */
  public List<Group> loadGroupSetsOnly(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();

    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    crit.add(courseIdCriterion);

    // A group set never has a parent set, so setId must be null as well as isGroupSet true.
    Criterion isGroupSet = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet",
        true));

    crit.add(isGroupSet);

    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));

    return getDAOSupport().loadList(query);
  }

  /**
   * Returns a list of Groups and any groups within the group set
   * 
   * @param courseId
   * @return list of {@link Group}
   */
  public List<Group> loadSingleAndGroupsWithinGroupSet(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();

    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    crit.add(courseIdCriterion);

    Criterion isSingle = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet",
        false));
    // Members of a set carry the set's id in setId; together with single groups this yields every
    // group that is not a set.
    Criterion withinGroupSet = criterionBuilder.and(criterionBuilder.isNotNull("setId"), criterionBuilder.equal(
        "isGroupSet", false));
    Criterion criterionOr = criterionBuilder.or(isSingle, withinGroupSet);
    crit.add(criterionOr);

    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));

    return getDAOSupport().loadList(query);
  }

  /**
   * Returns the number of groups contained by groupset.
   * 
   * @param groupId - The id of the groupset. 
   * @return the number of groups in the groupset
   */
  public int getGroupSetSize(final Id groupId)
  {
    // Counts only member groups ('N'), so the set row itself is never counted. A set with no
    // members returns 0.
    JdbcQueryHelper query = new JdbcQueryHelper("select count(1) from groups where set_pk1=? and set_ind ='N'");
    query.setId(1, groupId);
    try
    {
      query.executeQuery();
      // count always returns exactly one row, so next() is not checked.
      query.next();
      return query.getInt(1);
    }
    finally
    {
      query.close();
    }
  }


  @Override
  public void persist(Group group)
  {
    persist(group, false);
  }
  /**
   * Persist groups within transaction.
   * @param group The group to persist.
   * @param createWithForum If parameter set to true then create group and group forums in db 
   * by stored procedure.
   */
  public void persist(Group group, boolean createWithForum)
  {
    // Defaults and the UUID are applied before deciding insert or update, so both paths write
    // them.
    group.setDefaultValues();
    UniversallyIdentifiableUtil.prePersist(group, Group.UUID_PERSISTER);
    // New non-set groups are inserted through the insert procedure; group sets and existing groups
    // take the generic persist path.
    if (!group.isGroupSet() && !Id.isValidPkId(group.getId()))
    {
      DbObjectMap map = getDAOSupport().getMap();
      if (createWithForum)
      {
        // The shared map is cloned so the extra input-only withForum parameter goes only to this
        // insert and not to every later query.
        map = (DbObjectMap) map.clone();
        map.addMapping(new BooleanMapping("withForum", "with_forum", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        group.setWithForum(true);
      }
      InsertProcedureQuery insertQuery = new InsertProcedureQuery(map, group);
      getDAOSupport().execute(insertQuery);
    }
    else
    {
      // On update, the title is copied into assignment and gradebook attempt records so their
      // names match the group. For a new group set this also runs, after super.persist has given
      // it an id.
      super.persist(group);
      GroupAssignmentDAO.get().syncGroupName(group.getId(), group.getTitle());
      GroupAttemptManagerFactory.getInstance().syncGroupName(group.getId(), group.getTitle());
    }
  }

  /**
   * Loads the list of available groups.
   * @param courseId
   * @return list of available {@link Group}
   */
  public List<Group> loadAvailableByCourseId(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("courseId", courseId);
    query.addWhere("isAvailable", true);
    query.addWhere("isGroupSet", false);
    query.addOrderBy("title");
    return getDAOSupport().loadList(query);
  }

  /**
   * This method helps to update just the name of the group.
   * @param groupId  -  pk of the group 
   * @param groupName - group name to update
   */
  public void updateGroupName(final Id groupId, final String groupName)
  {
    JdbcQueryHelper updateName = new JdbcQueryHelper("update groups set group_name = ? where pk1 = ?");
    updateName.setNString(1, groupName);
    updateName.setId(2, groupId);
    updateName.executeUpdate();
  }
  
  /**
   * Method to check if group is enabled and not signup_only.
   * Not searching by course_pk1, Assuming we have unique group_pk1 in DB.
   * @param groupId
   * @return true if the group is enabled and not signup_only
   */
  public boolean isGroupEnabled(final Id groupId)
  {
    JdbcQueryHelper isEnabledQuery = new JdbcQueryHelper("select pk1 from groups where pk1 = ? and available_ind = 'Y'"
        + " and signup_ind='N'");
    try
    {
      isEnabledQuery.setId(1, groupId);
      isEnabledQuery.executeQuery();
      // Any row means the group exists, is available and is not sign-up only. A missing id returns
      // false.
      return (isEnabledQuery.next() ? true : false);
    }
    finally
    {
      isEnabledQuery.close();
    }
  }
  
  /**
   * Method to check if incoming group Ids and the persisted group Ids are same.
   * @param groupSetId pk1
   * @param incomingGroupIds list of group ids; matched ids are removed from it.
   * @return true if both sets of ids are the same
   */
  public boolean checkGroupSetIdsEquality(final Id groupSetId, List<Id> incomingGroupIds)
  {
    JdbcQueryHelper getGroupIds = new JdbcQueryHelper("select pk1 from groups where set_pk1 = ?");
    try
    {
      getGroupIds.setId(1, groupSetId);
      getGroupIds.executeQuery();
      Id dbGroupId;
      // Each persisted id must be found in, and is then removed from, the caller's list. The list
      // is changed even when the result is false.
      while (getGroupIds.next())
      {
        dbGroupId = getGroupIds.getId(1, Group.DATA_TYPE);
        // A persisted id absent from the incoming list stops the check at once. Duplicates in the
        // incoming list are removed one at a time, so an extra copy leaves the list non-empty.
        if (!incomingGroupIds.remove(dbGroupId))
        {
          return false;
        }
      }
      // Anything left over means the caller sent ids that are not in the set.
      return (incomingGroupIds.isEmpty() ? true : false);
    }
    finally
    {
      getGroupIds.close();
    }
  }

  /**
   * This method checks if group has maximum enrolment limit reached or not.
   * @param groupId group id.
   * @return true if maximum enrollment reached otherwise false.
   */
  public boolean isMaxEnrollmentReached(Id groupId)
  {
    Group group = null;

    try
    {
      // Loads through a fresh instance. Both a missing key and a persistence error become a bare
      // RuntimeException that carries no cause.
      group = GroupDAO.get().loadById(groupId);
    } catch (KeyNotFoundException | PersistenceRuntimeException e) {
      throw new RuntimeException();
    }

    // A maximum of 0 means no limit, so the count query is skipped. Example: maximum 5 with 5
    // enrolled returns true.
    return group.getMaximumEnrollment() != 0
            && GroupMembershipDAO.get().getEnrollmentsByGroup(groupId) >= group.getMaximumEnrollment();
  }

  /**
   * Loads a list of all the groups enrolled by user in given course.
   * @param userId
   * @param courseId
   * @return list of {@link Group}
   */
  public List<Group> loadEnrolledByUserId(Id userId, Id courseId)
  {
    return loadEnrolledByUserId(userId, courseId, false);
  }

  /**
   * Loads a list of all the groups enrolled by user in given course.
   * @param userId
   * @param courseId
   * @param availableOnly if true only available groups are returned
   * @return list of {@link Group}
   */
  public List<Group> loadEnrolledByUserId(Id userId, Id courseId, boolean availableOnly)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "g");

    // Group to group membership to course membership, so the user filter on cu limits results to
    // the groups that user belongs to.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gm", "groupId", "id", false);
    SimpleJoinQuery.Join cMJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "id", "gm", "courseMembershipId", false);

    cMJoin.getCriteria().add(cMJoin.getCriteria().equal("UserId", userId));
    query.getCriteria().add(query.getCriteria().equal("courseId", courseId));
    if(availableOnly) {
      query.getCriteria().add(query.getCriteria().equal("isAvailable", Boolean.TRUE));
    }

    OrderBy order = query.getOrderBy();
    order.add(order.ascending("title"));

    // Only the Group columns are mapped from the joined rows.
    query.setSingleObject(true);

    return getDAOSupport().loadList(query);
  }

  /**
   * Loads a list of all the enrolled groups in given group set by user in given course.
   * @param groupSetId
   * @param userId
   * @param courseId
   * @return list of {@link Group}
   */
  public List<Group> loadEnrolledByGroupSetAndUserId(Id groupSetId, Id userId, Id courseId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "g");

    query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gm", "groupId", "id", false);
    SimpleJoinQuery.Join cMJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "id", "gm", "courseMembershipId", false);

    cMJoin.getCriteria().add(cMJoin.getCriteria().equal("UserId", userId));

    CriterionBuilder criterionBuilder = query.getCriteria().createBuilder();

    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    // Both course and set must match. The user filter on the course-membership join keeps only the
    // user's groups in that set.
    Criterion setIdCriterion = criterionBuilder.equal("setId", groupSetId);
    Criterion criterionAnd = criterionBuilder.and(courseIdCriterion, setIdCriterion);

    query.getCriteria().add(criterionAnd);

    OrderBy order = query.getOrderBy();
    order.add(order.ascending("title"));

    query.setSingleObject(true);

    return getDAOSupport().loadList(query);
  }
  
  /**
   * Partially update the group
   * @param group
   */
  public void partialUpdate(Group group)
  {
    // Partial update applies only to rows that already exist, because the lite map cannot insert
    // name or description.
    if (Id.isValidPkId(group.getId()))
    {
      getGroupLiteUpdateDAOSupport().persist(group);
    }
    else
    {
      throw new IllegalArgumentException("group set does not have a valid ID ");
    }
  }
  
  /**
   * Get the DAOSupport for group without the name and description mappings
   * @return DAOSupport for partial updates
   */
  public DAOSupport<Group> getGroupLiteUpdateDAOSupport()
  {
    if (groupLiteUpdateDAOSupport != null)
    {
      return groupLiteUpdateDAOSupport;
    }
    // Cloned so removing name and description does not change the main map that full persists use.
    DbObjectMap map = (DbObjectMap) getDAOSupport().getMap().clone();
    map.removeMapping("name");
    map.removeMapping("description");
    groupLiteUpdateDAOSupport = new DAOSupport<Group>(map);
    return groupLiteUpdateDAOSupport;
  }
  
  /**
   * Synchronize tools of all groups under the group set as available in a given group set
   * @param setId
   */
  public void syncGroupsToGroupSet(final Id setId)
  {
    // remove all current group_application for all groups under selected group set
    JdbcQueryHelper deleteAllToolsRelationship = new JdbcQueryHelper("DELETE FROM group_application WHERE groups_pk1 in ( select pk1 from groups " + "where set_pk1=? )");
    // Existing tool links of every member group are removed first; the insert below adds them
    // again, so the step does not leave duplicates.
    deleteAllToolsRelationship.setId(1, setId);
    deleteAllToolsRelationship.executeUpdate();

    DbType dbType = BbDatabase.getDefaultInstance().getType();
    // Databases without auto-increment keys need pk1 taken from the group_application sequence in
    // the insert.
    boolean autoIncrementPk1 = dbType.getProperties().usesAutoIncrementPrimaryKeys();

    // re-populate according to enabled tools of the group set
    StringBuilder insertGroupAppSql = new StringBuilder("insert into group_application (");
    if (!autoIncrementPk1)
    {
      insertGroupAppSql.append(" pk1,");
    }
    insertGroupAppSql.append(" application, groups_pk1) (select");

    if (!autoIncrementPk1)
    {    
      insertGroupAppSql.append(" ").append(dbType.getDML().sequenceNextVal("group_application")).append(",");
    }

    insertGroupAppSql.append(" ga.application, g.pk1 groups_pk1 from group_application ga, groups g");
    // Both parameters are the set id: g.set_pk1 selects the member groups, and ga.groups_pk1 reads
    // the set's own tool rows to copy onto each one.
    insertGroupAppSql.append(" where g.set_pk1=? and ga.groups_pk1=?)");

    JdbcQueryHelper duplicateToolsRelationship = new JdbcQueryHelper(insertGroupAppSql.toString());
    duplicateToolsRelationship.setId(1, setId);
    duplicateToolsRelationship.setId(2, setId);
    duplicateToolsRelationship.executeUpdate();

    // Database-specific statement, run after the tool copy, that pushes further set settings onto
    // member groups.
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("group/group_db_specific/group.sync");
    query.setValue("groupSetId", setId);
    getDAOSupport().execute(query);
  }
  
  /**
   * Synchronize availability of a group with a group set. This method is used to change 
   * availability of all groups under a group set only. 
   * Do not use this method to change availability of a single group or multiple groups 
   * which doesn't exist in a group set.
   * @param setId
   */
  public void syncGroupsToGroupSetAvailabiltiy(final Id setId)
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("group/group_db_specific/group.availability.sync");
    query.setValue("groupSetId", setId);
    getDAOSupport().execute(query);
  }

  /**
   * Deletes the group and its memberships by id.
   * @param id id of the groups to be deleted.
   * 
   */
  @Override
  public void deleteById(Id id)
  {

    // Memberships are deleted before the group row, so none are left pointing at a missing group.
    GroupMembershipDAO.get().deleteByGroupId(id);

    DbObjectMap map = getDAOSupport().getMap();

    DeleteProcedureQuery query = new DeleteProcedureQuery(map);

    query.addParameter("id", id);

    getDAOSupport().execute(query);

  }

  /**
   * Returns true if the given user is member of the group.
   * @param groupId group id.
   * @param userId user id.
   * @return true if the given user is member of the group.
   */
  public boolean belongsToGroup(Id groupId, Id userId)
  {
    // Joins through course_users because group_users stores course memberships, not user ids.
    JdbcQueryHelper query = new JdbcQueryHelper("select gu.pk1 from group_users gu " 
          + "          join course_users cu on cu.pk1 = gu.course_users_pk1 "
          + "           where gu.groups_pk1=? and cu.users_pk1=?");
    query.setId(1, groupId);
    query.setId(2, userId);
    try
    {
      query.executeQuery();
      return query.next();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Returns true if the given course user is member of the group.
   * Assumes course user is of role that can belong in a group.
   *
   * @param groupId      group id.
   * @param courseUserId course user id.
   * @return true if the given course user is member of the group.
   */
  public boolean belongsToCourseGroup(Id groupId, Id courseUserId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select gu.pk1 from group_users gu " +
            "where gu.groups_pk1=? and gu.course_users_pk1=?");
    query.setId(1, groupId);
    query.setId(2, courseUserId);
    try
    {
      query.executeQuery();
      return query.next();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * get Set name by the group id.
   * @param groupId group id.
   * @return set name
   */
  public String getSetName(final Id groupId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select group_name from groups where pk1=? ");
    query.setId(1, groupId);
    try
    {
      query.executeQuery();
      // next() is not checked, so a missing id fails inside getString instead of returning null.
      query.next();
      return query.getString(1);
    }
    finally
    {
      query.close();
    }
  }
  
  /**
   * Checks if a group has an associated Ultra assignment with attempt.
   *
   * @param groupId The group pk1.
   * @return true if a group is associated with an Ultra assignment with attempt
   */
  public boolean isGroupAssociatedWithUltraAssignmentAndHasAttempt(Id groupId)
  {
    String sql = "SELECT 1 " +
        "FROM course_content_group ccg " +
        "INNER JOIN course_contents cc ON cc.pk1 = ccg.course_contents_pk1 AND cc.cnthndlr_handle = ? " +
        "INNER JOIN group_attempt ga ON ccg.pk1 = ga.course_content_group_pk1 " +
        "WHERE ccg.groups_pk1 = ?";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    // Only content whose handler is Ultra Assignment counts; the inner join with group_attempt
    // requires at least one attempt.
    query.setString(1, ContentHandlerInfo.UltraAssignment.getHandle());
    query.setId(2, groupId);
    try
    {
      query.executeQuery();
      return query.next();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Check if there are any attempts for a group.
   *
   * @param groupId The group pk1.
   * @return true if there are attempts for the group
   */
  public boolean hasGroupAttempts(Id groupId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select count(1) from group_attempt where groups_pk1 = ?");
    query.setId(1, groupId);
    try
    {
      query.executeQuery();
      query.next();

      // count always returns one row, and 0 means no attempts.
      return (query.getInt(1) > 0);
    }
    finally
    {
      query.close();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean existsWithUuid(String uuid)
  {
    return getUiDao().existsWithUuid(uuid);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Group loadByUuid(String uuid) throws KeyNotFoundException
  {
    return getUiDao().loadByUuid(uuid);
  }

  /**
   * @return {@link UniversallyIdentifiableDAO}
   */
  private UniversallyIdentifiableDAO<Group> getUiDao()
  {
    // Built on first use and then reused.
    if (_uiDAO == null)
    {
      _uiDAO = UniversallyIdentifiableDAOImpl.create("uuid", getDAOSupport());
    }
    return _uiDAO;
  }
}
