/*
 * Maps a row of lti_security_service whose only field beyond the inherited id is a tool proxy id
 * column, declared as a reference to LTIToolProxy; no accessors are defined.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A security service of a tool proxy.
 */
@Table("lti_security_service")
public class LTISecurityService extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LTISecurityService.class);

  @Column("lti_tool_proxy_pk1")
  @RefersTo(LTIToolProxy.class)
  private Id _toolProxyId;
}
