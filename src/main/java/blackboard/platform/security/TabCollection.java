package blackboard.platform.security;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.sql.Connection;
import java.util.List;

/**
 * A tab domain collection.
 * 
 */
public class TabCollection extends DomainCollection
{
  public TabCollection()
  {
    super(DomainCollection.Type.Tab);
  }

  public void addTab(Id tabId) throws PersistenceException, ValidationException
  {
    // Passes a null connection through to runQuery; removeTab always does the same.
    addTab(tabId, (Connection) null);
  }

  public void addTab(Id tabId, Connection con) throws PersistenceException, ValidationException
  {
    // Only Ids of the Tab data type are accepted. Any other type is rejected with an empty
    // ValidationException before the query is built.
    if (!tabId.getDataType().equals(Tab.DATA_TYPE))
      throw new ValidationException();

    // Both inputs go to the stored procedure in the order domain id first, then tab id; removeTab
    // follows the same order.
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_tab_cr");

    query.addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1",
        Mapping.Use.INPUT, Mapping.Use.NONE, false), getDomainId());
    query.addInputParameter(new IdMapping("tab_pk1", Tab.DATA_TYPE, "tab_pk1", Mapping.Use.INPUT, Mapping.Use.NONE,
        false), tabId);

    runQuery(query, con);
  }

  public void removeTab(Id tabId) throws PersistenceException, ValidationException
  {
    if (!tabId.getDataType().equals(Tab.DATA_TYPE))
      throw new ValidationException();

    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_tab_rm");

    query.addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1",
        Mapping.Use.INPUT, Mapping.Use.NONE, false), getDomainId());
    query.addInputParameter(new IdMapping("tab_pk1", Tab.DATA_TYPE, "tab_pk1", Mapping.Use.INPUT, Mapping.Use.NONE,
        false), tabId);

    runQuery(query, (Connection) null);
  }

  /**
   * Gets a list of all tabs this domain can include.
   * 
   * @return List of tabs which this domain can contain
   */
  public List<Tab> getTabList()
  {
    // Returns every tab the domain can include, whereas getTabsInCollection returns only the tabs
    // added to it.
    return TabDAO.get().loadByDomainId(getDomainId());
  }

  /**
   * Gets a list of only tabs in this domain's collection.
   * 
   * @return List of only tabs in this domain
   */
  public List<Tab> getTabsInCollection()
  {
    return TabDAO.get().loadByDomainCollId(getDomainId());
  }
  
  /**
   * Remove tabs in domain.
   * 
   * @param selectedTabs List of tabs in this domain.
   * 
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void removeTabs(List<Tab> selectedTabs) throws PersistenceException, ValidationException
  {
    // Each removal is a separate procedure call. The first failure stops the loop, so tabs later
    // in the list stay in place.
    for(Tab tab:selectedTabs)
    {
      removeTab(tab.getId());
    }
  }
}
