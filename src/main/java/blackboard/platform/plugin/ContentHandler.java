package blackboard.platform.plugin;

import blackboard.data.BbObject;
import blackboard.data.ValidationWarning;
import blackboard.data.navigation.NavigationApplication.EnabledState;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.util.PlatformUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Attributes live in _bbAttributes; the constructor seeds every key so getters return defaults,
 * not nulls.
 */
public class ContentHandler extends BbObject
{
  private static final long serialVersionUID = 861744173594972589L;
  
  public static final DataType DATA_TYPE = new DataType(ContentHandler.class);
  public static final String RESOURCE_BUNDLE = "content_handlers";
  
  /**
   * Warnings accumulate across validate calls until clearValidationWarnings is called.
   */
  private final Vector<ValidationWarning> _warnings = new Vector<ValidationWarning>();

  public ContentHandler()
  {
    super();

    _bbAttributes.setString("Name", "");
    _bbAttributes.setString("Handle", "");
    _bbAttributes.setString("HttpActionCreate", "");
    _bbAttributes.setString("HttpActionModify", "");
    _bbAttributes.setString("HttpActionRemove", "");
    // New handlers start unavailable, so getAvailability reports LockedOff until set otherwise.
    _bbAttributes.setBoolean("Available", Boolean.FALSE);
    _bbAttributes.setBoolean("Alignable", Boolean.TRUE);
    _bbAttributes.setBoolean("CanCopy", Boolean.TRUE);
    _bbAttributes.setString("IconList", "");
    _bbAttributes.setString("IconToolbar", "");
    _bbAttributes.setId("PlugInId", Id.UNSET_ID);
    _bbAttributes.setId("ProxyToolId", Id.UNSET_ID);
    _bbAttributes.setId("BasicLTIPlacement", Id.UNSET_ID);
    _bbAttributes.setString("HttpActionView", "");
    _bbAttributes.setString("HttpActionCPView", "");
    // Application and EnabledState start null; getEnabledState maps a null state to DefaultOn.
    _bbAttributes.setString("Application", null);
    _bbAttributes.setJavaEnum("EnabledState", null);
    _bbAttributes.setObject( "Types", new ArrayList<ContentHandlerType>());
  }

  /**
   * Returns the DataType associated with this class.
   * 
   * @see blackboard.data.BbObject#getDataType()
   */
  public DataType getDataType() { return DATA_TYPE; }

  /** 
   * Get the raw (persistent) name for this content handler, suitable for
   * I18nization.  This is the name specified by a developer in a 
   * plugin.xml deployment descriptor.  It can be used in the event
   * that you wish to do your own I18nization of this name.  Be aware that
   * if this ContentHandler belongs to a plugin, you must look up the 
   * bundle for the plugin to be able to get the localized message.
   */
  public String getPersistentName() { return(_bbAttributes.getSafeString("Name")); }

  /** 
   * Get the I18nized name of this ContentHandler.  If it belongs to a
   * plugin, the nameDescription will be internationalized using the
   * bundle specified in the plugin definition document.
   */
  public String getName() 
  { 
    return getNameAsMessage().getLocalizedMessage();
  }

  /**
   * Get the I18nized name of this ContentHandler as a {@link LocalizableMessage}.  
   * If it belongs to a plugin, the name will be internationalized using the
   * bundle specified in the plugin definition document.
   * 
   * @return {@link LocalizableMessage}
   */
  public LocalizableMessage getNameAsMessage()
  {
    // The stored name is a bundle key, not display text; the bundle is chosen below by ownership.
    String key = getPersistentName();
    
    Id plugInId = getPlugInId();
    
    // a content handler can either belong to a plugin or a standalone proxy tool or
    // neither, but not both, so judge its key on that basis
    if (plugInId != Id.UNSET_ID)
    {
      PlugInManager plgMgr = PlugInManagerFactory.getInstance();
      // A plugin that is not localized falls through to the default content_handlers bundle.
      if (plgMgr.isPlugInLocalized(plugInId))
      {
        PlugIn plugIn = plgMgr.getPlugIn(plugInId);
        
        if (null != plugIn)
        {
          return new LocalizableMessage(plugIn.getVendorId(), plugIn.getHandle(), key, null);
        }
        else
          return new LocalizableMessage("common", key, null);
      }
    }
    else
    {
      Id proxyToolId = getProxyToolId();
      if (proxyToolId != Id.UNSET_ID)
      {
        ProxyTool proxyTool = ProxyToolManagerFactory.getInstance().loadToolById(proxyToolId);
        if (null != proxyTool)
          return new LocalizableMessage(proxyTool.getBundle(), key, null);
      }
    }
    
    // Fallback for standalone handlers, unlocalized plugins and proxy tools that fail to load.
    return new LocalizableMessage(RESOURCE_BUNDLE, key, null);
  }

