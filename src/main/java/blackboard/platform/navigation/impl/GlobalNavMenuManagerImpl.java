/*
 * Builds a user's global navigation menu from extensions registered under a section extension
 * point and a rail extension point. getMenuSections keeps the sections available to the user.
 * getMenuShortcuts concatenates the shortcuts of available rails. setupMenuComponents sets up
 * available sections first, then available rails. Each extension call has its own try block, so a
 * failing extension is logged and skipped, while a failure of the registry lookup itself is logged
 * and leaves the result empty.
 */
package blackboard.platform.navigation.impl;

import blackboard.data.navigation.GlobalNavMenuRail;
import blackboard.data.navigation.GlobalNavMenuSection;
import blackboard.data.navigation.GlobalNavMenuShortcut;
import blackboard.persist.Id;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.GlobalNavMenuManager;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The implementation of {@link GlobalNavMenuManager}
 */
public class GlobalNavMenuManagerImpl implements GlobalNavMenuManager
{
  
  /* (non-Javadoc)
   * @see blackboard.platform.navigation.GlobalNavMenuManager#getMenuSections(blackboard.persist.Id)
   */
  @Override
  public List<GlobalNavMenuSection> getMenuSections(Id userId)
  {
    // Created before the try, so callers get a non-null list even when the extension lookup fails.
    final List<GlobalNavMenuSection> result = new ArrayList<GlobalNavMenuSection>();
    try 
    {
      final Collection<GlobalNavMenuSection> sections = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.navigation.globalNavMenuSection", true);
      for(GlobalNavMenuSection section: sections)
      {
        try 
        {
          // An exception from one section's availability check is logged and drops only that
          // section.
          if(section.isAvailable(userId))
          {
            result.add(section);
          }
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError("Error getting a menu section", t);
        }
      }
    }
    catch (Throwable t) 
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("Error getting menus sections", t);
    }
    return result;
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.navigation.GlobalNavMenuManager#getMenuShortcuts(blackboard.persist.Id)
   */
  @Override
  public List<GlobalNavMenuShortcut> getMenuShortcuts(Id userId)
  {
    final List<GlobalNavMenuShortcut> result = new ArrayList<GlobalNavMenuShortcut>();
    try
    {
      final Collection<GlobalNavMenuRail> rails = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.navigation.globalNavMenuRail", true);
      for(GlobalNavMenuRail rail: rails)
      {
        try
        {
          // Shortcuts are fetched before the availability check, so getShortcuts runs even for
          // rails that turn out unavailable, and an exception here drops that rail.
          final List<GlobalNavMenuShortcut> shortcuts = rail.getShortcuts(userId);
          if(rail.isAvailable(userId) && CollectionUtils.notEmpty(shortcuts))
          {
            // Shortcuts from every qualifying rail are appended in rail iteration order into one
            // flat list.
            result.addAll(shortcuts);
          }
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError("Error getting menu shortcuts from provider: ", t);
        }

      }
        
    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("Error getting menu shortcuts", t);
    }
    
    return result;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.navigation.GlobalNavMenuManager#setupMenuComponents(blackboard.persist.Id)
   */
  @Override
  public void setupMenuComponents(Id userId)
  {
    try
    {
      final ExtensionRegistry extensionRegistry = ExtensionRegistryFactory.getInstance();
      final Collection<GlobalNavMenuSection> sections = extensionRegistry.getExtensions("blackboard.platform.navigation.globalNavMenuSection", true);
      // Both lookups run before any setup, so if fetching rails fails, no section is set up
      // either.
      final Collection<GlobalNavMenuRail> rails = extensionRegistry.getExtensions("blackboard.platform.navigation.globalNavMenuRail", true);
      for(GlobalNavMenuSection section: sections)
      {
        try
        {
          if(section.isAvailable(userId))
          {
            section.setupSection();
          }
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError("Error setting up menu section", t);
        }
      }
      
      // Rails are set up only after every section has been handled.
      for(GlobalNavMenuRail rail: rails)
      {
        try
        {
          if(rail.isAvailable(userId))
          {
            rail.setup();
          }
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError("Error setting up menu rail", t);
        }
      }
    }
    catch(Throwable t)
    {
      // Reached only when a registry lookup fails; individual setup failures are caught inside the
      // loops.
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("Error setting up menu components", t);
    }
  }

}
