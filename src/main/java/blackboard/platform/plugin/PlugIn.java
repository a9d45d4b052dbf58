package blackboard.platform.plugin;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.depend.Artifact;
import blackboard.platform.depend.Dependency;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.security.EscapeUtility;
import blackboard.platform.security.PermissionParser;
import blackboard.platform.security.PluginPermissionDef;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Strings;

import java.security.Permissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Represents Web Portal plug-ins
 */
@PlugInXsrfSafe
public class PlugIn extends BbObject implements Artifact
{
  public static final DataType DATA_TYPE = new DataType(PlugIn.class);

  private static final long serialVersionUID = 8376491851033780943L;

  private Permissions _permissions = new Permissions();

  private List<ValidationWarning> _warnings = new ArrayList<ValidationWarning>();

  // Empty default lists of permission warnings
  private List<PluginPermissionDef> _disallowedPluginPermissionDefs = new ArrayList<PluginPermissionDef>();
  private List<PluginPermissionDef> _futureDisallowedPluginPermissionDefs = new ArrayList<PluginPermissionDef>();
  private List<PluginPermissionDef> _futureModifiedPermissionDefs = new ArrayList<PluginPermissionDef>();

  /**
   * PlugInManifest
   */
  private PlugInManifest _manifest = new PlugInManifest();

  /**
   * Constructor for plugin
   */
  public PlugIn()
  {
    super();
    // Every attribute gets a starting value here, so the safe getters return "" or false rather
    // than failing on a fresh instance. Signed is deliberately left null to mean not yet checked.
    _bbAttributes.setId("id", Id.UNSET_ID);
    _bbAttributes.setString("Name", "");
    _bbAttributes.setString("Handle", "");
    _bbAttributes.setString("VendorId", "");
    _bbAttributes.setString("VendorName", "");
    _bbAttributes.setString("VendorURL", "");
    _bbAttributes.setString("VendorDescription", "");
    _bbAttributes.setString("Description", "");
    _bbAttributes.setString("DefaultLocale", "");
    _bbAttributes.setString("HttpActionConfig", "");
    _bbAttributes.setString("HttpActionRemove", "");
    _bbAttributes.setBoolean("Available", Boolean.FALSE);
    _bbAttributes.setObject("Version", new Version(0, 0, 0));
    _bbAttributes.setString("PermissionsString", "");
    _bbAttributes.setBbEnum("Status", PlugIn.Status.DEFAULT);
    _bbAttributes.setBbEnum("DeployType", PlugIn.DeployType.DEFAULT);
    _bbAttributes.setBoolean("LegacyUi", Boolean.TRUE);
    _bbAttributes.setBoolean("Hidden", Boolean.FALSE);
    // isSigned returns this null directly, while setSigned can only store true or false.
    _bbAttributes.setBoolean("Signed", null);
    _bbAttributes.setJavaEnum("Listener", ListenerAvailability.Unknown);
  }

  /**
   * Returns the name associated with the currently loaded localization strings for the server. Returns an empty string
   * if it is not set by the plugin.<br>
   * This method should be called only if you need to display the name to a user. If you need the persisted name for
   * further processing, call the method {@link #getPersistentName()} instead.
   * 
   * @see PlugIn#getPersistentName()
   * @see PlugIn#getDescription()
   * @return The name for this plugin.
   */
  public String getName()
  {
    // Localization is attempted only when a default locale is set; the persisted name then acts as
    // the bundle key, looked up in the "common" bundle scoped to this plugin's id.
    if (StringUtil.notEmpty(getDefaultLocale()))
    {
      return LocalizationUtil.getBundleString("common", getPersistentName(), getId());
    }
    else
    {
      return getPersistentName();
    }
  }

  /**
   * Returns the persisted name for the plugin without localization.
   * 
   * @see PlugIn#getName()
   * @see PlugIn#setName(String)
   * @return The plugin name.
   */
  public String getPersistentName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  /**
   * Sets the name of this plugin.
   * 
   * @param name
   *          Plugin name
   * @see PlugIn#getName()
   * @see PlugIn#getPersistentName()
   */
  public void setName(final String name)
  {
    _bbAttributes.setString("Name", name);
  }

  /**
   * Returns the description associated with the currently loaded localization strings for the server. Returns an empty
   * string if it is not set by the plugin.<br>
   * This method should be called only if this object is to be displayed to a user. If you need the persisted
   * description for further processing, call the method {@link #getPersistentDescription()} instead.
   * 
   * @see PlugIn#getPersistentDescription()
   * @see PlugIn#getName()
   * @return The description for this plugin.
   */
  public String getDescription()
  {
    // As with the name, the persisted description is used as a bundle key only when a default
    // locale is set.
    if (StringUtil.notEmpty(getDefaultLocale()))
    {
      return LocalizationUtil.getBundleString("common", getPersistentDescription(), getId());
    }
    else
    {
      return getPersistentDescription();
    }
  }

