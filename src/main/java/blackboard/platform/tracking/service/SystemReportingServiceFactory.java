package blackboard.platform.tracking.service;

/**
 * Accessor class for the SystemReportingService
 * 
 */
public class SystemReportingServiceFactory
{
  /**
   * The singleton instance of SystemReportingService
   */
  private static final SystemReportingService _service = new SystemReportingServiceImpl();

  /**
   * Returns a reference to the instance of SystemReportingService.
   * 
   * @return an SystemReportingService
   */
  public static SystemReportingService getInstance()
  {
    // Every caller shares this one instance, created when the class loads.
    return _service;
  }
}
