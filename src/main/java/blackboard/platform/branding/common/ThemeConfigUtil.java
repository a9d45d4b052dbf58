package blackboard.platform.branding.common;

import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import javax.servlet.ServletRequest;

/**
 * User Theme Configuration utility methods.
 * <p>
 * This class is used to help to determine settings supported by the user theme configuration system to allow actions.
 * 
 *
 */
public class ThemeConfigUtil
{

  /**
   * Determine if a specific config setting is supported by the user theme configuration system
   * 
   * @param configSettingName the name of the setting to check
   * @return true if supported, false if not(ie. disabled)
   */
  public static boolean supports(String configSettingName)
  {
    // Needs a current context with a servlet request; the brand theme is chosen by the request's
    // server name.
    ContextManager manager = ContextManagerFactory.getInstance();
    Context context = manager.getContext();
    ServletRequest servletRequest = context.getRequest();
    String serverName = servletRequest.getServerName();
    Theme theme = BrandingUtil.getCurrentBrandTheme(serverName);
    ThemeConfig themeConfig = theme.getThemeConfig();
    // Settings absent from the config count as supported.
    return themeConfig.getBooleanConfigValue(configSettingName, true);
  }

  /**
   * Determine if an existing user theme configuration setting has a specific value
   * @param configSettingName
   * @param expectedConfigSettingValue the value you expect the setting to match
   * @return true if it is equal, false if not.
   */
  public static boolean isEqualTo(String configSettingName, String expectedConfigSettingValue)
  {
    boolean returnValue = false;
    ContextManager manager = ContextManagerFactory.getInstance();
    Context context = manager.getContext();
    ServletRequest servletRequest = context.getRequest();
    String serverName = servletRequest.getServerName();
    Theme theme = BrandingUtil.getCurrentBrandTheme(serverName);
    ThemeConfig themeConfig = theme.getThemeConfig();
    // An absent key is always false, even when the expected value is null.
    if (themeConfig.getSettingsAsJSONObject().containsKey(configSettingName) && 
        StringUtil.isEqual(expectedConfigSettingValue, themeConfig.getSettingsAsJSONObject().getString(configSettingName)))
    {
      returnValue = true;
    }
    return returnValue;
  }
}
