package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportSchedulerImpl;

/**
 * Gives the single ReportScheduler of the application.
 */
public class ReportSchedulerFactory
{
  /**
   * Created when the class is initialized, so every caller shares this one scheduler.
   */
  private static final ReportScheduler INSTANCE = new ReportSchedulerImpl();

  public static ReportScheduler getInstance()
  {
    return INSTANCE;
  }
}
