/*
 * Holds one ReportPackageManagerImpl, created when the class is initialized. Every caller gets
 * that same shared object.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportPackageManagerImpl;

/**
 * Gives the single ReportPackageManager of the application.
 */
public class ReportPackageManagerFactory
{
  private static final ReportPackageManager INSTANCE = new ReportPackageManagerImpl();

  public static ReportPackageManager getInstance()
  {
    return INSTANCE;
  }
}
