/*
 * Answers ReportBrand queries and saves or removes brands. Reads either go through the
 * ReportBrandDbLoader singleton or build a SimpleSelectQuery over ReportBrandMappingFactory's map,
 * filtering on mapped property names such as "name" and "unitId". Writes go through the
 * ReportBrandDbPersister singleton. A null unitId marks a system-wide brand, which is why unit
 * lookups also include null rows, and checked persistence errors are rewrapped as unchecked
 * exceptions.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.query.Criteria;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportBrandDbLoader;
import blackboard.platform.reporting.service.ReportBrandDbPersister;
import blackboard.platform.reporting.service.ReportBrandManager;

import java.util.List;

/**
 * Implementation of ReportBrandManager interface.
 * 
 */
public class ReportBrandManagerImpl implements ReportBrandManager
{

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.reporting.service.ReportBrandManager#isReportBrandNameUnique(java.lang.String)
   */
  @Override
  public boolean isReportBrandNameUnique(String oReportBrandName)
  {
    // Uniqueness is checked against every stored brand, not just those of one unit.
    return isUnique("name", oReportBrandName);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.reporting.service.ReportBrandManager#retrieveReportBrandFor(blackboard.persist.Id)
   */
  @Override
  public ReportBrand retrieveReportBrandFor(Id oBrandId)
  {
    ReportBrand aReportBrand = null;
    try
    {
      aReportBrand = ReportBrandDbLoader.Default.getInstance().loadById(oBrandId);
    }
    catch (PersistenceException e)
    {
      // This method wraps failures in a plain RuntimeException, while the other lookups here use
      // ReportingException, so callers catching ReportingException will not see these.
      throw new RuntimeException(e);
    }
    return aReportBrand;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.reporting.service.ReportBrandManager#retrieveAllReportBrands()
   */
  @Override
  public List<ReportBrand> retrieveAllReportBrands()
  {
    try
    {
      return ReportBrandDbLoader.Default.getInstance().loadAll();
    }
    catch (PersistenceException e)
    {
      throw new ReportingException(e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.reporting.service.ReportBrandManager#retrieveReportBrandsFor(blackboard.persist.Id)
   */
  @Override
  public List<ReportBrand> retrieveReportBrandsFor(Id oUnitId)
  {
    SimpleSelectQuery aQuery = new SimpleSelectQuery(ReportBrandMappingFactory.getMap(), "b");
    Criteria criteria = aQuery.getCriteria();
    // Selects the unit's own brands plus the system-wide ones; for unit U, rows whose unitId is U
    // or null both qualify.
    criteria.add(criteria.or(criteria.equal("unitId", oUnitId), criteria.isNull("unitId")));
    try
    {
      aQuery.run();
    }
    catch (PersistenceException | RuntimeBbServiceException e)
    {
      throw new ReportingException(e);
    }
    // QueryLoader reads the results of the query already run above into a typed list.
    return (new QueryLoader<ReportBrand>()).getResults(aQuery);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.reporting.service.ReportBrandManager#save(blackboard.platform.reporting.ReportBrand)
   */
  @Override
  public void save(ReportBrand oReportBrand)
  {
    try
    {
      ReportBrandDbPersister.Default.getInstance().persist(oReportBrand);
    }
    catch (PersistenceException | ValidationException e) 
    {
      throw new ReportingException(e);
    }
  }

  private boolean isUnique(String oAttribute, String oValue)
  {
    SimpleSelectQuery aQuery = new SimpleSelectQuery(ReportBrandMappingFactory.getMap(), "b");
    Criteria criteria = aQuery.getCriteria();
    // The attribute is a mapped property name, not a column name, so "name" resolves through the
    // map to its column.
    criteria.add(criteria.equal(oAttribute, oValue));
    try
    {
      aQuery.run();
    }
    catch (PersistenceException | RuntimeBbServiceException e)
    {
      throw new ReportingException(e);
    }
    // Returns true only when no row matches; for a name already stored once, the size is 1 and the
    // name is reported as not unique.
    return aQuery.getResults().size() < 1;
  }
  
  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.reporting.service.ReportBrandManager#retrieveReportBrandsForSystem()
   */
  @Override
  public List<ReportBrand> retrieveReportBrandsForSystem()
  {
    SimpleSelectQuery aQuery = new SimpleSelectQuery(ReportBrandMappingFactory.getMap(), "b");
    Criteria criteria = aQuery.getCriteria();
    // Unlike retrieveReportBrandsFor, only brands with no unit qualify here.
    criteria.add(criteria.isNull("unitId"));
    try
    {
      aQuery.run();
    }
    catch (PersistenceException | RuntimeBbServiceException e)
    {
      throw new ReportingException(e);
    }
    return (new QueryLoader<ReportBrand>()).getResults(aQuery);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.reporting.service.ReportBrandManager#remove(blackboard.persist.Id)
   */
  @Override
  public void remove(Id oBrandId)
  {
    try
    {
      // Forwards to the persister's delete by the "id" property, with no connection given.
      ReportBrandDbPersister.Default.getInstance().deleteById(oBrandId);  
    }
    catch (PersistenceException e)
    {
      throw new ReportingException(e);
    }
  }

}
