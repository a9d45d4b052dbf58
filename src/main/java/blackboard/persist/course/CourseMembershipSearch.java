package blackboard.persist.course;

import blackboard.persist.Id;

/**
 * Membership search restricted to a single course.
 * This will only place a course id predicate into the sql.
 */
public class CourseMembershipSearch extends MembershipSearch {

  /**
   * Course whose memberships this search returns; it is bound as the only entity parameter.
   */
  private Id _courseId;
  
  public CourseMembershipSearch(Id courseId) {
    _courseId = courseId;
  }

  /**
   * Adds one bound parameter in this method, so it must run in the same order as the SQL text is
   * built, before the search criteria parameters.
   */
  @Override
  public String buildEntityAndClause() {
    StringBuilder sql = new StringBuilder();
    
    sql.append(" and ");
    sql.append(COURSE_MEMBERSHIP_MAP_ALIAS);
    sql.append(".crsmain_pk1=? ");
    
    addParameter(_courseId);
    
    return sql.toString();
  }

}
