package blackboard.platform.reporting;

/**
 * The implementer of this provides a type of report.
 */
public interface ReportType
{
  /**
   * The system report type
   */
  public static final ReportType SYSTEM = new SimpleReportType("system", "system_report_archive");

  /**
   * Gets the name of this report type.
   * 
   * @return name of this report type
   */
  public String getName();

  /**
   * Gets the report archive handle of this report type.
   * 
   * @return report archive handle
   */
  public String getReportArchiveHandle();

  /**
   * Gets whether or not this type should show outcomes in view result dialog
   * 
   * @return true if this is an outcomes report
   */
  public boolean isOutcomesReport();

  /**
   * Gets whether or not this type is a course report from Learn Services
   * @return true if this is a Learn Services course report
   */
  public boolean isLsCourseReport();
  
  /**
   * Gets whether or not this type is an organization report from Learn Services
   * @return true if this is a Learn Services organization report
   */
  public boolean isLsOrgReport();
  
  /**
   * Determines equality for this report type.
   */
  public boolean equals(Object o);
  
  /**
   * Gets the hash code for this report type.
   * 
   * @return hash code for this report type
   */
  public int hashCode();
}
