package blackboard.data.navigation;

import blackboard.base.NameValue;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Encapsulates all relevant configuration information about a Bb application
 * and specifies its default institutional behavior and rules.
 */
@PublicAPI(visibility = Visibility.Undocumented, volatility = Volatility.Evolving, rationale = "This API is still under development, but will be available in a future release")
public class ToolSettings
{
  /** First class system app */
  private final NavigationApplication _application;
  /** External (Managed) third party app */
  private final ContentHandler _contentHandler;
  protected Type _type;
  protected String _applicationLabel;
  protected LocalizableMessage _applicationLabelAsMessage;
  protected String _identifier;
  protected Id _applicationId;
  protected boolean _isGroupTool;

  // Data table interactions
  protected SettingsAttribute _enabled;
  /**
   * Starts as the inapplicable setting, and stays so unless the application allows guests and a
   * non-null value is given.
   */
  protected SettingsAttribute _guestAllowed = SettingsAttribute.INAPPLICABLE_SETTING;
  protected SettingsAttribute _observerAllowed = SettingsAttribute.INAPPLICABLE_SETTING;

  /**
   * Matched against the application identifier for System, Course and Organization types by
   * isToolLockedOnInUltra.
   */
  private static final Set<String> TOOLS_LOCKED_ON_IN_ULTRA = new HashSet<>(Arrays.asList(
       "calendar", "discussion_board", "course_roster",
      "messages", "bb-vtbe-tinymce-matheditor", "bb-vtbe-tinymce-spellcheck", "student_gradebook","instructor_gradebook", "bb-rubric",
      "blti", "bbgs-partner-cloud-app", "bb-attendance"));

  /**
   * Matched against the content handler handle only when the type is ContentHandler.
   */
  private static final Set<String> CONTENT_HANDLERS_LOCKED_ON_IN_ULTRA = new HashSet<>(Arrays.asList(
      "resource/x-bb-forumlink", "resource/x-bb-assignment", "resource/x-bb-externallink", "resource/x-bb-blti-link",
      "resource/x-bbgs-partner-cloud"));

  public enum SettingNavItemFamily {
    courseSetting("course_settings"),
    organizationSetting("comm_settings");

    private String _navItemFamily;

    private SettingNavItemFamily(String navItemFamily) {
      _navItemFamily = navItemFamily;
    }

    public String getNavItemFamily() {
      return _navItemFamily;
    }

    /**
     * @return the list of navigation items with a familyId that matches this NavItemFamily
     * @throws PersistenceException if a problem occurs loading the navigation items
     */
    public List<NavigationItem> getNavItems() throws PersistenceException {
      return NavigationItemDbLoader.Default.getInstance().loadByFamily(_navItemFamily);
    }
  }
  public enum SettingNavItem {
    systemTools("tool_manager"),
    systemCourseTools("admin_course_enable_tools"),
    systemOrgTools("admin_club_enable_tools");

    private String _navItemHandle;

    private SettingNavItem(String navItemHandle) {
      _navItemHandle = navItemHandle;
    }

    public String getNavItemHandle() {
      return _navItemHandle;
    }

    /**
     * @return the navigation item with a internalHandle that matches this NavItem
     * @throws PersistenceException if a problem occurs loading the navigation items
     */
    public NavigationItem getNavItem() throws PersistenceException {
      return NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(_navItemHandle);
    }
  }

  /**
   * Core application attributes only
   * 
   * @param application
   * @param type
   */
  public ToolSettings(NavigationApplication application, Type type)
  {
    _application = application;
    _contentHandler = null;
    // Must run first: it sets the type and identifier the settings below rely on.
    setupCoreApplicationAttributes(application, type);

    // Reuse the root node for all settings
    Node rootNode = NodeManagerFactory.getHierarchyManager().loadRootNode(); // System node

    if (type == Type.System)
    {
      setToolEnabledSetting(new SettingsAttribute(application.getSystemEnabledStatus(), rootNode.getNodeId()));
      setGuestAllowedSetting(new SettingsAttribute(application.getSystemGuestAccessEnabledStatus(), rootNode.getNodeId()));
      setObserverAllowedSetting(new SettingsAttribute(application.getSystemObserverAccessEnabledStatus(), rootNode.getNodeId()));
    }
    else
    {
      // Every type other than Course, including Organization, reads the org statuses here.
      setToolEnabledSetting(new SettingsAttribute((type == Type.Course ? application.getCourseEnabledStatus() : application.getOrgEnabledStatus()), rootNode.getNodeId()));

      setGuestAllowedSetting(new SettingsAttribute((type == Type.Course ? application.getCourseGuestAccessEnabledStatus() : application.getOrgGuestAccessEnabledStatus()), rootNode.getNodeId()));

      setObserverAllowedSetting(new SettingsAttribute((type == Type.Course ? application.getCourseObserverAccessEnabledStatus() : application.getOrgObserverAccessEnabledStatus()), rootNode.getNodeId()));
    }
  }

