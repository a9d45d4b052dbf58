package blackboard.platform.reporting.service.impl;

import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportProvider;

/**
 * A ReportProvider that is implemented by a plugin.
 * 
 */
public interface PluggableReportProvider extends ReportProvider
{
  /*
   * Get a key of this provider.
   * 
   * @return a key of this provider.
   */
  public String getProviderKey();

  /*
   * Get is this provider started.
   * 
   * @return true if started, false otherwise.
   */
  public boolean isStarted();

  /**
   * Start up the service.
   * 
   * @throws ReportingException
   *           if an error of any kind occurs
   */
  public void startup() throws ReportingException;

  /**
   * Shut down the service.
   * 
   * @throws ReportingException
   *           if an error of any kind occurs
   */
  public void shutdown() throws ReportingException;
}
