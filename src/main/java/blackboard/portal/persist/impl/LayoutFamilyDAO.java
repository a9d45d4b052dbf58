/*
 * Gives data access for LayoutFamily records on top of the generic SimpleDAO and adds a lookup by
 * tab.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.LayoutFamily;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public class LayoutFamilyDAO extends SimpleDAO<LayoutFamily>
{
  /**
   * Suppliers.memoize builds the DAO on the first get() call and returns that same instance
   * afterwards, although the public constructor still allows separate instances.
   */
  private static final Supplier<LayoutFamilyDAO> DAO_SUPPLIER = Suppliers.memoize(new Supplier<LayoutFamilyDAO>() 
  {
    public LayoutFamilyDAO get()
    {
      return new LayoutFamilyDAO();
    }
  });
  
  public static LayoutFamilyDAO get()
  {
    return DAO_SUPPLIER.get();
  }
  
  public LayoutFamilyDAO()
  {
    super(LayoutFamily.class, "LayoutFamily");
  }

  public LayoutFamily loadByTabId(Id id) throws PersistenceException
  {
    // Filters on the tabId property and marks the query cacheable, so repeated lookups for the
    // same tab may be answered from the query cache.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("tabId", id);
    query.setCacheable(true);
    return getDAOSupport().load(query);
  }
}
