package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

import java.util.Collection;

/**
 * A service holding the monitors of one kind.
 *
 * @param <T> the type of monitor held by the service.
 */
@PublicAPI
public interface MonitorService<T extends Monitor<?>>
{
  /**
   * @return the monitors currently registered with this service.
   */
  public Collection<T> getRegisteredMonitors();
}
