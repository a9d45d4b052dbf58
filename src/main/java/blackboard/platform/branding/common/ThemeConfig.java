package blackboard.platform.branding.common;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import net.sf.json.JSONObject;

/**
 * User Theme Configuration settings.
 * <p>
 * This class is the representation of system wide user theme configuration settings.
 *
 */
public class ThemeConfig
{
  private JSONObject _config;
  
  public ThemeConfig(String configJson)
  {
    // An empty or null string, or JSON that fails to parse, yields an empty object, so lookups
    // fall back to defaults instead of failing.
    if (StringUtil.notEmpty(configJson))
    {
      try
      {
        _config = JSONObject.fromObject(configJson);
      }
      catch (Exception e)
      {
        // Parse failures are logged only at debug level.
        LogServiceFactory.getInstance().logDebug("Failed to create theme  settings from " + configJson, e);
        _config = new JSONObject();
      }
    }
    else
    {
     _config = new JSONObject();
    }

  }

  /**
   * Defaults to true when the key is absent.
   */
  public boolean isAllowColorCustomization()
  {
    return getBooleanConfigValue("allowColorCustomization", true);
  }

  /**
   * Get the theme settings as JSON
   * @return theme settings representation
   */
  public String getSettingsAsJSON()
  {
      return _config.toString();
  }
  /**
   * Get the theme settings as JSON object
   * @return theme settings JSON object
   */
  public JSONObject getSettingsAsJSONObject()
  {
      // Returns the live object; changes made by callers alter this config.
      return _config;
  }

  /**
   * Returns a Boolean value for a specified config name.  
   * 
   * @param configName
   * @param defaultIfNull if the value is null, return this defaultIfNull value
   * @return return the config value for the config name given.
   *                 if the value is null, then return the defaultIfNull value given.
   */
  public boolean getBooleanConfigValue(String configName, boolean defaultIfNull)
  {
    String value = null;
    if (_config.containsKey(configName))
    {
      value = _config.getString(configName);
    }
    // The value is read as a string; only "true", ignoring case, gives true. A present non-boolean
    // value gives false, not the default.
    return value != null ? Boolean.valueOf(value).booleanValue() : defaultIfNull;
  }
}
