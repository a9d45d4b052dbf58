/*
 * Abstract base for registry entries that stores key and value as strings in the inherited
 * attribute set. The stored value also serves as a lookup key into the registry_entry resource
 * bundle. getValue translates it with no locale argument, getRawValue translates it for en_US, and
 * getPersistentValue returns it as stored.
 */
package blackboard.data.registry;

import blackboard.data.BbObject;
import blackboard.platform.intl.LocalizationUtil;

public abstract class RegistryEntry extends BbObject
{
  private static final long serialVersionUID = -3638156340508550813L;

  /**
   * Bundle name used by getValue and getRawValue. The constants after it are string names that
   * this class does not reference itself.
   */
  public static final String RESOURCE_BUNDLE = "registry_entry";
  public static final String ALIGNMENT       = "alignment";
  public static final String ALTTEXT         = "alttext";
  public static final String AUTO_START      = "autostart";
  public static final String BORDER          = "border";
  public static final String CONTROLS        = "controls";
  public static final String ENTRY_POINT     = "entry_point";
  public static final String HEIGHT          = "height";
  public static final String HYPERLINK       = "hyperlink";
  public static final String LAUNCH_IN_NEW_WINDOW = "launchinnewwindow";
  public static final String LINK_NAME       = "link_name";
  public static final String LOOP            = "loop";
  public static final String PATH_TO_CONTENT = "pathtocontent";
  public static final String PLACEMENT       = "placement";
  public static final String WIDTH           = "width";
  public static final String FILENAME_ENCODING = "filename-encoding";

  public RegistryEntry()
  {
    this(null, null);
  }

  /**
   * Writes the attributes directly instead of calling setKey or setValue. Subclass overrides of
   * those setters therefore do not run during construction.
   */
  public RegistryEntry(String strKey, String strValue)
  {
    _bbAttributes.setString("Key", strKey);
    _bbAttributes.setString("Value", strValue);
  }

  public String getKey()
  {
    return _bbAttributes.getSafeString("Key");
  }

  public void setKey(String strKey)
  {
    _bbAttributes.setString("Key", strKey);
  }

  public String getValue()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentValue());
  }

  public String getRawValue()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentValue(), "en_US");
  }

  public String getPersistentValue()
  {
    return _bbAttributes.getSafeString("Value");
  }

  /**
   * Stores the string as given, and translation happens only on read. Code that copies an entry
   * should take getPersistentValue, not getValue, or the translated text would be saved in place
   * of the key.
   */
  public void setValue(String strValue)
  {
    _bbAttributes.setString("Value", strValue);
  }
}
