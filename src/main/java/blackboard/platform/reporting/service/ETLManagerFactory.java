package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ETLManagerImpl;

/**
 * Gives the single ETLManager of the application.
 */
public class ETLManagerFactory
{
  /**
   * One instance, created when the class loads and shared by every caller.
   */
  private static final ETLManager INSTANCE = new ETLManagerImpl();

  public static ETLManager getInstance()
  {
    return INSTANCE;
  }
}
