package blackboard.platform.nautilus.service.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleSettingEvent;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.NautilusSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory to put together methods which return appropriate DiscoverableModule information.
 */
public class DiscoverableModuleFactory
{
  /**
   * Extension point for DiscoverableModule
   */
  private static final String DISCOVERABLE_MODULE_EXTENSION_POINT = "blackboard.platform.discoverableModule";

  /**
   * Returns unmodifiable collection of all registered DiscoverableModule instances.
   * 
   * @return Collection of DiscoverableModule
   */
  public static Collection<DiscoverableModule> getModules()
  {
    // The view is over a freshly built map, so it never reflects later registrations and each call
    // rereads the registry.
    return Collections.unmodifiableCollection(getModulesMap().values());
  }

  /**
   * Return valid modules. Valid modules are defined as a list of modules which have a unique
   * SourceInfo sourceType.
   */
  public static Map<String, DiscoverableModule> getModulesMap()
  {
    // HashMap gives no defined iteration order, so getModules and the maps built from this one
    // have arbitrary order.
    Map<String, DiscoverableModule> modules = new HashMap<String, DiscoverableModule>();

    Collection<DiscoverableModule> extensions = ExtensionRegistryFactory.getInstance().getExtensions(
        DISCOVERABLE_MODULE_EXTENSION_POINT);
    // An empty or null registry yields an empty map after logging a warning; it never returns
    // null.
    if (extensions != null && extensions.size() > 0)
    {
      for (DiscoverableModule module : extensions)
      {
        NautilusSource sourceInfo = module.getSourceInfo();

        // The first module registered for a source type wins; later ones with the same type are
        // dropped with a warning, so registration order decides which is kept.
        if (!modules.containsKey(sourceInfo.getType()))
        {
          modules.put(sourceInfo.getType(), module);
        }
        else
        {
          NautilusToolbox.logWarning("Invalid duplicate name(s): " + sourceInfo.getType()
              + " are registered for Notification Source Datatypes, and thus will not be supported.", null);
        }
      }

    }
    else
    {
      NautilusToolbox.logWarning("No valid source data types have been registered.", null);
    }

    return modules;
  }

  /**
   * Method that will evaluate each discoverable module's message map and return info.
   * 
   * @return Map<String, Map<String, Map<String, SimpleMessage>>> of a SourceType mapped to the
   *         discoverable modules message.
   */
  public static Map<String, Map<String, Map<String, SimpleMessage>>> getDiscoverableModuleMessageMap()
  {
    // Outer key is the source type; the value is the module's own map, stored without copying.
    Map<String, Map<String, Map<String, SimpleMessage>>> sourceTypeMap = new HashMap<String, Map<String, Map<String, SimpleMessage>>>();

    Map<String, DiscoverableModule> modulesMap = getModulesMap();

    for (Map.Entry<String, DiscoverableModule> entry : modulesMap.entrySet())
    {
      DiscoverableModule tool = entry.getValue();

      Map<String, Map<String, SimpleMessage>> methodKeyMap = tool.getAllMessageMap();

      // Modules with no messages are left out entirely rather than mapped to an empty map, so
      // callers must treat a missing key as empty.
      if (methodKeyMap != null && methodKeyMap.size() > 0)
      {
        sourceTypeMap.put(entry.getKey(), methodKeyMap);
      }
    }

    return sourceTypeMap;
  }

  /**
   * Method that will evaluate each discoverable module's digest message map and return info.
   * 
   * @return Map<String, Map<String, SimpleMessage>> of a SourceType mapped to the
   *         discoverable modules digest message.
   */
  public static Map<String, Map<String, SimpleMessage>> getDiscoverableModuleDigestMessageMap()
  {
    Map<String, Map<String, SimpleMessage>> sourceTypeMap = new HashMap<String, Map<String, SimpleMessage>>();
    Map<String, DiscoverableModule> modulesMap = getModulesMap();

    for (Map.Entry<String, DiscoverableModule> entry : modulesMap.entrySet())
    {
      DiscoverableModule tool = entry.getValue();

      Map<String, SimpleMessage> eventKeyMap = tool.getAllDigestMessageMap();

      // Same rule as the message map: only modules with at least one digest message get an entry.
      if (eventKeyMap != null && eventKeyMap.size() > 0)
      {
        sourceTypeMap.put(entry.getKey(), eventKeyMap);
      }
    }

    return sourceTypeMap;
  }

  /**
   * Method that will evaluate each discoverable module's source localized module name.
   * 
   * @return Map<String, String> of a SourceType mapped to the module name.
   */
  public static Map<String, String> getDiscoverableModuleSourceTypeLocalizedModuleNameMap()
  {
    Map<String, String> sourceTypeModuleNameMap = new HashMap<String, String>();

    Map<String, DiscoverableModule> modulesMap = getModulesMap();

    for (Map.Entry<String, DiscoverableModule> entry : modulesMap.entrySet())
    {
      DiscoverableModule module = entry.getValue();
      // Every module gets an entry here; a module must supply a resolvable bundle name and name
      // key or this lookup can fail for the whole map.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
          module.getResourceBundleForNautilusMessages());
      String localizedModuleName = bundle.getString(module.getSourceInfo().getNameKey());
      sourceTypeModuleNameMap.put(entry.getKey(), localizedModuleName);
    }

    return sourceTypeModuleNameMap;
  }

  /**
   * Method that will evaluate each discoverable module's notification type map and return info.
   * 
   * @return Map<String, Map<String, DiscoverableModuleSettingEvent>> of a SourceType mapped to the
   *         module's notification type.
   */
  public static Map<String, Map<String, DiscoverableModuleSettingEvent>> getSourceTypeToNotificationTypeMap()
  {
    Map<String, Map<String, DiscoverableModuleSettingEvent>> notificationTypeMap = new HashMap<String, Map<String, DiscoverableModuleSettingEvent>>();
    Map<String, DiscoverableModule> modulesMap = getModulesMap();

    for (Map.Entry<String, DiscoverableModule> entry : modulesMap.entrySet())
    {
      DiscoverableModule tool = entry.getValue();

      Map<String, DiscoverableModuleSettingEvent> eventTypeToEventMap = tool.getNotificationTypeMap();

      // Only non-empty notification type maps are included, keyed by source type.
      if (eventTypeToEventMap != null && eventTypeToEventMap.size() > 0)
      {
        notificationTypeMap.put(entry.getKey(), eventTypeToEventMap);
      }
    }

    return notificationTypeMap;
  }

  /**
   * Method that will evaluate each discoverable module's eventType that is subscribed-able
   * notification.
   * 
   * @return Map<String, Map<String, String>> of a SourceType mapped to the module's eventTypeMsg
   */
  public static Map<String, Map<String, String>> getEventTypeToSettingsEventTypeMap()
  {
    Map<String, Map<String, String>> sourceTypeToSettingsEventTypeMap = new HashMap<String, Map<String, String>>();

    Map<String, DiscoverableModule> modulesMap = getModulesMap();
    for (Map.Entry<String, DiscoverableModule> entry : modulesMap.entrySet())
    {
      DiscoverableModule tool = entry.getValue();

      Map<String, String> eventTypeToSettingsEventTypeMap = tool.getEventTypeToSettingsEventTypeMap();

      // Modules returning null or an empty mapping are omitted from the result.
      if (eventTypeToSettingsEventTypeMap != null && eventTypeToSettingsEventTypeMap.size() > 0)
      {
        sourceTypeToSettingsEventTypeMap.put(entry.getKey(), eventTypeToSettingsEventTypeMap);
      }
    }

    return sourceTypeToSettingsEventTypeMap;
  }

}
