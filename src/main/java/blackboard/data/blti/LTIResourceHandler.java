/*
 * Maps one row of lti_resource_handler: a resource type string and the id of the owning tool
 * proxy. Its messages and icons are kept in two in-memory lists that have no column of their own.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource handler of a tool proxy, with its messages and icons.
 */
@Table("lti_resource_handler")
public class LTIResourceHandler extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LTIResourceHandler.class);

  @Column("lti_tool_proxy_pk1")
  @RefersTo(LTIToolProxy.class)
  private Id _toolProxyId;

  @Column("resource_type")
  private String _resourceType;

  /**
   * Both lists start empty and are returned as-is by their getters, so filling them means adding
   * to the returned list.
   */
  private List<LTIMessage> _messages = new ArrayList<LTIMessage>();

  private List<LTIIconInfo> _iconInfoList = new ArrayList<LTIIconInfo>();

  public List<LTIMessage> getMessages()
  {
    return _messages;
  }

  public List<LTIIconInfo> getIconInfoList()
  {
    return _iconInfoList;
  }
}
