/*
 * Holds one ReportParameterizerImpl, created when the class is initialized. Every caller gets that
 * same shared object.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportParameterizerImpl;

/**
 * Gives the single ReportParameterizer of the application.
 */
public class ReportParameterizerFactory
{
  private static final ReportParameterizer INSTANCE = new ReportParameterizerImpl();

  public static ReportParameterizer getInstance()
  {
    return INSTANCE;
  }
}
