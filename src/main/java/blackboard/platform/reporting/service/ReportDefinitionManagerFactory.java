/*
 * Holds one ReportDefinitionManagerImpl, created when the class is initialized. Every caller gets
 * that same shared object.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportDefinitionManagerImpl;

/**
 * Gives the single ReportDefinitionManager of the application.
 */
public class ReportDefinitionManagerFactory
{
  private static final ReportDefinitionManager INSTANCE = new ReportDefinitionManagerImpl();

  public static ReportDefinitionManager getInstance()
  {
    return INSTANCE;
  }
}
