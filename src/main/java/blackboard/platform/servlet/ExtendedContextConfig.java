package blackboard.platform.servlet;

import java.util.Collection;

/**
 * Exposes information about extended dependencies.
 */
public interface ExtendedContextConfig
{
  /////////////////////////////////////////////////////////////////////////////
  //                              Constants                                 //
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Resource containing configuration information about an extended context
   * dependency.
   * <p>
   * The data within this properties file will be retrieved and made accessible
   * via the ContainerAdapter interface. This can be used programatically by
   * other contexts to determine the services and other dependencies that will
   * be exposed by a requested context.
   */
  static final String CONTEXT_CONFIG_RESOURCE = "/WEB-INF/bb-context-config.properties";

  /////////////////////////////////////////////////////////////////////////////
  //                                Methods                                   //
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Returns a a {@code Collection} of Strings representing the names of the
   * dependent contexts that must be registered prior to registering the context
   * that owns this {@code ExtendedContextConfig}.
   */
  public Collection<String> getDependencyNames();

  /**
   * Returns a a {@code Collection} of Strings representing the packages that
   * this context contributes to that can be depended on by other Servlet
   * Contexts. Export: Other contexts can call (or otherwise fetch elements of)
   * code in a package marked as exported.
   */
  public Collection<String> getProvidedPackages();

  /**
   * Returns true if the services exposed by this context will require a
   * BeanInfo. Generally, Blackboard services require this. BeanInfo: Required
   * if the service exposed by this application will be used by other
   * applications via dependency. This flag should be true for all
   * publicly-exposed contexts. False indicates that the services are for
   * internal use only and won't be exposed to other contexts. False is
   * generally set in the case of older utility contexts that provide services
   * (used by the webapps/) that are not subsequently
   * <p>
   * exposed to other modules.
   */
  public boolean requiresBeanInfo();

  /**
   * Returns true if the Web Container (the Appserver) can make use of the above
   * configuration information. If true, then the above information has told the
   * container how to configure dependencies. If false, the Container may have
   * applied any combination of isolationist defaults, permissive rulesets, or
   * made no arrangements at all.
   */
  public boolean supportsDependencies();

  /**
   * Returns a String property from the context config. If a key is not found or
   * is specified without an associated value, then default is returned.
   */
  public String getContextProperty(String key, String dflt);

  /**
   * Returns a boolean property from the context config. If a key is not found
   * or is specified without an associated value, then default is returned.
   */
  public boolean getContextPropertyAsBoolean(String key, boolean dflt);
}
