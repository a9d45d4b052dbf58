package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportSetManagerImpl;

/**
 * Gives the single ReportSetManager of the application.
 */
public class ReportSetManagerFactory
{
  /**
   * Created when the class is initialized, so every caller shares this one manager.
   */
  private static final ReportSetManager INSTANCE = new ReportSetManagerImpl();

  public static ReportSetManager getInstance()
  {
    return INSTANCE;
  }
}