  // No post-processing
  public ToolSettings(NavigationApplication application, Type type, SettingsAttribute toolSetting, SettingsAttribute guestSetting, SettingsAttribute observerSetting)
  {
    _application = application;
    _contentHandler = null;
    //Core application attributes only.
    setupCoreApplicationAttributes(application, type);
    // Null arguments leave the field unchanged, so enabled stays null and guest and observer stay
    // inapplicable.
    setToolEnabledSetting(toolSetting);
    setGuestAllowedSetting(guestSetting);
    setObserverAllowedSetting(observerSetting);
  }

  /**
   * Core content handler attributes only
   * 
   * @param cHandler
   */
  public ToolSettings(ContentHandler cHandler, SettingsAttribute enabled)
  {
    _application = null;
    _contentHandler = cHandler;
    // Assigned directly, so a null value is kept, unlike the null-ignoring setter used by the
    // application constructors.
    _enabled = enabled;
    setupCoreContentHandlerAttributes(cHandler);
  }

  /**
   * Core content handler attributes only, with the handler's availability at root node
   * 
   * @param cHandler
   */
  public ToolSettings(ContentHandler cHandler)
  {
    _application = null;
    _contentHandler = cHandler;
    setupCoreContentHandlerAttributes(cHandler);
    // Guest and observer stay inapplicable for content handlers because the setters need an
    // application.
    _enabled = new SettingsAttribute(cHandler.getAvailability(), 
                                     NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId());
  }

  /**
   * Copy constructor
   * 
   * @param toolSettings Another toolSettings object
   */
  public ToolSettings(ToolSettings toolSettings)
  {
    // Shallow copy: the setting objects are shared, so changing one through setAvailability
    // changes the original too.
    _application = toolSettings.getApplication();
    _contentHandler = toolSettings.getContentHandler();
    _type = toolSettings.getType();
    _applicationLabel = toolSettings.getApplicationLabel();
    _applicationLabelAsMessage = toolSettings.getApplicationLabelAsMessage();
    _identifier = toolSettings.getIdentifier();
    _applicationId = toolSettings.getApplicationId();
    _isGroupTool = toolSettings.isGroupTool();
    _enabled = toolSettings.getToolEnabledSetting();
    _guestAllowed = toolSettings.getGuestAllowedSetting();
    _observerAllowed = toolSettings.getObserverAllowedSetting();
  }

  public SettingsAttribute getToolEnabledSetting()
  {
    return _enabled;
  }

  public SettingsAttribute getGuestAllowedSetting()
  {
    return _guestAllowed;
  }

  public SettingsAttribute getObserverAllowedSetting()
  {
    return _observerAllowed;
  }

  protected void setToolEnabledSetting(SettingsAttribute value)
  {
    // Null is ignored and the current value kept, so a missing setting never clears an existing
    // one.
    if (null != value)
    {
      _enabled = value;
    }
  }

  protected void setGuestAllowedSetting(SettingsAttribute guestAllowed)
  {
    // Guest access is only taken when an application exists and allows guests; otherwise the
    // inapplicable setting stays.
    if (null != _application && _application.getCanAllowGuest() && null != guestAllowed)
    {
      _guestAllowed = guestAllowed;
    }
  }

  protected void setObserverAllowedSetting(SettingsAttribute observerAllowed)
  {
    // Same rule as guest access: it needs an application that allows observers and a non-null
    // value.
    if (null != _application && _application.getCanAllowObserver() && null != observerAllowed)
    {
      _observerAllowed = observerAllowed;
    }
  }

  /**
   * @return system/org/course
   */
  public Type getType()
  {
    return _type;
  }

