package blackboard.platform.security.authentication;

/**
 * The settings of one LDAP server, read from one sub-configuration of the LDAP module's
 * {@link HttpAuthConfig}.
 */
public class LDAPServerConfig
{
  /**
   * The property names read for each server, in this order.
   */
  public static final String[] LDAP_SERVER_PROP_KEYS =
    new String[] { "server_url", "use_ssl", "search_base", "search_subtree", "user_attribute",
                   "deref_aliases", "referral", "referral_limit", "timeout" };

  private final HttpAuthConfig _config;

  public LDAPServerConfig(HttpAuthConfig config)
  {
    _config = config;
  }

  public String getString(String key, String defaultValue)
  {
    Object value = _config.getProperty(key);
    // An unset key and an empty value both give defaultValue; any other value is returned as its
    // toString().
    return value == null || value.toString().length() == 0 ? defaultValue : value.toString();
  }

  public boolean getBoolean(String key)
  {
    // Only "true", in any letter case, gives true; an unset, empty or other value gives false.
    return Boolean.parseBoolean(getString(key, "false"));
  }
}
