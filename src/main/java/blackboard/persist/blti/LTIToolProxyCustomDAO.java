/*
 * Loads and deletes custom value rows belonging to one tool proxy, through the instance held in
 * Factory.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIToolProxyCustom;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class LTIToolProxyCustomDAO extends SimpleDAO<LTIToolProxyCustom>
{
  public static final IFactory<LTIToolProxyCustomDAO> Factory = SingletonFactory.getFactory(new LTIToolProxyCustomDAO());

  private LTIToolProxyCustomDAO()
  {
    super(LTIToolProxyCustom.class);
  }

  /**
   * Removes all of the proxy's rows in one query through the support object's delete.
   */
  public void deleteByToolProxyId(Id toolProxyId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    getDAOSupport().delete(query);
  }

  /**
   * Returns every custom row whose toolProxyId equals the given id, as a list.
   */
  public List<LTIToolProxyCustom> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    return getDAOSupport().loadList(query);
  }
}
