/*
 * Builds one manager when the class loads; every caller shares its override log and aggregators.
 */
package blackboard.platform.dataintegration.impl;

/**
 * Gives the single InternalDataIntegrationLogUtilManager of the application.
 */
public class InternalDataIntegrationLogUtilManagerFactory
{
  private static final InternalDataIntegrationLogUtilManager INSTANCE = new InternalDataIntegrationLogUtilManagerImpl();

  public static InternalDataIntegrationLogUtilManager getInstance()
  {
    return INSTANCE;
  }
}
