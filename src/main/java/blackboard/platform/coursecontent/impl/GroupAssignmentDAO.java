package blackboard.platform.coursecontent.impl;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for {@link GroupAssignment}
 */
public final class GroupAssignmentDAO extends SimpleDAO<GroupAssignment>
{
  /**
   * Private constructor; get() returns a new instance on every call.
   */
  private GroupAssignmentDAO()
  {
    super(GroupAssignment.class, "GroupAssignment");
  }

  /**
   * Creates a new instance
   *
   * @return the GroupAssignmentDAO
   */
  public static GroupAssignmentDAO get()
  {
    return new GroupAssignmentDAO();
  }

  /**
   * Returns a list of gradable items with the groups assigned to their content, for content the given group is
   * associated with.
   *
   * @param groupId the id of the group for which to get items and groups
   * @return the list of items and groups
   */
  public List<GradableItemAndGroups> getItemAndGroupsAssignedToGroup(final Id groupId)
  {
    JdbcQueryHelper query = null;

    // One row per assigned group of every content item the given group is linked to, joined to
    // that content's gradable items; the group itself counts only if it is also assigned.
    String sql = "select gm.pk1, ccg2.groups_pk1 " +
                         "from course_content_group ccg1 " +
                         " join gradebook_main gm on gm.course_contents_pk1 = ccg1.course_contents_pk1 " +
                         " join course_content_group ccg2 on ccg2.course_contents_pk1 = ccg1.course_contents_pk1 " +
                         "where ccg1.groups_pk1 = ? and ccg2.assigned_ind='Y' " +
                         "order by gm.pk1";

    query = new JdbcQueryHelper(sql);
    query.setId(1, groupId);

    List<GradableItemAndGroups> result = new ArrayList<GradableItemAndGroups>();
    try
    {
      // Rows for one item arrive together, e.g. item A with groups 1 and 2, then item B with group
      // 3, giving two entries with two and one group ids.
      GradableItemAndGroups current = null;
      // rows are ordered by gradable item, so consecutive rows of one item are grouped together
      while (query.next())
      {
        Id gradableItemId = query.getId(1, GradableItem.DATA_TYPE);

        // A new entry starts whenever the item id differs from the previous row's.
        if(null == current || !current.getGradableItemId().equals(gradableItemId))
        {
          current = new GradableItemAndGroups(gradableItemId);
          result.add(current);
        }

        current.addGroupId(query.getId(2, Group.DATA_TYPE));
      }
    }
    finally
    {
      // Closes the query on every path, including when reading a row throws.
      query.close();
    }
    return result;
  }

