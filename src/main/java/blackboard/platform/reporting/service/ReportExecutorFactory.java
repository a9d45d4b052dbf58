package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportExecutorImpl;

/**
 * Gives the single ReportExecutor of the application.
 */
public class ReportExecutorFactory
{
  /**
   * Created once when the class is initialized, so every caller shares this instance.
   */
  private static final ReportExecutor INSTANCE = new ReportExecutorImpl();

  public static ReportExecutor getInstance()
  {
    return INSTANCE;
  }
}
