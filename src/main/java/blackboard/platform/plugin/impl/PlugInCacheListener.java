package blackboard.platform.plugin.impl;

import blackboard.persist.CacheListener;
import blackboard.persist.PersistenceException;
import blackboard.platform.plugin.PlugInManagerFactory;

/**
 * Listens on the administrative persistence manager for the plug-in cache token, so a refresh of the plug-in
 * loader (after an install, a status change or a removal) reloads the plug-in manager's cache. The
 * persistence manager registers caching loaders itself only when it is not the administrative one.
 */
public class PlugInCacheListener implements CacheListener
{
  @Override
  public String[] getTokens()
  {
    // Only the plugin_synch token reaches refresh.
    return new String[] { "plugin_synch" };
  }

  @Override
  public void refresh(String token) throws PersistenceException
  {
    // Any refresh reloads the whole plug-in manager cache; the token argument is not looked at.
    PlugInManagerFactory.getInstance().reInit();
  }

  @Override
  public String getName()
  {
    // Named after the plug-in loader class whose cache refresh this follows.
    return PlugInDbLoaderImpl.class.getName();
  }
}
