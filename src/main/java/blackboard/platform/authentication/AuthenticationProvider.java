package blackboard.platform.authentication;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.ExtendedData;
import blackboard.data.HasExtendedData;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.api.PublicAPI;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean class representing an authentication provider's general settings and its 
 * handler class.
 * 
 *
 */
@Table("auth_provider")
@PublicAPI
public class AuthenticationProvider extends AbstractIdentifiable
  implements HasExtendedData
{
  public static final DataType DATA_TYPE = new DataType(AuthenticationProvider.class);  
  
  /**
   * Filled by getIconUrl with the provider's external id, then the icon filename.
   */
  private static final String ICON_URI = "/public/auth_icons/%s/%s";
  
  @Column(value="name", multiByte=true)
  private String _name; 
    
  @Column(value="description", multiByte=true)
  private String _description;
    
  @Column("enabled_ind")
  private boolean _enabled;
  
  /**
   * New providers default to configured, so enabling alone makes them available.
   */
  @Column("configured_ind")
  private boolean _configured = true;

  @Column(value="extension_id", multiByte=true)
  private String _extensionId;
  
  @Column("extended_data")
  private ExtendedData _extendedData = new ExtendedData();
  
  @Column("lookup_method")
  private LookupMethod _lookupMethod;
  
  @Column("icon_loc")
  private String _iconLocation;
  
  @Column("icon_txt")
  private String _iconText;
  
  @Column("restricted_hosts")
  private String _restrictedHosts;
  
  @Column("position")
  private Integer _position;
  
  /**
   * Returns the display name for the authentication provider.
   */
  public String getName()
  {
    return _name;
  }
  
  /**
   * Set the display name for the authentication provider.
   */
  public void setName(String name)
  {
    _name = name;
  }
  
  /**
   * Returns the display description for the authentication provider.
   */
  public String getDescription()
  {
    return _description;
  }
  
  /**
   * Set the display description for the authentication provider.
   */
  public void setDescription(String description)
  {
    _description = description;
  }
  
  public ExtendedData getExtendedData()
  {
    return _extendedData;
  }

  public void setExtendedData(ExtendedData ed)
  {
    _extendedData = ed;
  }
  
  /**
   * Enabled and Available is not the same
   * You can be enabled but not configured (or in some unavailable state)
   */
  public boolean isEnabled()
  {
    return _enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }
  
  /**
   * 
   * @return true if the provider has all required configuration information,
   *         false otherwise
   */
  public boolean isConfigured()
  {
    return _configured;
  }
  
  public void setConfigured(boolean configured)
  {
    _configured = configured;
  }  
  
  public boolean isAvailable()
  {
    // Available requires both flags; an enabled provider missing configuration is not offered.
    return _enabled && _configured;
  }
  
  /**
   * How user accounts associated and users should be identified for
   * authentication purposes.
   */
  public LookupMethod getLookupMethod()
  {
    return _lookupMethod;
  }

  /**
   * How user accounts associated and users should be identified for
   * authentication purposes.
   */
  public void setLookupMethod(LookupMethod lookupMethod)
  {
    _lookupMethod = lookupMethod;
  }

  /**
   * Sets the ID of the extension point for the AuthProviderHandler
   */
  public void setExtensionId(String extensionId)
  {
    _extensionId = extensionId;
  }

  /**
   * Gets the Extension ID for the Auth Provider Handler.
   * 
   * @return the extension id or null if not set
   */
  public String getExtensionId()
  {
    return _extensionId;
  }

  /**
   * Gets the position of the AuthenticationProvider
   */
  public Integer getPosition()
  {
    return _position;
  }

  /**
   * Sets the position of the AuthenticationProvider
   */
  public void setPosition(Integer position)
  {
    _position = position;
  }
  
  /**
   * @param iconLocation the _iconLocation to set
   */
  public void setIconLocation(String iconLocation)
  {
    _iconLocation = iconLocation;
  }

  /**
   * This method just returns the filename of the icon, not a full path or URL.
   * 
   * @return the iconLocation, just a filename not a full path
   */
  public String getIconLocation()
  {
    return _iconLocation;
  }

  /**
   * @param iconText the _iconText to set
   */
  public void setIconText(String iconText)
  {
    _iconText = iconText;
  }

  /**
   * @return the _iconText
   */
  public String getIconText()
  {
    return _iconText;
  }

  /**
   * @param restrictedHosts the _restrictedHosts to set
   */
  public void setRestrictedHosts(String restrictedHosts)
  {
    _restrictedHosts = restrictedHosts;
  }

  /**
   * @return the _restrictedHosts, null or empty if all hosts are allowed
   */
  public String getRestrictedHosts()
  {
    return _restrictedHosts;
  }

  /**
   * Gives an empty list when no hosts are set, meaning all hosts are allowed.
   */
  public List<String> getRestrictedHostsAsList()
  {
    List<String> result = new ArrayList<String>();
    if(StringUtil.notEmpty(_restrictedHosts))
    {
      // One host per line, trimmed and lowercased; blank lines become empty entries, and "\r\n"
      // input is handled because trim removes the "\r".
      String hosts[] = _restrictedHosts.split("\\n");
      for(String host : hosts)
      {
        result.add(host.trim().toLowerCase());
      }
    }
    return result;

  }

  /**
   * Check whether the given hostname or IP is allowed based on the restricted hosts list.
   *
   * @param hostnameOrIp The hostname or IP.
   *
   * @return true if the host is allowed, false otherwise
   */
  public boolean isHostAllowed(String hostnameOrIp)
  {
    return AuthenticationProviderManagerEx.Factory.getInstance().isHostnameAllowed(this, hostnameOrIp);
  }

  /**
   * @return the AuthenticationProviderHandler for this provider
   */
  public AuthenticationProviderHandler getHandler()
  {
    // Null when no extension id is set; otherwise resolved through the manager on every call, not
    // cached.
    return StringUtil.notEmpty(_extensionId)
      ? AuthenticationProviderManagerEx.Factory.getInstance().getAuthProviderHandler(_extensionId)
      : null;
  }

  /**
   * How system user accounts are linked to the user records provided
   * by various authentication methods and providers.
   */
  @EnumValueMapping(values={"U", "B"})
  public static enum LookupMethod
  {
    /**
     * Users are linked using the username result provided by the authentication provider.
     */
    Username,
    /**
     * Users are linked using the Batch UID field.
     */
    BatchUid;
  }

  /**
   * This method returns the url of the provider's icon, of the following form:
   * /public/auth_icons/ap.getId().getExternalString()/<icon_filename>
   * 
   * @return the icon url, or null if there is no icon
   */
  public String getIconUrl()
  {
    // getId() must be set for a provider with an icon, otherwise formatting the URL fails.
    if (StringUtil.notEmpty(_iconLocation))
    {
      return String.format(ICON_URI, getId().getExternalString(), _iconLocation);
    }
    return null;
  }
}
