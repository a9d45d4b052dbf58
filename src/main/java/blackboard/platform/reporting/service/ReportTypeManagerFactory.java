/*
 * Holds one ReportTypeManagerImpl, built when the class loads, and hands that same object to every
 * caller.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportTypeManagerImpl;

/**
 * Gives the single ReportTypeManager of the application.
 */
public class ReportTypeManagerFactory
{
  private static final ReportTypeManager INSTANCE = new ReportTypeManagerImpl();

  public static ReportTypeManager getInstance()
  {
    return INSTANCE;
  }
}
