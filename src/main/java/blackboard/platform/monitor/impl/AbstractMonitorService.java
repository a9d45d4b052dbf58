package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.Monitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base class for MonitorService implementations.
 * Provides tracking of monitors via addMonitor/removeMonitor methods.
 *
 *
 */
public abstract class AbstractMonitorService<T extends Monitor<?>> implements MonitorServiceEx<T> {
  // set of monitors registered with this service
  private final Set<T> _monitors = Collections.synchronizedSet(new HashSet<T>());

  @Override
  public Collection<T> getRegisteredMonitors() {
    // Returns a snapshot copied from the synchronized set, so later add or remove calls are not
    // reflected and callers cannot modify it.
    return Collections.unmodifiableSet(new HashSet<T>(_monitors) {
      private static final long serialVersionUID = -7797985231931763353L;

      // addAll locks the source collection while iterating, which matters when it is a
      // synchronized collection being changed by other threads.
      @SuppressWarnings("unchecked")
      @Override
      public boolean addAll(Collection<? extends T> c) {
        boolean modified = false;
        synchronized (c) {
          for (T e : (Collection<T>) c) {
            if (add(e)) {
              modified = true;
            }
          }
        }
        return modified;
      }
    });
  }

  /**
   * Add a monitor to the monitor service
   * @param monitor to add
   */
  @Override
  public void addMonitor(T monitor) {
    // Duplicate registrations are ignored because the backing store is a set.
    _monitors.add(monitor);
  }

  /**
   * Remove a monitor from the monitor service
   * @param monitor to remove
   */
  @Override
  public void removeMonitor(T monitor) {
    _monitors.remove(monitor);
  }
}
