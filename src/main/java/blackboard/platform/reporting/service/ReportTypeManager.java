package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportType;

/**
 * Looks up the report types that report definitions name.
 */
public interface ReportTypeManager
{
  /** The report type of that name, or null when there is none. */
  public ReportType getReportType(String name);
}