  /**
   * Returns unlocalized description.
   * 
   * @see PlugIn#setDescription(String)
   * @see PlugIn#getDescription()
   * @return the description for this plugin.
   */
  public String getPersistentDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  /**
   * Sets the description for this plugin.
   * 
   * @param dscr
   *          Plugin description
   * @see PlugIn#getDescription()
   * @see PlugIn#getPersistentDescription()
   */
  public void setDescription(String dscr)
  {
    _bbAttributes.setString("Description", dscr);
  }

  /**
   * Returns the handle of this plugin.
   * 
   * @see PlugIn#setHandle(String)
   * @return The plug-in handle
   */
  public String getHandle()
  {
    return _bbAttributes.getSafeString("Handle");
  }

  /**
   * Sets the handle of this plugin. The handle uniquely identifies this plugin to the server. No plugins are allowed
   * with the same handle and vendor id.
   * 
   * @param handle
   *          Plugin handle
   * @see PlugIn#getHandle()
   */
  public void setHandle(String handle)
  {
    _bbAttributes.setString("Handle", handle);
  }

  /**
   * Returns this plugin's vendor id.
   * 
   * @see PlugIn#setVendorId(String)
   * @return The vendor id.
   */
  public String getVendorId()
  {
    return _bbAttributes.getSafeString("VendorId");
  }

  /**
   * Sets the vendor id of the plugin.
   * 
   * @param vid
   *          Vendor id tag
   * @see PlugIn#getVendorId()
   */
  public void setVendorId(String vid)
  {
    _bbAttributes.setString("VendorId", vid);
  }

  /**
   * Returns this plugin's vendor name.
   * 
   * @see PlugIn#setVendorName(String)
   * @return The vendor name
   */
  public String getVendorName()
  {
    return _bbAttributes.getSafeString("VendorName");
  }

  /**
   * Sets the vendor name of this plugin.
   * 
   * @param vendorName
   *          Vendor name
   * @see PlugIn#getVendorName()
   */
  public void setVendorName(String vendorName)
  {
    _bbAttributes.setString("VendorName", vendorName);
  }

  /**
   * Returns the description associated with the currently loaded localization strings for the server. Returns an empty
   * string if it is not set by the plugin.<br>
   * This method should be called only if you need to display the description to a user. If you need the persisted
   * description for further processing, call the method {@link #getPersistentVendorDescription()} instead.
   * 
   * @return The vendor description for this plugin.
   * @see PlugIn#getPersistentVendorDescription()
   * @see PlugIn#setVendorDescription(String)
   */
  public String getVendorDescription()
  {

    // The persisted vendor description becomes a bundle key only when a default locale is set.
    if (StringUtil.notEmpty(getDefaultLocale()))
    {
      return LocalizationUtil.getBundleString("common", getPersistentVendorDescription(), getId());
    }
    else
    {
      return getPersistentVendorDescription();
    }
  }

  /**
   * Returns this plugins vendor descripton
   * 
   * @see PlugIn#setVendorDescription(String)
   * @see PlugIn#getVendorDescription()
   * @return The vendor description for this plugin
   */
  public String getPersistentVendorDescription()
  {
    return _bbAttributes.getSafeString("VendorDescription");
  }

  /**
   * Sets the description of this plugin's vendor.
   * 
   * @param dscr
   *          Vendor description
   * @see PlugIn#getPersistentVendorDescription()
   * @see PlugIn#getVendorDescription()
   * 
   */
  public void setVendorDescription(String dscr)
  {
    _bbAttributes.setString("VendorDescription", dscr);
  }

  /**
   * Returns this plugins vendor URL.
   * 
   * @see PlugIn#setVendorURL(String)
   * @return The vendor URL
   */
  public String getVendorURL()
  {
    return _bbAttributes.getSafeString("VendorURL");
  }

  /**
   * Sets the vendor URL of this plugin.
   * 
   * @param url
   *          Vendor URL
   * @see PlugIn#getVendorURL()
   */
  public void setVendorURL(String url)
  {
    _bbAttributes.setString("VendorURL", url);
  }

  /**
   * Returns this plugin's default locale.
   * 
   * @see PlugIn#setDefaultLocale(String)
   * @return The default locale
   */
  public String getDefaultLocale()
  {
    return _bbAttributes.getSafeString("DefaultLocale");
  }

  /**
   * Sets the default locale of the plugin.
   * 
   * @param locale
   *          Default locale
   * @see PlugIn#getDefaultLocale()
   */
  public void setDefaultLocale(String locale)
  {
    _bbAttributes.setString("DefaultLocale", locale);
  }

