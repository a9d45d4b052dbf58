/*
 * Permission for report types: a permission named "*" implies every other BirtReportPermission,
 * while a specific name implies only the same name, ignoring case, and never "*".
 */
package blackboard.platform.reporting.service.birt;

import java.security.BasicPermission;
import java.security.Permission;

public class BirtReportPermission extends BasicPermission
{

  public BirtReportPermission(String name)
  {
    // Trimming makes " X " and "X" the same permission.
    super(name.trim());
  }

  public boolean implies(Permission permission)
  {
    if(!(permission instanceof BirtReportPermission))
      return false;
    String thisReportType = getName();
    if(thisReportType.equals(ALL_REPORT_TYPES))
      return true;
    String expectedReportType = permission.getName();
    if(expectedReportType.equals(ALL_REPORT_TYPES))
      return false;
    else
      return thisReportType.equalsIgnoreCase(expectedReportType);
  }

  private static final String ALL_REPORT_TYPES = "*";
}
