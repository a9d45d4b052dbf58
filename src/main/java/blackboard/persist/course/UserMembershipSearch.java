package blackboard.persist.course;

import blackboard.persist.Id;

/**
 * Membership search restricted to a single user.
 * This will only place a user id predicate into the sql.
 */
public class UserMembershipSearch extends MembershipSearch
{

  /**
   * User whose memberships this search returns; it is bound as the only entity parameter.
   */
  private Id _userId;
  
  public UserMembershipSearch(Id userId)
  {
    _userId = userId;
  }
  
  /**
   * Binds the user id here, so this must run before the criteria parameters to keep placeholder
   * order.
   */
  @Override
  public String buildEntityAndClause()
  {
    StringBuilder sql = new StringBuilder();
    
    sql.append(" and ");
    sql.append(COURSE_MEMBERSHIP_MAP_ALIAS);
    sql.append(".users_pk1=? ");
    
    addParameter(_userId);
    return sql.toString();
  }

}
