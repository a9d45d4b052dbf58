/*
 * Loads and deletes capability rows that belong to one tool proxy, through the instance held in
 * Factory.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIToolProxyCapability;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class LTIToolProxyCapabilityDAO extends SimpleDAO<LTIToolProxyCapability>
{
  /**
   * Built when the class initializes, using the private constructor, so this is the instance
   * callers obtain.
   */
  public static final IFactory<LTIToolProxyCapabilityDAO> Factory = SingletonFactory.getFactory(new LTIToolProxyCapabilityDAO());

  private LTIToolProxyCapabilityDAO()
  {
    super(LTIToolProxyCapability.class);
  }

  public void deleteByToolProxyId(Id toolProxyId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    getDAOSupport().delete(query);
  }

  /**
   * Returns every capability row whose toolProxyId equals the given id, as a list.
   */
  public List<LTIToolProxyCapability> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    return getDAOSupport().loadList(query);
  }
}
