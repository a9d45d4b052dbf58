/*
 * Supplies the two row-status hooks of ObserverSimpleFindQuery with equality to 0, for the user
 * and for the association. The two tests together restrict results to enabled users reached
 * through enabled associations.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

/**
 * Finds the users associated with a primary user that are enabled, through enabled associations.
 */
public class ObserverFindByAvailableStatusQuery extends ObserverSimpleFindQuery
{
  public ObserverFindByAvailableStatusQuery(User primaryUser)
  {
    super(primaryUser);
  }

  @Override
  protected Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // Status 0 is the value these queries treat as enabled, as LoadCurrentObserveeAsUserQuery also
    // does with row_status = 0.
    return aCriteria.createBuilder(aTableAlias).equal("RowStatus", 0);
  }

  @Override
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    return aCriteria.createBuilder(aTableAlias).equal("rowStatus", 0);
  }
}
