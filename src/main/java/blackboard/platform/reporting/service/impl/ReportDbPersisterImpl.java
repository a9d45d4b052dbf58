/*
 * Persists Report objects through the generic identifiable persister, built on the same Report
 * mapping that the Report loader reads with, and registers its permissions under the name "Report"
 * during initialization.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.base.AppVersion;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.impl.DefaultIdentifiableDbPersister;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.service.ReportDbPersister;

/**
 * Implements Db manager methods for Report objects
 */
public class ReportDbPersisterImpl extends DefaultIdentifiableDbPersister<Report> implements
    ReportDbPersister
{
  public ReportDbPersisterImpl()
  {
    super(ReportMappingFactory.getMap(), false);
  }

  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // This runs only after super.init has received the persistence manager and app version.
    initPermissions("Report");
  }
}
