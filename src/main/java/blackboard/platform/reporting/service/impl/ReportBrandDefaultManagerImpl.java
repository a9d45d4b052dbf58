/*
 * Looks up and saves the default report brand tied to a work context. It delegates to the
 * ReportBrandDefault loader and persister singletons and turns their checked persistence errors
 * into unchecked ones.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportBrandDefault;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportBrandDefaultDbLoader;
import blackboard.platform.reporting.service.ReportBrandDefaultDbPersister;
import blackboard.platform.reporting.service.ReportBrandDefaultManager;

/**
 * Default implementation of ReportBrandDefaultManager
 * 
 */
public class ReportBrandDefaultManagerImpl implements ReportBrandDefaultManager
{

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.reporting.service.ReportBrandDefaultManager#retrieveReportBrandDefaultFor(blackboard.persist.Id)
   */
  @Override
  public ReportBrandDefault retrieveReportBrandDefaultFor(Id w_ctxId)
  {
    ReportBrandDefault aReportBrandDefault = null;
    try
    {
      // A missing row raises KeyNotFoundException, which is caught first and leaves the result
      // null, so callers get null rather than an error when a work context has no default.
      aReportBrandDefault = ReportBrandDefaultDbLoader.Default.getInstance().loadByWorkContextId(w_ctxId);
    }
    catch (KeyNotFoundException e)
    {
      // no result found, continue
    }
    catch (PersistenceException e)
    {
      // Other persistence failures are rethrown unchecked, since the method declares no checked
      // exceptions.
      throw new RuntimeException(e);
    }
    return aReportBrandDefault;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.reporting.service.ReportBrandDefaultManager#saveBrandDefault(blackboard.platform.reporting.ReportBrandDefault)
   */
  @Override
  public void saveBrandDefault(ReportBrandDefault aReportBrandDefault)
  {
    try
    {
      ReportBrandDefaultDbPersister.Default.getInstance().persist(aReportBrandDefault);
    }
    catch (PersistenceException | ValidationException e)
    {
      // ReportingException is thrown here without a throws clause, so it is unchecked; validation
      // and persistence failures both surface as it.
      throw new ReportingException(e);
    }
  }

}
