package blackboard.platform.nautilus.service.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleSettingEvent;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Discoverable tool factory
 *
 */
public class DiscoverableModuleFactoryImpl implements DiscoverableModuleFactory
{

  private static final String DISCOVERABLE_MODULE_EXTENSION_POINT = "blackboard.platform.discoverableModule";


  /**
   * Returns the registered discoverable modules. The collection of discoverable tools
   * shouldn't be modified.
   */
  @Override
  public Collection<DiscoverableModule> getModules()
  {
    return Collections.unmodifiableCollection(getModulesMap().values());
  }

  /**
   * This is similar to the <code>getModules()</code> but this method returns a Map instead of
   * Collection, keyed by the module's source type. Modules with a duplicate source type are
   * skipped with a warning.
   *
   * @return Map<String, DiscoverableModule> map of discoverable tools
   */
  @Override
  public Map<String, DiscoverableModule> getModulesMap()
  {
    // The registry is read again on every call, and each map method below calls this, so none of
    // the results are cached.
    final Collection<DiscoverableModule> extensions =
            ExtensionRegistryFactory.getInstance().getExtensions(DISCOVERABLE_MODULE_EXTENSION_POINT);

    final Map<String, DiscoverableModule> modules;
    // A null or empty extension list gives an immutable empty map with a warning, not null.
    if(extensions != null && extensions.size() > 0)
    {

      // Sized to the number of extensions, which is an upper bound since duplicates are dropped.
      modules = Maps.newHashMapWithExpectedSize(extensions.size());

      for(DiscoverableModule module : extensions)
      {
        final NautilusSource sourceInfo = module.getSourceInfo();
        // The first module registered for a source type wins; later ones with the same type are
        // logged and left out.
        if(!modules.containsKey(sourceInfo.getType()))
        {
          modules.put(sourceInfo.getType(), module);
        }
        else
        {
          NautilusToolbox.logWarning("Invalid duplicate name(s): " + sourceInfo.getType() +
                  " are registered for Notification Source Datatypes, and thus will not be supported.", null);
        }
      }
    }
    else
    {
      NautilusToolbox.logWarning("No valid source data types have been registered.", null);
      // This map is immutable, while the map in the other branch can be changed by the caller.
      modules = Collections.emptyMap();
    }

    return modules;
  }

  /**
   * This method is a convenience for accessing all messages from discoverableModules entity.
   *
   * @return Map of Map of Maps which is hashMap of source type>getAllMessageMap().
   */
  @Override
  public Map<String, Map<String,Map<String,SimpleMessage>>> getDiscoverableModuleMessageMap()
  {
    final Map<String, Map<String,Map<String,SimpleMessage>>> sourceTypeMap = new HashMap<String, Map<String,Map<String,SimpleMessage>>>();
    final Map<String, DiscoverableModule>modulesMap = getModulesMap();
    for( Map.Entry<String, DiscoverableModule> entry: modulesMap.entrySet())
    {
        final DiscoverableModule tool = entry.getValue();
        final Map<String,Map<String,SimpleMessage>> methodKeyMap = tool.getAllMessageMap();
        // Modules with no messages are left out, so a missing key means that module has no
        // messages.
        if( methodKeyMap != null  && methodKeyMap.size() > 0)
          sourceTypeMap.put(entry.getKey(), methodKeyMap);
    }

    return sourceTypeMap;
  }

  /**
   * This method is a convenience for accessing all message digest from discoverableModules entity.
   *
   * @return Map of Map which is hashMap of source type>getAllDigestMessageMap().
   */
  @Override
  public Map<String, Map<String,SimpleMessage>> getDiscoverableModuleDigestMessageMap()
  {
    final Map<String, Map<String,SimpleMessage>> sourceTypeMap = new HashMap<String, Map<String,SimpleMessage>>();
    final Map<String, DiscoverableModule>modulesMap = getModulesMap();
    for( Map.Entry<String, DiscoverableModule> entry: modulesMap.entrySet())
    {
      final DiscoverableModule tool = entry.getValue();
      final Map<String,SimpleMessage> eventKeyMap = tool.getAllDigestMessageMap();
      // Modules with an empty digest map are left out, not mapped to an empty map.
      if( eventKeyMap != null && eventKeyMap.size() > 0)
        sourceTypeMap.put(entry.getKey(),eventKeyMap);
    }

    return sourceTypeMap;
  }

  /**
   * This method is a convenience for accessing discoverableModules  source types and
   * its localized name map.
   *
   * @return Map<String, String> hashMap of source type>localizedModuleName.
   */
  @Override
  public Map<String, String> getDiscoverableModuleSourceTypeLocalizedModuleNameMap()
  {
    final Map<String, String> sourceTypeModuleNameMap = new HashMap<String,String>();
    final Map<String, DiscoverableModule>modulesMap = getModulesMap();

    for( Map.Entry<String,DiscoverableModule> entry: modulesMap.entrySet())
    {
      final DiscoverableModule module = entry.getValue();
      final BbResourceBundle bundle =
              BundleManagerFactory.getInstance().getBundle(module.getResourceBundleForNautilusMessages());
      final String localizedModuleName = bundle.getString(module.getSourceInfo().getNameKey());
      sourceTypeModuleNameMap.put(entry.getKey(),localizedModuleName);
    }
    return sourceTypeModuleNameMap;
  }

  /**
   * This method is a convenience for accessing all notification Type Map from discoverableModules entity.
   *
   * @return Map of Map which is hashMap of source type>getNotificationTypeMap().
   */
  @Override
  public Map<String, Map<String,DiscoverableModuleSettingEvent>> getSourceTypeToNotificationTypeMap()
  {
    final Map<String, Map<String,DiscoverableModuleSettingEvent>> notificationTypeMap = new HashMap<String, Map<String,DiscoverableModuleSettingEvent>>();
    final Map<String, DiscoverableModule>modulesMap = getModulesMap();
    for( Map.Entry<String, DiscoverableModule> entry: modulesMap.entrySet())
    {
      final DiscoverableModule tool = entry.getValue();
      final Map<String,DiscoverableModuleSettingEvent> eventTypeToEventMap = tool.getNotificationTypeMap();
      // Modules with no notification types are left out of the result.
      if( eventTypeToEventMap != null && eventTypeToEventMap.size() > 0)
        notificationTypeMap.put(entry.getKey(),eventTypeToEventMap);
    }

    return notificationTypeMap;
  }

  /**
   * This method is a convenience for accessing all eventType to SettingseventType Map from discoverableModules entity.
   *
   * @return Map of Map which is hashMap of source type>getEventTypeToSettingsEventTypeMap().
   */
  @Override
  public Map<String, Map<String,String>> getEventTypeToSettingsEventTypeMap()
  {
    final Map<String, Map<String,String>> sourceTypeToSettingsEventTypeMap = new HashMap<String, Map<String,String>>();
    final Map<String, DiscoverableModule>modulesMap = getModulesMap();
    for( Map.Entry<String, DiscoverableModule> entry: modulesMap.entrySet())
    {
      final DiscoverableModule tool = entry.getValue();
      final Map<String,String> eventTypeToSettingsEventTypeMap = tool.getEventTypeToSettingsEventTypeMap();
      // Modules with an empty mapping are left out, so look-ups by source type may return null.
      if( eventTypeToSettingsEventTypeMap != null && eventTypeToSettingsEventTypeMap.size() > 0)
        sourceTypeToSettingsEventTypeMap.put(entry.getKey(),eventTypeToSettingsEventTypeMap);
    }
    return sourceTypeToSettingsEventTypeMap;
  }
}