  /**
   * Returns the action associated with the plugins configuration.
   * 
   * @see PlugIn#setHttpActionConfig(String)
   * @return The HTTP implementation of the configuration action
   */
  public String getHttpActionConfig()
  {
    return _bbAttributes.getSafeString("HttpActionConfig");
  }

  /**
   * Sets the HTTP implementation of the configuration action.
   * 
   * @param actn
   *          HTTP Implementation of the action
   * @see PlugIn#getHttpActionConfig()
   */
  public void setHttpActionConfig(String actn)
  {
    _bbAttributes.setString("HttpActionConfig", actn);
  }

  /**
   * Returns the action associated with the removal of this plugin.
   * 
   * @see PlugIn#setHttpActionRemove(String)
   * @return The HTTP implementation of the remove action.
   */
  public String getHttpActionRemove()
  {
    return _bbAttributes.getSafeString("HttpActionRemove");
  }

  /**
   * Sets the action associated with the removal of this plugin.
   * 
   * @param actn
   *          HTTP Implementation of the action.
   * @see PlugIn#getHttpActionRemove()
   */
  public void setHttpActionRemove(String actn)
  {
    _bbAttributes.setString("HttpActionRemove", actn);
  }

  /**
   * Returns if what tool style this plugin is using. Return true for legacy UI style.
   * 
   * @see PlugIn#setLegacyUi(boolean)
   * @return Use legacy UI style?
   */
  public boolean isLegacyUi()
  {
    return _bbAttributes.getSafeBoolean("LegacyUi");
  }

  /**
   * Set what tool style this plugin is using. Pass true for legacy UI style.
   * 
   * @param legacyUi
   *          Use legacy UI style?
   * @see PlugIn#isLegacyUi()
   */
  public void setLegacyUi(boolean legacyUi)
  {
    _bbAttributes.setBoolean("LegacyUi", legacyUi);
  }

  /**
   * Returns whether or not this plugin is hidden.
   * 
   * @see PlugIn#setHidden(boolean)
   * @return Is hidden?
   */
  public boolean isHidden()
  {
    return _bbAttributes.getSafeBoolean("Hidden");
  }

  /**
   * Set whether or not this plugin is hidden. Pass true to hide.
   * 
   * @param hidden
   *          Hide?
   * @see PlugIn#isHidden()
   */
  public void setHidden(boolean hidden)
  {
    _bbAttributes.setBoolean("Hidden", hidden);
  }

  /**
   * Gets whether a plugin's jar file is signed or not.
   * 
   * @return Whether the jar is signed. Null if we haven't checked.
   */
  public Boolean isSigned()
  {
    return _bbAttributes.getBoolean("Signed");
  }

  /**
   * Sets whether a plugin's jar file is signed.
   * 
   * @param signed
   *          Whether or not the jar is signed.
   */
  public void setSigned(boolean signed)
  {
    _bbAttributes.setBoolean("Signed", signed);
  }

  /**
   * Returns the avaliability status of this plugin.
   * 
   * @see PlugIn#isAvailable(boolean)
   * @return Plugin available?
   */
  public boolean isAvailable()
  {
    return _bbAttributes.getSafeBoolean("Available");
  }

  /**
   * Sets the avaliability status of this plugin.
   * 
   * @param avail
   *          Is the plugin available?
   * @see PlugIn#isAvailable()
   */
  public void isAvailable(boolean avail)
  {
    _bbAttributes.setBoolean("Available", avail);
  }

  /**
   * Returns the status of this plugin
   * 
   * @see PlugIn#setStatus(PlugIn.Status)
   * @return status
   */
  public Status getStatus()
  {
    return (Status) _bbAttributes.getBbEnum("Status");
  }

  /**
   * Sets the status of this plugin
   * 
   * @param status
   *          plugin status
   * @see PlugIn#getStatus()
   */
  public void setStatus(Status status)
  {
    _bbAttributes.setBbEnum("Status", status);
  }

  /**
   * Returns the listener status of this plugin
   * 
   * @see PlugIn#setListenerAvailability(ListenerAvailability)
   * @return listener availability
   */
  public ListenerAvailability getListenerAvailability()
  {
    return (ListenerAvailability) _bbAttributes.getJavaEnum("Listener");
  }

  /**
   * Sets the listener status of this plugin
   * 
   * @param availability
   *          plugin status
   * @see PlugIn#getListenerAvailability()
   */
  public void setListenerAvailability(ListenerAvailability availability)
  {
    _bbAttributes.setJavaEnum("Listener", availability);
  }

