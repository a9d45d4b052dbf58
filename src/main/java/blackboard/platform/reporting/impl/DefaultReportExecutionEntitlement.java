/*
 * Grants report execution to any report type, deciding solely by whether the current user holds
 * the general execute-reports entitlement.
 */
package blackboard.platform.reporting.impl;

import blackboard.platform.reporting.ReportExecuteEntitlement;
import blackboard.platform.reporting.ReportingEntitlement;
import blackboard.platform.security.AccessException;

public class DefaultReportExecutionEntitlement implements ReportExecuteEntitlement
{

  @Override
  public boolean knowsType(String reportType)
  {
    // Claims every type, so no report type is left without a handler.
    return true;
  }

  @Override
  public boolean isEntitled()
  {
    return ReportingEntitlement.ExecuteReports.isEntitled();
  }

  @Override
  public void checkEntitlement() throws AccessException
  {
    ReportingEntitlement.ExecuteReports.checkEntitlement();
  }

}
