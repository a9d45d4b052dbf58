package blackboard.platform.plugin;

import java.util.Date;

/**
 * Bean object used to populate management page views.
 */
public class ManagedPlugin
{
  
  /**
   * The version available from the network.
   */
  private String _updateVersion;
  
  
  /**
   * The release date of the version available from 
   * the network.
   */
  private Date _releaseDate; 
  
  /**
   * Is this a plugin that has been pushed to the block?  If it is, it
   * cannot be removed from the block, but it does support updates, etc.
   */
  private boolean _isPushed;
  
  /**
   * Is this a pushed update that has been dismissed by an administrator?
   */
  private boolean _isDismissed;
  
  /**
   * Never null after construction; every constructor chains to the private one, which rejects a
   * null plugin.
   */
  private PlugIn _installedPlugin;
  
  private String _updateUrl;
  private String _dismissUrl;

  /**
   * Default class constructor. Initializes _installedPlugin.
   * 
   * @param   pin                   Installed plugin.
   * @throws  IllegalArgumentException Thrown when pin is null.
   */
  private ManagedPlugin(PlugIn pin)
    throws IllegalArgumentException
  {
    // Rejecting null here means the getters that delegate to the installed plugin cannot fail on a
    // missing plugin.
    if(pin==null)
    {
      throw new IllegalArgumentException("ManagedPlugin must be created with a valid installed plugin: PlugIn parameter cannot be null.");
    }
    _installedPlugin = pin;
  }
  
  /**
   * Default constructor for a managed plugin that has been pulled from
   * an update server (as opposed to one that's been pushed).
   * 
   * @param   pin                      Installed plugin to be updated.
   * @param   updateVersion            Version available for update.
   * @param   releaseDate              Release date of update version.
   * @throws  IllegalArgumentException Thrown when pin is null. 
   */
  public ManagedPlugin(PlugIn pin, String updateVersion, Date releaseDate)
    throws IllegalArgumentException
  {
    // Chaining first means the null check runs before any field is set.
    this(pin);
    setUpdateVersion(updateVersion);
    this._releaseDate = releaseDate;
    this._isPushed = false;
    this._isDismissed = false;
  }

  /**
   * Default constructor for a managed plugin that has been pushed. Pushed 
   * plugins do not have an "update version"-- applying an update is simply
   * installing the pushed version onto the Blackboard server. The installation
   * process will determine the version from the pushed config file
   * 
   * @param   pin                      Installed plugin to be updated.
   * @param   releaseDate              Release date of the pushed version.
   * @param   isDismissed              Whether the pushed update has been dismissed.
   * @throws  IllegalArgumentException Thrown when pin is null.
   */
  public ManagedPlugin(PlugIn pin, Date releaseDate, boolean isDismissed)
    throws IllegalArgumentException
  {
    this(pin);
    // A pushed plugin has no update version, so getIsUpToDate always reports true for it until a
    // version is set.
    setUpdateVersion(null);
    this._releaseDate = releaseDate;
    this._isPushed = true;
    this._isDismissed = isDismissed;
  }

  /**
   * Retrieve the installed PlugIn object.
   * 
   * @return _installedPlugin PlugIn object.
   */
  public PlugIn getInstalledPlugin()
  {
    return _installedPlugin;
  }
  
  /**
   * Retrieve the vendor ID string corresponding to this plugin.
   * 
   * @return  String vendor ID.
   */
  public String getVendor()
  {
    return _installedPlugin.getVendorId();
  }

  /**
   * Retrieve the vendor name string corresponding to this plugin.
   * 
   * @return  String vendor name.
   */
  public String getVendorName()
  {
    return _installedPlugin.getVendorName();
  }
  
  /**
   * Retrieve the handle string corresponding to this plugin.
   * 
   * @return  String handle.
   */
  public String getHandle()
  {
    return _installedPlugin.getHandle();
  }
  
  /**
   * Retrieve the name corresponding to this plugin.
   * 
   * @return  String name.
   */
  public String getName()
  {
    return _installedPlugin.getName();
  }
  
  
  /**
   * Setting a version that Version.parse cannot read makes getIsUpToDate throw VersionException.
   */
  public void setUpdateVersion(final String updateVersion)
  {
    this._updateVersion = updateVersion;
  }

  /**
   * Retrieve the version that will be applied when the plugin is 
   * updated.
   * 
   * @return  String update version.
   */
  public String getUpdateVersion()
  {
    return _updateVersion;
  }
  
  
  public Version getInstalledVersion()
  {
    return _installedPlugin.getVersion();
  }


