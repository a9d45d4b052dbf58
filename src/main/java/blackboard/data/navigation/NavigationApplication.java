/*
 * Holds one navigation tool's settings as named attributes in the inherited _bbAttributes store.
 * The constructor seeds every attribute with a default, and typed getters and setters read and
 * write them. Three Mask attributes record enabled, guest and observer access per context, keyed
 * by the bit values 1, 2, 4, 8 and 16 that the system, course, org, course-group and org-group
 * methods pass. The course and org enabled bits are paired with an EnabledState so availability
 * can be converted to and from ToolSettings.Availability. Label and description are stored as keys
 * and resolved at read time through a resource bundle.
 */
package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.rest.receipt.LocalizableMessage;

public class NavigationApplication
  extends BbObject
{
  private static final long serialVersionUID = 3627372139253003745L;
  public static final DataType DATA_TYPE = new DataType(NavigationApplication.class);
  /**
   * Bundle name; the same literal is the fallback bundle in getLocalizableMessage and the bundle
   * getName reads from.
   */
  public static final String RESOURCE_BUNDLE = "application";
  
  /**
   * Seeds every attribute so getters find a value. Each mask starts as its own new instance, ids
   * start as UNSET_ID, and both enabled states start null, which getEnabledStatus reads as
   * DefaultOn once the matching enabled bit is set.
   */
  public NavigationApplication()
  {
    _bbAttributes.setObject("AllowGuestMask", new Mask());
    _bbAttributes.setObject("AllowObserverMask", new Mask());
    _bbAttributes.setString("Application", null);
    _bbAttributes.setBoolean("CanAllowGuest", false);
    _bbAttributes.setBoolean("CanAllowObserver", false);
    _bbAttributes.setBoolean("CanRelabel", false);
    _bbAttributes.setBoolean("CanConfigure", false);
    _bbAttributes.setString("ConfigureUrl", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setObject("IsEnabledMask", new Mask());
    _bbAttributes.setBoolean("IsRelabeled", false);
    _bbAttributes.setString("Label", null);
    _bbAttributes.setString("LargeIcon", null);
    _bbAttributes.setString("Name", null);
    _bbAttributes.setId("PlugInId", Id.UNSET_ID);
    _bbAttributes.setId("ProxyToolId", Id.UNSET_ID);
    _bbAttributes.setId("BasicLTIPlacement", Id.UNSET_ID);
    _bbAttributes.setString("SmallIcon", null);
    _bbAttributes.setString("TreeIcon", null);
    _bbAttributes.setBoolean("IsSysTool", false);
    _bbAttributes.setBoolean("IsCrsTool", false);
    _bbAttributes.setBoolean("IsOrgTool", false);
    _bbAttributes.setBoolean("IsGrpTool", false);
    _bbAttributes.setJavaEnum("CourseEnabledState", null);
    _bbAttributes.setJavaEnum("OrgEnabledState", null);
  }
  
  /**
   * The annotation lists one stored code per constant, in declaration order.
   */
  @EnumValueMapping(values={"O", "F", "A"})
  public static enum EnabledState {DefaultOn,  DefaultOff,  AlwaysOn;}
  
  public boolean isSystemTool()
  {
    return this._bbAttributes.getSafeBoolean("IsSysTool");
  }
  
  public boolean isCourseTool()
  {
    return this._bbAttributes.getSafeBoolean("IsCrsTool");
  }
  
  public boolean isOrgTool()
  {
    return this._bbAttributes.getSafeBoolean("IsOrgTool");
  }
  
  public boolean isGroupTool()
  {
    return this._bbAttributes.getSafeBoolean("IsGrpTool");
  }
  
  /**
   * Each setter changes only its own flag. getType and isDisabled combine the system, course and
   * org flags; neither reads the group flag.
   */
  public void setIsSystemTool(boolean val)
  {
    this._bbAttributes.setBoolean("IsSysTool", val);
  }
  
  public void setIsCourseTool(boolean val)
  {
    this._bbAttributes.setBoolean("IsCrsTool", val);
  }
  
  public void setIsOrgTool(boolean val)
  {
    this._bbAttributes.setBoolean("IsOrgTool", val);
  }
  
  public void setIsGroupTool(boolean val)
  {
    this._bbAttributes.setBoolean("IsGrpTool", val);
  }
  
  @Deprecated
  public Mask getAllowGuestMask()
  {
    // The is...GuestAccessEnabled methods read single bits of this same mask.
    return (Mask)this._bbAttributes.getObject("AllowGuestMask");
  }
  
  @Deprecated
  public void setAllowGuestMask(Mask val)
  {
    this._bbAttributes.setObject("AllowGuestMask", val);
  }
  
  /**
   * type is a bit value, not an index, for example 2 for course. The mask is read, one bit is
   * changed, and the mask is written back under the same key. A null mask stored through
   * setAllowGuestMask would make setValue throw NullPointerException.
   */
  private void setGuestAccessEnabled(int type, boolean value)
  {
    Mask guestMask = (Mask)this._bbAttributes.getObject("AllowGuestMask");
    guestMask.setValue(type, value);
    this._bbAttributes.setObject("AllowGuestMask", guestMask);
  }
  
  /**
   * Course contexts use bit 2. Across all three masks, system uses 1, org 4, course group 8 and
   * org group 16.
   */
  public void setCourseGuestAccessEnabled(boolean value)
  {
    setGuestAccessEnabled(2, value);
  }
  
  public void setOrgGuestAccessEnabled(boolean value)
  {
    setGuestAccessEnabled(4, value);
  }
  
  public void setSystemGuestAccessEnabled(boolean value)
  {
    setGuestAccessEnabled(1, value);
  }
  
  @Deprecated
  public Mask getAllowObserverMask()
  {
    return (Mask)this._bbAttributes.getObject("AllowObserverMask");
  }
  
  @Deprecated
  public void setAllowObserverMask(Mask val)
  {
    this._bbAttributes.setObject("AllowObserverMask", val);
  }
  
  /**
   * Uses the same bit values as the guest setters, applied to the observer mask.
   */
  public void setSystemObserverAccessEnabled(boolean value)
  {
    setObserverAccessEnabled(1, value);
  }
  
  public void setCourseObserverAccessEnabled(boolean value)
  {
    setObserverAccessEnabled(2, value);
  }
  
  public void setOrgObserverAccessEnabled(boolean value)
  {
    setObserverAccessEnabled(4, value);
  }
  
  /**
   * Works like setGuestAccessEnabled, on the AllowObserverMask attribute.
   */
  private void setObserverAccessEnabled(int type, boolean value)
  {
    Mask observerMask = (Mask)this._bbAttributes.getObject("AllowObserverMask");
    observerMask.setValue(type, value);
    this._bbAttributes.setObject("AllowObserverMask", observerMask);
  }
  
  public String getApplication()
  {
    return this._bbAttributes.getSafeString("Application");
  }
  
  public void setApplication(String value)
  {
    this._bbAttributes.setString("Application", value);
  }
  
  /**
   * This capability flag is stored separately from the guest mask, and nothing in this class links
   * the two.
   */
  public boolean getCanAllowGuest()
  {
    return this._bbAttributes.getSafeBoolean("CanAllowGuest");
  }
  
  public void setCanAllowGuest(boolean val)
  {
    this._bbAttributes.setBoolean("CanAllowGuest", val);
  }
  
  public boolean getCanAllowObserver()
  {
    return this._bbAttributes.getSafeBoolean("CanAllowObserver");
  }
  
  public void setCanAllowObserver(boolean val)
  {
    this._bbAttributes.setBoolean("CanAllowObserver", val);
  }
  
  public boolean getCanRelabel()
  {
    return this._bbAttributes.getSafeBoolean("CanRelabel");
  }
  
  public void setCanRelabel(boolean val)
  {
    this._bbAttributes.setBoolean("CanRelabel", val);
  }
  
  /**
   * The raw stored value; getDescription uses it as a bundle key rather than as display text.
   */
  public String getPersistentDescription()
  {
    return this._bbAttributes.getSafeString("Description");
  }
  
  /**
   * Passes a null service level; only the application-bundle fallback uses it.
   */
  private LocalizableMessage getLocalizableMessage(String key)
  {
    return getLocalizableMessage(key, null);
  }
  
  // Picks the bundle of the owning plug-in or proxy tool, otherwise the application bundle.
  private LocalizableMessage getLocalizableMessage(String key, Course.ServiceLevel serviceLevel)
  {
    Id plugInId = getPlugInId();
    PlugIn plugIn;
    // The proxy-tool lookup runs only when no plug-in id is set. A plug-in id that is set but not
    // localized skips both lookups and drops to the application bundle.
    if (plugInId != Id.UNSET_ID)
    {
      PlugInManager plgMgr = PlugInManagerFactory.getInstance();
      if (plgMgr.isPlugInLocalized(plugInId))
      {
        plugIn = plgMgr.getPlugIn(plugInId);
        if (null != plugIn) {
          return new LocalizableMessage(plugIn.getVendorId(), plugIn.getHandle(), key, null);
        }
        // Reached when the plug-in is localized but getPlugIn returns null; the key is then
        // resolved in the common bundle.
        return new LocalizableMessage("common", key, null);
      }
    }
    else
    {
      Id proxyToolId = getProxyToolId();
      if (proxyToolId != Id.UNSET_ID)
      {
        // The proxy tool is loaded on every call. If it is not found, control falls through to the
        // application bundle.
        ProxyTool proxyTool = ProxyToolManagerFactory.getInstance().loadToolById(proxyToolId);
        if (null != proxyTool) {
          return new LocalizableMessage(proxyTool.getBundle(), key, null);
        }
      }
    }
    // Only this fallback carries serviceLevel. Example: with both ids UNSET_ID and label key K,
    // the message is key K in the application bundle, qualified by serviceLevel.
    return new LocalizableMessage("application", key, null, serviceLevel);
  }
  
  public String getDescription()
  {
    // The stored description acts as the message key, so the result depends on which bundle
    // getLocalizableMessage picks.
    return getLocalizableMessage(getPersistentDescription()).getLocalizedMessage();
  }
  
  public void setDescription(String value)
  {
    this._bbAttributes.setString("Description", value);
  }
  
  @Deprecated
  public Mask getIsEnabledMask()
  {
    // isCourseEnabled, isOrgEnabled and the other is...Enabled methods read bits of this mask, and
    // setEnabledStatus writes it.
    return (Mask)this._bbAttributes.getObject("IsEnabledMask");
  }
  
  @Deprecated
  public void setIsEnabledMask(Mask val)
  {
    this._bbAttributes.setObject("IsEnabledMask", val);
  }
  
  public boolean getIsRelabeled()
  {
    return this._bbAttributes.getSafeBoolean("IsRelabeled");
  }
  
  public void setIsRelabeled(boolean val)
  {
    this._bbAttributes.setBoolean("IsRelabeled", val);
  }
  
  public String getPersistentLabel()
  {
    return this._bbAttributes.getSafeString("Label");
  }
  
  public String getLabel()
  {
    // Same as getLabel(null): no service level is passed to the bundle lookup.
    return getLabelAsMessage().getLocalizedMessage();
  }
  
  public String getLabel(Course.ServiceLevel serviceLevel)
  {
    return getLabelAsMessage(serviceLevel).getLocalizedMessage();
  }
  
  public LocalizableMessage getLabelAsMessage()
  {
    return getLabelAsMessage(null);
  }
  
  public LocalizableMessage getLabelAsMessage(Course.ServiceLevel serviceLevel)
  {
    // The stored label is the key, resolved through the same plug-in, proxy tool or application
    // bundle choice as the description.
    return getLocalizableMessage(getPersistentLabel(), serviceLevel);
  }
  
  public void setLabel(String value)
  {
    this._bbAttributes.setString("Label", value);
  }
  
  public String getLargeIcon()
  {
    return this._bbAttributes.getSafeString("LargeIcon");
  }
  
  public void setLargeIcon(String value)
  {
    this._bbAttributes.setString("LargeIcon", value);
  }
  
  public String getPersistentName()
  {
    return this._bbAttributes.getSafeString("Name");
  }
  
  public String getName()
  {
    // Unlike label and description, the name is always looked up in the application bundle,
    // whatever plug-in or proxy tool owns this tool.
    return LocalizationUtil.getServiceBundleString("application", getPersistentName());
  }
  
  public void setName(String value)
  {
    this._bbAttributes.setString("Name", value);
  }
  
  public Id getPlugInId()
  {
    // An UNSET_ID value here is what lets getLocalizableMessage consider the proxy tool id.
    return this._bbAttributes.getSafeId("PlugInId");
  }
  
  public void setPlugInId(Id id)
  {
    this._bbAttributes.setId("PlugInId", id);
  }
  
  public Id getProxyToolId()
  {
    return this._bbAttributes.getSafeId("ProxyToolId");
  }
  
  public void setProxyToolId(Id id)
  {
    this._bbAttributes.setId("ProxyToolId", id);
  }
  
  public Id getBasicLTIPlacementId()
  {
    return this._bbAttributes.getSafeId("BasicLTIPlacement");
  }
  
  public void setBasicLTIPlacementId(Id id)
  {
    this._bbAttributes.setId("BasicLTIPlacement", id);
  }
  
  public String getSmallIcon()
  {
    return this._bbAttributes.getSafeString("SmallIcon");
  }
  
  public void setSmallIcon(String value)
  {
    this._bbAttributes.setString("SmallIcon", value);
  }
  
  public String getTreeIcon()
  {
    return this._bbAttributes.getSafeString("TreeIcon");
  }
  
  public void setTreeIcon(String value)
  {
    this._bbAttributes.setString("TreeIcon", value);
  }
  
  @Deprecated
  public Type getType()
  {
    // SHARED is tested first because a tool with all three flags would otherwise match SYSTEM. For
    // example, course+org gives COURSE, course alone gives COURSE_ONLY, and org alone or no flags
    // gives DISABLED.
    if ((isSystemTool()) && (isCourseTool()) && (isOrgTool())) {
      return Type.SHARED;
    }
    if (isSystemTool()) {
      return Type.SYSTEM;
    }
    if ((isCourseTool()) && (isOrgTool())) {
      return Type.COURSE;
    }
    if (isCourseTool()) {
      return Type.COURSE_ONLY;
    }
    return Type.DISABLED;
  }
  
  @Deprecated
  public void setType(Type val)
  {
    // Each branch only raises flags. DISABLED and any unmatched value change nothing.
    if (Type.SHARED.equals(val))
    {
      setIsSystemTool(true);
      setIsCourseTool(true);
      setIsOrgTool(true);
    }
    else if (Type.SYSTEM.equals(val))
    {
      setIsSystemTool(true);
    }
    else if (Type.COURSE.equals(val))
    {
      setIsCourseTool(true);
      setIsOrgTool(true);
    }
    else if (Type.COURSE_ONLY.equals(val))
    {
      setIsCourseTool(true);
    }
  }
  
  public boolean isDisabled()
  {
    // True only when the system, course and org flags are all false. A tool with only IsGrpTool
    // set counts as disabled. An org-only tool is not disabled here, although getType reports it
    // as DISABLED.
    return (!isSystemTool()) && (!isCourseTool()) && (!isOrgTool());
  }
  
  @Deprecated
  public boolean getUseSsl()
  {
    // Always false, and setUseSsl discards its argument, so no attribute backs this property.
    return false;
  }
  
  @Deprecated
  public void setUseSsl(boolean val) {}
  
  public boolean getCanConfigure()
  {
    return this._bbAttributes.getSafeBoolean("CanConfigure");
  }
  
  public void setCanConfigure(boolean val)
  {
    this._bbAttributes.setBoolean("CanConfigure", val);
  }
  
  public String getConfigureUrl()
  {
    return this._bbAttributes.getSafeString("ConfigureUrl");
  }
  
  public void setConfigureUrl(String value)
  {
    this._bbAttributes.setString("ConfigureUrl", value);
  }
  
  public void setCourseEnabledState(EnabledState state)
  {
    // Writes only the state and leaves IsEnabledMask unchanged. setCourseEnabledStatus updates
    // both together.
    this._bbAttributes.setJavaEnum("CourseEnabledState", state);
  }
  
  public void setOrgEnabledState(EnabledState state)
  {
    this._bbAttributes.setJavaEnum("OrgEnabledState", state);
  }
  
  public EnabledState getCourseEnabledState()
  {
    // Returns null when no state is stored, for example after construction or after LockedOff.
    return EnabledState.class.cast(this._bbAttributes.getJavaEnum("CourseEnabledState"));
  }
  
  public EnabledState getOrgEnabledState()
  {
    return EnabledState.class.cast(this._bbAttributes.getJavaEnum("OrgEnabledState"));
  }
  
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
  /**
   * The deprecated tool-type values, built on BbEnum; getType and setType translate them to and
   * from the tool flags.
   */
  public static final class Type
    extends BbEnum
  {
    public static final Type DISABLED = new Type("DISABLED");
    public static final Type COURSE = new Type("COURSE");
    public static final Type COURSE_ONLY = new Type("COURSE_ONLY");
    public static final Type SHARED = new Type("SHARED");
    public static final Type SYSTEM = new Type("SYSTEM");
    /**
     * SHARED is passed to defineDefault and becomes DEFAULT.
     */
    public static final Type DEFAULT = (Type)defineDefault(SHARED);
    
    private Type(String enumFieldName)
    {
      super(enumFieldName);
    }
    
    /**
     * Also treats any two types whose field names start with "course", ignoring case, as matching.
     * So COURSE matches COURSE_ONLY, while SHARED matches only SHARED.
     */
    public boolean matchEquals(Object obj)
    {
      if (!(obj instanceof Type)) {
        return false;
      }
      Type objType = (Type)obj;
      if (toFieldName().equals(objType.toFieldName())) {
        return true;
      }
      if ((toFieldName().toLowerCase().startsWith("course")) && (objType.toFieldName().toLowerCase().startsWith("course"))) {
        return true;
      }
      return false;
    }
    
    public static Type[] getValues()
    {
      return (Type[])BbEnum.getValues(Type.class);
    }
    
    public static Type fromExternalString(String externalString)
      throws IllegalArgumentException
    {
      // Parsing is delegated to BbEnum for this class; the signature declares
      // IllegalArgumentException.
      return (Type)BbEnum.fromExternalString(externalString, Type.class);
    }
  }
  
  public boolean isCourseEnabled()
  {
    // Reads bit 2 only; the stored EnabledState plays no part.
    return getIsEnabledMask().getValue(2);
  }
  
  public ToolSettings.Availability getCourseEnabledStatus()
  {
    return getEnabledStatus(2);
  }
  
  /**
   * A clear bit always yields LockedOff. A set bit maps the paired state: AlwaysOn gives LockedOn,
   * DefaultOn and DefaultOff keep their names, and null gives DefaultOn.
   */
  private ToolSettings.Availability getEnabledStatus(int type)
  {
    Mask enabledMask = (Mask)this._bbAttributes.getObject("IsEnabledMask");
    boolean enabled = enabledMask.getValue(type);
    if (enabled)
    {
      // Bit 2 reads the course state; every other bit value reads the org state.
      NavigationApplication.EnabledState enabledState = type == 2 ? getCourseEnabledState() : getOrgEnabledState();
      if (enabledState == null) {
        return ToolSettings.Availability.DefaultOn;
      }
      switch (enabledState)
      {
      case AlwaysOn: 
        return ToolSettings.Availability.LockedOn;
      case DefaultOn: 
        return ToolSettings.Availability.DefaultOn;
      case DefaultOff: 
        return ToolSettings.Availability.DefaultOff;
      }
      // No constant reaches this line, but Java requires a return after a switch without a
      // default.
      return ToolSettings.Availability.DefaultOn;
    }
    return ToolSettings.Availability.LockedOff;
  }
  
  public void setCourseEnabledStatus(ToolSettings.Availability status)
  {
    setEnabledStatus(2, status);
  }
  
  /**
   * Example: LockedOn with bit 2 sets the bit and stores AlwaysOn as the course state, so
   * getCourseEnabledStatus then returns LockedOn. Switching on a null status throws
   * NullPointerException before any attribute changes.
   */
  private void setEnabledStatus(int maskAttribute, ToolSettings.Availability status)
  {
    Mask mask = (Mask)this._bbAttributes.getObject("IsEnabledMask");
    NavigationApplication.EnabledState enabledState = null;
    switch (status)
    {
    case LockedOn: 
      mask.setValue(maskAttribute, true);
      enabledState = NavigationApplication.EnabledState.AlwaysOn;
      break;
    case LockedOff: 
      mask.setValue(maskAttribute, false);
      // The state is cleared, so a later re-enable that stores no state reads back as DefaultOn.
      enabledState = null;
      break;
    case DefaultOn: 
      mask.setValue(maskAttribute, true);
      enabledState = NavigationApplication.EnabledState.DefaultOn;
      break;
    case DefaultOff: 
      mask.setValue(maskAttribute, true);
      enabledState = NavigationApplication.EnabledState.DefaultOff;
      break;
    }
    this._bbAttributes.setObject("IsEnabledMask", mask);
    // Only bits 2 and 4 have a paired state. Bits 1, 8 and 16 change only the mask.
    if (maskAttribute == 2) {
      this._bbAttributes.setJavaEnum("CourseEnabledState", enabledState);
    } else if (maskAttribute == 4) {
      this._bbAttributes.setJavaEnum("OrgEnabledState", enabledState);
    }
  }
  
  public boolean isCourseGuestAccessEnabled()
  {
    return getAllowGuestMask().getValue(2);
  }
  
  public ToolSettings.Availability getCourseGuestAccessEnabledStatus()
  {
    // The boolean course guest bit is converted to an Availability by ToolSettingsUtil.
    return ToolSettingsUtil.convertToGuestObserverAccessAvailability(isCourseGuestAccessEnabled());
  }
  
  public boolean isCourseObserverAccessEnabled()
  {
    return getAllowObserverMask().getValue(2);
  }
  
  public ToolSettings.Availability getCourseObserverAccessEnabledStatus()
  {
    return ToolSettingsUtil.convertToGuestObserverAccessAvailability(isCourseObserverAccessEnabled());
  }
  
  public boolean isOrgEnabled()
  {
    return getIsEnabledMask().getValue(4);
  }
  
  public ToolSettings.Availability getOrgEnabledStatus()
  {
    return getEnabledStatus(4);
  }
  
  public void setOrgEnabledStatus(ToolSettings.Availability status)
  {
    setEnabledStatus(4, status);
  }
  
  public boolean isOrgGuestAccessEnabled()
  {
    return getAllowGuestMask().getValue(4);
  }
  
  public ToolSettings.Availability getOrgGuestAccessEnabledStatus()
  {
    return ToolSettingsUtil.convertToGuestObserverAccessAvailability(isOrgGuestAccessEnabled());
  }
  
  public boolean isOrgObserverAccessEnabled()
  {
    return getAllowObserverMask().getValue(4);
  }
  
  public ToolSettings.Availability getOrgObserverAccessEnabledStatus()
  {
    return ToolSettingsUtil.convertToGuestObserverAccessAvailability(isOrgObserverAccessEnabled());
  }
  
  public ToolSettings.Availability getSystemEnabledStatus()
  {
    // Unlike the course and org statuses, this status is built from the system bit alone, with no
    // EnabledState.
    return ToolSettingsUtil.convertToSystemAppAvailability(isSystemEnabled());
  }
  
  public boolean isSystemEnabled()
  {
    return getIsEnabledMask().getValue(1);
  }
  
  public void setSystemEnabledStatus(boolean enabled)
  {
    // The converted Availability goes through setEnabledStatus at bit 1, so only the mask bit
    // changes.
    setEnabledStatus(1, ToolSettingsUtil.convertToSystemAppAvailability(enabled));
  }
  
  public ToolSettings.Availability getSystemGuestAccessEnabledStatus()
  {
    return ToolSettingsUtil.convertToGuestObserverAccessAvailability(isSystemGuestAccessEnabled());
  }
  
  public boolean isSystemGuestAccessEnabled()
  {
    return getAllowGuestMask().getValue(1);
  }
  
  public ToolSettings.Availability getSystemObserverAccessEnabledStatus()
  {
    return ToolSettingsUtil.convertToGuestObserverAccessAvailability(isSystemObserverAccessEnabled());
  }
  
  public boolean isSystemObserverAccessEnabled()
  {
    return getAllowObserverMask().getValue(1);
  }
  
  public boolean isCourseGroupGuestAccessEnabled()
  {
    // Bit 8 is the course-group bit in each of the three masks; bit 16 is the org-group bit.
    return getAllowGuestMask().getValue(8);
  }
  
  public void setCourseGroupGuestAccessEnabled(boolean enabled)
  {
    setGuestAccessEnabled(8, enabled);
  }
  
  public boolean isCourseGroupObserverAccessEnabled()
  {
    return getAllowObserverMask().getValue(8);
  }
  
  public void setCourseGroupObserverAccessEnabled(boolean enabled)
  {
    setObserverAccessEnabled(8, enabled);
  }
  
  public boolean isOrgGroupGuestAccessEnabled()
  {
    return getAllowGuestMask().getValue(16);
  }
  
  public void setOrgGroupGuestAccessEnabled(boolean enabled)
  {
    setGuestAccessEnabled(16, enabled);
  }
  
  public boolean isOrgGroupObserverAccessEnabled()
  {
    return getAllowObserverMask().getValue(16);
  }
  
  public void setOrgGroupObserverAccessEnabled(boolean enabled)
  {
    setObserverAccessEnabled(16, enabled);
  }
  
  public boolean isCourseGroupEnabled()
  {
    return getIsEnabledMask().getValue(8);
  }
  
  public void setCourseGroupEnabled(boolean enabled)
  {
    // Goes through setEnabledStatus, which for bit 8 only sets or clears the mask bit.
    setEnabledStatus(8, convertToGroupToolAvailability(enabled));
  }
  
  public boolean isOrgGroupEnabled()
  {
    return getIsEnabledMask().getValue(16);
  }
  
  public void setOrgGroupEnabled(boolean enabled)
  {
    setEnabledStatus(16, convertToGroupToolAvailability(enabled));
  }
  
  /**
   * true gives DefaultOn, which sets the bit, and false gives LockedOff, which clears it. No state
   * is stored for the group bits.
   */
  private static ToolSettings.Availability convertToGroupToolAvailability(boolean enabled)
  {
    return enabled ? ToolSettings.Availability.DefaultOn : ToolSettings.Availability.LockedOff;
  }
}