  /**
   * Returns "on"-ness of the plugin. This can be analogized to the "default state", ie: to the availability status
   * which the plugin will assume, once installed. This method is inert, it will always return "Unavailable".
   * 
   * @return A default availability state, which the plugin will assume, once installed.
   * @deprecated This will effectively be a no-op.
   */
  @Deprecated()
  public DefaultOn getDefaultOn()
  {
    // Always returns UNAVAILABLE, even though the DefaultOn enum declares AVAILABLE as its
    // default.
    return DefaultOn.UNAVAILABLE;
  }

  /**
   * Set the "on"-ness of the plugin. This can be analogized to the "default state", ie: to the availability status
   * which the plugin will assume, once installed. This method is inert, it will make no change to the plugin.
   * 
   * @param defOn
   *          The default state, which the plugin will assume, once installed.
   * @deprecated This will effectively be a no-op.
   */
  @Deprecated()
  public void setDefaultOn(DefaultOn defOn)
  {
  }

  /**
   * Returns the deploy type of this plugin. See {@link PlugIn.DeployType}
   * 
   * @see PlugIn#setDeployType(PlugIn.DeployType)
   * @return The particular deploy type of this plugin
   */
  public DeployType getDeployType()
  {
    return (DeployType) _bbAttributes.getBbEnum("DeployType");
  }

  /**
   * Sets the deployType for this plugin, which indicates which application server technology this plugin is using.
   * Default is JAVA_WEBAPP
   * 
   * @param deployType
   *          The plugin technology
   * @see PlugIn#getDeployType()
   */
  public void setDeployType(PlugIn.DeployType deployType)
  {
    _bbAttributes.setBbEnum("DeployType", deployType);
  }

  /**
   * Returns the version of the plugin.
   * 
   * @see PlugIn#setVersion(Version)
   * @return Version object
   */
  public Version getVersion()
  {
    return (Version) _bbAttributes.getObject("Version");
  }

  /**
   * Sets the version of this plugin.
   * 
   * @param v
   *          Version object
   * @see PlugIn#getVersion()
   */
  public void setVersion(Version v)
  {
    _bbAttributes.setObject("Version", v);
  }

  /**
   * Returns this type of plugin.
   * 
   * @return Plugin type
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Retreives this plug-in's unique identifier
   * 
   * @param vendorId
   *          Plugin vendor id
   * @param handle
   *          Plugin handle
   * @return The unique handle for this plugin
   */
  public static String getUniqueHandle(String vendorId, String handle)
  {
    // The unique handle is vendor id, a dash, then handle, e.g. vendor "bb" and handle "tools"
    // give "bb-tools". Since neither part is escaped, a dash inside either value can make two
    // different pairs produce the same string.
    return vendorId + "-" + handle;
  }

  /**
   * Retreives this plug-in's unique identifier
   * 
   * @return Plugin unique handle
   */
  public String getUniqueHandle()
  {
    return getUniqueHandle(getVendorId(), getHandle());
  }

  /**
   * Generates and returns the list of ExtensionPoints for this plugin.
   * 
   * @return The list of ExtensionPoints of this plugin
   */
  public List<ExtensionPoint> getExtensionPoints()
  {
    // Extension points are looked up through the unique handle resolved for the default virtual
    // installation, not through this object's own getUniqueHandle.
    VirtualInstallation vi = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation();
    ExtensionSourceManager mgr = ExtensionSourceManager.Factory.getInstance();

    return mgr.getExtensionPointsFromExtensionSource(PlugInManagerFactory.getInstance().getUniqueHandle(this, vi));
  }

  /**
   * Generates and returns the list of Extensions for this plugin.
   * 
   * @return The list of Extensions of this plugin
   */
  public List<Extension> getExtensions()
  {
    // Extensions are looked up through the unique handle resolved for the default virtual
    // installation.
    VirtualInstallation vi = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation();
    ExtensionSourceManager mgr = ExtensionSourceManager.Factory.getInstance();
    return mgr.getExtensionsFromExtensionSource(PlugInManagerFactory.getInstance().getUniqueHandle(this, vi));
  }

  /**
   * Returns the permissions this plugin requires.
   * 
   * @return The permissions this plugin requires
   */
  public Permissions getPermissions()
  {
    return _permissions;
  }

  void setPermissions(Permissions perms)
  {
    _permissions = perms;
    // Only fills the stored permission XML when none is stored yet and the new set has at least
    // one entry, so an existing serialized form is never overwritten here. Passing null or an
    // empty Permissions still replaces the in-memory set but leaves the XML untouched, so the two
    // can disagree afterwards.
    if (StringUtil.isEmpty(getPermissionXml()) && perms != null && perms.elements().hasMoreElements())
      setPermissionXml(PermissionParser.serializePermissions(perms));
  }

