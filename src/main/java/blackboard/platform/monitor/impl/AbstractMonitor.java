package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.monitor.MonitorListener;

public abstract class AbstractMonitor<E extends MonitorEvent<?>, L extends MonitorListener> implements MonitorEx<L>, MonitorSupport.EventHandler<E, L> {
  // monitor support class
  protected final MonitorSupport<E, L> _support;

  /**
   * Defaults to asynchronous delivery, so listeners run on a single background thread rather than
   * the caller's thread.
   */
  public AbstractMonitor() {
    this(true);
  }

  public AbstractMonitor(boolean async) {
    // Passes this monitor as the event handler, so the support calls back into fireEvent and
    // getThreadPrefix of the subclass.
    _support = new MonitorSupport<E, L>(this, async);
  }

  /**
   * Determine if this monitor is in active monitoring mode.
   *
   * @return boolean true if this monitor is actively monitoring.
   */
  public boolean isMonitoring() {
    // False once closed, during shutdown, with no listeners, or inside a MonitorOverride on the
    // current thread.
    return getMonitorSupport().isMonitoring();
  }

  /**
   * Force close the monitor.
   *
   * Note: After closing the monitor it can no
   * longer be reopened.
   */
  public void close() {
    // Clears all listeners and shuts down the executor; later events reach no one.
    getMonitorSupport().close();
  }

  /**
   * @return int the number of listeners currently registered
   *         with this monitor.
   */
  public int getNumListeners() {
    return getMonitorSupport().numListeners();
  }

  /**
   * @return long - the number of events fired to the listeners for this monitor.
   */
  public long getNumEvents() {
    return getMonitorSupport().numEvents();
  }

  /**
   * Add a listener to be notified when a matching Event occurs on this monitor
   *
   * @param listener The listener instance to add.
   */
  public void addMonitorListener(L listener) {
    getMonitorSupport().addMonitorListener(listener);
  }

  /**
   * Remove a listener from this monitor
   *
   * @param listener The listener instance to remove.
   */
  public void removeMonitorListener(L listener) {
    getMonitorSupport().removeMonitorListener(listener);
  }

  public MonitorSupport<E, L> getMonitorSupport() {
    return _support;
  }
  /**
   * The simple class name names the event thread, so an anonymous subclass yields an empty prefix.
   */
  public String getThreadPrefix() {
    return this.getClass().getSimpleName();
  }
}
