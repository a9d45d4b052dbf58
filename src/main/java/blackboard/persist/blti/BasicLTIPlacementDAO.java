package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.query.Criteria;

import java.util.List;

/**
 * BasicLTIPlacementDAO
 */
public class BasicLTIPlacementDAO extends SimpleDAO<BasicLTIPlacement>
{
  /**
   * Constructor.
   */
  private BasicLTIPlacementDAO()
  {
    // The constructor is private. Instances come only from the Factory singleton at the end of the
    // class.
    super(BasicLTIPlacement.class);
  }

  /**
   * This loads the main placement and its associated data.
   * 
   * @param placementId
   */
  public BasicLTIPlacement loadHeavyById(Id placementId) throws KeyNotFoundException
  {
    try
    {
      // loadById throws KeyNotFoundException for an unknown ID, and it is rethrown unchanged
      // rather than wrapped.
      BasicLTIPlacement result = loadById(placementId);

      // get the extra data based on the type
      switch (result.getType())
      {
        // Application placements load their navigation application and nav item by handle.
        case Application:
          result.setApplication(NavigationApplicationDbLoader.Default.getInstance().loadByApplication(
              result.getApplicationHandle()));
          result.setNavItem(NavigationItemDbLoader.Default.getInstance()
              .loadByInternalHandle(result.getNavItemHandle()));
          break;
        case ContentHandler:
        // Both content types share the content handler lookup.
        case ContentItemMessage:
          result.setContentHandler(ContentHandlerDbLoader.Default.getInstance()
              .loadByHandle(result.getContentHandlerHandle()));
          break;
        default:
          break;
      }

      return result;
    }
    catch (KeyNotFoundException e)
    {
      // Caught and rethrown separately so that the broader PersistenceException catch below does
      // not wrap it.
      throw e;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Find all BasicLTIPlacement rows matching the BasicLTIDomainConfig ID.
   * 
   * @param domainConfigId
   * @return
   */
  public List<BasicLTIPlacement> loadByDomainConfigId(Id domainConfigId)
  {
    // create a select query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    // add where for config id
    query.addWhere("domainConfigId", domainConfigId);

    // load list
    return getDAOSupport().loadList(query);
  }

  /**
   * This returns possibly many placements for an LTI message ID.
   * 
   * @param ltiMessageId
   */
  public List<BasicLTIPlacement> loadByLTIMessageId(Id ltiMessageId)
  {
    // create a select query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    // add where for message id
    query.addWhere("ltiMessageId", ltiMessageId);

    // load list
    return getDAOSupport().loadList(query);
  }

  /**
   * Load all placements of a given type.
   * 
   * @param type
   * @return
   */
  public List<BasicLTIPlacement> loadByType(BasicLTIPlacement.Type type)
  {
    // create a select query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    // add where for type
    query.addWhere("type", type);

    // load list
    return getDAOSupport().loadList(query);
  }

  /**
   * Load by handle.
   * 
   * @param handle
   * @return
   * @throws KeyNotFoundException
   */
  public BasicLTIPlacement loadByHandle(String handle) throws KeyNotFoundException
  {
    // create a select query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    query.addWhere("handle", handle);

    return getDAOSupport().load(query);
  }

  /**
   * Matches the name anywhere in the text. Any % or _ in the name still acts as a wildcard.
   */
  public List<BasicLTIPlacement> loadByName(String name)
  {
    // create a select query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    // add like where for name
    query.addLikeWhere("name", "%" + name + "%");

    // load list
    return getDAOSupport().loadList(query);
  }

  public List<BasicLTIPlacement> loadByAuthorId(Id authorId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    query.addWhere("authorId", authorId);

    return getDAOSupport().loadList(query);
  }

  public List<BasicLTIPlacement> loadBySearchCriteria(LTIPlacementSearch search)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    // Each search field that is not null adds an AND condition. An empty search loads every
    // placement.
    if (search.getAuthorId() != null)
    {
      query.addWhere("authorId", search.getAuthorId());
    }

    if (search.getName() != null)
    {
      query.addLikeWhere("name", "%" + search.getName() + "%");
    }

    if (search.getHandle() != null)
    {
      query.addWhere("handle", search.getHandle());
    }

    if (search.getType() != null)
    {
      query.addWhere("type", search.getType());
    }

    if (search.getAutoCreated() != null)
    {
      if (search.getAutoCreated())
      {
        query.addWhere("autoCreated", search.getAutoCreated());
      }
      else
      {
        // "Not auto-created" also matches rows whose flag is null, not only rows where it is
        // false.
        Criteria criteria = query.getCriteria();
        criteria.add(criteria.or(criteria.createBuilder().equal("autoCreated", false), criteria.createBuilder()
            .isNull("autoCreated")));
      }
    }

    return getDAOSupport().loadList(query);
  }

  @Override
  public void deleteById(Id id)
  {
    super.deleteById(id);

    // Deleting a placement refreshes the navigation and plugin loaders so their caches drop
    // entries tied to it.
    refreshCachedLoaders();
  }

  /**
   * Delete by BasicLTIDomainConfig ID.
   * 
   * @param domainConfigId
   */
  public void deleteByDomainConfigId(Id domainConfigId)
  {
    // create a delete query
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());

    // add where
    query.addWhere("domainConfigId", domainConfigId);

    // execute
    getDAOSupport().execute(query);

    refreshCachedLoaders();
  }

  /**
   * Perform a bulk update of availability given an ID list.
   * 
   * @param ids
   *          list of IDs to update
   * @param availability
   *          availability flag
   */
  public void bulkUpdateAvailability(List<Id> ids, boolean availability)
  {
    // create the update query
    GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());

    // set the availability
    query.set("availableInd", availability);

    // get the criteria and add where
    Criteria criteria = query.getCriteria();
    // Every ID in the list gets the same availability. Unlike the deletes, no cached loaders are
    // refreshed here.
    criteria.add(criteria.in("id", ids.toArray(new Object[ids.size()])));

    // execute
    getDAOSupport().execute(query);
  }

  // refresh the cached loaders
  private void refreshCachedLoaders()
  {
    try
    {
      // refresh the navigation item loader
      BbPersistenceManager pm = getDAOSupport().getPersistenceManager();
      // A failure to refresh any loader becomes a PersistenceRuntimeException after the delete has
      // already run.
      pm.refreshLoader("NavigationApplicationDbLoader");
      pm.refreshLoader("NavigationItemDbLoader");

      // refresh the content plugin loader
      pm.refreshLoader("PlugInDbLoader");
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * DAO plugin factory.
   * 
   * @return BasicLTIPlacementDAO
   */
  public static final IFactory<BasicLTIPlacementDAO> Factory = SingletonFactory
      .getFactory(new BasicLTIPlacementDAO());
}
