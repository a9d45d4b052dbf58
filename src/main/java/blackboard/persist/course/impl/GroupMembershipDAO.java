/*
 * Reads and writes the rows that link groups to course memberships, and tells group membership
 * listeners about each change. Plain lookups filter the DAO support's map, the list-based loads
 * inner-join that map with the course membership map, and three nested query classes build their
 * SQL by hand. Each write (persist, deleteById, deleteByGroupId, setGroupMembers) changes the
 * database first and then calls listeners fetched from the extension registry under one extension
 * point name. setGroupMembers compares the wanted member set with the stored rows and sends the
 * deletes and inserts in batches of at most 900 ids.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.GroupMembershipListener;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GroupMembershipDAO extends SimpleDAO<GroupMembership>
{

  /**
   * Returned by executeQuery when the join yields no rows; every such call hands back this same
   * instance.
   */
  private final static List<GroupMembership> EMPTY_LIST = new ArrayList<GroupMembership>();

  /**
   * Batch size for the id lists in removeGroupMembers and persistGroupMembers; 2000 ids go out as
   * batches of 900, 900 and 200.
   */
  private static final int  MAX_NO_USERS_INCLAUSE = 900;

  private GroupMembershipDAO()
  {
    super(GroupMembership.class, "GroupMembership");
  }

  /**
   * Each call builds a new DAO; the nested query classes also call get() to reach the group
   * membership map.
   */
  public static GroupMembershipDAO get()
  {
    return new GroupMembershipDAO();
  }

  @Override
  public void persist(GroupMembership groupMembership)
  {
    // The row is stored before any listener runs, so listeners see the new member;
    // onMembersUpdated fires first, then onMembersAdded with a one-element set.
    super.persist(groupMembership);
    notifyUpdate(groupMembership.getGroupId());
    notifyMembersAdded(groupMembership.getGroupId(), Collections.singleton(groupMembership.getCourseMembershipId()));
  }

  public List<GroupMembership> loadByCourseId(Id courseId)
  {
    // LoadByCourseIdQuery throws IllegalArgumentException for a null or invalid course id before
    // any SQL runs.
    LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId);
    return getDAOSupport().loadList(query);
  }

  public List<GroupMembership> loadByGroupId(Id groupId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("groupId", groupId);
    // Rows come back sorted by course membership id.
    query.addOrderBy("courseMembershipId");
    return getDAOSupport().loadList(query);
  }

  /**
   * @param groupId 
   * @param courseMembershipId 
   * @return the first matching membership, or null if there is none
   */
  public GroupMembership loadByGroupIdAndCourseMembershipId(Id groupId, Id courseMembershipId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("groupId", groupId);
    query.addWhere("courseMembershipId", courseMembershipId);
    // If several rows match, only the first is returned; a null or empty result gives null.
    List<GroupMembership> gms = getDAOSupport().loadList(query);
    if (gms != null && gms.size() > 0)
    {
      return gms.get(0);
    }
    return null;
  }

  public GroupMembership loadByGroupAndUserId(Id groupId, Id userId) throws KeyNotFoundException
  {
    // userId is matched against the course_users users_pk1 column, so it is a user id, not a
    // course membership id.
    LoadByGroupAndUserIdQuery query = new LoadByGroupAndUserIdQuery(groupId, userId);
    return getDAOSupport().load(query);
  }

  /**
   * Check if the user is in one of the groups within the given group set.
   * 
   * @param courseUserId
   * @param groupSetId
   * @return true if the user is a member of one of the groups within the group set, false otherwise.
   */
  public boolean isEnrolledInGroupSet(Id courseUserId, Id groupSetId)
  {
    // These asserts only run when assertions are enabled; otherwise nulls go straight to setId.
    assert courseUserId != null && groupSetId != null;
    String sql = "select count(1) from group_users gu inner join groups g on g.pk1 = gu.groups_pk1 "
        + "where gu.course_users_pk1 =? and g.set_pk1=?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseUserId);
    query.setId(2, groupSetId);
    try
    {
      query.executeQuery();
      // count(1) always yields exactly one row, so the result of next() is not checked.
      query.next();
      return query.getInt(1) > 0;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Check if the user is a member of a group that the given content is assigned to.
   * 
   */
  public boolean isUserParticipateGroupContent(Id courseUserId, Id contentId)
  {
    assert courseUserId != null && contentId != null;
    // Joins group membership rows to the content-to-group table on the group column; any shared
    // group gives a count above zero.
    String sql = "select count(1) from group_users gu join course_content_group ccg on ccg.groups_pk1 = gu.groups_pk1 "
        + "where gu.course_users_pk1=? and ccg.course_contents_pk1=?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseUserId);
    query.setId(2, contentId);
    try
    {
      query.executeQuery();
      query.next();
      return query.getInt(1) > 0;
    }
    finally
    {
      query.close();
    }
  }

  public List<GroupMembership> loadByGroupAndRole(Id groupId, CourseMembership.Role role)
  {
    // The role is matched by its identifier string against course_users.role.
    LoadByGroupAndRoleQuery query = new LoadByGroupAndRoleQuery(groupId, role);
    return getDAOSupport().loadList(query);

  }

  /**
   * 
   * This method will return groupMembership objects filtered by id and course id; either list may be null.
   * @param groupMembershipIdList
   * @param courseIdList
   */
  public List<GroupMembership> loadByIdAndCourseId( List<Id> groupMembershipIdList ,List<Id> courseIdList )
  {
    // "gm" is the alias of the group membership map and "cm" of the joined course membership map;
    // each builder is tied to one alias.
    SimpleJoinQuery query = joinCrsUserToGrpUser();
    Criteria criteria = query.getCriteria();

    // construct the where-clause for the query on id
    if (groupMembershipIdList != null)
    {
      CriterionBuilder b = criteria.createBuilder("gm");
      criteria.add(b.in("id", groupMembershipIdList.toArray()));
    }

    // construct the where-clause for course's id
    if (courseIdList != null && !courseIdList.isEmpty()) {
      CriterionBuilder b = criteria.createBuilder("cm");
      criteria.add(b.in("CourseId", courseIdList.toArray()));
    }

    // See executeQuery for how each joined row becomes one group membership.
    return executeQuery(query);

  }

  /**
   * Method to join course members list with groups list
   * 
   * @param courseMembershipIdList
   * @param courseIdList
   */
  public List<GroupMembership> loadByCourseMembershipIdandCourseId(List<Id> courseMembershipIdList,List<Id> courseIdList)
  {
    SimpleJoinQuery query = joinCrsUserToGrpUser();
    Criteria criteria = query.getCriteria();

    // construct the where-clause for the query on course_users_pk1
  
    if (courseMembershipIdList != null)
    {
      // Filters on the course membership column of the group membership rows, not on the course
      // membership table's own id.
      CriterionBuilder b1 = criteria.createBuilder("gm");
      criteria.add(b1.in("courseMembershipId", courseMembershipIdList.toArray()));
    }

    // construct the where-clause join on course_pk1

    if (courseIdList != null && !courseIdList.isEmpty())
    {
      CriterionBuilder b2 = criteria.createBuilder("cm");
      criteria.add(b2.in("CourseId", courseIdList.toArray()));
    }
  
    return executeQuery(query);

  }

  /**
   * Method to join groups with course membership and check the course membership course Id
   * 
   * @param groupIdList
   * @param courseIdList
   */
  public List<GroupMembership> loadByGroupIdAndCourseId(List<Id> groupIdList,List<Id> courseIdList)
  {
    SimpleJoinQuery query = joinCrsUserToGrpUser();
    Criteria criteria = query.getCriteria();

    // construct the where-clause for the query on groups_pk1
   
    if (groupIdList != null)
    {
      // Same pattern as above, with the group id column as the first filter.
      CriterionBuilder b1 = criteria.createBuilder("gm");
      criteria.add(b1.in("groupId", groupIdList.toArray()));
    }

    // construct the where-clause join on course_pk1
    
    if (courseIdList != null && !courseIdList.isEmpty())
    {
      CriterionBuilder b2 = criteria.createBuilder("cm");
      criteria.add(b2.in("CourseId", courseIdList.toArray()));
    }

    return executeQuery(query);

  }

  /**
   * 
   * method to join the course membership with groups
   */
  private SimpleJoinQuery joinCrsUserToGrpUser()
  {
    // The inner join links each group membership's courseMembershipId to a course membership id,
    // so memberships with no matching course membership row are left out.
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "gm");
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cm", "id",
        "courseMembershipId", false);
    return query;
  }

  /**
   * Execute the join query and return the group memberships from its results
   * 
   * @param query
   */
  private List<GroupMembership> executeQuery(SimpleJoinQuery query)
  {

    // The query stores its rows itself; getResults gives one inner list per joined row.
    getDAOSupport().execute(query);
    List<List<GroupMembership>> list = query.getResults();

    if (list == null || list.size() == 0)
    {
      return EMPTY_LIST;
    }

    ArrayList<GroupMembership> gmRecords = new ArrayList<GroupMembership>();
    for (List<GroupMembership> innerList : list)
    {
      // Only the first entry of each row is kept; the rest of the row is dropped.
      gmRecords.add(innerList.get(0));
    }
    return gmRecords;
  }

  /**
   * Count the members enrolled in a group
   * 
   * @param groupId
   */
  public int getEnrollmentsByGroup(Id groupId)
  {
    // Counts every group_users row for the group, without the course_users row_status filter that
    // loadByCourseId applies.
    JdbcQueryHelper query = new JdbcQueryHelper("select count(1) from group_users where groups_pk1=? ");
    query.setId(1, groupId);
    try
    {
      query.executeQuery();
      query.next();
      return query.getInt(1);
    }
    finally
    {
      query.close();
    }
  }

  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    try
    {
      // The group and course membership ids are read first because the row is gone after the
      // delete and listeners still need them.
      JdbcQueryHelper getGroupId = new JdbcQueryHelper(
          "select groups_pk1, course_users_pk1 from group_users where pk1 = ?");
      getGroupId.setId(1, id);
      Id groupId = null;
      Id courseMembershipId = null;

      try
      {
        getGroupId.executeQuery();
        if (!getGroupId.next())
        {
          // An id with no row returns quietly: nothing is deleted and no listener is called.
          return;
        }
        groupId = getGroupId.getId(1, Group.DATA_TYPE);
        courseMembershipId = getGroupId.getId(2, CourseMembership.DATA_TYPE);
      }
      finally
      {
        getGroupId.close();
      }
      DeleteProcedureQuery query = new DeleteProcedureQuery(getDAOSupport().getMap());
      query.addParameter("id", id);
      getDAOSupport().execute(query);
      notifyUpdate(groupId);
      notifyMembersRemoved(groupId, Collections.singleton(courseMembershipId));
    }
    catch (PersistenceRuntimeException pre)
    {
      // Persistence runtime exceptions pass through as they are.
      throw pre;
    }
    catch (RuntimeException re)
    {
      // Any other runtime exception is replaced by a PersistenceRuntimeException built from its
      // cause, not from the exception itself.
      throw new PersistenceRuntimeException(re.getCause());
    }
  }

  /**
   * Remove all members of the given group through the delete procedure.
   * 
   * @param groupId
   */
  private void removeAllMembersByGroupId(Id groupId)
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(getDAOSupport().getMap());
    // Same delete procedure query as deleteById, given a groupId parameter instead of an id.
    query.addParameter("groupId", groupId);
    getDAOSupport().execute(query);
  }

  /**
   * Remove all members of the group and notify the listeners that the group is about to be deleted.
   * @param groupId
   */
  public void deleteByGroupId(Id groupId)
  {
    // Members are removed before onGroupAboutToBeDeleted fires; no onMembersUpdated or
    // onMembersRemoved events are sent for them.
    removeAllMembersByGroupId( groupId);
    notifyBeforeGroupDelete(groupId);
  }



  /**
   *  Set the group members for a particular group ID
   * @param groupId
   * @param groupCourseMemberIds 
   */
  public void setGroupMembers(Id groupId, Set<Id> groupCourseMemberIds) {
    // Example: stored {A, B, C}, wanted {B, C, D}; newMembershipIds becomes {D} and
    // currentMembershipIds becomes {A}, so A is deleted, D is inserted, and listeners get added
    // {D} and removed {A}. A null wanted set throws NullPointerException in the HashSet
    // constructor.
    List<GroupMembership> currentMemberships  = get().loadByGroupId(groupId);
    HashSet<Id> currentMembershipIds = new HashSet<Id>();
    for (GroupMembership membership : currentMemberships )
    {
      currentMembershipIds.add(membership.getCourseMembershipId());
    }
    HashSet<Id> newMembershipIds = new HashSet<Id>(groupCourseMemberIds);
    newMembershipIds.removeAll(currentMembershipIds);
    // From here on currentMembershipIds holds only the ids to remove, not the stored ones.
    currentMembershipIds.removeAll(groupCourseMemberIds);
    // Removal runs before insertion; empty sets skip their batch loops, but notifyUpdate fires
    // even when nothing changed.
    removeGroupMembers( currentMembershipIds, groupId);
    persistGroupMembers( newMembershipIds, groupId);
    notifyUpdate(groupId);
    notifyMembersAdded(groupId, newMembershipIds);
    notifyMembersRemoved(groupId, currentMembershipIds);
  }

  /**
   * Remove the given course memberships from the group
   * @param currentMembershipIds
   * @param groupId
   */
  private void removeGroupMembers(HashSet<Id> currentMembershipIds, Id groupId)
  {
    // The set is copied to a list so it can be cut with subList. With 1000 ids, i=0 gives [0, 900)
    // since 900 < 1000, and i=900 gives [900, 1000). An empty set runs no query.
    List<Id> lst = new ArrayList<Id>(currentMembershipIds);
    List<Id> subLst = null;
    for (int i = 0; i < lst.size(); i = i + MAX_NO_USERS_INCLAUSE)
    {
      if (i + MAX_NO_USERS_INCLAUSE < lst.size())
      {
        subLst = lst.subList(i, i + MAX_NO_USERS_INCLAUSE);
      }
      else
      {
        subLst = lst.subList(i, lst.size());
      }
      DeleteQuery removeAllInQuery = new DeleteQuery(getDAOSupport().getMap());

      Criteria criteria = removeAllInQuery.getCriteria();
      // Each batch is limited to this group, so rows for the same course memberships in other
      // groups stay.
      criteria.add(criteria.equal("groupId", groupId));
      criteria.add(criteria.in("courseMembershipId", subLst.toArray()));
      getDAOSupport().execute(removeAllInQuery);
    }
  }

  /**
   * Add all the new members to the group
   * @param newMembershipIds
   * @param groupId
   */
  private void persistGroupMembers(HashSet<Id> newMembershipIds, Id groupId)
  {
    List<Id> lst = new ArrayList<Id>(newMembershipIds);
    List<Id> subLst = null;
    for (int i = 0; i < lst.size(); i = i + MAX_NO_USERS_INCLAUSE)
    {
      if (i + MAX_NO_USERS_INCLAUSE < lst.size())
      {
        subLst = lst.subList(i, i + MAX_NO_USERS_INCLAUSE);
      }
      else
      {
        subLst = lst.subList(i, lst.size());
      }
      // Each batch holds at least one id because i < size, which toCommaSeparated needs.
      String inClause = toCommaSeparated(subLst);
      // The insert comes from an external query file loaded for every batch; the group id is set
      // with setValue and the id list is passed as a string variable.
      ExternalModificationQuery addAllInQuery = ExternalQueryFactory.getInstance().loadModify(
          "group/groupcontent_db_specific/enroll_all_in");
      addAllInQuery.setValue("group_id", groupId);
      addAllInQuery.setVariable("course_user_ids", inClause);
      getDAOSupport().execute(addAllInQuery);
    }
  }

  /**
   * Get the set of Id's as a comma separated string
   * @param groupCourseMemberIds 
   */
  private String toCommaSeparated(Collection<Id> groupCourseMemberIds)
  {
    // next() is called before any hasNext(), so an empty collection throws NoSuchElementException;
    // callers pass only non-empty batches.
    Iterator<Id> id = groupCourseMemberIds.iterator();
    StringBuilder sb = new StringBuilder();
    // Each id's SQL string is joined to the next with ", ".
    sb.append(IdWrapper.getPk1AsSqlString(id.next()));
    while (id.hasNext())
    {
      sb.append(", ").append(IdWrapper.getPk1AsSqlString(id.next()));
    }
    return sb.toString();
  }

  private void notifyUpdate(Id groupId)
  {
    // Listeners are looked up again on every notification; an exception from one listener stops
    // the later listeners and reaches the caller.
    Collection<GroupMembershipListener> listeners = ExtensionRegistryFactory
        .getInstance()
        .getExtensions("blackboard.platform.groupMembershipListener");
    for (GroupMembershipListener l : listeners)
    {
      l.onMembersUpdated(groupId);
    }
  }

  private void notifyBeforeGroupDelete(Id groupId)
  {
    Collection<GroupMembershipListener> listeners = ExtensionRegistryFactory
        .getInstance()
        .getExtensions("blackboard.platform.groupMembershipListener");
    for (GroupMembershipListener l : listeners)
    {
      l.onGroupAboutToBeDeleted(groupId);
    }
  }

  private void notifyMembersAdded(Id groupId, Set<Id> courseMembershipIds)
  {
    // Empty sets skip the lookup, so listeners never receive an empty added set.
    if (!courseMembershipIds.isEmpty())
    {
      Collection<GroupMembershipListener> listeners = ExtensionRegistryFactory
          .getInstance()
          .getExtensions("blackboard.platform.groupMembershipListener");
      for (GroupMembershipListener l : listeners)
      {
        l.onMembersAdded(groupId, courseMembershipIds);
      }
    }
  }

  private void notifyMembersRemoved(Id groupId, Set<Id> courseMembershipIds)
  {
    // As in notifyMembersAdded, listeners never receive an empty removed set.
    if (!courseMembershipIds.isEmpty())
    {
      Collection<GroupMembershipListener> listeners = ExtensionRegistryFactory
          .getInstance()
          .getExtensions("blackboard.platform.groupMembershipListener");
      for (GroupMembershipListener l : listeners)
      {
        l.onMembersRemoved(groupId, courseMembershipIds);
      }
    }
  }

  /**
   * Selects group memberships of one course by joining group_users, course_users and groups,
   * keeping only course_users rows with row_status 0 and sorting by group and then course user.
   */
  private static class LoadByCourseIdQuery extends UnmarshallSelectQuery
  {
    /**
     * The constructor always replaces this or throws, so UNSET_ID never reaches the statement.
     */
    Id   _courseId = Id.UNSET_ID;

    public LoadByCourseIdQuery(Id courseId)
    {
      if (courseId == null || !Id.isValidPkId(courseId))
      {
        throw new IllegalArgumentException("Need courseId");
      }
      _courseId = courseId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "gu" must match the alias used in the SQL so the unmarshaller finds the selected
      // columns.
      return new DbBbObjectMapUnmarshaller(GroupMembershipDAO.get().getDAOSupport().getMap(), "gu");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();

      sql.append("SELECT ").append(GroupMembershipDAO.get().getDAOSupport().getMap().getSelectColumnListSql("gu"));
      sql.append(" FROM ").append(GroupMembershipDAO.get().getDAOSupport().getMap().getTableName());
      sql.append(" gu, ");
      sql.append("course_users cu, ");
      sql.append("      ").append(GroupDbMap.MAP.getTableName()).append(" g");
      // The course is matched on the groups table's course column, not on course_users.
      sql.append(" WHERE g.crsmain_pk1 = ?");
      sql.append("       AND g.pk1 = gu.groups_pk1");
      sql.append(" AND cu.pk1 = gu.course_users_pk1 AND cu.row_status= 0");
      sql.append(" ORDER BY gu.groups_pk1, gu.course_users_pk1");
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The single placeholder is bound to the course id.
      Bb5Util.setId(stmt, 1, _courseId);
      return stmt;
    }
  }

  /**
   * Loads the group membership of one user in one group, through that user's course membership
   * row.
   */
  private static class LoadByGroupAndUserIdQuery extends UnmarshallSelectQuery
  {
    Id   _groupId = Id.UNSET_ID;
    Id   _userId  = Id.UNSET_ID;

    public LoadByGroupAndUserIdQuery(Id groupId, Id userId)
    {
      // Both ids are checked, group first; the first invalid one decides the exception message.
      if (groupId == null || !Id.isValidPkId(groupId))
      {
        throw new IllegalArgumentException("Need groupId");
      }
      _groupId = groupId;

      if (userId == null || !Id.isValidPkId(userId))
      {
        throw new IllegalArgumentException("Need userId");
      }
      _userId = userId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(GroupMembershipDAO.get().getDAOSupport().getMap(), "gu");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();

      sql.append("SELECT ").append(GroupMembershipDAO.get().getDAOSupport().getMap().getSelectColumnListSql("gu"));
      sql.append(" FROM ").append(GroupMembershipDAO.get().getDAOSupport().getMap().getTableName());
      sql.append(" gu, ");
      sql
          .append("      ")
          .append(CourseMembershipDbMap.MAP.getTableName())
          .append(" cu");
      sql.append(" WHERE gu.groups_pk1 = ?");
      sql.append("       AND gu.course_users_pk1 = cu.pk1");
      sql.append("       AND cu.users_pk1 = ?");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Placeholder 1 is the group id and placeholder 2 is the user id, in the order of the WHERE
      // clause.
      Bb5Util.setId(stmt, 1, _groupId);
      Bb5Util.setId(stmt, 2, _userId);
      return stmt;
    }
  }

  /**
   * Loads the group memberships in one group whose course membership has the given role.
   */
  private static class LoadByGroupAndRoleQuery extends UnmarshallSelectQuery
  {
    Id _groupId = Id.UNSET_ID;
    CourseMembership.Role _role   = null;

    public LoadByGroupAndRoleQuery(Id groupId, CourseMembership.Role role)
    {
      if (groupId == null || !Id.isValidPkId(groupId))
      {
        throw new IllegalArgumentException("Need groupId");
      }
      _groupId = groupId;

      // A null role is rejected here, since its identifier is read when the statement is built.
      if (role == null)
      {
        throw new IllegalArgumentException("Need role");
      }
      _role = role;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(GroupMembershipDAO.get().getDAOSupport().getMap(), "gu");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();

      sql.append("SELECT ").append(GroupMembershipDAO.get().getDAOSupport().getMap().getSelectColumnListSql("gu"));
      sql.append(" FROM ").append(GroupMembershipDAO.get().getDAOSupport().getMap().getTableName());
      sql.append(" gu, ");
      sql
          .append("      ")
          .append(CourseMembershipDbMap.MAP.getTableName())
          .append(" cu");
      sql.append(" WHERE gu.groups_pk1 = ?");
      sql.append("       AND gu.course_users_pk1 = cu.pk1");
      sql.append("       AND cu.role = ?");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _groupId);
      // The role identifier is bound through DbUtil.setNString with this query's database, not as
      // an Id.
      DbUtil.setNString(_bbDatabase, stmt, 2, _role.getIdentifier());
      return stmt;
    }
  }

}
