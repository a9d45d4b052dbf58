package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.Module;
import blackboard.platform.extension.source.ExtensionRegistration;
import blackboard.platform.extension.source.ExtensionSource;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Internal contract for the core extension registry.
 *
 */
public interface ExtensionManager
{
  /**
   * Returns the {@link Module} with the given {@code namespace}.
   *
   * @param namespace
   * @return a {@link Module} instance
   */
  Module getModule(String namespace);
  
  /**
   * Retrieves an {@link ExtensionPoint} by {@code uniqueId}.
   *
   * @param uniqueId
   * @return instance or {@code null} if not found
   */
  ExtensionPoint getExtensionPoint(String uniqueId);
  
  /**
   * Retrieves the {@link ExtensionPoint} corresponding to the given {@code extensionPointObject} Java type.
   *
   * @param extensionPointObjectType {@link blackboard.platform.extension.ExtensionPoint#getObjectType()}
   * @return instance or {@code null} if not one
   * @throws IllegalStateException if multiple exists with the same object type
   */
  ExtensionPoint getExtensionPointByType(Class<?> extensionPointObjectType)
      throws IllegalStateException;

  /**
   * Retrieves an {@link Extension} by {@code uniqueId}.
   *
   * @param uniqueId
   * @return instance or {@code null} if not found
   */
  Extension getExtension(String uniqueId);

  /**
   * Retrieves {@link Extension}s providing the given {@code extensionPointIdentifier}.
   *
   * @param extensionPointIdentifier {@link ExtensionPoint#getUniqueIdentifier()}
   * @return instances (never {@code null})
   */
  Collection<Extension> getExtensions(String extensionPointIdentifier);

  /**
   * Adds an {@link ExtensionSource} defining {@link Extension}s and {@link ExtensionPoint}s.
   *
   * @param extensionSource
   */
  void addExtensionSource(ExtensionSource extensionSource);
  
  /**
   * Removes an {@link ExtensionSource} and any extensions defined by it.
   *
   * @param extensionSource
   */
  void removeExtensionSource(ExtensionSource extensionSource);
  
  /**
   * Finds {@link Extension}s defined by an {@link ExtensionSource} by ID.
   *
   * @param extensionSourceId
   * @return {@link Extension}s
   */
  List<Extension> getExtensionsFromExtensionSource(String extensionSourceId);
  
  /**
   * Finds {@link ExtensionPoint}s defined by an {@link ExtensionSource} by ID.
   *
   * @param extensionSourceId
   * @return {@link ExtensionPoint}s
   */
  List<ExtensionPoint> getExtensionPointsFromExtensionSource(String extensionSourceId);
  
  /**
   * Adds a module definition. 
   * 
   * @param module
   */
  void addModule(ModuleDefinition module);
  
  /**
   * Returns deferred activation definitions for extensions from Modules that are not loaded.
   */
  Set<ExtensionRegistration> getDeferredRegistrations(String pluginId);
  
  /**
   * Returns a formatted list of loaded extensions.
   */
  String getReadableExtensionList();
}
