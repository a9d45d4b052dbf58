/*
 * Maps one row of lti_message, which refers by id to a tool proxy and to a resource handler. It
 * also keeps a list of parameters that has no column of its own. getToolProxy does not cache
 * anything: each call asks the LTIToolProxyDAO factory instance to load the proxy by the stored
 * id.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.LTIToolProxyDAO;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A message (launch type) offered by a tool proxy or by one of its resource handlers.
 */
@Table("lti_message")
public class LTIMessage extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LTIMessage.class);

  @Column("lti_tool_proxy_pk1")
  @RefersTo(LTIToolProxy.class)
  private Id _toolProxyId;

  @Column("lti_resource_handler_pk1")
  @RefersTo(LTIResourceHandler.class)
  private Id _resourceHandlerId;

  /**
   * Starts empty rather than null, and the getter returns this same list, so callers add
   * parameters to it directly.
   */
  private List<LTIMessageParameter> _messageParameters = new ArrayList<LTIMessageParameter>();

  public List<LTIMessageParameter> getMessageParameters()
  {
    return _messageParameters;
  }

  public LTIToolProxy getToolProxy() throws KeyNotFoundException
  {
    // A new load on every call; any KeyNotFoundException from the DAO is passed on to the caller.
    return LTIToolProxyDAO.Factory.getInstance().loadById(_toolProxyId);
  }
}