  /**
   * Gets the NavigationApplicationLabel
   * 
   * @return String
   */
  public String getApplicationLabel()
  {
    return _applicationLabel;
  }

  /**
   * Gets the NavigationApplicationLabel
   * 
   * @return LocalizableMessage
   */
  public LocalizableMessage getApplicationLabelAsMessage()
  {
    return _applicationLabelAsMessage;
  }

  /**
   * Get the identifier of the application or content handler
   * 
   * @return String the identifier
   */
  public String getIdentifier()
  {
    return _identifier;
  }

  public Id getApplicationId()
  {
    return _applicationId;
  }

  public boolean isGroupTool()
  {
    return _isGroupTool;
  }

  public NavigationApplication getApplication()
  {
    return _application;
  }

  public ContentHandler getContentHandler()
  {
    return _contentHandler;
  }

  public static Set<String> getToolsLockedOnInUltra() {
    // Read-only view of the shared set, so callers cannot change which tools are locked on.
    return Collections.unmodifiableSet(TOOLS_LOCKED_ON_IN_ULTRA);
  }

  public static Set<String> getContentHandlersLockedOnInUltra() {
    return Collections.unmodifiableSet(CONTENT_HANDLERS_LOCKED_ON_IN_ULTRA);
  }

  /**
   * Determines whether a tool/handler is locked on by virtue of being included within our list of those tools
   * or their associated content handlers that are locked on in Ultra.
   *
   * @return boolean true iff the tool or content handler represented by this ToolSettings instance is locked on in Ultra.
   *                 False otherwise
   */
  public boolean isToolLockedOnInUltra() {

    // The type or identifier may be unset.
    if (null == _identifier || null == _type) {
      return false;
    }
    // Content handlers and applications are checked against separate lists, so the same identifier
    // may match one but not the other.
    if (Type.ContentHandler.equals(_type)) {
      return CONTENT_HANDLERS_LOCKED_ON_IN_ULTRA.contains(_identifier);
    } else if (Type.System.equals(_type) || Type.Course.equals(_type) || Type.Organization.equals(_type)) {
      return TOOLS_LOCKED_ON_IN_ULTRA.contains(_identifier);
    }
    return false;
  }

  public enum Availability
  {
    LockedOn(new NameValue("tool_links", "tool.availability.alwayson")),
    DefaultOn(new NameValue("tool_links", "tool.availability.defaulton")),
    LockedOff(new NameValue("tool_links", "tool.availability.alwaysoff")),
    DefaultOff(new NameValue("tool_links", "tool.availability.defaultoff"));

    private final NameValue _displayAvailabilityNameKey;

    private Availability(NameValue displayAvailabilityNameKey)
    {
      _displayAvailabilityNameKey = displayAvailabilityNameKey;
    }
    
    public String getDisplayAvailability()
    {
      return BundleUtil.getMessage(_displayAvailabilityNameKey.getName(),_displayAvailabilityNameKey.getValue());
    }

    public boolean isLocked()
    {
      return equals(LockedOn) || equals(LockedOff);
    }

    public boolean isOn()
    {
      return equals(LockedOn) || equals(DefaultOn);
    }

    /**
     * Maps the two flags onto the four values; for example on and not locked gives DefaultOn.
     */
    public static Availability getAvailability(boolean isOn, boolean isLocked)
    {
      if (isOn)
        return isLocked ? LockedOn : DefaultOn;
      return isLocked ? LockedOff : DefaultOff;
    }
  }

  public enum Type
  {
    System(new NameValue("tool_links", "tool.type.system")),
    Course(new NameValue("tool_links", "tool.type.course")),
    Organization(new NameValue("tool_links", "tool.type.org")),
    ContentHandler(new NameValue("tool_links", "tool.type.content"));

    private final NameValue _displayTypeNameKey;

    private Type(NameValue displayTypeNameKey)
    {
      _displayTypeNameKey = displayTypeNameKey;
    }

    public String getDisplayType()
    {
      return BundleUtil.getMessage(_displayTypeNameKey.getName(),_displayTypeNameKey.getValue());
    }
  }
  
  public static class SettingsAttribute
  {
    /**
     * Shared default profile with neither override flag set.
     */
    private static final NodeLockOverrideProfile DEFAULT_NLO_PROFILE = new NodeLockOverrideProfile(false, false);
    
