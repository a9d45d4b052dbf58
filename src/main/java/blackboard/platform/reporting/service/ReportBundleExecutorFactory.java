/*
 * Holds one ReportBundleExecutorImpl, built once when the class is initialized, and returns that
 * same object to every caller. The executor is therefore shared across all uses and threads.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportBundleExecutorImpl;

/**
 * Gives the single ReportBundleExecutor of the application.
 */
public class ReportBundleExecutorFactory
{
  private static final ReportBundleExecutor INSTANCE = new ReportBundleExecutorImpl();

  public static ReportBundleExecutor getInstance()
  {
    return INSTANCE;
  }
}