  /**
   * Retrieve the release date of the update version.
   * 
   * @return  Date representing the release date of the update version.
   */
  public Date getReleaseDate()
  {
    return _releaseDate;
  }
  
  
  /**
   * Set the release date of the update version.
   * 
   * @param   date  New release date.
   */
  public void setReleaseDate(Date date)
  {
    _releaseDate = date;
  }
  
  
  /**
   * Retrieve whether the plugin is a pushed plugin.
   *  
   * @return  boolean   True if the plugin is pushed, false if it's pulled.
   */
  public boolean getIsPushed()
  {
    return _isPushed;
  }
  
  
  /**
   * Set whether the plugin is a pushed plugin.
   * 
   * @param isPushed   True if the plugin is pushed, false if it's pulled.
   */
  public void setIsPushed(boolean isPushed)
  {
    _isPushed = isPushed;
  }
  
  
  /**
   * Determines whether the plugin has been dismissed by the administrator.
   * 
   * @return True if the administrator has dismissed plugin. False otherwise.
   */
  public boolean getIsDismissed()
  {
    return _isDismissed;
  }
  
  /**
   * Set whether the plugin has been dismissed by the administrator.
   * 
   * @param dismissed True if the administrator has dismissed plugin. False otherwise.
   */
  public void setIsDismissed(boolean dismissed)
  {
    _isDismissed = dismissed;
  }
  
  
  /**
   * Retrieves whether or not the plugin assigned to the ManagedPlugin 
   * is up-to-date.
   * 
   * @return  boolean flag indicating whether or not the assigned plugin is 
   *          up-to-date.
   */
  public boolean getIsUpToDate() throws VersionException
  {
    // A null update version means nothing has been offered, so the plugin counts as current rather
    // than stale.
    boolean upToDate = true;
    
    if(_updateVersion == null)
    {
      //UpdateVersion is null; version not received.
      return upToDate;
    }
    
    // Never reached through the public constructors, which reject a null plugin.
    if(_installedPlugin == null)
    {
      //No installed plugin to compare against.
      return false;
    }
    
    // Only a strictly lower installed version counts as out of date; an equal or higher installed
    // version is up to date.
    Version newVersion = Version.parse(_updateVersion);
    // Only a result of exactly -1 is treated as older; any other value, including a different
    // negative number, reads as up to date.
    if(_installedPlugin.getVersion().compare(newVersion) == -1)
    {
      //Earlier version, not up-to-date.
      return false;
    }
    
    return upToDate;
  }
  
  
  /**
   * Retrieves whether or not a plugin is turned on by default.
   * 
   * @return  True if plugin is by default on.  False if not.
   */
  public boolean getIsDefaultOn()
  {
    // This compares getDefaultOn, not getStatus, so the result is independent of the plugin's
    // current availability.
    return _installedPlugin.getDefaultOn() == PlugIn.DefaultOn.AVAILABLE;
  }
  
  
  /**
   * Retrieves whether or not a plugin is turned off by default.
   * 
   * @return  True if plugin is by default off.  False if not.
   */
  public boolean getIsDefaultOff()
  {
    return _installedPlugin.getDefaultOn() ==  PlugIn.DefaultOn.UNAVAILABLE;
  }
  
  
  /**
   * Retrieves whether or not a plugin is available.
   * 
   * @return  True if plugin is available.  False if otherwise.
   */
  public boolean getIsAvailable()
  {
    // The three status checks compare against different constants, so at most one of them is true
    // for a given status.
    return _installedPlugin.getStatus() == PlugIn.Status.AVAILABLE;
  }
  
  
  /**
   * Retrieves whether or not a plugin is inactive.
   * 
   * @return  True if plugin is inactive.  False if otherwise.
   */
  public boolean getIsInactive()
  {
    return _installedPlugin.getStatus() == PlugIn.Status.INACTIVE;
  }
  
  
  /**
   * Retrieves whether or not a plugin is unavailable.
   * 
   * @return  True if plugin is unavailable.  False if otherwise. 
   */
  public boolean getIsUnavailable()
  {
    return _installedPlugin.getStatus() == PlugIn.Status.UNAVAILABLE;
  }
  
  /**
   * Gets the URL to send a GET request to update the plugin. Is null
   * if the plugin does not support this operation.
   * 
   * @return the URL to send a GET request to update the plugin
   */
  public String getUpdateUrl()
  {
    return _updateUrl;
  }

  /**
   * Sets the URL to send a GET request to update the plugin. Use null
   * if the plugin does not support this operation.
   * 
   * @param updateUrl the URL to send a GET request to update the plugin
   */
  public void setUpdateUrl(final String updateUrl)
  {
    _updateUrl = updateUrl;
  }
  
  /**
   * Sets the URL to send a GET request to dismiss an update notification.
   * @param dismissUrl the URL to send a GET request to dismiss an update 
   * notification.
   */
  public void setDismissUrl(final String dismissUrl)
  {
    _dismissUrl = dismissUrl;
  }

  /**
   * Gets the URL to send a GET request to dismiss an update notification.
   * @return the URL to send a GET request to dismiss an update notification.
   */
  public String getDismissUrl()
  {
    return _dismissUrl;
  }

}
