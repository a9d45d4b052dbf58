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
 * Pages the valid members of one course, each course membership loaded with its user attached,
 * sorted by a user name column.
 */
public class ValidCourseMembershipPagingQuery extends AbstractSearchQuery
{
  /**
   * The course to return members from.
   */
  private Id courseId;

  private static final String USER_MAP_ALIAS = "u";
  private static final String COURSE_MEMBERSHIP_MAP_ALIAS = "cm";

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
  public ValidCourseMembershipPagingQuery(Id courseId)
  {
    setUsePaging(true);
    this.courseId = courseId;
  }

  @Override
  protected String generateOrderByClause()
  {
    String sortStr = StringUtil.isEmpty(getSort()) ? "FamilyName" : getSort();
    String sortCol;
    // Only the three known sort params reach the order by clause; any other value, including the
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
    // Where: User must be available, user and course_users must not have a row status of deleted.
    String whereClause = " where u.available_ind = 'Y' and u.row_status = 0"
                         + " and cm.row_status = 0"
                         + " and cm.crsmain_pk1 = ?";
    // The course id is bound to the single placeholder rather than pasted into the SQL text.
    addParameter(courseId);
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
    // The "u" and "cm" aliases here must match those used by the select columns, the where clause
    // and the unmarshaller.
    return " from users u inner join course_users cm on u.pk1=cm.users_pk1";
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
