package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

/**
 * The ObserverFindDTOQuery supports validating the context user's role, and executing the query that relates a
 * context user with an observer or observees.
 */
public class ObserverFindDTOByAvailableStatusQuery extends ObserverSimpleFindDTOQuery
{
  public ObserverFindDTOByAvailableStatusQuery(DbObjectMap dbObjectMap, String tableAlias)
  {
    super(dbObjectMap, tableAlias);
  }

  public ObserverFindDTOByAvailableStatusQuery(User primaryUser, DbObjectMap aDbObjectMap)
  {
    super(primaryUser, aDbObjectMap);
  }

  public ObserverFindDTOByAvailableStatusQuery(User primaryUser)
  {
    super(primaryUser);
  }

  /**
   * Method to set the criterion for the User table.
   */
  protected Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // Only users whose row status is 0 are returned; other statuses are excluded.
    return aCriteria.createBuilder(aTableAlias).equal("RowStatus", 0);
  }

  /**
   * Method to set the criterion for the Observer Observee table.
   */
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // Only associations whose row status is 0 are returned.
    return aCriteria.createBuilder(aTableAlias).equal("rowStatus", 0);
  }

  /**
   * Adds the object to the result list. The result of the database query must be added through this
   * interface.
   *
   * @param dto
   *          The object that goes in the result list.
   */
  public void addResult(Object dto)
  {
    // Retrieve the primary user for this query.
    User primaryUser = getPrimaryUser();

    // If the validation find only returns valid entities (users to be associated), then add the observer DTO
    // to the list.
    if ((isObserver(primaryUser)) && ((ObserverDTO) dto).getIsObservee() || (canBeObservee(primaryUser)) && ((ObserverDTO) dto).getIsObserver())
    {
      super.addResult(dto);
    }
  }

}
