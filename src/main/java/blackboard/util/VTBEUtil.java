package blackboard.util;

/**
 * Utility class for the Visual Text Box Editor
 */
@Deprecated
public class VTBEUtil
{
  public static final String DEFAULT_ON_OFF_USER_DATA_KEY = "textbox.wysiwyg";

  /**
   * Shares the default key, so this setting is the same one as the default on/off setting.
   */
  public static final String GRADECENTER_ON_OFF_USER_DATA_KEY = DEFAULT_ON_OFF_USER_DATA_KEY;
}