  /**
   * Set the name for this ContentHandler.  This value is the key to the 
   * localized ContentHandler name.  If this ContentHandler is not part
   * of a plugin, this internationalization key will be treated as a key
   * into the standard content_handlers.properties.
   */
  public void setName(String name) { _bbAttributes.setString("Name", name);  }

  /**
   * Get the handle for this ContentHandler.  This is used to uniquely identify
   * the entity that this ContentHandler represents.
   */
  public String getHandle() { return(_bbAttributes.getSafeString("Handle")); }

  /**
   * Set the handle for this ContentHandler.  This attribute uniquely identifies this
   * ContentHandler.
   */
  public void setHandle(String handle) { _bbAttributes.setString("Handle", handle); }
  
  /**
   * Returns true if this content handler is for assignments.
   */
  public boolean isAssignment()
  {
    return ContentHandlerInfo.Assignment.getHandle().equals(getHandle());
  }
   
  /**
   * Returns true if this is for Surveys.
   */
  public boolean isSurvey()
  {
    return ContentHandlerInfo.Survey.getHandle().equals(getHandle());
  }

  /**
   * Returns true if this is for Tests.
   */
  public boolean isTest()
  {
    return ContentHandlerInfo.Test.getHandle().equals(getHandle());
  }

  /**
   * Returns true if this ContentHandler is enabled/available.
   */
  public boolean isAvailable() { return(_bbAttributes.getSafeBoolean("Available")); }

  /**
   * Set the 'available' flag for this ContentHandler.
   * 
   * @deprecated use setAvailable
   */
  @Deprecated
  public void isAvailable(boolean avail) { setAvailable(avail); }
  /**
   * Set the 'available' flag for this ContentHandler.
   */
  public void setAvailable(boolean avail) { _bbAttributes.setBoolean("Available", avail); }
  
  /**
   * Sets the enabled state for this content handler
   */
  public void setEnabledState(EnabledState enabledState)
  {
    _bbAttributes.setJavaEnum("EnabledState", enabledState);
  }
  /**
   * Gets the enabled state for this content handler
   */
  public EnabledState getEnabledState()
  {
    EnabledState state = EnabledState.class.cast(_bbAttributes.getJavaEnum("EnabledState"));
    // An unset state reads as DefaultOn, so a handler is on by default when available.
    if (state == null)
      state = EnabledState.DefaultOn;
    
    return state;
  }
  
  /**
   * Sets the availability for this content handler
   */
  public void setAvailability(Availability a)
  {
    switch(a)
    {
      // LockedOff clears the enabled state and returns early, skipping setAvailable(true) below.
      case LockedOff:
        setAvailable(false);
        // to not get consistency errors during validate call, set the enabled state to null as well
        setEnabledState(null);
        return;
      case LockedOn:
        setEnabledState(EnabledState.AlwaysOn);
        break;
      case DefaultOff:
        setEnabledState(EnabledState.DefaultOff);
        break;
      case DefaultOn:
        setEnabledState(EnabledState.DefaultOn);
        break;
    }
    // Every case except LockedOff ends with the handler marked available.
    setAvailable(true);
  }
  
  /**
   * gets the availability for this content handler
   */
  public Availability getAvailability()
  {
    // Unavailable wins over any stored enabled state; e.g. Available=false with AlwaysOn gives
    // LockedOff.
    if (!isAvailable())
      return Availability.LockedOff;
    
    // your available is enabled, so get value of EnabledState:
    switch (getEnabledState())
    {
      case AlwaysOn: return Availability.LockedOn;
      case DefaultOn: return Availability.DefaultOn;
      case DefaultOff: return Availability.DefaultOff;
    }
    // Reached only if EnabledState gains a value not handled above.
    return null;    
  }

  /**
   * Returns true if this ContentHandler allows for alignment of 
   * learning objects on the Mapping pages.
   */
  public boolean isAlignable() { return(_bbAttributes.getSafeBoolean("Alignable")); }

