/*
 * Reads and removes ObserverAssociationUID rows by a user and observer id pair. Each query is
 * built on the map that the superclass support holds for the entity class.
 */
package blackboard.persist.user.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Data Accessor Object for {@link ObserverAssociationUID}
 */
public class ObserverAssociationUIDDAO extends SimpleDAO<ObserverAssociationUID>
{

  public ObserverAssociationUIDDAO()
  {
    super(ObserverAssociationUID.class);
  }
  
  /**
   * Both equality criteria are added, so only rows matching the user and the observer together are
   * deleted; a pair with no rows deletes nothing.
   */
  public void deleteByAssociationIds(Id user, Id observer)
  {
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    query.getCriteria().add(query.getCriteria().equal("ouUserId", user));
    query.getCriteria().add(query.getCriteria().equal("ouObserverId", observer));
    getDAOSupport().delete(query);
  }
  
  /**
   * The two where clauses combine, so the load selects only rows that match both ids.
   */
  public ObserverAssociationUID loadByAssociationIds(Id user, Id observer) throws Exception
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "ouuid");
    query.addWhere("ouUserId", user);
    query.addWhere("ouObserverId", observer);
    return getDAOSupport().load(query);
  }
}
