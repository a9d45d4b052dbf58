/*
 * Declares three kinds of lookup: all instances contributed to an extension point by its
 * identifier, one instance by extension identifier, and the single instance expected of a type at
 * a named point. Each lookup comes in three forms: unfiltered, with a trusted-only flag, or with a
 * Guava predicate over the Extension records. Extension points can also be found by identifier or
 * by extension type.
 */
package blackboard.platform.extension.service;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;

import com.google.common.base.Predicate;

import java.util.Collection;

/**
 * Looks up extension points and gives instances of the extensions that the modules contribute to them.
 */
@PublicAPI
public interface ExtensionRegistry
{
  public <T> Collection<T> getExtensions( String extensionPointId );

  public <T> Collection<T> getExtensions( String extensionPointId, boolean onlyTrusted );

  /**
   * Takes any Guava predicate over Extension, such as those that ExtensionPredicates builds.
   */
  public <T> Collection<T> getExtensions( String extensionPointId, Predicate<Extension> predicate );

  public Collection<String> getModuleIdentifiers( String extensionPointId );

  public <T> T getExtension( String extensionId );

  public <T> T getExtension( String extensionId, boolean onlyTrusted );

  public <T> T getExtension( String extensionId, Predicate<Extension> predicate );

  public <T> T getUniqueExtension( Class<T> type, String extPointName );

  public <T> T getUniqueExtension( Class<T> type, String extPointName, boolean onlyTrusted );

  public <T> T getUniqueExtension( Class<T> type, String extPointName, Predicate<Extension> predicate );

  public ExtensionPoint getExtensionPoint( String pointId );

  public ExtensionPoint getExtensionPointByType( Class<?> type );
}