  /**
   * Set the 'alignable' flag for this ContentHandler.
   */
  public void setAlignable(boolean alignable) { _bbAttributes.setBoolean("Alignable", alignable); }

  /**
   * Returns true if this ContentHandler allows for copying of assignments into
   * the portfolio
   */
  public boolean canCopy() { return(_bbAttributes.getSafeBoolean("CanCopy")); }

  /**
   * Set the 'canCopy' flag for this ContentHandler.
   */
  public void canCopy(boolean canCopy) { _bbAttributes.setBoolean("CanCopy", canCopy); }

  /** 
   * Get the HTTP Action used for the "create" phases of the 
   * LearningModule lifecycle.  This creates the object specified
   * by the handle.
   */
  public String getHttpActionCreate() { return(_bbAttributes.getSafeString("HttpActionCreate")); }

  /** 
   * Set the HTTP Action used for the "create" phases of the 
   * LearningModule lifecycle.
   */
  public void setHttpActionCreate(String action) { _bbAttributes.setString("HttpActionCreate", action); }

  /** 
   * Get the HTTP Action used for the "modify" phase of the 
   * LearningModule lifecycle.  This is called when a user wishes
   * to change an object specified by a handle.
   */
  public String getHttpActionModify() { return(_bbAttributes.getSafeString("HttpActionModify")); }

  /** 
   * Set the HTTP Action used for the "modify" phase of the 
   * LearningModule lifecycle.
   */
  public void setHttpActionModify(String action) { _bbAttributes.setString("HttpActionModify", action); }

  /** 
   * Get the HTTP Action used for the "remove" phase of the 
   * LearningModule lifecycle.  This means remove the entity specified by
   * the handle.
   */
  public String getHttpActionRemove() { return(_bbAttributes.getSafeString("HttpActionRemove")); }

  /** 
   * Set the HTTP Action used for the "remove" phase of the 
   * LearningModule lifecycle.
   */
  public void setHttpActionRemove(String action) { _bbAttributes.setString("HttpActionRemove", action); }

  /** 
   * Get the HTTP Action used for external viewing.
   **/
  public String getHttpActionView() {
    return _bbAttributes.getSafeString("HttpActionView"); }

  /** 
   * Set the HTTP Action used for external viewing.
   **/
  public void setHttpActionView(String action) {
    _bbAttributes.setString("HttpActionView", action); }

  /** 
   * Get the Control Panel Http Action View.
   **/
  public String getHttpActionCpView() {
    return _bbAttributes.getSafeString("HttpActionCPView"); }

  /** 
   * Set the Control Panel Http Action View.
   **/ 
  public void setHttpActionCpView(String action) {
    _bbAttributes.setString("HttpActionCPView", action); }
  
  /**
   * Get the application handle
   * 
   * @return The application handle for the content handler
   */
  
  public String getApplication()
  {
    return _bbAttributes.getSafeString("Application");
  }
  
  /**
   * Set the application handle
   * 
   * @param appHandle The application handle
   */
  
  public void setApplication(String appHandle)
  {
    _bbAttributes.setString("Application", appHandle);
  }

  /**
   * The url path, relative to the host, for the toolbar image.  This is
   * used in the content package view pages.  For example:<br>
   * <br>iconToolbar="/images/ci/icons/assessment_on.gif"
   *
   * @return The image url to be used for the toolbar.
   */
  public String getIconToolbar()
  {
     return _bbAttributes.getSafeString("IconToolbar");
  }

  /**
   * Set the image url to be used for the toolbar.
   *
   * @param iconToolbar
   */
  public void setIconToolbar(String iconToolbar)
  {
    _bbAttributes.setString("IconToolbar", iconToolbar);
  }

  /**
   * The url path, relative to the host, for the icon image.  This is the icon
   * that is shown on course content list pages.
   *
   * @return The image url to use for the list icon.
   */
  public String getIconList()
  {
    return _bbAttributes.getSafeString("IconList");
  }

  /**
   * Set the image url to use for the list icon.
   *
   * @param iconList
   */
  public void setIconList(String iconList)
  {
    _bbAttributes.setString("IconList",iconList);
  }

  /**
   * Gets the id for the plugin that is linked to this object.
   *
   * @return PlugIn id
   */
  public Id getPlugInId()
  {
    return _bbAttributes.getSafeId("PlugInId");
  }