    /**
     * Built once when the class loads, so the hierarchy root node must be available by then.
     */
    public static final SettingsAttribute INAPPLICABLE_SETTING = new SettingsAttribute(Availability.LockedOff, NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId(), false);

    protected Availability _availability;
    protected Id _nodeId;
    protected Node _node;
    protected boolean _isApplicable = true;
    
    private NodeLockOverrideProfile _nodeLockOverrideProfile = DEFAULT_NLO_PROFILE;

    public SettingsAttribute(Availability availability, Id nodeId)
    {
      this(availability, nodeId, true);
    }

    private SettingsAttribute(Availability availability, Id nodeId, boolean isApplicable)
    {
      _availability = availability;
      _nodeId = nodeId;
      _isApplicable = isApplicable;
    }
    
    /**
     * The tool is available unless it is locked off.
     */
    public boolean isAvailable()
    {
      // Only LockedOff counts as unavailable; DefaultOff is still available.
      return Availability.LockedOff != _availability;
    }

    public boolean isLocked()
    {
      // Throws if no availability was set.
      return _availability.isLocked();
    }
    
    public boolean isApplicable() {
      return _isApplicable;
    }

    public Availability getAvailability()
    {
      return _availability;
    }

    public void setAvailability(Availability availability)
    {
      _availability = availability;
    }

    public Id getNodeId()
    {
      return _nodeId;
    }

    public void setNodeId(Id nodeId)
    {
      _nodeId = nodeId;
    }
    
    public Node getNode()
    {
      return _node;
    }
    
    public void setNode(Node node)
    {
      // A node can only be attached if its id equals the stored node id; null clears it. The
      // stored node id must be non-null when a node is given.
      if ( null != node && !_nodeId.equals(node.getNodeId()) )
      {
        throw new IllegalArgumentException("Id of node doesn't match existing nodeId");
      }

      _node = node;
    }

    /**
     * Utility API to get the setting's node name. Useful for UI on setting override scenarios.
     * @return String the node name.
     */
    public String getNodeName()
    {
      // Empty string when no node is attached, so UI code need not check for null.
      return (_node != null) ? _node.getName() : "";
    }
    
    /**
     * Gets the node lock override profile of this setting.
     * @return NodeLockOverrideProfile.
     */
    public NodeLockOverrideProfile getNodeLockOverrideProfile()
    {
      return _nodeLockOverrideProfile;
    }
    
    public void setNodeLockOverrideProfile(NodeLockOverrideProfile profile)
    {
      _nodeLockOverrideProfile = profile;
    }

  }
  
  /**
   * Represents the status of a node lock override with respect to a tool setting. Three cases should
   * be considered:
   *  <UL>
   *    <LI>The current node has an override.
   *    <LI>A parent node (in the chain of parent nodes) has an override.
   *    <LI>No node override is applicable.
   *  </UL>
   *  
   *  In order to make the distinction clear for the calling UI methods, a tri-state flag object is needed.
   */
  public static class NodeLockOverrideProfile
  {
    private boolean _isNodeLockOverride;
    private boolean _isNodeLockOverrideDescendant;
    private Node _nodeLockOverriddenNode; 
    
    /**
     * Constructor based upon a NodeAffiliateContext object.
     * @param context NodeAffiliateContext.
     */
    public NodeLockOverrideProfile(NodeAffiliateContext context)
    {
      // At most one of the two flags is set: the descendant check excludes nodes that are their
      // own override.
      _isNodeLockOverride = isNodeLockOverride(context);
      _isNodeLockOverrideDescendant = isNodeLockOverrideDescendant(context);
    }
    
    /**
     * Constructor based upon discrete values.
     * @param isOverride whether the setting node has a lock override.
     * @param isOverrideDescendant whether the setting node descends from a node that has a lock override.
     */
    public NodeLockOverrideProfile(boolean isOverride, boolean isOverrideDescendant)
    {
      // The two flags are mutually exclusive, matching what the context-based constructor yields.
      if(isOverride && isOverrideDescendant)
      {
        throw new IllegalArgumentException("A setting cannot be both a node lock override and a node lock override descendant.");
      }
      
      _isNodeLockOverride = isOverride;
      _isNodeLockOverrideDescendant = isOverrideDescendant;
    }
    
