/*
 * Loads the resource handlers of a tool proxy together with their messages and icon info, looks
 * one handler up by resource type, and deletes a proxy's handlers. Loading by tool proxy drives
 * LTIMessageDAO, which in turn drives LTIMessageParameterDAO, so one call assembles the whole
 * handler tree.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIIconInfo;
import blackboard.data.blti.LTIMessage;
import blackboard.data.blti.LTIResourceHandler;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class LTIResourceHandlerDAO extends SimpleDAO<LTIResourceHandler>
{
  private LTIResourceHandlerDAO()
  {
    super(LTIResourceHandler.class);
  }

  public List<LTIResourceHandler> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    List<LTIResourceHandler> handlerList = getDAOSupport().loadList(query);

    // Each handler costs one message query, one parameter query per message and one icon query.
    // Two handlers with three messages each take 1 + 2 × (1 + 3 + 1) = 11 queries.
    for(LTIResourceHandler handler : handlerList)
    {
        List<LTIMessage> messageList = LTIMessageDAO.Factory.getInstance().loadByResourceHandlerId(handler.getId());
        handler.getMessages().addAll(messageList);

        List<LTIIconInfo> iconInfoList = LTIIconInfoDAO.Factory.getInstance().loadByResourceHandlerId(handler.getId());
        handler.getIconInfoList().addAll(iconInfoList);
    }
    return handlerList;
  }

  /**
   * Returns a single handler, so the resource type serves as a unique lookup. Its messages and
   * icons are not filled in here.
   */
  public LTIResourceHandler loadByResourceType(String resourceType) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("resourceType", resourceType);
    return getDAOSupport().load(query);
  }

  public void deleteByToolProxyId(Id toolProxyId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    getDAOSupport().execute(query);
  }

  public static final IFactory<LTIResourceHandlerDAO> Factory = SingletonFactory.getFactory(new LTIResourceHandlerDAO());
}