  /**
   * Set the plugin id.
   *
   * @param id The id of the plugin that is linked to this object.
   */
  public void setPlugInId(Id id)
  {
    _bbAttributes.setId("PlugInId", id);
  }

  /**
   * The proxy tool PK1.
   */
  public Id getProxyToolId()
  {
    return _bbAttributes.getSafeId("ProxyToolId");
  }

  /**
   * The proxy tool PK1.
   *
   * @param id The id of the proxy tool that is linked to this object.
   */
  public void setProxyToolId(Id id)
  {
    _bbAttributes.setId("ProxyToolId", id);
  }

  public Id getBasicLTIPlacementId()
  {
    return _bbAttributes.getSafeId("BasicLTIPlacement");
  }

  public void setBasicLTIPlacementId(Id basicLTIPlacementId)
  {
    _bbAttributes.setId("BasicLTIPlacement", basicLTIPlacementId);
  }

  public void setTypes(List<ContentHandlerType> types)
  {
    _bbAttributes.setObject( "Types", types);
  }

  public List<ContentHandlerType> getTypes()
  {
    // Unchecked cast; the stored object must be the list set in the constructor or by setTypes.
    return (List<ContentHandlerType>) _bbAttributes.getObject( "Types" );
  }

  /**
   * Returns an i18n message string that describes why this instance fails validation.
   *
   * @return Validation message.
   */
  public String getValidationMessage()
  {
    StringBuilder strMessage = new StringBuilder("");
    String strLineSep = PlatformUtil.EOL();
    BbResourceBundle _bundle = getPluginBundle();
    // Every message gets the handler's localized name and a line separator, so each entry ends on
    // its own line.
    Object argList[] = { getName(), strLineSep };

    // Checks the localized name, while validate checks the persistent name key.
    if (stringIsEmpty(getName()))
    {
      strMessage.append(_bundle.getString("content.message.name", argList));
    }

    if (stringIsEmpty(getHandle()))
    {
      strMessage.append(_bundle.getString("content.message.handle", argList));
    }

    if (stringIsEmpty(getHttpActionCreate()))
    {
      strMessage.append(_bundle.getString("content.message.http.create", argList));
    }

    if (stringIsEmpty(getHttpActionModify()))
    {
      strMessage.append(_bundle.getString("content.message.http.modify", argList));
    }

    if (stringIsEmpty(getHttpActionRemove()))
    {
      strMessage.append(_bundle.getString("content.message.http.remove", argList));
    }

    if (stringIsEmpty(getIconList()))
    {
      strMessage.append(_bundle.getString("content.message.listitem", argList));
    }

    if (stringIsEmpty(getIconToolbar()))
    {
      strMessage.append(_bundle.getString("content.message.toolbar", argList));
    }

    // An empty result means every required field is present; lengths are not checked here.
    return(strMessage.toString());
  }

  private BbResourceBundle getPluginBundle()
  {
    return(BundleManagerFactory.getInstance().getBundle("plugin"));
  }