  /**
   * Returns the serialized permissions of the plugin.
   * 
   * @return permissions as XML
   */
  public String getPermissionXml()
  {
    return _bbAttributes.getSafeString("PermissionsString");
  }

  void setPermissionXml(String xml)
  {
    _bbAttributes.setString("PermissionsString", xml);
  }

  /**
   * Returns a URI for the given relative plugin URL.
   * 
   * @param relUrl
   *          Relative url
   * @return URI path
   * @see PlugInUtil#getUri(PlugIn,String)
   */
  protected String getPlugInURL(String relUrl)
  {
    return PlugInUtil.getUri(this, relUrl);
  }

  /**
   * Returns the list of ValidationWarnings generated for this plugin
   */
  public List<ValidationWarning> getValidationWarnings()
  {
    // Returns the live list, so callers that add to or clear it change this plugin's warnings.
    return _warnings;
  }

  /**
   * Clears all ValidationWarnings for this plugin
   */
  public void clearValidationWarnings()
  {
    _warnings.clear();
  }

  /**
   * Get the PlugInManifest.
   * 
   * @return a PlugInManifest of this plugin
   */
  public PlugInManifest getManifest()
  {
    // Returns the live manifest instance, not a copy.
    return _manifest;
  }

  /**
   * Get the PlugInManifest with a set name.
   * 
   * @return a PlugInManifest of this plugin
   */
  public PlugInManifest getManifestWithName()
  {
    // Sets the logging name on the shared manifest instance itself, so the change is also visible
    // through getManifest.
    _manifest.setNameForLogging(getUniqueHandle());
    return _manifest;
  }

  /**
   * Set the PlugInManifest, not persisted.
   * 
   * @param manifest
   */
  void setManifest(PlugInManifest manifest)
  {
    _manifest = manifest;
  }

  /**
   * Validates name, description, handle, vendor id, vendor name and vendor URL.
   */
  public void validate()
  {
    // Warnings are appended to the existing list, never replaced, so calling validate twice
    // without clearValidationWarnings first reports each problem twice.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
    // check for plugin name
    String persistentName = getPersistentName();
    // Name must be non-empty and at most 50 characters; a 51 character name adds the "exceed"
    // warning. An empty name and an over-long name are reported with different error keys.
    if (Strings.isNullOrEmpty(persistentName))
    {
      String error = bundle.getString("plugin.warning.invalid.plugin");
      String constraint = bundle.getString("plugin.warning.name");
      _warnings.add(new ValidationWarning(error, constraint));
    }
    else if ((persistentName.length() > 50))
    {
      String error = bundle.getString("plugin.warning.invalid.plugin.def");
      String constraint = bundle.getString("plugin.warning.name.exceed");
      _warnings.add(new ValidationWarning(error, constraint));
    }
    // check for plugin description
    String persistentDescription = getPersistentDescription();
    // Description is optional; only length beyond 255 characters is reported.
    if (null != persistentDescription && (persistentDescription.length() > 255))
    {
      String error = bundle.getString("plugin.warning.invalid.plugin.def");
      String constraint = bundle.getString("plugin.warning.description.exceed");
      _warnings.add(new ValidationWarning(error, constraint));
    }
    // check for plugin handle
    String handle = getHandle();
    // Handle must be non-empty and at most 32 characters.
    if (Strings.isNullOrEmpty(handle))
    {
      String error = bundle.getString("plugin.warning.invalid.plugin");
      String constraint = bundle.getString("plugin.warning.handle");
      _warnings.add(new ValidationWarning(error, constraint));
    }
    else if ((handle.length() > 32))
    {
      String error = bundle.getString("plugin.warning.invalid.plugin.def");
      String constraint = bundle.getString("plugin.warning.handle.exceed");
      _warnings.add(new ValidationWarning(error, constraint));
    }
    // check for plugin vendor id
    String vendorId = getVendorId();
    // Vendor id must be non-empty and at most 4 characters, so "abcd" passes and "abcde" is
    // flagged.
    if (Strings.isNullOrEmpty(vendorId))
    {
      String error = bundle.getString("plugin.warning.invalid.plugin");
      String constraint = bundle.getString("plugin.warning.vendor.id");
      _warnings.add(new ValidationWarning(error, constraint));
    }
    else if (vendorId.length() > 4)
    {
      String error = bundle.getString("plugin.warning.invalid.plugin.def");
      String constraint = bundle.getString("plugin.warning.vendor.id.exceed");
      _warnings.add(new ValidationWarning(error, constraint));
    }

    // check for plugin vendor name
    String vendorName = getVendorName();
    // Vendor name must be non-empty and at most 255 characters.
    if (Strings.isNullOrEmpty(vendorName))
    {
      String error = bundle.getString("plugin.warning.invalid.plugin");
      String constraint = bundle.getString("plugin.warning.vendor.name");
      _warnings.add(new ValidationWarning(error, constraint));
    }
    else if (vendorName.length() > 255)
    {
      String error = bundle.getString("plugin.warning.invalid.plugin.def");
      String constraint = bundle.getString("plugin.warning.vendor.name.exceed");
      _warnings.add(new ValidationWarning(error, constraint));
    }
    // check for plugin vendor URL
    String vendorURL = getVendorURL();
    // Vendor URL is optional; only length beyond 255 characters is reported.
    if (null != vendorURL && (vendorURL.length() > 255))
    {
      String error = bundle.getString("plugin.warning.invalid.plugin.def");
      String constraint = bundle.getString("plugin.warning.vendor.url.exceed");
      _warnings.add(new ValidationWarning(error, constraint));
    }
  }

