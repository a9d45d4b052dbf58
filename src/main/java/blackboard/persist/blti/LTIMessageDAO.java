/*
 * Loads and deletes message rows keyed by tool proxy or by resource handler. Loading by resource
 * handler also calls LTIMessageParameterDAO for each message and adds the parameters to it.
 * Loading by tool proxy returns the messages without their parameters.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIMessage;
import blackboard.data.blti.LTIMessageParameter;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class LTIMessageDAO extends SimpleDAO<LTIMessage>
{
  public static final IFactory<LTIMessageDAO> Factory = SingletonFactory.getFactory(new LTIMessageDAO());

  private LTIMessageDAO()
  {
    super(LTIMessage.class);
  }

  public void deleteByToolProxyId(Id toolProxyId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    getDAOSupport().delete(query);
  }

  /**
   * The parameter named toolProxyId is matched against the resourceHandlerId column.
   */
  public void deleteByResourceHandlerId(Id toolProxyId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("resourceHandlerId", toolProxyId);
    getDAOSupport().delete(query);
  }

  public List<LTIMessage> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("toolProxyId", toolProxyId);
    return getDAOSupport().loadList(query);
  }

  public List<LTIMessage> loadByResourceHandlerId(Id resourceHandlerId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("resourceHandlerId", resourceHandlerId);
    List<LTIMessage> list = getDAOSupport().loadList(query);

    // One parameter query runs per message, so four messages cost five queries in all. Each
    // message's own id is the value its parameters are looked up by.
    for(LTIMessage message : list)
    {
      List<LTIMessageParameter> messageParams = LTIMessageParameterDAO.Factory.getInstance().loadByMessageId(message.getId());
      message.getMessageParameters().addAll(messageParams);
    }
    return list;
  }
}
