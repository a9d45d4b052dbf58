package blackboard.platform.impl;

import blackboard.platform.BbServiceManager;
import blackboard.platform.system.event.SystemLifecycleEventHandler;

/**
* This class will wait for the web application to be ready for requests before sending
* the signal to the services that they can now be used.
*/
public class ServiceManagerLifecycleEventHandler implements SystemLifecycleEventHandler
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void readyForRequests()
  {
    // Runs once the webapp is ready; services are told they may be used only from this point, not
    // during initialization.
    BbServiceManager.systemReadyForRequests();
  }
}
