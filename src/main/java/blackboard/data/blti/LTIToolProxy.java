/*
 * Maps one row of lti_tool_proxy and exposes its tool proxy GUID and a product-instance
 * description kept as JSON text.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A registered LTI 2 tool proxy.
 */
@Table("lti_tool_proxy")
public class LTIToolProxy extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LTIToolProxy.class);

  @Column("tool_proxy_guid")
  private String _toolProxyGuid;

  /**
   * Kept as the raw JSON string from its column; it is returned without parsing.
   */
  @Column("tp_product_instance_json")
  private String _tpProductInstanceJson;

  public String getToolProxyGuid()
  {
    return _toolProxyGuid;
  }

  public String getTpProductInstanceJson()
  {
    return _tpProductInstanceJson;
  }
}
