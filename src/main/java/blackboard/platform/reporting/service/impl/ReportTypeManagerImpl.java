/*
 * Maps a report type name to its ReportType. The plain system type is checked first, so it wins
 * over any SystemReportType with the same name; the SystemReportType constants follow in
 * declaration order.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.SystemReportType;
import blackboard.platform.reporting.service.ReportTypeManager;

/**
 * Knows the system report types and the plain "system" type.
 */
public class ReportTypeManagerImpl implements ReportTypeManager
{
  @Override
  public ReportType getReportType(String name)
  {
    if (ReportType.SYSTEM.getName().equals(name))
    {
      return ReportType.SYSTEM;
    }
    for (SystemReportType type : SystemReportType.values())
    {
      if (type.getName().equals(name))
      {
        return type;
      }
    }
    // An unknown name, or a null one since every equals test then fails, comes back as null rather
    // than throwing.
    return null;
  }
}
