/*
 * Persists LTI tool proxies on top of the generic SimpleDAO and adds lookup and deletion by tool
 * proxy GUID. Deleting by GUID loads the matching record first and then deletes it by its id.
 * Every delete by id first removes that proxy's LTI messages through LTIMessageDAO and only then
 * the proxy itself.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIToolProxy;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

public class LTIToolProxyDAO extends SimpleDAO<LTIToolProxy>
{
  /**
   * Shared single instance; the constructor is private, so callers obtain the DAO only through
   * this factory.
   */
  public static final IFactory<LTIToolProxyDAO> Factory = SingletonFactory.getFactory(new LTIToolProxyDAO());

  private LTIToolProxyDAO()
  {
    super(LTIToolProxy.class);
  }

  public void deleteByToolProxyGuid(String toolProxyGuid)
          throws KeyNotFoundException
  {
    // A KeyNotFoundException from the lookup propagates before any delete runs, so nothing is
    // removed for an unknown GUID.
    LTIToolProxy ltiToolProxy = loadByToolProxyGuid(toolProxyGuid);
    deleteById(ltiToolProxy.getId());
  }

  public LTIToolProxy loadByToolProxyGuid(String toolProxyGuid)
          throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // Filters on the mapped toolProxyGuid property; load expects one matching record.
    query.addWhere("toolProxyGuid", toolProxyGuid);
    LTIToolProxy ltiToolProxy = getDAOSupport().load(query);
    return ltiToolProxy;
  }

  @Override
  public void deleteById(Id toProxyId)
          throws PersistenceRuntimeException
  {
    // Messages go first, also for callers that delete directly by id, so the proxy is removed only
    // after its messages.
    LTIMessageDAO messageDAO = LTIMessageDAO.Factory.getInstance();
    messageDAO.deleteByToolProxyId(toProxyId);
    super.deleteById(toProxyId);
  }
}
