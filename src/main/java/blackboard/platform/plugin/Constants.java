package blackboard.platform.plugin;

import java.io.File;

/**
 * This class lists constants used by Blackboard application classes. 
 */
public interface Constants
{
  /**
   * This is the name of the sub-directory under the web application root that contains 
   * files deployed to the application server.  
   */
  public static final String WEB_INF_DIR_NAME = "WEB-INF";

  /**
   * the name of the Schema directory that lives underneath the web application root
   */
  public static final String SCHEMA_DIR_NAME = "schema";

  /**
   * the name of the Schema xml that lives underneath the Schema directory
   */
  public static final String SCHEMA_XML_NAME = "schema.xml";

  /**
   * this is the name of the sub-directory where config files live
   */
  public static final String CONFIG_DIR_NAME = WEB_INF_DIR_NAME + File.separator + "config";

  /**
   * this is the name of the external jar sub-directory where extra jars deploy
   */
  public static final String LIBEXT_DIR_NAME = WEB_INF_DIR_NAME + File.separator + "libext";

  /**
   * this is the name of the cache for the libext jars
   */
  public static final String LIBEXTCACHE_DIR_NAME = "libextcache";

  /**
   * Relative path of the Http deployment descriptor file under the web application root.
   */
  public static final String STR_WEB_XML = WEB_INF_DIR_NAME + File.separator + "web.xml";

  /**
   * Relative path of the dwr-open.xml descriptor file under the web application root.
   */
  public static final String STR_DWR_XML = WEB_INF_DIR_NAME + File.separator + "dwr-open.xml";

  /**
   * Windows Internet Information Server configuration executable file name
   */
  public static final String IIS_CONFIG_EXE = 
    "tools" + File.separator + "utils" + File.separator + "win" + File.separator + "iis-config.exe";

  /**
   * Property for container adapter
   */
  public static final String ADAPTER_PROP = 
    "blackboard.service.pluginmanager.param.container-adapter";
  
  /**
   * property for the deploy-plugins setting
   */
  public static final String CFG_DEPLOY_PLUGINS = 
    "blackboard.service.pluginmanager.param.deploy-plugins";
      
  /**
   * property for ignoring bundles that are missing
   */
  public static final String IGNORE_MISSING = 
    "blackboard.service.pluginmanager.param.ignoreMissing";

  /**
   * property for undeploy-delay
   */
  public static final String UNDEPLOY_DELAY = 
    "blackboard.service.pluginmanager.param.undeploy-delay";

  /**
   * default undeploy-delay, in millis
   */
  public static final int DEFAULT_UNDEPLOY_DELAY = 6*1000;

  /**
   * path to the modules directory
   */
  public static final String STR_MODULES_DIR = CONFIG_DIR_NAME + File.separator + "modules";

  /**
   * Path of the manifest file within each plugin archive
   */
  public static final String STR_MANIFEST_FILE = "WEB-INF/bb-manifest.xml";
}
