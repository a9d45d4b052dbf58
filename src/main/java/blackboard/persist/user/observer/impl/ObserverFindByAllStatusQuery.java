/*
 * Supplies the two row-status hooks of ObserverSimpleFindQuery with not-null tests. The user row
 * and the association row therefore match whatever status value they hold.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

/**
 * Finds the users associated with a primary user in any row status.
 */
public class ObserverFindByAllStatusQuery extends ObserverSimpleFindQuery
{
  public ObserverFindByAllStatusQuery(User primaryUser)
  {
    super(primaryUser);
  }

  @Override
  protected Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias)
  {
    return aCriteria.createBuilder(aTableAlias).isNotNull("RowStatus");
  }

  @Override
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    return aCriteria.createBuilder(aTableAlias).isNotNull("rowStatus");
  }
}
