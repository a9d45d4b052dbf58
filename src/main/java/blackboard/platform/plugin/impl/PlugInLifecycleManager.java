/*
 * A single shared instance sends plug-in lifecycle events to the first registered
 * lifecycle-listener extension whose vendor id and handle match the plug-in. Before the event is
 * delivered, an Available event recomputes the plug-in's listener flag and persists it if it
 * changed. Any other event, for a plug-in flagged Yes, first re-enables that plug-in's extensions.
 * Failures in persisting, enabling or running the listener are logged and not rethrown, so the
 * caller always continues.
 */
package blackboard.platform.plugin.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbPersister;
import blackboard.platform.plugin.PlugInLifecycleListener;
import blackboard.platform.plugin.PlugInLifecycleListener.PlugInLifecycleEvent;
import blackboard.platform.plugin.PlugInManagerEx;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Optional;

import java.util.Collection;

/**
 * Dispatches plug-in lifecycle events to the matching {@link PlugInLifecycleListener} extension.
 */
public class PlugInLifecycleManager
{
  /**
   * The only instance is created when the class loads, and the constructor is private.
   */
  public static final IFactory<PlugInLifecycleManager> Factory = SingletonFactory.getFactory(new PlugInLifecycleManager());

  /** Singleton */
  private PlugInLifecycleManager()
  {
  }

  public void fireEvent(PlugIn plugin, PlugInLifecycleEvent event)
  {
    // An Available event only refreshes the flag. The re-enable branch runs only for other events,
    // and only when the stored flag is already Yes.
    if(event == PlugInLifecycleEvent.Available)
    {
      updateListenerFlag(plugin);
    }
    else if(PlugIn.ListenerAvailability.Yes == plugin.getListenerAvailability())
    {
      ensurePluginExtensionsActive(plugin);
    }

    // The listener is looked up again after the flag update, and at most one listener receives the
    // event.
    Optional<PlugInLifecycleListener> listener = getLifecycleListener(plugin);
    if(listener.isPresent())
    {
      handleEvent(listener.get(), plugin, event);
    }
  }

  /**
   * Updates listener flag on the plugin, and persists that flag if modified.
   */
  private void updateListenerFlag(PlugIn plugin)
  {
    PlugIn.ListenerAvailability previous = plugin.getListenerAvailability();
    boolean hasListener = getLifecycleListener(plugin).isPresent();
    if(hasListener)
    {
      plugin.setListenerAvailability(PlugIn.ListenerAvailability.Yes);
    }
    else
    {
      plugin.setListenerAvailability(PlugIn.ListenerAvailability.No);
    }

    // A write happens only when the flag changed. For example, previous No plus a newly found
    // listener gives Yes, and the plug-in is persisted with status AVAILABLE. An unchanged flag
    // writes nothing.
    if(previous != plugin.getListenerAvailability())
    {
      try
      {
        plugin.setStatus(PlugIn.Status.AVAILABLE);
        PlugInDbPersister.Default.getInstance().persist(plugin);
      }
      catch (PersistenceException | ValidationException e)
      {
        // logged and eaten
        String msg = "Error updating plugin listener status for %s";
        // The event is still delivered after a failed persist.
        LogServiceFactory.getInstance().logError(String.format(msg, plugin.getUniqueHandle()), e);
      }
    }
  }

  /**
   * Attempts to run the event, logging errors if necessary
   */
  /* default */ void handleEvent(PlugInLifecycleListener listener, PlugIn plugin, PlugInLifecycleEvent event)
  {
    try
    {
      // Anything the listener throws is passed to ExceptionUtil.checkForThreadDeath and then
      // logged with the plug-in handle and event. It is not propagated, so one listener cannot
      // abort the caller.
      listener.handleEvent(plugin, event);
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      // error, but ignored
      String msg = "Error running lifecycle listener for %s, event %s";
      LogServiceFactory.getInstance().logError(String.format(msg, plugin.getUniqueHandle(), event), t);
    }
  }

  private Optional<PlugInLifecycleListener> getLifecycleListener(PlugIn plugin)
  {
    for(PlugInLifecycleListener listener : getListeners())
    {
      // The plug-in's values are on the left, so a listener returning null for either field simply
      // does not match. Every call scans all registered extensions.
      if(plugin.getVendorId().equals(listener.getVendorId()) && plugin.getHandle().equals(listener.getHandle()))
      {
        return Optional.of(listener);
      }
    }
    return Optional.absent();
  }

  private Collection<PlugInLifecycleListener> getListeners()
  {
    return ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.pluginLifecycleListener");
  }

  /**
   * Ensure that the plugin extensions are active
   */
  /* default */ void ensurePluginExtensionsActive(PlugIn plugin)
  {
    try
    {
      // The status change is made only in memory and only after the enable call returns. On
      // failure a warning is logged, the status is left as it was, and the listener is still
      // called.
      PlugInManagerEx.enablePlugIn(plugin.getId(), false, false);
      plugin.setStatus(PlugIn.Status.AVAILABLE);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logWarning("Error temporarily enabling plugin: " + plugin.getUniqueHandle(), e);
    }
  }
}
