/*
 * Reads and removes base URL choice rows that belong to one tool proxy, through the instance held
 * in Factory.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIBaseUrlChoice;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class LTIBaseUrlChoiceDAO extends SimpleDAO<LTIBaseUrlChoice>
{
  private LTIBaseUrlChoiceDAO()
  {
    super(LTIBaseUrlChoice.class);
  }

  /**
   * Returns every choice row whose toolProxyId equals the given id, as a list rather than a single
   * row.
   */
  public List<LTIBaseUrlChoice> loadByToolProxy(Id toolProxyId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    return getDAOSupport().loadList(query);
  }

  public void deleteByToolProxy(Id toolProxyId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    getDAOSupport().execute(query);
  }

  /**
   * Built at class initialization from the private constructor, so callers obtain this instance
   * through Factory instead of constructing one.
   */
  public static final IFactory<LTIBaseUrlChoiceDAO> Factory = SingletonFactory.getFactory(new LTIBaseUrlChoiceDAO());
}
