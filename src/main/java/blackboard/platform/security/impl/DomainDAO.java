package blackboard.platform.security.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.DomainStatistics;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;

import javax.annotation.Nullable;

/**
 * DomainDAO
 */
public final class DomainDAO extends SimpleDAO<Domain>
{
  /**
   * Thread-safe singleton instance
   */
  private static final Supplier<DomainDAO> DAO_SUPPLIER = Suppliers.memoize(new Supplier<DomainDAO>()
  {

    @Override
    public DomainDAO get()
    {
      return new DomainDAO(Domain.class, DomainDbMap.MAP, Optional.<String>absent());
    }

  });

  public static DomainDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  /**
   * Convenience DAO for people that only care about the non-collection parts of a domain.
   * Separated to keep the lightweight cache separate from the full domain cache.
   */
  private final DAOSupport<Domain> _lightweightDAOSupport = new DAOSupport<Domain>(
      Domain.class, DomainDbMap.LIGHTWEIGHT_MAP, Optional.of("lightweight"));

  /**
   * Convenience DAO for loading domain statistics.
   */
  private final DAOSupport<DomainStatistics> _statisticsDAOSupport = new DAOSupport<>(
      DomainStatistics.class, DomainDbMap.STATISTICS_MAP, Optional.of("statistics"));

  /**
   * Creates a DAO for the given class and map.
   *
   * @param cls the domain class
   * @param map the db map for Domain objects
   * @param mapLabel optional label of the map
   */
  public DomainDAO(Class<Domain> cls, DbObjectMap map, Optional<String> mapLabel)
  {
    super(cls, map, mapLabel);
  }

  /**
   * @return the instance of domain stored at the given batch UID
   * @throws KeyNotFoundException if no matches are found
   */
  public Domain loadByBatchUid(String batchUid) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere("batchUid", batchUid);
    return getDAOSupport().load(query);
  }

  @Override
  public void persist(Domain domain) throws PersistenceRuntimeException
  {
    //Lots of micromanaging to ensure that both caches stay in sync after our statements are executed
    Optional<InsertProcedureQuery> insertQuery = Optional.of(new InsertProcedureQuery(DomainDbMap.MAP, domain));
    // Persisting through the full map updates its cache, and the lightweight cache for the same
    // domain is then evicted so it does not serve stale data.
    getDAOSupport().persist(domain, insertQuery, getDAOSupport().absentModificationQuery());

    _lightweightDAOSupport.evict(domain);
  }

  /**
   * Persist domain using lightweight map
   */
  public void persistLightweight(Domain domain) throws PersistenceRuntimeException
  {
    //Lots of micromanaging to ensure that both caches stay in sync after our statements are executed
    Optional<InsertProcedureQuery> insertQuery = Optional.of(new InsertProcedureQuery(DomainDbMap.LIGHTWEIGHT_MAP, domain));
    // The mirror case: the full cache is evicted after a lightweight write.
    _lightweightDAOSupport.persist(domain, insertQuery, getDAOSupport().absentModificationQuery());

    getDAOSupport().evict(domain);
  }

  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(DomainDbMap.MAP);
    query.addParameter("id", id);

    // Deleting must clear both caches, or the lightweight cache could still return the deleted
    // domain.
    getDAOSupport().delete(id, query);
    _lightweightDAOSupport.evict(id);
  }

  /**
   * Make sure that a domain is reloaded on our next query
   * @param domainId the id of the domain to reload
   */
  public void evict(Id domainId)
  {
    getDAOSupport().evict(domainId);
    _lightweightDAOSupport.evict(domainId);
  }

  public void clearCache()
  {
    getDAOSupport().evictAll();
    _lightweightDAOSupport.evictAll();
  }

  /**
   * @return a list of all non-default domains, optionally without the manual ones.
   */
  public List<Domain> getDomains(boolean excludeManual)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    // The default domain is always excluded from this list.
    query.addWhere("isDefault", Boolean.FALSE);

    if(excludeManual)
    {
      query.addWhere("isManual", Boolean.FALSE);
    }

    return getDAOSupport().loadList(query);
  }

  /**
   * Determine whether a domain with given uid already exists.
   *
   * @param batchUid batch/external uid
   * @return <code>true</code> if a domain with given uid exists, otherwise <code>false</code>
   */
  public boolean domainExists(String batchUid)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere("batchUid", batchUid);
    // A missing domain comes back as null from loadOrReturnNull rather than as an exception.
    return null != loadOrReturnNull(query);
  }

  @Nullable
  public Domain getDomainByBatchUid(String batchUid)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere("batchUid", batchUid);
    return loadOrReturnNull(query);
  }

  @Nullable
  public Domain getDefaultDomain()
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    // If more than one domain is marked as default, the outcome depends on DAOSupport.load.
    query.addWhere("isDefault", true);
    return loadOrReturnNull(query);
  }

  private Domain loadOrReturnNull(SelectQuery query)
  {
    try
    {
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  public List<Domain> getDomainsForObject(Id id, DomainCollection.Type type)
  {
    UnmarshallSelectQuery query = new LoadObjectDomainsQuery(id, type);
    query.setCacheable(true);
    // Only the lightweight map is loaded, so domains returned here may lack collection data; they
    // are cached apart from full domains.
    return _lightweightDAOSupport.loadList(query);
  }

  /**
   * Get domain statistics
   *
   * @param excludeManual should manual domains be excluded
   *
   * @return list of domain statistics
   */
  public List<DomainStatistics> getDomainStatistics(boolean excludeManual)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.STATISTICS_MAP);
    // The same filters as getDomains, so statistics cover the same set of domains.
    query.addWhere("isDefault", Boolean.FALSE);

    if(excludeManual)
    {
      query.addWhere("isManual", Boolean.FALSE);
    }

    return _statisticsDAOSupport.loadList(query);
  }

}