  @Override
  @SuppressFBWarnings(value = "NP_LOAD_OF_KNOWN_NULL_VALUE",
    justification = "The getPluginBundle() method handles the null case, so this is not an issue.")
  public void validate()
  {
    BbResourceBundle  bundle = null;
    String            testString = getPersistentName();

    // Length limits per field: name 50, handle 65, HTTP actions 512, icons 255; empty or longer
    // fields fail.
    if (stringIsEmpty(testString) || (testString.length() > 50))
    {
      // The bundle is loaded only once a warning is needed and then reused for the rest.
      bundle = getPluginBundle();
      _warnings.add(new ValidationWarning(bundle.getString("content.warning.handle"),
                                          bundle.getString("content.warning.handle.name")));
    }

    testString = getHandle();
    if (stringIsEmpty(testString) || (testString.length() > 65))
    {
      bundle = (bundle == null)? (getPluginBundle()) : bundle;
      _warnings.add(new ValidationWarning(bundle.getString("content.warning.handle"),
                                          bundle.getString("content.warning.handle.string",
                                                           new String[]{testString})));
    }

    testString = getHttpActionCreate();
    if (stringIsEmpty(testString) || (testString.length() > 512))
    {
      bundle = (bundle == null)? (getPluginBundle()) : bundle;
      _warnings.add(new ValidationWarning(bundle.getString("content.warning.handle"),
                                          bundle.getString("content.warning.http.create",
                                                           new String[]{testString})));
    }

    testString = getHttpActionModify();
    if (stringIsEmpty(testString) || (testString.length() > 512))
    {
      bundle = (bundle == null)? (getPluginBundle()) : bundle;
      _warnings.add(new ValidationWarning(bundle.getString("content.warning.handle"),
                                          bundle.getString("content.warning.http.modify",
                                                           new String[]{testString})));
    }

    testString = getHttpActionRemove();
    if (stringIsEmpty(testString) || (testString.length() > 512))
    {
      bundle = (bundle == null)? (getPluginBundle()) : bundle;
      _warnings.add(new ValidationWarning(bundle.getString("content.warning.handle"),
                                          bundle.getString("content.warning.http.remove",
                                                           new String[]{testString})));
    }

    testString = getIconList();
    if (stringIsEmpty(testString) || (testString.length() > 255))
    {
      bundle = (bundle == null)? (getPluginBundle()) : bundle;
      _warnings.add(new ValidationWarning(bundle.getString("content.warning.handle"),
                                          bundle.getString("content.warning.list.icon",
                                                           new String[]{testString})));
    }

    testString = getIconToolbar();
    if (stringIsEmpty(testString) || (testString.length() > 255))
    {
      bundle = (bundle == null)? (getPluginBundle()) : bundle;
      _warnings.add(new ValidationWarning(bundle.getString("content.warning.handle"),
                                          bundle.getString("content.warning.toolbar.icon",
                                                           new String[]{testString})));
    }

    List<ContentHandlerType> types = getTypes();
    if(null != types && !types.isEmpty())
    {
      // check for duplicate types (by action type)
      Set<ContentHandlerType.ActionType> actionTypes = new HashSet<ContentHandlerType.ActionType>();
      boolean duplicateFound = false;
      String duplicateType = null;
      // Only the first repeated action type is reported; e.g. types A, B, A, B give one warning
      // naming A.
      for(ContentHandlerType type : types)
      {
        if(actionTypes.contains(type.getActionType()))
        {
          duplicateFound = true;
          duplicateType = type.getActionType().name();
          break;
        }
        else
        {
          actionTypes.add(type.getActionType());
        }
      }

      if(duplicateFound)
      {
        bundle = (bundle == null)? (getPluginBundle()) : bundle;
        _warnings.add(new ValidationWarning(bundle.getString("content.warning.handle"),
            bundle.getString("content.warning.type.action.dupe", new String[]{duplicateType})));
      }
    }
  }

  /**
   * Returns the warnings from validation.
   *
   * @return warnings
   */
  public Vector<ValidationWarning> getValidationWarnings()
  {
    // Returns the live internal Vector, so callers' changes affect this handler's warnings.
    return(_warnings);
  }

  /**
   * Clears a set of validation warnings.
   */
  public void	clearValidationWarnings()
  {
    _warnings.clear();
  }

  /**
   * Returns true if passed in string is null or empty string.
   *
   * @param str
   * @return true if the string is null or empty
   */
  public static boolean stringIsEmpty(String str)
  {
    // Whitespace-only strings count as non-empty.
    return ((str == null) || (str.equals("")));
  }

  /**
   * Returns a string describing <code>this</code> content handler
   * along with its handle and its "available" status. 
   * 
   * @return a string describing <code>this</code> content handler
   */
  public String toString() {

    StringBuilder strMessage = new StringBuilder("");
    String strLineSep = PlatformUtil.EOL();

    strMessage.append("PK: " + getId() + strLineSep);
    strMessage.append("PlugIn PK: " + getPlugInId() + strLineSep);
    strMessage.append("ProxyTool PK: " + getProxyToolId() + strLineSep);
    // Uses the localized name, so this may look up plugin or proxy tool data.
    strMessage.append("Name: " + getName() + strLineSep);
    strMessage.append("Handle: " + getHandle() + strLineSep);
    strMessage.append("HTTP Action Create: " + getHttpActionCreate() + strLineSep);
    strMessage.append("HTTP Action Modify: " + getHttpActionModify() + strLineSep);
    strMessage.append("HTTP Action Remove: " + getHttpActionRemove() + strLineSep);
    strMessage.append("Icon Toolbar: " + getIconToolbar() + strLineSep);
    strMessage.append("Icon List: " + getIconList() + strLineSep);
    strMessage.append("Available: " + isAvailable() + strLineSep);

    return(strMessage.toString());
  }
}
