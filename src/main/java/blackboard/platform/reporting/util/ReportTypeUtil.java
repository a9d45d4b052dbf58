package blackboard.platform.reporting.util;

import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportTypeManagerFactory;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;
import blackboard.util.CollectionUtils;

import java.util.List;

/**
 * Utility methods for report types.
 */
public class ReportTypeUtil {

  private ReportTypeUtil() {
  }
  
  /**
   * Says if a report is for outcomes.
   * @param reportDef
   * @return True if any of the report's types is an outcomes report type, false otherwise
   */
  public static boolean isOutcomesReport(ReportDefinition reportDef) {
    boolean isOutcomesReport = false;
    try {
      // A persistence failure is logged and the report treated as not outcomes, so callers never
      // see the exception.
      List<ReportDefinitionType> typeList = ReportDefinitionDbLoader.Default.getInstance().loadReportTypeByReportDefinition(reportDef);
      if (CollectionUtils.notEmpty(typeList)) {
        for (ReportDefinitionType reportDefType : typeList) {
        // A null from getReportType for an unknown name would throw here, outside the caught
        // exception type.
        ReportType type = ReportTypeManagerFactory.getInstance().getReportType(reportDefType.getName());
        if (type.isOutcomesReport()) {
          isOutcomesReport = true;
          // One outcomes type is enough; the remaining types are not looked up.
          break;
        }
        }
      }
    } catch (PersistenceException e) {
      LogServiceFactory.getInstance().logError("Failed to lookup report", e);
    }
    return isOutcomesReport;
  }

}
