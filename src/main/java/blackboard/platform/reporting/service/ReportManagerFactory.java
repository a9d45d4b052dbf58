package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportManagerImpl;

/**
 * Gives the single ReportManager of the application.
 */
public class ReportManagerFactory
{
  /**
   * Created once when the class is initialized, so every caller shares this instance.
   */
  private static final ReportManager INSTANCE = new ReportManagerImpl();

  public static ReportManager getInstance()
  {
    return INSTANCE;
  }
}
