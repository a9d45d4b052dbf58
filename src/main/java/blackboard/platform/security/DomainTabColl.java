/*
 * Maps one row of domain_tab_coll, a tab belonging to a domain's tab collection. It has the same
 * two key columns as DomainTab but a different table. The Column annotations bind the fields to
 * domain_pk1 and tab_pk1, and the RefersTo annotations name Domain and Tab as the classes the keys
 * point at.
 */
package blackboard.platform.security;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.navigation.Tab;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A tab in a domain's tab collection (a row of domain_tab_coll).
 */
@Table("domain_tab_coll")
public class DomainTabColl extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(DomainTabColl.class);

  @Column(value = "domain_pk1", def = "domainId")
  @RefersTo(Domain.class)
  private Id _domainId;

  @Column(value = "tab_pk1", def = "tabId")
  @RefersTo(Tab.class)
  private Id _tabId;

  public Id getDomainId()
  {
    return _domainId;
  }

  public void setDomainId(Id domainId)
  {
    _domainId = domainId;
  }

  public Id getTabId()
  {
    return _tabId;
  }

  public void setTabId(Id tabId)
  {
    _tabId = tabId;
  }
}
