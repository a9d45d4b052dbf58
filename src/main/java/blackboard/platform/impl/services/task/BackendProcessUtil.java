package blackboard.platform.impl.services.task;

import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * BackendProcessUtil contains various utility methods for testing conditions related to
 * the separation of the backend jobs runner from the main application server or frontend
 * servers, for multi-node environments.
 */
public class BackendProcessUtil
{
  /**
   * Returns whether or not the current server is a backend processor.
   * 
   * @return true if the current server is a backend jobs processor.
   */
  public static boolean isBackendProcessor()
  {
    // A missing property defaults to "true", so a server is treated as a backend processor unless
    // configured otherwise.
    String property = ConfigurationServiceFactory.getInstance()
        .getBbProperty("bbconfig.server.backend.processor", "true");
    // Any value other than a case-insensitive "true" gives false.
    return Boolean.parseBoolean(property);
  }

  /**
   * Take the given task class, potentially pulled from a config file, and check whether the class
   * is tagged as a "backend process".
   * 
   * @param clazz the class in question
   * @return true if the given class is of type backend process, false otherwise.
   */
  public static boolean isBackendProcess(Class<?> clazz)
  {
    // The annotation is @Inherited, so subclasses of a tagged class also count as backend
    // processes.
    return clazz.isAnnotationPresent(BackendProcess.class);
  }
}