  /**
   * Load a GroupAssignment by which group it is associated with and the content item.
   *
   * @param contentId the id of the content for which to load the group assignment
   * @param groupId the id of the group for which to load the group assignment
   * @return the group assignment associated with the given content and group, null if it can't be found
   */
  public GroupAssignment loadByGroupAndContent(Id contentId, Id groupId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupId", groupId);
    q.addWhere("contentId", contentId);

    try
    {
      // A missing match yields null, not an exception.
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Load support
   * @param   groupAssignmentId
   * @return  GroupAssignment, null if it can't be found
   */
  @Override
  public GroupAssignment loadById(final Id groupAssignmentId)
  {
    try
    {
      return super.loadById(groupAssignmentId);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    catch (PersistenceRuntimeException e)
    {
      // Wraps the persistence runtime exception in a plain RuntimeException; a missing key yields
      // null.
      throw new RuntimeException(e);
    }
  }

  /**
   * Load group assignments for content item with extra interface options
   *
   * @param contentId the id of the content item for which to load group assignments
   * @param includeUnassigned boolean indicates whether or not to include completely unassigned groups
   * @return the list of GroupAssignment objects associated with the content item
   */
  public List<GroupAssignment> loadByContent(Id contentId, boolean includeUnassigned)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("contentId", contentId);
    // Results are ordered by group position ascending.
    q.addOrderBy("groupPosition", true);

    if(!includeUnassigned)
    {
      // Without includeUnassigned, only groups assigned to the content are returned.
      q.addWhere("assigned", true);
    }

    return getDAOSupport().loadList(q);
  }

  /**
   * Load a list of all GroupAssignment objects for the given course group
   *
   * @param courseGroupId the id of the course group for which to load group assignment objects
   * @return the list of GroupAssignment objects
   */
  public List<GroupAssignment> loadByGroup(Id courseGroupId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupId", courseGroupId);
    return getDAOSupport().loadList(q);
  }

  public List<GroupAssignment> loadByGroups(Id... courseGroupIds)
  {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      Criteria criteria = q.getCriteria();
      CriterionBuilder criterionBuilder = criteria.createBuilder();
      // Matches any of the given group ids in a single IN criterion; the cast passes the varargs
      // array as the value list.
      criteria.add(criterionBuilder.in("groupId", (Object[])courseGroupIds));
      return getDAOSupport().loadList(q);
  }

  /**
   * Load a list of all GroupAssignment objects for the given course content ID
   *
   * @param courseContentId the id of the course content for which to load group assignment objects
   * @return the list of GroupAssignment objects
   */
  public List<GroupAssignment> loadByContent(Id courseContentId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("contentId", courseContentId);
    return getDAOSupport().loadList(q);
  }

  /**
   * Load a list of all GroupAssignment objects for the given course ID
   *
   * @param courseId the id of the course for which to load group assignment objects
   * @return the list of GroupAssignment objects
   */
  public List<GroupAssignment> loadByCourse(Id courseId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    // Loads only group assignment objects; the content join restricts rows and adds no data to the
    // result.
    q.setSingleObject(true);

    // Inner join to the content table so the results can be restricted by course id.
    SimpleJoinQuery.Join contentJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "c", "id", "contentId", false);
    contentJoin.getCriteria().add(contentJoin.getCriteria().equal("CourseId", courseId));

    return getDAOSupport().loadList(q);
  }

  /**
   * Syncs multiple delivery to individual delivery.
   *
   * @param contentId
   *          the id of the content which should be converted to individual delivery
   */
  public void setContentToIndividualDelivery(Id contentId)
  {
    // Changes only the content flag directly in SQL; its group assignment rows are kept.
    JdbcQueryHelper query = new JdbcQueryHelper("update course_contents set is_group_content = 'N' where pk1 = ? ");
    query.setId(1, contentId).executeUpdate();
  }

  /**
   * Syncs group name of the given group
   *
   * @param courseGroupId
   *          the id of the group which should be synced
   * @param title
   *          the new title of the group
   */
  public void syncGroupName(Id courseGroupId, String title)
  {
    // A null or empty title leaves stored group names unchanged.
    if (title == null || title.length() == 0)
      return;
    // Updates the stored name on every content link of the group.
    JdbcQueryHelper update = new JdbcQueryHelper("update course_content_group " + "set group_name = ? "
                                                 + "where groups_pk1 = ?");
    update.setNString(1, title);
    update.setId(2, courseGroupId);
    update.executeUpdate();
  }

  /**
   * Checks if this group assignment has at least one attempt in progress
   * @param groupAssignmentId the group assignment to check
   * @return true if at least one attempt is in progress for this assignment; false otherwise
   */
  public boolean hasAttemptInProgress(Id groupAssignmentId)
  {
    // A count query always returns exactly one row, so next() needs no check; statuses 6 and 7 are
    // excluded from in-progress attempts.
    JdbcQueryHelper query = new JdbcQueryHelper("select count(1) from group_attempt where course_content_group_pk1=? and status<>6 and status<>7");
    query.setId(1, groupAssignmentId);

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

  /**
   * Returns true if user has access to a group assignment
   *
   * @param groupAssignmentId the group assignment to check
   * @param cmId the id of course membership to check
   * @return true if user has access to the assignment; false otherwise
   */
  public boolean userHasAccessToAssignment(Id groupAssignmentId, Id cmId)
  {
    // Access holds if the member belongs to an available group assigned to this assignment, or has
    // a grade on a status 6 or 7 group attempt of it.
    String querySql = " (SELECT ga.course_contents_pk1 FROM course_content_group ga  "
                                + "JOIN groups g ON g.pk1 = ga.groups_pk1 AND ga.assigned_ind='Y' AND g.available_ind='Y' "
                                + "JOIN group_users gu ON gu.groups_pk1 = g.pk1 "
                                + "WHERE gu.course_users_pk1 = ? AND ga.pk1 = ? ) "
                                + "UNION (SELECT ga.course_contents_pk1 FROM course_content_group ga \n "
                                + "JOIN group_attempt gat ON ga.pk1 = gat.course_content_group_pk1  AND ga.assigned_ind='Y' AND gat.status IN ('6','7')\n "
                                + "JOIN attempt at ON gat.pk1 = at.group_attempt_pk1 \n "
                                + "JOIN gradebook_grade g ON g.pk1 = at.gradebook_grade_pk1 \n "
                                + "WHERE g.course_users_pk1 = ? AND ga.pk1 = ?)";

    JdbcQueryHelper query = new JdbcQueryHelper(querySql);
    // Parameter order follows the SQL text: member then assignment in each half, at positions 1
    // and 2 in the first, 3 and 4 in the second.
    query.setId(2, groupAssignmentId);
    query.setId(1, cmId);
    query.setId(4, groupAssignmentId);
    query.setId(3, cmId);
    try
    {
      query.executeQuery();
      // Any row at all means access; the selected column is not read.
      return query.next();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Check group memberships for course membership. Also check group attempts as it is allowed to see any grader attempt in group content.
 * @param contentId the id of the group content to check
 * @param courseMembershipId the id of the course membership to check
 * @return true if the course membership has access to the group content; false otherwise
 */
public boolean userHasAccessToGroupContent(Id contentId, Id courseMembershipId)
{
  // Same two access paths as userHasAccessToAssignment, but matched on any group link of the
  // content instead of one assignment.
  String sqlGroupMembership =   "SELECT ccg.course_contents_pk1 FROM course_content_group ccg "
  + "JOIN groups g ON g.pk1 = ccg.groups_pk1 AND ccg.assigned_ind='Y' AND g.available_ind='Y' "
  + "JOIN group_users gu ON gu.groups_pk1 = g.pk1 WHERE gu.course_users_pk1 = ? AND ccg.course_contents_pk1 = ? ";
  String sqlGroupAttempt =   "SELECT ccg.course_contents_pk1 FROM course_content_group ccg "
    +"JOIN group_attempt gat ON ccg.pk1 = gat.course_content_group_pk1 AND ccg.assigned_ind='Y' AND gat.status IN ('6','7') "
    +"JOIN attempt at ON gat.pk1 = at.group_attempt_pk1 JOIN gradebook_grade gg ON gg.pk1 = at.gradebook_grade_pk1 "
    +"WHERE gg.course_users_pk1 = ? AND ccg.course_contents_pk1 = ? ";

  JdbcQueryHelper query = new JdbcQueryHelper("(" + sqlGroupMembership + ") UNION (" + sqlGroupAttempt + ")");
  // Positions 1 and 3 are the membership ids and 2 and 4 the content ids, matching each half of
  // the UNION in order.
  query.setId(1, courseMembershipId);
  query.setId(3, courseMembershipId);
  query.setId(2, contentId);
  query.setId(4, contentId);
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
}