  /**
   * Return a String representation of this Plugin
   * 
   * @return The String representing the Plugin
   */
  public String toString()
  {
    StringBuilder strMessage = new StringBuilder();
    String strLineSep = PlatformUtil.EOL();
    strMessage.append("Id: ").append(this.getId()).append(strLineSep);
    strMessage.append("Name: ").append(this.getPersistentName()).append(strLineSep);
    strMessage.append("Description: ").append(this.getPersistentDescription()).append(strLineSep);
    strMessage.append("Handle: ").append(this.getHandle()).append(strLineSep);
    strMessage.append("Vendor Id: ").append(this.getVendorId()).append(strLineSep);
    strMessage.append("Vendor Name: ").append(this.getVendorName()).append(strLineSep);
    strMessage.append("Vendor URL: ").append(this.getVendorURL()).append(strLineSep);
    strMessage.append("Vendor Description: ").append(this.getPersistentVendorDescription()).append(strLineSep);
    strMessage.append("Version: ").append(this.getVersion()).append(strLineSep);
    strMessage.append("HTTP Action Config: ").append(this.getHttpActionConfig()).append(strLineSep);
    strMessage.append("HTTP Action Remove: ").append(this.getHttpActionRemove()).append(strLineSep);
    strMessage.append("Available: ").append(this.isAvailable()).append(strLineSep);
    strMessage.append("Legacy UI: ").append(this.isLegacyUi()).append(strLineSep);

    return strMessage.toString();
  }

  /**
   * Represents the availability of a plugin's listener, persisted as "Y", "N" or "U"
   */
  @EnumValueMapping(values = { "Y", "N", "U" })
  public enum ListenerAvailability
  {
    Yes,
    No,
    Unknown
  }

  /**
   * Represents the status of a plugin
   * 
   */
  public static class Status extends BbEnum
  {
    /**
     * Available plug-in
     */
    public static final Status AVAILABLE = new Status("Y");

    /**
     * Unavailable status
     */
    public static final Status UNAVAILABLE = new Status("N");

    /**
     * Inactive status
     */
    public static final Status INACTIVE = new Status("I");

    /**
     * Corrupted plugin
     */
    public static final Status CORRUPT = new Status("C");

    /**
     * The default Status
     */
    public static final Status DEFAULT = (Status) defineDefault(INACTIVE);

    private Status(String str)
    {
      super(str);
    }

    public static Status[] getValues()
    {
      return (Status[]) BbEnum.getValues(Status.class);
    }

