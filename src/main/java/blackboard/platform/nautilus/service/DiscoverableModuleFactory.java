package blackboard.platform.nautilus.service;

import blackboard.platform.context.ContextResultCacheEnabled;
import blackboard.platform.context.ContextResultCachingFactory;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleSettingEvent;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.service.impl.DiscoverableModuleFactoryImpl;

import java.util.Collection;
import java.util.Map;

/**
 * Access goes through Default so that results are cached per context rather than rebuilt on each
 * call.
 */
public interface DiscoverableModuleFactory
{
  /**
   * The default DiscoverableModuleFactory, wrapped so that results are cached per context.
   */
  public static final DiscoverableModuleFactory Default = (DiscoverableModuleFactory)ContextResultCachingFactory.getInstance(new DiscoverableModuleFactoryImpl());

  /**
   * Annotated methods have their results cached per context, so callers should not mutate the
   * returned collections.
   */
  @ContextResultCacheEnabled
  /**
   * Retrieves all the registered modules.
   * @return Collection of DiscoverableModules
   */
  public Collection<DiscoverableModule> getModules();

  @ContextResultCacheEnabled
  /**
   * Retrieves the registered modules keyed by name.
   * @return Map of key to DiscoverableModule
   */
  public Map<String, DiscoverableModule> getModulesMap();

  /**
   * Retrieves the messages of the discoverable modules.
   * @return Map of Maps of Maps ending in SimpleMessage objects
   */
  @ContextResultCacheEnabled
  public Map<String, Map<String, Map<String, SimpleMessage>>> getDiscoverableModuleMessageMap();

  /**
   * Retrieves the digest messages of the discoverable modules.
   * @return Map of Maps ending in SimpleMessage objects
   */
  @ContextResultCacheEnabled
  public Map<String, Map<String, SimpleMessage>> getDiscoverableModuleDigestMessageMap();
  
  /**
   * Retrieves the localized module name for each source type.
   * @return Map of source type to localized module name
   */
  @ContextResultCacheEnabled
  public Map<String, String> getDiscoverableModuleSourceTypeLocalizedModuleNameMap();

  /**
   * Retrieves the DiscoverableModuleSettingEvents for each source type.
   * @return Map of source type to a Map of keys to DiscoverableModuleSettingEvent
   */
  @ContextResultCacheEnabled
  public Map<String, Map<String, DiscoverableModuleSettingEvent>> getSourceTypeToNotificationTypeMap();
  
  /**
   * Retrieves the mapping of event types to settings event types.
   * @return Map of Maps of event type to settings event type
   */
  @ContextResultCacheEnabled
  public Map<String, Map<String, String>> getEventTypeToSettingsEventTypeMap();
}
