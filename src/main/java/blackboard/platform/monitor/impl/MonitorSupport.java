package blackboard.platform.monitor.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.monitor.MonitorEventFilter;
import blackboard.platform.monitor.MonitorListener;
import blackboard.util.ExceptionUtil;
import blackboard.util.ExecutorUtil;
import blackboard.util.ThreadPoolFactory;
import blackboard.util.ThreadUtil;

import com.google.common.base.Throwables;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * MonitorSupport class to provide common functionality of Monitor
 * implementations.
 *
 *
 */
public class MonitorSupport<E extends MonitorEvent<?>, L extends MonitorListener> implements ThreadFactory {

  /**
   *
   * Constructor makes monitor async by default.
   *
   * @param handler EventHandler which the Monitor implements
   */
  public MonitorSupport(final EventHandler<E, L> handler) {
    this(handler, true);
  }

  /**
   *
   * @param handler EventHandler which the Monitor implements
   * @param async boolean indicating whether or not the monitor is asynchronous
   */
  public MonitorSupport(final EventHandler<E, L> handler, boolean async) {
    _handler = handler;
    setAsync(async);
  }

  /**
   * Force shutdown all monitors.
   *
   * Note: Should only be called during application shutdown
   * to shutdown asynchronous monitors.
   */
  public static void shutdown() {
    // Set before executors stop so isMonitoring turns false and no new events are queued.
    SHUTTING_DOWN = true;
    ExecutorFactory.shutdown();
  }

  /**
   * Lets monitors fire again when the services are initialized anew after a shutdown in the same JVM.
   */
  public static void restart() {
    SHUTTING_DOWN = false;
  }

  /**
   * Callback domains for monitor event support.
   *
   * @param <E> MonitorEvent type.
   * @param <L> MonitorListener type.
   */
  public interface EventHandler<E, L> {
    /**
     * Notify the listener of the monitor event.
     *
     * @param event The monitor event.
     * @param listener The listener.
     */
    void fireEvent(E event, L listener);

    /**
     * return the name to use as prefix for the thread created by this monitor
     *
     * @return the name to use for prefixing the thread that is created
     */
    String getThreadPrefix();
  }

  /**
   * @return boolean - indicates if async mode is enabled
   */
  public final boolean isAsync() {
    return _async;
  }

  /**
   * Enable/disable async notification of events.
   *
   * Note: By default, notification of monitoring events is
   * performed asynchronously using a single thread.  This allows
   * monitoring listeners to process events without affecting the
   * responsiveness of the monitored source.
   *
   * @param async True to enable async mode, false to disable.
   */
  public final synchronized void setAsync(boolean async) {
    // Any existing executor is shut down and dropped; the next async fire creates a fresh one
    // lazily.
    ExecutorFactory.unregister(_executor);
    _executor = null;
    _async = async;
  }

