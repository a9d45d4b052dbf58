package blackboard.platform.reporting;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.reporting.impl.DefaultReportExecutionEntitlement;
import blackboard.util.StringUtil;

import java.util.Collection;

/**
 * Factory for finding the correct ReportExecuteEntitlement for the
 * specified type.
 */
public class ReportExecuteEntitlementFactory
{
  private static final String EXTENSION_POINT = "blackboard.platform.reportExecuteEntitlement";
  
  /**
   * Gets a ReportExecuteEntitlement
   * 
   * @return the default entitlement or if found the proper {@link ReportExecuteEntitlement} for this type.
   */
  public static final ReportExecuteEntitlement getInstance(String reportType)
  {
    if (StringUtil.notEmpty(reportType))
    {
      final Collection<ReportExecuteEntitlement> extensions= ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT);
      
      for (ReportExecuteEntitlement rei: extensions)
      {
        if (rei.knowsType(reportType))
        {
          return rei;
        }
      }
    }
    
    // return the default instance
    return new DefaultReportExecutionEntitlement();
  }
  
  /**
   * Gets a ReportExecuteEntitlement based on the report type from the report context
   * 
   * @return The {@link ReportExecuteEntitlement} for this type.
   */
  public static final ReportExecuteEntitlement getInstance()
  {
    final ReportType type = ReportingContext.getInstance().getReportType();
    
    return getInstance((type == null) ? null : type.getName());
  }
  
}
