/*
 * Maps one row of lti_tool_config, linking a tool proxy to a domain config and recording an
 * approval status. Both ids are declared as references to their tables. The usage and placement
 * counts have no column, so they are filled in through their setters after loading and are not
 * persisted.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Configuration of a registered LTI 2 tool proxy, tied to a domain config.
 */
@Table("lti_tool_config")
public class LTIToolConfig extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LTIToolConfig.class);

  /**
   * Approval state of the configuration, stored in the config_status column; unlike the placement
   * type it has no value-mapping annotation.
   */
  public static enum Status
  {
    Approved, NeedsApproval, Excluded
  }

  @Column("lti_tool_proxy_pk1")
  @RefersTo(LTIToolProxy.class)
  private Id _toolProxyId;

  @Column("blti_domain_config_pk1")
  @RefersTo(BasicLTIDomainConfig.class)
  private Id _bltiDomainConfigId;

  @Column("config_status")
  private Status _configStatus;

  /**
   * This field and the placement count have no column annotation, so they are not saved with the
   * row.
   */
  private int _usageCount;

  private int _placementCount;

  public Id getToolProxyId()
  {
    return _toolProxyId;
  }

  public Id getBltiDomainConfigid()
  {
    return _bltiDomainConfigId;
  }

  public void setUsageCount(int usageCount)
  {
    _usageCount = usageCount;
  }

  public void setPlacementCount(int placementCount)
  {
    _placementCount = placementCount;
  }
}
