/*
 * Loads and deletes security service rows belonging to one tool proxy, through the instance held
 * in Factory.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTISecurityService;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class LTISecurityServiceDAO extends SimpleDAO<LTISecurityService>
{
  public static final IFactory<LTISecurityServiceDAO> Factory = SingletonFactory.getFactory(new LTISecurityServiceDAO());

  private LTISecurityServiceDAO()
  {
    super(LTISecurityService.class);
  }

  /**
   * Removes every row for the proxy in one query, passed to the support object's delete rather
   * than execute.
   */
  public void deleteByToolProxyId(Id toolProxyId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    getDAOSupport().delete(query);
  }

  /**
   * Returns every security service row whose toolProxyId equals the given id, as a list.
   */
  public List<LTISecurityService> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    return getDAOSupport().loadList(query);
  }
}
