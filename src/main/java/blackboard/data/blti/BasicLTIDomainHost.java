/*
 * Holds one host name of a provider domain as a row of blti_domain_host, with the id of its domain
 * config and a plug-in id. Its own id and its equality come from AbstractIdentifiable.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.plugin.PlugIn;

/**
 * A host name of an LTI provider domain; each domain config has one primary host.
 */
@Table("blti_domain_host")
public class BasicLTIDomainHost extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BasicLTIDomainHost.class);

  @Column("blti_domain_config_pk1")
  @RefersTo(BasicLTIDomainConfig.class)
  private Id _domainConfigId;

  @Column("domain")
  private String _domain;

  /**
   * Separates the primary host from the secondary ones, which BasicLTIDomainConfig keeps in
   * separate fields.
   */
  @Column("primary_ind")
  private boolean _primary;

  @Column("plugins_pk1")
  @RefersTo(PlugIn.class)
  private Id _pluginId;

  public void setBasicLTIDomainConfigId(Id domainConfigId)
  {
    _domainConfigId = domainConfigId;
  }

  public String getDomain()
  {
    return _domain;
  }

  public void setDomain(String domain)
  {
    _domain = domain;
  }

  public boolean isPrimary()
  {
    return _primary;
  }

  public void setPrimary(boolean primary)
  {
    _primary = primary;
  }

  public Id getPluginId()
  {
    return _pluginId;
  }

  public void setPluginId(Id pluginId)
  {
    _pluginId = pluginId;
  }
}
