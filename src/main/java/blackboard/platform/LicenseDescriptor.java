/*
 * Turns a license key into display text from the "license_info" bundle. The title falls back to
 * the key itself, and the description falls back to an empty string, when the bundle returns null.
 */
package blackboard.platform;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Describes a Blackboard License.
 */
@PublicAPI
public class LicenseDescriptor
{

  private final String _licenseKey;

  public LicenseDescriptor(String licenseKey)
  {
    _licenseKey = licenseKey;
  }

  public String getLicenseKey()
  {
    return _licenseKey;
  }

  public String getTitle()
  {
    // For the key "foo", the title is looked up as "foo.title", while the description uses
    // "license.foo.description".
    String str = buildMessage(_licenseKey + ".title");
    if (str != null)
      return str;

    return _licenseKey;
  }

  public String getDescription()
  {
    String str = buildMessage("license." + _licenseKey + ".description");
    if (str != null)
      return str;

    return "";
  }

  private String buildMessage(String key)
  {
    return BundleManagerFactory.getInstance().getBundle("license_info").getString(key);
  }
}
