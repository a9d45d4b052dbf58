/*
 * Creates a single BundledReportDefinitionManagerImpl at class initialization and returns that
 * same instance from every call to getInstance.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.BundledReportDefinitionManagerImpl;

/**
 * Gives the single BundledReportDefinitionManager of the application.
 */
public class BundledReportDefinitionManagerFactory
{
  private static final BundledReportDefinitionManager INSTANCE = new BundledReportDefinitionManagerImpl();

  public static BundledReportDefinitionManager getInstance()
  {
    return INSTANCE;
  }
}
