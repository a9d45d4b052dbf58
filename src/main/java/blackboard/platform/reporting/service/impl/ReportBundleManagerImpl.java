/*
 * Loads and saves report bundles through a single SimpleDAO for ReportBundle, and turns any
 * exception into a ReportingException.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportBundleManager;

/**
 * Keeps report bundles in report_bundle.
 */
public class ReportBundleManagerImpl implements ReportBundleManager
{
  /**
   * Each manager object has one DAO, and both methods share it.
   */
  private final SimpleDAO<ReportBundle> _dao = new SimpleDAO<ReportBundle>(ReportBundle.class);

  @Override
  public ReportBundle loadById(Id id) throws ReportingException
  {
    try
    {
      return _dao.loadById(id);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  @Override
  public void save(ReportBundle bundle) throws ReportingException
  {
    try
    {
      _dao.persist(bundle);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }
}
