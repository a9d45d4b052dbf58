package blackboard.persist.course;

import blackboard.persist.Id;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.util.StringUtil;

/**
 * Pages the valid members of one group, each course membership loaded with its user attached,
 * sorted by a user name column.
 */
public class ValidCourseMembershipByGroupPagingQuery extends AbstractSearchQuery
{
  /**
   * The group to return members from.
   */
  private Id groupId;

  private static final String USER_MAP_ALIAS = "u";
  private static final String COURSE_MEMBERSHIP_MAP_ALIAS = "cm";
  private static final String GROUP_MAP_ALIAS = "g";

  /*
   * Support for the valid sort params.
   */
  private static final String LAST_NAME_SORT_PARAM = "lastname";
  private static final String FIRST_NAME_SORT_PARAM = "firstname";
  private static final String USER_NAME_SORT_PARAM = "user_id";

  /*
   * Setup course membership mappings. Need to skip some of the UserDbMap mappings since we don't need all these
   * fields re-loaded.
   */
  private final DbObjectMap COURSE_MEMBERSHIP_MAP = new FilteredDbObjectMap(CourseMembershipDbMap.MAP, new String[]
      { "id" });
  /**
   * Only these user fields are loaded into the nested User; the rest of the user map is filtered
   * out.
   */
  private final DbObjectMap USER_MAP = new FilteredDbObjectMap(UserDbMap.MAP, new String[]
      { "id", "GivenName", "FamilyName", "Title", "MiddleName", "OtherName", "Suffix" });

  /**
   * Paging is switched on for every instance, so callers always get results a page at a time.
   */
  public ValidCourseMembershipByGroupPagingQuery(Id groupId)
  {
    setUsePaging(true);
    this.groupId = groupId;
  }

  @Override
  protected String generateOrderByClause()
  {
    String sortCol = LAST_NAME_SORT_PARAM;

    /*
     * Get the column to sort on. Valid values: firstname lastname user_id. Any other value (including the
     * default used when none is specified) falls back to lastname.
     */
    String sortStr = StringUtil.isEmpty(getSort()) ? "FamilyName" : getSort();
    // Only the three known sort params reach the order by clause; anything else, including the
    // "FamilyName" used when no sort is given, becomes lastname.
    switch (sortStr) {
      case FIRST_NAME_SORT_PARAM:
      case LAST_NAME_SORT_PARAM:
      case USER_NAME_SORT_PARAM:
        sortCol = sortStr;
        break;
      default:
        sortCol = LAST_NAME_SORT_PARAM;
    }
    // Sort on the user table columns by adding the abbreviation when generating the order by.
    return " order by u." + sortCol + " " + (isAscending() ? "asc" : "desc");
  }

  @Override
  protected String generateWhereClause()
  {
    // Where: User must be available, user and course_users must not have a row status of deleted, and the
    // membership must belong to the group.
    String whereClause = " where u.available_ind = 'Y' and u.row_status=0"
                         + " and cm.row_status=0"
                         + " and g.groups_pk1=?";
    // The group id is bound to the single placeholder, so it is never pasted into the SQL text.
    addParameter(groupId);
    return whereClause;
  }

  @Override
  protected String generateSelectColumns()
  {
    // columns to select from database. Prefix course_users table with "cm" and users table with "u".
    return String.format("select %s,%s", COURSE_MEMBERSHIP_MAP.getSelectColumnListSql(COURSE_MEMBERSHIP_MAP_ALIAS),
        USER_MAP.getSelectColumnListSql(USER_MAP_ALIAS));
  }

  @Override
  protected String generateFromClause()
  {
    // Table name to get CourseMembership objects from. Left join on group_users to filter by group.
    String fromClause = " from course_users cm inner join users u on u.pk1=cm.users_pk1"
                        + " left join group_users g on cm.pk1=g.course_users_pk1";
    return fromClause;
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    // Get the CourseMembership object.
    DbBbObjectMapUnmarshaller dbUn = new DbBbObjectMapUnmarshaller(COURSE_MEMBERSHIP_MAP, COURSE_MEMBERSHIP_MAP_ALIAS);
    // Also need to get the User.
    dbUn.addNestedMapping("User", USER_MAP, USER_MAP_ALIAS);
    return dbUn;
  }
}
