/*
 * Data access for PortalBranding rows in virtual_hosts, built on SimpleDAO with
 * PortalBrandingDbMap. A memoized supplier returns one shared instance, and both the loader and
 * the persister obtain it through get(), so cacheable queries and evictAll act on the same DAO
 * support. Single and list loads go through loadChecked and loadListChecked, which rethrow
 * PersistenceRuntimeException as the checked PersistenceException. Every lookup marks its query
 * cacheable, and the persister calls evictAll after each write so later lookups reload.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.PortalBranding;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;

/**
 * The basic class for accessing the database. Used by the core PortalBrandingDbLoaderImpl
 * and PortalBrandingDbPersisterImpl classes to fetch from the database and persist to the database,
 * respectively.
 * 
 */
public class PortalBrandingDAO extends SimpleDAO<PortalBranding>
{
  /**
   * We need a singleton. This is the supplier
   */
  private static final Supplier<PortalBrandingDAO> DAO_SUPPLIER =
      Suppliers.memoize(new Supplier<PortalBrandingDAO>() {
        @Override
        public PortalBrandingDAO get() {
          // Guava's memoize runs this once, on the first get(), and returns the same instance on
          // every later call.
          return new PortalBrandingDAO();
        }
      });

  /**
   * Get instance
   */
  public static PortalBrandingDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  public PortalBrandingDAO()
  {
    super(PortalBranding.class, PortalBrandingDbMap.MAP, Optional.absent());
  }

  /**
   * 
   * @see PortalBrandingDbLoader
   * @see PortalBrandingDbPersister
   */
  @Override
  public void deleteById(Id id)
      throws PersistenceRuntimeException
  {
    // Deletion runs a delete-procedure query whose single parameter is the id, and the id is also
    // passed to the DAO support alongside it.
    DeleteProcedureQuery query = new DeleteProcedureQuery(PortalBrandingDbMap.MAP);
    query.addParameter("id", id);
    getDAOSupport().delete(id, query);
  }

  /**
   * 
   * @see PortalBrandingDbLoader
   */
  public final PortalBranding loadDefault() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    query.addWhere("DefaultInd", Boolean.TRUE);
    // Ordering by id gives a fixed result order if more than one row has DefaultInd set.
    query.addOrderBy("id");
    query.setCacheable(true);
    return loadChecked(query);
  }

  /**
   * 
   * @see PortalBrandingDbLoader
   */
  public final PortalBranding loadByName(String name) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    query.addWhere("Name", name);
    query.addOrderBy("Name");
    query.setCacheable(true);
    return loadChecked(query);
  }

  /**
   * 
   * @see PortalBrandingDbLoader
   */
  public final PortalBranding loadByVirtualHost(String vrtHost) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    // look up by the upper-cased host name
    query.addWhere("VirtualHost", vrtHost.toUpperCase());
    query.setCacheable(true);
    return loadChecked(query);
  }

  /**
   * 
   * @see PortalBrandingDbLoader
   */
  public final PortalBranding safeLoadByVirtualHost(String vrtHost) throws PersistenceException
  {
    PortalBranding value;
    try
    {
      // The host is upper-cased here and again inside loadByVirtualHost, which gives the same
      // value as doing it once.
      value = loadByVirtualHost(vrtHost.toUpperCase());
    }
    catch (KeyNotFoundException knfe)
    {
      // Only a KeyNotFoundException switches to the default branding; any other failure
      // propagates, and loadDefault can throw in turn.
      value = loadDefault();
    }

    return value;
  }

  /**
   * 
   * @see PortalBrandingDbLoader
   */
  public List<PortalBranding> loadByColorPaletteId(Id id) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    query.addWhere("ColorPaletteId", id);
    query.setCacheable(true);
    return loadListChecked(query);
  }

  /**
   * 
   * @see PortalBrandingDbLoader
   */
  public List<PortalBranding> loadByThemeId(Id id) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    query.addWhere("ThemeId", id);
    query.setCacheable(true);
    return loadListChecked(query);
  }

  /**
   * 
   * @see PortalBrandingDbLoader
   */
  public List<PortalBranding> loadAllBrands() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    // The full list is sorted by virtual host name.
    query.addOrderBy("VirtualHost");
    query.setCacheable(true);
    return loadListChecked(query);
  }

  /**
   * 
   * @see PortalBrandingDbPersister
   * @see PortalBrandingDbLoader
   */
  public void evictAll()
  {
    // Clears the cached results of the shared DAO support; the persister calls this after each
    // persist and delete.
    getDAOSupport().evictAll();
  }

  /****************
   * HELPER METHODS
   ****************/

  /**
   * Loads a single object, wrapping runtime failures in a checked exception.
   * 
   * @throws PersistenceException
   */
  private PortalBranding loadChecked(SelectQuery query) throws PersistenceException
  {
    try
    {
      return getDAOSupport().load(query);
    }
    catch (PersistenceRuntimeException e)
    {
      // The runtime exception is kept as the cause, so callers of the checked API still see the
      // original failure.
      throw new PersistenceException(e);
    }
  }

  /**
   * Loads a list, wrapping runtime failures in a checked exception.
   * 
   * @throws PersistenceException
   */
  private List<PortalBranding> loadListChecked(SelectQuery query)
      throws PersistenceException
  {
    try
    {
      return getDAOSupport().loadList(query);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }
}