    public static Status fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (Status) BbEnum.fromExternalString(externalString, Status.class);
    }
  }

  /**
   * Represents the "on"-ness of a plug-in, ie: to it's availability status
   * 
   * @deprecated This will effectively be a no-op.
   */
  @Deprecated()
  public static class DefaultOn extends BbEnum
  {
    /**
     * Available state
     */
    public static final DefaultOn AVAILABLE = new DefaultOn("Y");

    /**
     * Unavailable state
     */
    public static final DefaultOn UNAVAILABLE = new DefaultOn("N");

    /**
     * The default default-On
     */
    public static final DefaultOn DEFAULT = (DefaultOn) defineDefault(AVAILABLE);

    private DefaultOn(String str)
    {
      super(str);
    }

    public static DefaultOn[] getValues()
    {
      return (DefaultOn[]) BbEnum.getValues(DefaultOn.class);
    }

    public static DefaultOn fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (DefaultOn) BbEnum.fromExternalString(externalString, DefaultOn.class);
    }
  }

  /**
   * Represents the deployment type (technology) of a plug-in Extends BbEnum and has three possible values
   */
  public static class DeployType extends BbEnum
  {
    /**
     * A Java web application
     */
    public static final DeployType JAVA_WEBAPP = new DeployType("JAVA", true);

    /**
     * An extended Java web application
     */
    public static final DeployType JAVA_EXT_WEBAPP = new DeployType("JAVAEXT", true);

    /**
     * A .NET web application
     */
    public static final DeployType NET_WEBAPP = new DeployType("NET");

    /**
     * The default DeployType
     */
    public static final DeployType DEFAULT = (DeployType) defineDefault(JAVA_WEBAPP);

    /**
     * Only constants built with the two-argument constructor can be Java based; NET_WEBAPP keeps
     * false.
     */
    private boolean _isJavaBased = false;

    private DeployType(String str)
    {
      super(str);
    }

    private DeployType(String str, boolean isJavaBased)
    {
      this(str);
      _isJavaBased = isJavaBased;
    }

    public static DeployType[] getValues()
    {
      return (DeployType[]) BbEnum.getValues(DeployType.class);
    }

    public boolean getIsJavaBased()
    {
      return _isJavaBased;
    }

    public static DeployType fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (DeployType) BbEnum.fromExternalString(externalString, DeployType.class);
    }
  }

  @Override
  public String getGroup()
  {
    // The vendor id and handle serve as the artifact group and id, mirroring the two parts of the
    // unique handle.
    return this.getVendorId();
  }

  @Override
  public String getArtifactId()
  {
    return this.getHandle();
  }

  @Override
  public boolean isCorrupt()
  {
    return this.getStatus() == Status.CORRUPT;
  }

  @Override
  public boolean isDisabled()
  {
    // Both INACTIVE, which is also the default status, and UNAVAILABLE count as disabled, so a
    // newly constructed plugin reports itself disabled. CORRUPT is not treated as disabled; it is
    // reported through isCorrupt instead.
    return this.getStatus() == Status.INACTIVE || this.getStatus() == Status.UNAVAILABLE;
  }

  @Override
  public Set<Dependency> getDependencies()
  {
    return getManifest().getDependencies();
  }

  /**
   * Returns true if the object being compared is another plugin and has the same unique handle
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == this)
      return true;
    else if (o instanceof PlugIn)
    {
      // Equality rests only on vendor id plus handle, so two instances with different ids,
      // versions or status compare equal. Changing the vendor id or handle on an instance already
      // held in a HashSet or HashMap key makes it unreachable there.
      return ((PlugIn) o).getUniqueHandle().equals(getUniqueHandle());
    }
    else
      return false;
  }

  /**
   * You must override hashCode() in every class that overrides equals(). Failure to do so will result in a violation of
   * the general contract for Object.hashCode(), stating that two equal objects must have the same hash code.
   */
  @Override
  public int hashCode()
  {
    // Must stay derived from the same unique handle used by equals, so equal plugins hash alike.
    return getUniqueHandle().hashCode();
  }

  /**
   * @return the _disallowedPluginPermissionDefs
   */
  public List<PluginPermissionDef> getDisallowedPluginPermissionDefs()
  {
    // Returns the live list, which the setter refills in place.
    return _disallowedPluginPermissionDefs;
  }

  /**
   * @param disallowedPluginPermissionDefs
   *          the disallowedPluginPermissionDefs to set
   */
  public void setDisallowedPluginPermissionDefs(List<PluginPermissionDef> disallowedPluginPermissionDefs)
  {
    // The list is cleared and refilled rather than reassigned, so references already obtained from
    // the getter see the new contents. A null or empty argument leaves the list empty.
    _disallowedPluginPermissionDefs.clear();
    if (CollectionUtils.notEmpty(disallowedPluginPermissionDefs))
    {
      _disallowedPluginPermissionDefs.addAll(disallowedPluginPermissionDefs);
    }
  }

  /**
   * Get the error Object for the modification of permissions.
   * 
   * @return ValidationWarning, the permission error
   */
  public ValidationWarning getPluginPermissionError()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
    ValidationWarning warning = null;
    // Returns null when nothing is disallowed, so callers must check for null before using the
    // result.
    if (_disallowedPluginPermissionDefs.size() > 0)
    {
      String error = bundle.getString("plugin.error.permission", getWarning(_disallowedPluginPermissionDefs));
      warning = new ValidationWarning(error, null);
    }
    return warning;
  }

  /**
   * Get the error String for the modification of permissions.
   * 
   * @param pinName
   * @param permission
   * @return String, the permission error
   */
  public static String getPluginPermissionError(String pinName, String permission)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
    return bundle.getString("plugin.error.permission.b2", pinName, permission);
  }

  /**
   * Get the warning Object for the modification of permissions.
   * 
   * @return ValidationWarning, the permission warning
   */
  public ValidationWarning getModifiedPermissionWarning()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
    ValidationWarning warning = null;
    // Returns null when no permissions are marked as modified. Otherwise the names are joined with
    // ", ", e.g. two defs named "a" and "b" give "a, b".
    if (_futureModifiedPermissionDefs.size() > 0)
    {
      StringBuilder sb = new StringBuilder();
      String delimiter = "";

      for (PluginPermissionDef perm : _futureModifiedPermissionDefs)
      {
        sb.append(delimiter);
        sb.append(escapePermissionName(perm.getName()));
        delimiter = ", ";
      }

      String error = bundle.getString("plugin.warning.permission.modified", sb.toString());
      warning = new ValidationWarning(error, null);
    }
    return warning;
  }

  /**
   * Get the warning String for the modification of permissions.
   * 
   * @param pinName
   * @param permission
   * @return String, the permission warning
   */
  public static String getModifiedPermissionWarning(String pinName, String permission)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
    return bundle.getString("plugin.warning.permission.modified.b2", pinName, permission);
  }

  /**
   * @return the _futureModifiedPermissionDefs
   */
  public List<PluginPermissionDef> getFutureModifiedPermissionDefs()
  {
    return _futureModifiedPermissionDefs;
  }

  /**
   * @param futureModifiedPermissionDefs
   *          the futureModifiedPermissionDefs to set
   */
  public void setFutureModifiedPermissionDefs(List<PluginPermissionDef> futureModifiedPermissionDefs)
  {
    // Cleared and refilled in place so earlier references stay valid; a null or empty argument
    // leaves it empty.
    _futureModifiedPermissionDefs.clear();
    if (CollectionUtils.notEmpty(futureModifiedPermissionDefs))
    {
      _futureModifiedPermissionDefs.addAll(futureModifiedPermissionDefs);
    }
  }

  /**
   * Get the warning Object for the modification of permissions.
   * 
   * @return ValidationWarning, the permission warning
   */
  public ValidationWarning getPluginPermissionWarning()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
    ValidationWarning warning = null;
    // Returns null when no future disallowed permissions are recorded.
    if (_futureDisallowedPluginPermissionDefs.size() > 0)
    {
      String error = bundle.getString("plugin.warning.permission", getWarning(_futureDisallowedPluginPermissionDefs));
      warning = new ValidationWarning(error, null);
    }
    return warning;
  }

  /**
   * Get the warning String for the modification of permissions.
   * 
   * @param pinName
   * @param permission
   * @return String, the permission warning
   */
  public static String getPluginPermissionWarning(String pinName, String permission)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
    return bundle.getString("plugin.warning.permission.b2", pinName, permission);
  }

  /**
   * @return the _futureDisallowedPluginPermissionDefs
   */
  public List<PluginPermissionDef> getFutureDisallowedPluginPermissionDefs()
  {
    return _futureDisallowedPluginPermissionDefs;
  }

  /**
   * @param futureDisallowedPluginPermissionDefs
   *          the futureDisallowedPluginPermissionDefs to set
   */
  public void setFutureDisallowedPluginPermissionDefs(List<PluginPermissionDef> futureDisallowedPluginPermissionDefs)
  {
    // Cleared and refilled in place so earlier references stay valid; a null or empty argument
    // leaves it empty.
    _futureDisallowedPluginPermissionDefs.clear();
    if (CollectionUtils.notEmpty(futureDisallowedPluginPermissionDefs))
    {
      _futureDisallowedPluginPermissionDefs.addAll(futureDisallowedPluginPermissionDefs);
    }
  }

  /**
   * Builds a ", " separated list of each def's type, followed by ": name" only when the escaped
   * name is non-empty. For example, a def with type T and name n followed by a def with type U and
   * no name gives "T: n, U".
   */
  private String getWarning(List<PluginPermissionDef> pluginPermissionDefs)
  {
    StringBuilder sb = new StringBuilder();

    if (pluginPermissionDefs.size() > 0)
    {
      String delimiter = "";
      for (PluginPermissionDef perm : pluginPermissionDefs)
      {
        String permName = escapePermissionName(perm.getName());
        sb.append(delimiter);
        sb.append(perm.getType());
        if (StringUtil.notEmpty(permName))
        {
          sb.append(": ");
          sb.append(permName);
        }
        delimiter = ", ";
      }
    }
    return sb.toString();
  }

  private String escapePermissionName(String permName)
  {
    // Only names containing an angle bracket are HTML-escaped; any other name, including null, is
    // returned as given. The result is embedded in localized warning text shown to users.
    if (permName != null && (permName.indexOf('<') > -1 || permName.indexOf('>') > -1))
    {
      // The second argument is passed to the escaping utility as given and is not otherwise used
      // here.
      permName = EscapeUtility.escapeForHTML(permName, true);
    }
    return permName;
  }
}