    /**
     * States whether the setting node has a lock override.
     * @return boolean.
     */
    public boolean isOverride()
    {
      return _isNodeLockOverride;
    }
    
    /**
     * States whether the setting node descends from a node that has a lock override.
     * @return boolean.
     */
    public boolean isOverrideDescendant()
    {
      return _isNodeLockOverrideDescendant;
    }
    
    public Node getOverriddenNode()
    {
      return _nodeLockOverriddenNode;
    }
    
    public void setOverriddenNode(Node nodeLockOverriddenNode)
    {
      _nodeLockOverriddenNode = nodeLockOverriddenNode;
    }
    
    /**
     * Utility API to get the overridden node's name. Useful for UI display on setting override scenarios.
     * @return String the node name.
     */
    public String getOverriddenNodeName()
    {
      return (_nodeLockOverriddenNode != null) ? _nodeLockOverriddenNode.getName() : "";
    }

   /**
    * States whether the setting node has a lock override or descends from a node that has an override.
    * @return boolean.
    */
    public boolean isOverrideOrDescendant()
    {
      return _isNodeLockOverride || _isNodeLockOverrideDescendant;
    }
    
    /**
     * States whether the context object represents a node that contains a lock override.
     * @param context NodeAffiliateContext.
     * @return boolean.
     */
    public static boolean isNodeLockOverride(NodeAffiliateContext context)
    {
      // True only when the node's own id equals the override id; a null context gives false.
      return (null != context) && (context.getId().equals(context.getNodeLockOverrideId()));
    }
    
    /**
     * States whether the context object represents a node that descends from a node that has an override.
     * @param context NodeAffiliateContext.
     * @return boolean.
     */
    private static boolean isNodeLockOverrideDescendant(NodeAffiliateContext context)
    {
      // A valid override id that belongs to another node means an ancestor holds the override.
      return (null != context) && Id.isValid(context.getNodeLockOverrideId()) && !isNodeLockOverride(context);
    }
  }

  // Initialize standard attributes
  private void setupCoreApplicationAttributes(NavigationApplication application, Type type)
  {
    _type = type;

    // The service level is derived from the type alone.
    Course.ServiceLevel sl = (Type.Organization == type) ? Course.ServiceLevel.COMMUNITY : Course.ServiceLevel.FULL;

    _applicationLabel = application.getLabel(sl);
    _applicationLabelAsMessage = application.getLabelAsMessage(sl);
    _applicationId = application.getId();

    _identifier = application.getApplication();

    // Determine if this is a group tool, and indicate it to the UI.
    _isGroupTool = application.isGroupTool();
  }

  @Override
  public String toString()
  {
    return "ToolSettings [_application=" + _application + ", _contentHandler=" + _contentHandler + ", _type=" + _type + ", _applicationLabel=" + _applicationLabel + ", _applicationLabelAsMessage=" + _applicationLabelAsMessage + ", _identifier=" + _identifier
        + ", _applicationId=" + _applicationId + ", _isGroupTool=" + _isGroupTool
        + "_enabled=" + _enabled + ", _guestAllowed=" + _guestAllowed + ", _observerAllowed=" + _observerAllowed + "]";
  }

  // Initialize the content handler attributes
  private void setupCoreContentHandlerAttributes(ContentHandler cHandler)
  {
    _applicationLabel = cHandler.getName();
    _applicationLabelAsMessage = cHandler.getNameAsMessage();
    
    //resolve the label formated as @X@course.service_level_label@X@
    String parameterizedServiceLevelLabel = "@X@course.service_level_label@X@";
    // Throws if the handler name is null.
    if(_applicationLabel.contains(parameterizedServiceLevelLabel)) {
      // The placeholder is replaced with the bundle's undetermined label, because content handlers
      // carry no type to pick a service level from. The message form is left as is.
      String serviceLevelLabel = BundleManagerFactory.getInstance()
          .getBundle("tool_links").getString("service.level.undetermined.label");
      
      _applicationLabel = StringUtil.replace(_applicationLabel, parameterizedServiceLevelLabel, serviceLevelLabel);
    }
    _identifier = cHandler.getHandle();
    _applicationId = cHandler.getId();
    _type = Type.ContentHandler;
  }

}
