package blackboard.platform.plugin;

import blackboard.platform.api.PublicAPI;
import blackboard.util.FileUtilEx;
import blackboard.util.PropertiesUtil;

import java.io.File;
import java.util.Properties;

/**
 * PlugInConfig allows plugins to store configuration data
 * in the plugin's shared directory.
 */
@PublicAPI
public class PlugInConfig
{
  private File _confDir = null;
  private PlugIn _plugIn;
  private PlugInManager _pinMgr;

  /**
   * Looks up the plugin and creates its shared "config" directory if needed.
   * 
   * @param vid Plugin vendor id
   * @param handle Plugin handle
   */
  public PlugInConfig(String vid, String handle) throws PlugInException
  {
    try
    {
      // Any failure in lookup or directory creation is wrapped in a single PlugInException.
      _pinMgr = PlugInManagerFactory.getInstance();
      _plugIn = _pinMgr.getPlugIn(vid, handle);
    
      // The config directory is a "config" subfolder of the plugin's shared directory.
      _confDir = new File(_pinMgr.getSharedPlugInDir(_plugIn), "config");
      FileUtilEx.mkdirs(_confDir);
    }
    catch (Exception e)
    {
      throw new PlugInException("PlugInConfig creation failed.", e);
    }
  }

  /**
   * 
   * @return Returns config directory shared by the plugin.
   */
  public File getConfigDirectory()
  {
    return _confDir;
  }

  /**
   * 
   * @param courseId Id of course to get the config for
   * @return Returns the directory containing the plugin
   * specific configuration files for the given course.
   */
  public File getCourseConfigDirectory(String courseId)
  {
    // Course ids become a path segment, giving config/courses/<courseId>; the directory is created
    // on every call.
    File courseDir = new File(_confDir, "courses" + File.separator
        + courseId);
    FileUtilEx.mkdirs(courseDir);
    return courseDir;
  }

  /**
   * 
   * @param courseId Id of course to get the config for
   * @return Returns the Properties object of the config file for the 
   * given course.
   */
  public Properties getCourseConfig(String courseId)
  {
    File propFile = new File(getCourseConfigDirectory(courseId),
        "config.properties");
    try
    {
      // A missing or unreadable file yields an empty Properties, so callers never get null.
      return PropertiesUtil.loadFromFile(propFile);
    }
    catch (Exception e)
    {
      return new Properties();
    }
  }
}
