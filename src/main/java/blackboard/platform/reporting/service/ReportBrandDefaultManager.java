/*
 * Retrieves and saves the brand default of a work context. Neither method declares a checked
 * exception, unlike the Db persister beneath it.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.ReportBrandDefault;

public interface ReportBrandDefaultManager
{
  public ReportBrandDefault retrieveReportBrandDefaultFor(Id w_ctxId);
  public void saveBrandDefault(ReportBrandDefault aReportBrandDefault);
}

