/*
 * Loads and deletes offered service rows belonging to one tool proxy, through the instance held in
 * Factory.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIServiceOffered;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class LTIServiceOfferedDAO extends SimpleDAO<LTIServiceOffered>
{
  public static final IFactory<LTIServiceOfferedDAO> Factory = SingletonFactory.getFactory(new LTIServiceOfferedDAO());

  private LTIServiceOfferedDAO()
  {
    super(LTIServiceOffered.class);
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
   * Returns every offered service row whose toolProxyId equals the given id, as a list.
   */
  public List<LTIServiceOffered> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    return getDAOSupport().loadList(query);
  }
}