  /**
   * Shutdown the monitor.
   *
   * After calling this method, the monitor will no longer
   * fire events to listener.
   */
  public synchronized void close() {
    // ensure listeners are removed, prevents firing of
    // events after close.
    _listeners.clear();

    // destroy the executor.
    if (null != _executor) {
      // Runs privileged so shutting down the pool's threads is not refused by the caller's
      // security context.
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        public Object run() {
          ExecutorUtil.shutdown(_executor);
          return null;
        }
      });
      _executor = null;
    }

    // Closing is one-way; nothing resets this flag.
    _isClosed = true;
  }

  /**
   * @return boolean - true if close() has been called, otherwise false.
   */
  public boolean isClosed() {
    return _isClosed;
  }

  /**
   * @return int the number of listeners currently registered
   *         with this monitor.
   */
  public int numListeners() {
    // Read without locking from a thread-safe copy-on-write set.
    return _listeners.size();
  }

  /**
   * @return long - the number of events fired to the listeners.
   */
  public long numEvents() {
    return _numEvents;
  }

  /**
   * Add a listener to be notified when a matching event occurs
   *
   * @param listener The listener instance to add.
   */
  public void addMonitorListener(L listener) {
    // Set semantics: adding the same listener twice registers it once.
    _listeners.add(listener);
  }

  /**
   * Remove a listener from notification
   *
   * @param listener The listener instance to remove.
   */
  public void removeMonitorListener(L listener) {
    _listeners.remove(listener);
  }

  /**
   * Fire an event to registered listeners.
   *
   * @param event Event to be fired to listeners.
   */
  public final void fireEvent(E event) {
    // Passes an unmodifiable view of the live set; filterListeners copies it before dispatch.
    fireEvent(event, getListeners());
  }

  /**
   * Fire an event to a specific collection of listeners.
   *
   * Note: This method allows implementors to fire
   * an event to a specific collection of listeners.  This allows
   * for easier implementation of listener filtering.
   *
   * @param event Event to be fired.
   * @param listeners Listeners to be notified.
   */
  public final void fireEvent(E event, Collection<L> listeners) {
    // filter the listeners
    listeners = filterListeners(event, listeners);

    // Async dispatch hands the filtered list to the single-thread executor, so events are
    // delivered in submission order but after fireEvent returns.
    if (isAsync()) {
      // async notification support.
      getExecutor().execute(new AsyncEvent(event, listeners));
    } else {
      // synchronous notification
      fireEventNow(event, listeners);
    }
  }

  /**
   * Wait until the events queued so far have been delivered; returns at once for a synchronous or
   * stopped monitor. The executor stays running.
   */
  public void flush() {
    ExecutorService executor;
    synchronized (this) {
      executor = _executor;
    }
    if (null == executor || executor.isShutdown()) {
      return;
    }
    try {
      // The single thread runs the queue in order, so this empty task ends after every earlier event.
      executor.submit(() -> {}).get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException | RejectedExecutionException e) {
      // The executor was stopped meanwhile; its shutdown delivers what was queued.
    }
  }

  /**
   * Utility method to construct executor for the monitor.
   *
   * @return ExecutorService
   */
  private synchronized ExecutorService getExecutor() {
    // Created on first async fire (and again after a shutdown) and registered with the factory so
    // a global shutdown can stop it.
    if (null == _executor || _executor.isShutdown()) {
      _executor = ExecutorFactory.getExecutor(_handler.getThreadPrefix());
    }
    return _executor;
  }

  /**
   * Filter event listeners.
   *
   * Note: Implementors can override this method in order to filter
   * out specific listeners that shouldn't be notified of the event.
   *
   * By default, listeners that are MonitorEventFilters are notified
   * only if they accept the event; all other listeners are notified.
   *
   * @param event for which listeners will be filtered.
   * @param listeners Collection of listeners.
   * @return Collection< ? extends L>
   */
  public Collection<L> filterListeners(E event, Collection<L> listeners) {
    // create new collection which implements filtering.
    Collection<L> notifiees = new LinkedList<L>();

    // iterate through listeners and determine which listeners should
    // be notified of the events.
    for (L listener : listeners) {
      // A filter that throws excludes only that listener; the error is logged under an override so
      // it does not trigger more log events.
      try {
        if (listener instanceof MonitorEventFilter<?>) {
          if (((MonitorEventFilter<E>) listener).accepts(event)) {
            notifiees.add(listener);
          }
        } else {
          notifiees.add(listener);
        }
      } catch (Throwable t) {
        // ThreadDeath is rethrown instead of being swallowed with other throwables.
        ExceptionUtil.checkForThreadDeath(t);
        MonitorOverride.log(t.getMessage(), t, LogService.Verbosity.DEBUG);
      }
    }
    return notifiees;
  }

  /**
   * @return Collection< ? extends L> the collection of listeners to be notified.
   */
  public Collection<L> getListeners() {
    return Collections.unmodifiableCollection(_listeners);
  }

  /**
   * Determine if this monitor is actively monitoring: the system is not
   * shutting down, the monitor is open, it has listeners and no override
   * is active. To avoid using an expensive InitUtils to determine if the
   * system is shutting down this uses a more primitive approach - static boolean.
   *
   * @return boolean
   */
  public boolean isMonitoring() {
    // Order puts the cheap static flag first.
    return !SHUTTING_DOWN && !isClosed() && numListeners() > 0 && MonitorOverride.isMonitoring();
  }

  /**
   * Utility method to fire this Event to all associated listeners.
   *
   * @param event Event to fire this too.
   */
  @SuppressWarnings("unchecked")
  private void fireEventNow(E event, Collection<L> listeners) {
    // increment the number of events for metrics
    _numEvents++;

    // fire the event for each listener
    for (L listener : listeners) {
      // A listener that throws stops delivery to the remaining listeners for this event.
      _handler.fireEvent(event, listener);
    }
  }

  /**
   * Threaded/asynchronously notify a set of listeners.
   */
  private class AsyncEvent implements Runnable {
    // the event to notify listeners of
    private final E _asyncEvent;

    // the collection of listeners to notify of this event
    private final Collection<L> _asyncListeners;

    /**
     * AsyncEvent constructor
     *
     * @param event the event to fire
     * @param listeners the listeners to notify
     */
    public AsyncEvent(E event, Collection<L> listeners) {
      _asyncEvent = event;
      // Copies the listeners so later registration changes do not affect an already queued event.
      _asyncListeners = new ArrayList<L>(listeners);
    }

    /**
     * Public run method to fire events.
     */
    @Override
    public void run() {
      fireEventNow(_asyncEvent, _asyncListeners);
    }
  }

  /**
   * Allows newThread to be called by the single thread pool
   *
   * @see ThreadFactory#newThread(Runnable)
   */
  public Thread newThread(final Runnable r) {
    // The thread is created with this class's loader as context class loader so listener code runs
    // with it.
    try {
      return ThreadUtil.callWithContextClassLoader(new Callable<Thread>() {

        @Override
        public Thread call() throws Exception {
          return new Thread(r, _handler.getThreadPrefix());
        }
      }, getClass().getClassLoader());
    } catch (Exception e) {
      // Checked exceptions from the callable are rethrown unchecked.
      throw Throwables.propagate(e);
    }
  }

  /**
   * ExecutorFactory for monitor support to centralize
   * control the thread pool (e.g. shutdown).
   */
  private static class ExecutorFactory {
    // set of executors created for all monitor
    private static final Set<ExecutorService> _executors = new HashSet<ExecutorService>();

    /**
     * Utility method to construct executor for the monitor.
     *
     * @return ExecutorService
     */
    public static synchronized ExecutorService getExecutor(String threadName) {
      // A pool of one thread keeps async events in order for each monitor.
      ExecutorService executor = ThreadPoolFactory.getThreadPool(threadName, 1);
      _executors.add(executor);
      return executor;
    }

    /**
     * Unregister an ExecutorService with the factory.
     *
     * @param executor to unregister/close
     */
    public static synchronized void unregister(ExecutorService executor) {
      if (null == executor) {
        return;
      }
      // make sure it is properly closed.
      ExecutorUtil.shutdown(executor);

      // remove it from the managed set of executors.
      _executors.remove(executor);
    }

    /**
     * Shutdown all monitor executors.
     */
    public static void shutdown() {
      // Locks the set directly; the synchronized static methods lock the class, so the two do not
      // exclude each other.
      synchronized (_executors) {
        for (ExecutorService executor : _executors) {
          ExecutorUtil.shutdown(executor);
        }
      }
    }
  }

  // static property indicating if the system is shutting down or not
  private static boolean SHUTTING_DOWN = false;

  // list of listeners to notify
  private final Set<L> _listeners = new CopyOnWriteArraySet<L>();

  // support is also an event firing class
  private final EventHandler<E, L> _handler;

  // executor to use for async event firing
  private ExecutorService _executor = null;

  // property indicating if the monitor has been closed
  private boolean _isClosed = false;

  // number of events dispatched to the listeners.
  private long _numEvents = 0;

  // iff <code>true</code> events will be fired asynchronously
  // otherwise they're fired immediately upon the call to fireEvent.
  private volatile boolean _async = true;

}
