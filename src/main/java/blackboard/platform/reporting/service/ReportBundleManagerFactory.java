/*
 * Holds one ReportBundleManagerImpl, created when the class is initialized. Every call to
 * getInstance returns that same shared object.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportBundleManagerImpl;

/**
 * Gives the single ReportBundleManager of the application.
 */
public class ReportBundleManagerFactory
{
  private static final ReportBundleManager INSTANCE = new ReportBundleManagerImpl();

  public static ReportBundleManager getInstance()
  {
    return INSTANCE;
  }
}
