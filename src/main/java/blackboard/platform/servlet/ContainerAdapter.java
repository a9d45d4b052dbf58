package blackboard.platform.servlet;

import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ModuleTemplate;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Allows external modules to interact with the container that the Blackboard
 * application exists in, whether it is Tomcat or something else.
 */
public interface ContainerAdapter
{
  /**
   * Registers a new web application context with the container. I.E. the
   * webapps/ folder, plus any additional appserver context could be created at
   * this time.
   *
   * @param webappSrc
   *          Location of the webapp sources on disk.
   * @param contextPath
   *          The unique context path for this webapp application.
   * @param moduleInfo
   *          The module information for the module being registered.
   */
  void registerWebApp(File webappSrc, String contextPath, ExtensionSourceInfo moduleInfo) throws IOException;

  /**
   * Registers a new web application context with the container. I.E. the
   * webapps/ folder, plus any additional appserver context could be created at
   * this time.
   *
   * @param webappSrc
   *          Location of the webapp sources on disk.
   * @param contextPath
   *          The unique context path for this webapp application.
   * @param moduleInfo
   *          The module information for the module being registered.
   * @param dependencyNames
   *          Names of other contexts that must be registered before this one
   *          can. May be null if no dependencies are required.
   * @param providedPackages
   *          The packages or classes names that this context will export for
   *          other modules to use. Export: Other modules should be allowed to
   *          call (or otherwise fetch elements of) code in a package marked as
   *          exported.
   * @param requiresBeanInfo
   *          True if the service exposed by this application will require the
   *          bean info (generally, Blackboard services require this). This
   *          flag should be true for all publicly-exposed applications. False
   *          implies that the services are for internal use only and won't be
   *          exposed to other modules. False if the webapp does not interact
   *          with global services but provides some other web-based interface
   *          (or is otherwise self-contained).
   */
  void registerWebApp(File webappSrc, String contextPath, ExtensionSourceInfo moduleInfo,
      Collection<String> dependencyNames, Collection<String> providedPackages, boolean requiresBeanInfo)
      throws IOException;

  /**
   * Removes a web application context from the container. This will be called
   * for both installations and de-installations.
   *
   * @param webappSrc
   *          Location of the webapp sources on disk.
   */
  void removeWebApp(File webappSrc, String contextPath) throws IOException;

  /**
   * Returns the location on disk where the data about the specified context can
   * be stored.
   */
  File getWorkingDir(String contextId) throws IOException;

  /**
   * Returns the classloader associated with the specified servlet context.
   */
  ClassLoader getClassLoader(String contextPath);

  /**
   * Returns the context configuration for the named context path.
   */
  Optional<ExtendedContextConfig> getContextConfig(String contextPath);

  /**
   * Registers a list of new module ExtensionTemplates with the container.
   * <p>
   * This method exists to enable Java EE containers which have robust modular
   * registration schemes to leverage these. Module ExtensionTemplates
   * registered in this fashion could therefore part of a new classloading
   * module and not necessarily directly available from the base classloader of
   * the Blackboard Web Container.
   *
   * @param newTemplates
   *          New ModuleTemplates to be registered.
   **/
  void registerExtensions(List<ModuleTemplate> newTemplates, ExtensionSourceInfo moduleInfo);

  /**
   * Removes a list of old module ExtensionTemplates from the container.
   *
   * @param oldTemplates
   *          Old ModuleTemplates to be removed.
   **/
  void unregisterExtensions(List<ModuleTemplate> oldTemplates, ExtensionSourceInfo moduleInfo);

  /**
   * Registers libraries that should be made visible to other deployed contexts.
   *
   * @param contextPath
   *          Context path of the artifact.
   * @param depsDir
   *          Root of the exported dependency directory.
   * @param publicLocations
   *          Relative locations within {@code depsDir} of jars that are
   *          (potentially) considered to be exported from this context.
   */
  void registerExtendedLibraries(String contextPath, File depsDir, Collection<String> publicLocations);

  /**
   * @return A List of all Servlet Context Paths that are currently registered
   *         with this ContainerAdapter.
   **/
  List<String> getContextPaths();
}
