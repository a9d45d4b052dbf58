package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

/**
 * The ObserverFindDTOQuery supports validating the context user's role, and executing the query that relates a
 * context user with an observer or observees.
 */
public class ObserverFindDTOByAllStatusQuery extends ObserverSimpleFindDTOQuery
{
  public ObserverFindDTOByAllStatusQuery(DbObjectMap dbObjectMap, String tableAlias)
  {
    super(dbObjectMap, tableAlias);
  }

  public ObserverFindDTOByAllStatusQuery(User primaryUser, DbObjectMap aDbObjectMap)
  {
    super(primaryUser, aDbObjectMap);
  }

  public ObserverFindDTOByAllStatusQuery(User primaryUser)
  {
    super(primaryUser);
  }

  /**
   * Method to set the criterion for the User table.
   */
  protected Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // A not-null condition matches any row status, so disabled and deleted users are included.
    return aCriteria.createBuilder(aTableAlias).isNotNull("RowStatus");
  }

  /**
   * Method to set the criterion for the Observer Observee table.
   */
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // Likewise, associations of every status are included, including disabled ones.
    return aCriteria.createBuilder(aTableAlias).isNotNull("rowStatus");
  }

}
