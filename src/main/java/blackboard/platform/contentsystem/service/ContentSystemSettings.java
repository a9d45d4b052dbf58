/*
 * Maps each Content Collection setting to keys in the system registry or the Blackboard
 * configuration. Nested enums and one static-method class each read and write those keys through
 * SystemRegistryUtil, with a default for each entry. Every registry getter queries the registry on
 * each call. The RuntimeMode flags and the Course area's title bundle key are fixed when their
 * enum class initializes. Role-based lookups build a key by appending a role id (and for UserList
 * a type) to a prefix, so reads and writes must pass the same id text. Docstore points at a
 * RecycleBin, and both convert megabyte quota strings to bytes, where -1 is treated as unlimited.
 */
package blackboard.platform.contentsystem.service;

import blackboard.data.course.CourseMembership;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.role.PortalRole;
import blackboard.data.role.RoleUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.data.DefaultPermissions;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.util.StringUtil;
import blackboard.util.UnitUtil;
import blackboard.xml.XmlUtil;

import java.util.List;

public class ContentSystemSettings
{

  /**
   * Public so code outside this class can address the Course and Organization area availability
   * flags directly; the Area constants below use the same values.
   */
  public static final String COURSE_AREA_SETTING = "bbcms_courses_content_area_enabled";
  public static final String ORGANIZATION_AREA_SETTING = "bbcms_orgs_content_area_enabled";

  /**
   * Name of the Blackboard configuration property whose value is compared with each RuntimeMode's
   * mode string.
   */
  static final String RUNMODE_PARAM = "blackboard.service.contentsystem.param.runmode";
  static final String XYTHOS_SERVER_RUNMODE = "server";
  static final String XYTHOS_APPLICATION_RUNMODE = "application";

  /**
   * Enumeration to hold settings and functionality utilized for determining the runtime mode of the xythos service (server vs. application)
   *
   */
  public enum RuntimeMode
  {
    Server(XYTHOS_SERVER_RUNMODE),
    Application(XYTHOS_APPLICATION_RUNMODE),
    /**
     * Test carries an empty mode string, so configuration selects it only if the property compares
     * equal to "" under StringUtil.isEqual; overrideCurrentMode can select it directly.
     */
    Test("");

    /**
     * Per-constant flag shared across the JVM; it starts from configuration and is rewritten by
     * overrideCurrentMode.
     */
    boolean _isCurrentMode = false;
    String _mode = "";

    RuntimeMode(String runmode)
    {
      _mode = runmode;
      // Runs once per constant when the enum class initializes, so the configuration service must
      // already be usable then, and later changes to the property are not seen.
      _isCurrentMode = StringUtil.isEqual(_mode, ConfigurationServiceFactory.getInstance().getBbProperty(RUNMODE_PARAM));
    }

    public boolean isCurrentMode()
    {
      return _isCurrentMode;
    }

    public String getMode()
    {
      return _mode;
    }

    /**
     * Scans constants in declaration order (Server, Application, Test) and returns the first
     * flagged one. For example, a property of "server" yields Server, while an unknown value
     * leaves no flag set and falls through to Application.
     */
    public static RuntimeMode getCurrentMode()
    {
      for(RuntimeMode m : RuntimeMode.values())
      {
        if(m.isCurrentMode())
        {
          return m;
        }
      }
      return Application;
    }

    /**
     * Sets the current mode to something other than the configured one.
     */
    public static void overrideCurrentMode(RuntimeMode mode)
    {
      // Clears every flag before setting the chosen one, so exactly one constant is current
      // afterwards and getCurrentMode returns it regardless of configuration.
      for(RuntimeMode m : RuntimeMode.values())
      {
        m._isCurrentMode = false;
      }
      mode._isCurrentMode = true;
    }

  }

  /**
   * Defines the 'tab areas' in the Content Collection.
   * Status to each is stored in the system registry.
   *
   */
  public enum Area
  {
    /**
     * The Course title bundle key depends on the ENTERPRISE_CONTENT_SYSTEM license at enum
     * initialization and is not re-evaluated later. The area itself is gated by BASIC_LEARNING.
     */
    Course(COURSE_AREA_SETTING, "bbcms_areaname_coursecontent",
        LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.ENTERPRISE_CONTENT_SYSTEM) ? "csterms.area.coursecontent.title" : "csterms.area.files.title",
        "bbcms_shortcut_name_coursecontent", "bbcms_shortcut_avail_coursecontent",
        "bbcms_contentmenu_coursecontent_avail", "bbcms_contentmenu_bgcolor_coursecontent",
        "bbcms_contentmenu_textcolor_coursecontent", "bbcms_courses_content_area_add_content",
        LicenseComponent.BASIC_LEARNING),

    /**
     * Uses the short constructor, so every display key is empty and _default is false. EReserve is
     * available only if its registry flag is explicitly true and the license is available.
     */
    EReserve("bbcms_ereserves_folders_enabled", LicenseComponent.ENTERPRISE_CONTENT_SYSTEM),

    Institution("bbcms_inst_content_area_enabled", "bbcms_areaname_institutioncontent",
        "csterms.area.institutioncontent.title", "bbcms_shortcut_name_institutioncontent",
        "bbcms_shortcut_avail_institutioncontent", "bbcms_contentmenu_insitutioncontent_avail",
        "bbcms_contentmenu_bgcolor_institutioncontent", "bbcms_contentmenu_textcolor_institutioncontent",
        "bbcms_inst_content_area_add_content",
        LicenseComponent.ENTERPRISE_CONTENT_SYSTEM),

    /**
     * An empty availability key makes isAvailable skip the registry, so this area (like Other,
     * Portfolio, Tool and Workflow) depends on its license alone.
     */
    LearningObjectCatalog("", "bbcms_areaname_locatalog", "csterms.area.locatalog.title",
        "bbcms_shortcut_name_locatalog", "bbcms_shortcut_avail_locatalog",
        "bbcms_contentmenu_locatalog_avail", "bbcms_contentmenu_bgcolor_locatalog",
        "bbcms_contentmenu_textcolor_locatalog", "", LicenseComponent.ENTERPRISE_CONTENT_SYSTEM),

    /**
     * Library passes empty background and text colour keys, so its colour accessors work with an
     * empty key name.
     */
    Library("bbcms_library_content_area_enabled", "bbcms_areaname_librarycontent",
        "csterms.area.librarycontent.title", "bbcms_shortcut_name_librarycontent",
        "bbcms_shortcut_avail_librarycontent", "bbcms_contentmenu_librarycontent_avail", "", "",
        "bbcms_library_content_area_add_content", LicenseComponent.ENTERPRISE_CONTENT_SYSTEM ),

    Organization(ORGANIZATION_AREA_SETTING, "bbcms_areaname_orgcontent", "csterms.area.orgcontent.title",
        "bbcms_shortcut_name_orgcontent", "bbcms_shortcut_avail_orgcontent",
        "bbcms_contentmenu_orgcontent_avail", "bbcms_contentmenu_bgcolor_orgcontent",
        "bbcms_contentmenu_textcolor_orgcontent", "bbcms_orgs_content_area_add_content",
        LicenseComponent.ENTERPRISE_COMMUNITY),

    Other("", "bbcms_areaname_othercontent", "csterms.area.othercontent.title",
        "bbcms_shortcut_name_othercontent", "bbcms_shortcut_avail_othercontent",
        "bbcms_contentmenu_othercontent_avail", "bbcms_contentmenu_bgcolor_othercontent",
        "bbcms_contentmenu_textcolor_othercontent", "", LicenseComponent.ENTERPRISE_CONTENT_SYSTEM),

    Portfolio("", "bbcms_areaname_portfolios", "csterms.area.portfolios.title",
        "bbcms_shortcut_name_portfolios", "bbcms_shortcut_avail_portfolios",
        "bbcms_contentmenu_portfolio_avail", "bbcms_contentmenu_bgcolor_portfolio",
        "bbcms_contentmenu_textcolor_portfolio", "", LicenseComponent.ENTERPRISE_CONTENT_SYSTEM),

    User("bbcms_users_content_area_enabled", "bbcms_areaname_mycontent", "csterms.area.mycontent.title",
        "bbcms_shortcut_name_mycontent", "bbcms_shortcut_avail_mycontent",
        "bbcms_contentmenu_mycontent_avail", "bbcms_contentmenu_bgcolor_mycontent",
        "bbcms_contentmenu_textcolor_mycontent", "bbcms_users_content_area_add_content",
        LicenseComponent.ENTERPRISE_CONTENT_SYSTEM),

    Tool("", "bbcms_areaname_tools", "tools.name",
        "bbcms_shortcut_name_tools", "bbcms_shortcut_avail_tools",
        "bbcms_contentmenu_tools_avail", "bbcms_contentmenu_bgcolor_tools",
        "bbcms_contentmenu_textcolor_tools", "",LicenseComponent.ENTERPRISE_CONTENT_SYSTEM),

    /**
     * Workflow sets only its name and title bundle keys; every shortcut, menu and add-content key
     * is empty.
     */
    Workflow("", "bbcms_areaname_workflows", "workflows.name", "", "", "", "", "", "", LicenseComponent.ENTERPRISE_CONTENT_SYSTEM);

    String _availableSetting;
    String _name, _nameBundleKey;
    String _shortcutName, _shortcutAvailable;
    String _folderListViewHeader, _backgroundColor, _textColor;
    String _addContent;
    /**
     * Defaults to true for areas built with the full constructor. The two-argument constructor
     * resets it to false after delegating.
     */
    boolean _default = true;
    LicenseComponent _license;

    Area(String availableSetting, LicenseComponent license)
    {
      this(availableSetting, "", "", "", "", "", "", "", "", license);
      // Must follow the delegating this(...) call, which Java requires first, so it overrides the
      // initializer's true.
      _default = false;
    }

    Area(String availableSetting, String name, String nameBundleKey,
        String shortcutNameSetting, String shortcutAvailableSetting,
        String folderListViewHeader, String folderListBackgroundColor, String folderListTextColor,
        String contentAddAvailable, LicenseComponent license)
    {
      _availableSetting = availableSetting;
      _name = name;
      _nameBundleKey = nameBundleKey;
      _shortcutName = shortcutNameSetting;
      _shortcutAvailable = shortcutAvailableSetting;
      _folderListViewHeader = folderListViewHeader;
      _backgroundColor = folderListBackgroundColor;
      _textColor = folderListTextColor;
      _addContent = contentAddAvailable;
      _license = license;
    }

    public boolean getAllowAddContent()
    {
      // An area with no stored entry allows adding content.
      return SystemRegistryUtil.getBoolean(_addContent, true);
    }

    public void setAllowAddContent(boolean val)
    {
      SystemRegistryUtil.setBoolean(_addContent, val);
    }

    public boolean getShouldRenderFullPath()
    {
      // The full-path flag is stored under the key held in _folderListViewHeader. It defaults to
      // true.
      return SystemRegistryUtil.getBoolean(_folderListViewHeader, true);
    }

    public void setShouldRenderFullPath(boolean val)
    {
      SystemRegistryUtil.setBoolean(_folderListViewHeader, val);
    }

    public String getShortcutName()
    {
      // Without a stored shortcut name, this falls back to the localized area title from the
      // cs_common bundle, the same fallback getName uses. Until either is customized, both return
      // the same text.
      return SystemRegistryUtil.getString(_shortcutName,
            LocalizationUtil.getBundleString("cs_common",  _nameBundleKey));
    }

    public void setShortcutName(String name)
    {
      SystemRegistryUtil.setString(_shortcutName, name);
    }

    public boolean getIsShortcutAvailable()
    {
      return SystemRegistryUtil.getBoolean(_shortcutAvailable, true);
    }

    public void setIsShortcutAvailable(boolean value)
    {
      SystemRegistryUtil.setBoolean(_shortcutAvailable, value);
    }

    public String getBackgroundColor()
    {
      // Defaults are white background and black text as hex colour strings.
      return SystemRegistryUtil.getString(_backgroundColor, "#FFFFFF");
    }

    public void setBackgroundColor(String color)
    {
      SystemRegistryUtil.setString(_backgroundColor, color);
    }

    public String getTextColor()
    {
      return SystemRegistryUtil.getString(_textColor, "#000000");
    }

    public void setTextColor(String color)
    {
      SystemRegistryUtil.setString(_textColor, color);
    }

    public boolean isAvailable()
    {
      // Starts as available, so an area with no availability key is not blocked by the registry.
      boolean chk = true;
      if(StringUtil.notEmpty(_availableSetting))
      {
        // A missing entry yields _default: true for full-constructor areas, false for EReserve.
        chk = SystemRegistryUtil.getBoolean(_availableSetting, _default);
      }
      if(_license== null)
      {
        return chk;
      }
      // Both must hold. For example, Organization with its registry flag true but
      // ENTERPRISE_COMMUNITY unavailable reports false.
      return (chk && _license.isAvailable());
    }

    public void setIsAvailable(boolean availFlag)
    {
      // Writes only the registry flag. The license check in isAvailable still applies on read, so
      // storing true cannot enable an unlicensed area.
      SystemRegistryUtil.setBoolean(_availableSetting, availFlag);
    }

    public String getName()
    {
      return SystemRegistryUtil.getString(_name,
            LocalizationUtil.getBundleString("cs_common",  _nameBundleKey));
    }

    /**
     * Stores a custom display name. Once stored, it replaces the localized bundle fallback in
     * getName.
     */
    public void setName(String name)
    {
      SystemRegistryUtil.setString(_name, name);
    }
  }

  /**
   * Features of the Content Collection Tool.
   * Settings are stored in the system registry.
   *
   */
  public enum Feature
  {
    /**
     * Artifacts, Statistics and VTBELinking default to off when unset; every other feature
     * defaults to on.
     */
    Artifacts("bbcms_content_artifact_enabled", false),
    ArtifactDiscover("bbcms_content_artifact_discover_locatalog_enabled", true),
    Bandwidth("bbcms_bandwidth_enabled", true),
    Comments("bbcms_enable_content_comments", true),
    FolderPasses("bbcms_enable_content_folder_passes", true),
    Locks("bbcms_enable_content_locks", true),
    Passes("bbcms_enable_content_passes", true),
    Statistics("bbcms_statistics_enabled", false),
    Tracking("bbcms_enable_content_tracking", true),
    Versions("bbcms_enable_content_versions", true),
    VTBELinking("bbcms_wysiwyg_link_enabled", false),
    WebDAV("bbcms_webdav_enabled", true),
    /**
     * This key differs from Tool.Workflow's "_sharing" key and from Area.Workflow, so the three
     * are toggled independently.
     */
    Workflow("bbcms_enable_tools_workflow", true);

    String _setting;
    boolean _default;

    Feature(String setting, boolean defaultValue)
    {
      _setting = setting;
      _default = defaultValue;
    }

    public boolean isAvailable()
    {
      // Returns the constant's own default when the registry has no entry.
      return SystemRegistryUtil.getBoolean(_setting, _default);
    }

    public void setIsAvailable(boolean availFlag)
    {
      SystemRegistryUtil.setBoolean(_setting, availFlag);
    }
  }

  /**
   * Actions that can be available to be displayed at various stages of the Content Collection.
   * Availability is stored in the system registry.
   *
   */
  public enum WebAction
  {
    Bookmark("bbcms_contentlist_bookmarks_avail"),
    CreateItem("bbcms_contentlist_additem_avail"),
    Copy("bbcms_contentlist_copy_avail"),
    Download("bbcms_contentlist_downloaditems_avail"),
    /**
     * Email is the only action built with the two-argument constructor, and the only one hidden by
     * default.
     */
    Email("bbcms_contentlist_emailitems_avail", false),
    EReserve("bbcms_contentlist_addlinkereserve_avail"),
    Folder("bbcms_contentlist_addfolder_avail"),
    Link("bbcms_contentlist_addlink_avail"),
    Move("bbcms_contentlist_move_avail"),
    Remove("bbcms_contentlist_remove_avail"),
    WebDAV("bbcms_contentlist_webdav_avail"),
    Workflow("bbcms_contentlist_workflows_avail");

    String _setting;
    boolean _default;

    WebAction(String setting)
    {
      _setting = setting;
      _default = true;
    }

    WebAction(String setting, boolean defaultAvail)
    {
      _setting = setting;
      _default = defaultAvail;
    }

    public boolean isAvailable()
    {
      return SystemRegistryUtil.getBoolean(_setting, _default);
    }

    public void setIsAvailable(String availFlag)
    {
      // Accepts text, such as values read from XML or forms, parses it with XmlUtil.parseBoolean
      // and stores the resulting boolean.
      setIsAvailable(XmlUtil.parseBoolean(availFlag));
    }

    public void setIsAvailable(boolean availFlag)
    {
      SystemRegistryUtil.setBoolean(_setting, availFlag);
    }
  }

  /**
   * Optional columns that can be displayed in this Content Collection folder listing.
   * Availability is stored in the system registry.
   *
   */
  public enum WebColumn
  {
    Comments("bbcms_contentlist_col_comments_avail"),
    LastModified("bbcms_contentlist_size_lastmodified_avail"),
    Passes("bbcms_contentlist_col_passes_avail"),
    Permissions("bbcms_contentlist_col_perms_avail"),
    Quota("bbcms_contentlist_quotainfo_avail"),
    Size("bbcms_contentlist_col_size_avail"),
    Versions("bbcms_contentlist_col_versions_avail");

    String _setting;

    WebColumn(String setting)
    {
      _setting = setting;
    }

    public boolean isAvailable()
    {
      // Every column shows by default when no registry entry exists.
      return SystemRegistryUtil.getBoolean(_setting, true);
    }

    public void setIsAvailable(String availFlag)
    {
      setIsAvailable(XmlUtil.parseBoolean(availFlag));
    }

    public void setIsAvailable(boolean availFlag)
    {
      SystemRegistryUtil.setBoolean(_setting, availFlag);
    }
  }

  /**
   * Tools that can be enabled to work within the Content Collection
   * Availability is stored in the system registry
   *
   */
  public enum Tool
  {
    Bookmarks("bbcms_enable_tools_bookmark", true),
    GoTo("bbcms_enable_tools_gotolocation", true),
    Help("bbcms_enable_tools_help", true),
    /**
     * This key is the same one RoleAuthorizedTool.LearningObjectCatalog uses. Likewise Portfolio
     * and VirtualHardDrive share keys with RoleAuthorizedTool, and Portfolio also shares one with
     * Portfolio.General, so setting either constant changes the other. Their defaults agree
     * (false).
     */
    LearningObjectCatalog("bbcms_tool_avail_int_locatalog", false),
    Metadata("bbcms_enable_author_metadata", false),
    PersonalSettings("bbcms_enable_tools_personalsettings", true),
    Portfolio("bbcms_enable_tools_portfolio", false),
    Search("bbcms_enable_tools_search", true),
    Workflow("bbcms_enable_tools_workflow_sharing", false),
    VirtualHardDrive("bbcms_enable_tools_virtualdrive", false);

    String _setting;
    boolean _default;

    Tool(String setting, boolean defaultValue)
    {
      _setting = setting;
      _default = defaultValue;
    }

    public boolean isAvailable()
    {
      return SystemRegistryUtil.getBoolean(_setting, _default);
    }

    public void setIsAvailable(boolean availFlag)
    {
      SystemRegistryUtil.setBoolean(_setting, availFlag);
    }
  }
  
  /**
   * Route security settings used to determine if user has access to the feature,
   * based on their global system role.
   */
  public enum RoleAuthorizedTool
  {
    LearningObjectCatalog("bbcms_tool_avail_int_locatalog", "bbcms_tool_avail_int_locatalog_useroles", "bbcms_user_role_locatavail_"),
    LearningObjectCatalogManagement("bbcms_tool_avail_manage_locatalog", "bbcms_tool_avail_locatalog_userroles", "bbcms_user_role_haslomanagement_"),
    LearningObjectCatalogOptions("bbcms_tool_avail_submit_locatalog", "bbcms_tool_avail_submit_locatalog_useroles", "bbcms_user_role_locatsubmit_"),
    Portfolio("bbcms_enable_tools_portfolio", "bbcms_tool_avail_portfolio_userroles", "bbcms_default_user_role_hasportfolio_"),
    VirtualHardDrive("bbcms_enable_tools_virtualdrive", "bbcms_tool_avail_vhd_userroles", "bbcms_default_user_role_hasdirectory_");
    
    /**
     * Holds three keys: the master on/off flag, the flag saying whether access is restricted by
     * role, and the prefix for per-role grants.
     */
    String _setting;
    String _authorizedByRole;
    String _authorizationRolePrefix;
    
    RoleAuthorizedTool(String setting, String authorizedByRole, String authorizationRolePrefix)
    {
      _setting = setting;
      _authorizedByRole = authorizedByRole;
      _authorizationRolePrefix = authorizationRolePrefix;
    }

    public boolean isAvailable()
    {
      // Off unless explicitly enabled.
      return SystemRegistryUtil.getBoolean(_setting, false);
    }

    public void setIsAvailable(boolean availFlag)
    {
      SystemRegistryUtil.setBoolean(_setting, availFlag);
    }
    
    public boolean getAuthorizationByRole()
    {
      // Role restriction is off unless explicitly enabled.
      return SystemRegistryUtil.getBoolean(_authorizedByRole, false);
    }
    
    public void setAuthorizationByRole(boolean auth)
    {
      SystemRegistryUtil.setBoolean(_authorizedByRole, auth);
    }
    
    public boolean getIsAuthorizedByRole(String roleId)
    {
      // The key is the prefix plus the raw role id; for example, role id "R1" on
      // LearningObjectCatalog reads "bbcms_user_role_locatavail_R1". Unset roles are not
      // authorized.
      return SystemRegistryUtil.getBoolean(_authorizationRolePrefix + roleId, false);
    }
    
    public void setIsAuthorizedByRole(String roleId, boolean value)
    {
      SystemRegistryUtil.setBoolean(_authorizationRolePrefix + roleId, value);
    }
    
    /**
     * Stops at the first granted role. An empty list returns false. It does not consult
     * isAvailable or getAuthorizationByRole, so callers must combine those checks themselves.
     */
    public boolean getIsAuthorizedByAnyRole(List<PortalRole> roleList)
    {
      for(PortalRole role : roleList)
      {
        if(getIsAuthorizedByRole(role.getRoleID()))
        {
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * Same three-key scheme as RoleAuthorizedTool, but every key also takes a caller-supplied type
   * suffix, so each list type has its own settings.
   */
  public static class UserList
  {
    static String AVAILABLE = "bbcms_enable_userlists";
    static String AUTHORIZED_BY_ROLE = "bbcms_user_list_userroles";
    static String AUTHORIZED_PREFIX = "bbcms_default_user_role_hasuserlist_";
    
    public static boolean isAvailable(String type)
    {
      // The key is the base name with the type appended, for example type "X" reads
      // "bbcms_enable_userlistsX". Unlike RoleAuthorizedTool, it defaults to available.
      return SystemRegistryUtil.getBoolean(AVAILABLE + type, true);
    }
    
    public static void setIsAvailable(String type, boolean availFlag)
    {
      SystemRegistryUtil.setBoolean(AVAILABLE + type, availFlag);
    }
    
    public static boolean getAuthorizationByRole(String type)
    {
      // Defaults to true, so role restriction applies unless turned off for that type.
      return SystemRegistryUtil.getBoolean(AUTHORIZED_BY_ROLE + type, true);
    }
    
    public static void setAuthorizationByRole(String type, boolean auth)
    {
      SystemRegistryUtil.setBoolean(AUTHORIZED_BY_ROLE + type, auth);
    }
    
    public static boolean getIsAuthorizedByRole(String type, String roleId)
    {
      // Role id comes before type. For example, role "R1" with type "X" reads
      // "bbcms_default_user_role_hasuserlist_R1X". Unset grants are false.
      return SystemRegistryUtil.getBoolean(AUTHORIZED_PREFIX + roleId + type, false);
    }
    
    public static void setIsAuthorizedByRole(String type, String roleId, boolean value)
    {
      SystemRegistryUtil.setBoolean(AUTHORIZED_PREFIX + roleId + type, value);
    }
    
    /**
     * Returns true on the first granted role and false for an empty list; list availability is not
     * checked here.
     */
    public static boolean getIsAuthorizedByAnyRole(String type, List<PortalRole> roleList)
    {
      for(PortalRole role : roleList)
      {
        if(getIsAuthorizedByRole(type, role.getRoleID()))
        {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Each constant's prefix keeps course and organization default file permissions in separate
   * registry entries for the same role.
   */
  public enum RolePermissions
  {
    Course("bbcms_default_perms_course_"),
    Organization("bbcms_default_perms_org_");

    String _keyPrefix;

    RolePermissions(String keyPrefix)
    {
      _keyPrefix = keyPrefix;
    }

    public DefaultPermissions getDefaultPermissions(CourseMembership.Role role)
    {
      // For example, Course with the instructor role reads "bbcms_default_perms_course_" plus its
      // field name. A stored value always wins over the computed default below.
      String strKey = _keyPrefix+role.toFieldName();
      //builtin roles will have full permissions by default
      //removable roles will have read access to file area by default
      //non removable roles (e.g., grader) will not have access to file area by default
      String strDefaultValue = "";
      if(isBuiltinFullFilePermissionsRole(role))
        strDefaultValue = "rwdm";
      else if(RoleUtil.isRemovable(role))
        strDefaultValue = "r";

      String strValue = SystemRegistryUtil.getString(strKey, strDefaultValue);
      // The chosen text, stored or default, is turned into a DefaultPermissions for this role.
      return DefaultPermissions.fromExternalString(role, strValue);
    }

    public void setDefaultPermissions(DefaultPermissions dPerm)
    {
      // Keyed by the permission object's own role, so a later getDefaultPermissions for that role
      // reads it back. The stored value is dPerm.toString().
      String strKey = _keyPrefix+dPerm.getRole().toFieldName();
      String strValue = dPerm.toString();
      SystemRegistryUtil.setString(strKey, strValue);
    }

    public boolean getHasFullFilePermissions(CourseRole role)
    {
      // Converts the security-layer role to a membership role through its identifier so the same
      // registry key is used as in getDefaultPermissions.
      CourseMembership.Role cmRole = CourseMembership.Role.fromIdentifier(role.getIdentifier());
      DefaultPermissions perms = getDefaultPermissions(cmRole);
      // Only all four of read, write, delete and manage count as full. A built-in role still on
      // its "rwdm" default qualifies.
      if(perms.getDelete() && perms.getManage() && perms.getRead() && perms.getWrite())
        return true;

      return false;
    }

    public void setFullFilePermissions(CourseRole role, boolean hasFullFilePermissions)
    {
      CourseMembership.Role cmRole = CourseMembership.Role.fromIdentifier(role.getIdentifier());
      // Sets all four flags to the same value. Passing false stores an explicit empty permission
      // set that overrides the role's default, so an instructor would lose "rwdm".
      DefaultPermissions dPerms = new DefaultPermissions(cmRole, hasFullFilePermissions, hasFullFilePermissions, hasFullFilePermissions, hasFullFilePermissions);
      setDefaultPermissions(dPerms);
    }

    /**
     * Removes any entry of the given role in default file permissions
     */
    public static void deleteFullFilePermissions(CourseRole role)
    {
      // Static, so it works across both constants, deleting the Course and the Organization keys
      // so later reads fall back to the built-in defaults.
      CourseMembership.Role cmRole = CourseMembership.Role.fromIdentifier(role.getIdentifier());
      try
      {
        SystemRegistryEntryDbPersister registryPersister = SystemRegistryEntryDbPersister.Default.getInstance();
        registryPersister.deleteByKey(Course._keyPrefix+cmRole.toFieldName());
        // If the first delete throws, this second delete is skipped.
        registryPersister.deleteByKey(Organization._keyPrefix+cmRole.toFieldName());
      }
      catch (PersistenceException pex)
      {
        // A persistence failure is logged and swallowed, so callers are not told whether the
        // entries were removed.
        LogServiceFactory.getInstance().logError("Failed to delete full-file-permissions flags from system registry for role "+role.getCourseName()+","+role.getOrgName(), pex);
      }
    }
    
    /**
     * Instructors, TA's and Course Builders have full file permissions by default
     */
    private boolean isBuiltinFullFilePermissionsRole(CourseMembership.Role role)
    {
      // compareTo == 0 is used as an equality test against the three built-in roles.
      return (role.compareTo(CourseMembership.Role.INSTRUCTOR) == 0 || //Instructor
                   role.compareTo(CourseMembership.Role.COURSE_BUILDER) == 0 || //Course Builder
                   role.compareTo(CourseMembership.Role.TEACHING_ASSISTANT) == 0); //TA
    }
  }

  /**
   * Each flag defaults to off. General shares its key with Tool.Portfolio and
   * RoleAuthorizedTool.Portfolio.
   */
  public enum Portfolio
  {
    Create("bbcms_enable_tools_portfolio_create"),
    General("bbcms_enable_tools_portfolio"),
    LegacyCreate("bbcms_enable_tools_legacy_portfolio_create"),
    LegacyWizard("bbcms_enable_tools_legacy_portfolio_wizard");

    String _setting;

    Portfolio(String setting)
    {
      _setting = setting;
    }

    public boolean isAvailable()
    {
      return SystemRegistryUtil.getBoolean(_setting, false);
    }

    public void setIsAvailable(boolean availFlag)
    {
      SystemRegistryUtil.setBoolean(_setting, availFlag);
    }
  }

  public enum Docstore
  {
    Course(RecycleBin.Course, "bbcms_default_course_quota", ""),
    Institution(RecycleBin.Institution, "bbcms_default_institution_quota", ""),
    /**
     * Internal maps to RecycleBin.Invalid, whose keys are all null.
     */
    Internal(RecycleBin.Invalid, "-1", ""),
    Library(RecycleBin.Library, "bbcms_default_library_quota", ""),
    /**
     * Organization is the only docstore with a per-role quota prefix.
     */
    Organization(RecycleBin.Organization, "bbcms_default_org_quota", "bbcms_default_user_role_quota_"),
    User(RecycleBin.User, "bbcms_default_user_quota", "");

    RecycleBin _bin;
    String _defaultQuota;
    String _roleKeyPrefix;

    Docstore(RecycleBin bin, String defaultQuota, String roleKeyPrefix)
    {
      _bin = bin;
      _defaultQuota = defaultQuota;
      _roleKeyPrefix = roleKeyPrefix;
    }

    public RecycleBin getRecycleBin()
    {
      return _bin;
    }

    public String getDefaultQuota()
    {
      // Unset quotas read as "-1", the unlimited value.
      return SystemRegistryUtil.getString(_defaultQuota, "-1");
    }

    public long getDefaultQuotaBytes()
    {
      // Converts the megabyte string to bytes. The -1 checks in getMaximumDefaultQuotaBytesByRole
      // rely on this conversion returning -1 for an unlimited quota.
      return UnitUtil.toBytesFromMBStr(getDefaultQuota());
    }
    
    public void setDefaultQuota(String value)
    {
      SystemRegistryUtil.setString(_defaultQuota, value);
    }
    
    public String getDefaultQuotaByRole(String roleId)
    {
      // Two-level fallback: the role's own entry if present, otherwise the docstore default, which
      // itself falls back to "-1".
      return SystemRegistryUtil.getString(_roleKeyPrefix + roleId, getDefaultQuota());
    }

    public long getDefaultQuotaBytesByRole(String roleId)
    {
      return UnitUtil.toBytesFromMBStr(getDefaultQuotaByRole(roleId));
    }

    /**
     * Grants the most generous quota among the user's roles. For example, roles at 100 and 500 MB
     * yield the byte count for 500 MB, and an empty list yields 0.
     */
    public long getMaximumDefaultQuotaBytesByRole(List<PortalRole> listPortalRoles)
    {
      // when quota is unlimited "-1" is returned
      long lMaxQuota = 0;
      for(PortalRole pRole : listPortalRoles)
      {
        long lTemp = UnitUtil.toBytesFromMBStr(getDefaultQuotaByRole(pRole.getRoleID()));
        // Unlimited must stay sticky. Without the lMaxQuota check, Math.max on a later finite
        // quota would replace -1 with that quota; for example, 100 MB, then unlimited, then 50 MB
        // still ends at -1.
        if(lTemp == -1 || lMaxQuota == -1)
        {
          lMaxQuota = -1;
        }else
        {
          lMaxQuota = Math.max(lMaxQuota, lTemp);
        }
      }
      return lMaxQuota;
    }

    public void setDefaultQuotaByRole(String roleId, String value)
    {
      SystemRegistryUtil.setString(_roleKeyPrefix + roleId, value);
    }

    public static String getRecycleBinName()
    {
      // The key and the default are both the literal "Recycle Bin", so an unset registry returns
      // that text.
      return SystemRegistryUtil.getString("Recycle Bin", "Recycle Bin");
    }

    public static void setRecycleBinName(String path)
    {
      SystemRegistryUtil.setString("Recycle Bin", path);
    }

    public static boolean isMultipleDocstoreEnabled()
    {
      // Reads the Blackboard configuration rather than the registry. Only a case-insensitive
      // "true" enables multiple docstores, and an absent property counts as "false".
      return StringUtil.isEqualIgnoreCase("true", ConfigurationServiceFactory.getInstance()
                                                          .getBbProperty("bbconfig.cs.multi.docstore", "false"));
    }
  }
  
  public enum RecycleBin
  {
    /**
     * Institution and Library have no conversion key, so only Course, Organization and User track
     * conversion.
     */
    Course("bbcms_courses_recycle_bin_enabled", "bbcms_default_courses_recycle_bin_quota", "individual_course_recycle_bin_converted", "bbcms_courses_recycle_pending_op"),
    Institution("bbcms_inst_recycle_bin_enabled", "bbcms_default_inst_recycle_bin_quota", "", "bbcms_inst_recycle_pending_op"),
    Library("bbcms_library_recycle_bin_enabled", "bbcms_default_library_recycle_bin_quota", "", "bbcms_library_recycle_pending_op"),
    Organization("bbcms_orgs_recycle_bin_enabled", "bbcms_default_orgs_recycle_bin_quota", "individual_org_recycle_bin_converted", "bbcms_orgs_recycle_pending_op"),
    User("bbcms_users_recycle_bin_enabled", "bbcms_default_users_recycle_bin_quota", "individual_user_recycle_bin_converted", "bbcms_users_recycle_pending_op"),
    /**
     * Invalid has null keys. It is the bin for Docstore.Internal.
     */
    Invalid(null, null, null, null);

    String _available;
    String _defaultQuota;
    String _converted;
    String _pendingOperation;

    RecycleBin(String available, String defaultQuota, String converted, String pendingOp)
    {
      _available = available;
      _defaultQuota = defaultQuota;
      _converted = converted;
      _pendingOperation = pendingOp;
    }
    
    public boolean isAvailable()
    {
      // A recycle bin is disabled unless explicitly enabled.
      return SystemRegistryUtil.getBoolean(_available, false);
    }

    public void setIsAvailable(boolean value)
    {
      SystemRegistryUtil.setBoolean(_available, value);
    }

    public String getDefaultQuota()
    {
      // As with Docstore, an unset recycle bin quota reads as "-1", unlimited.
      return SystemRegistryUtil.getString(_defaultQuota, "-1");
    }
    
    public void setDefaultQuota(String value)
    {
      SystemRegistryUtil.setString(_defaultQuota, value);
    }

    public long getDefaultQuotaBytes()
    {
      return UnitUtil.toBytesFromMBStr(getDefaultQuota());
    }

    public boolean getIsConverted()
    {
      // Conversion status defaults to false until setIsConverted stores true.
      return SystemRegistryUtil.getBoolean(_converted, false);
    }

    public void setIsConverted(boolean value)
    {
      SystemRegistryUtil.setBoolean(_converted, value);
    }
    
    public boolean getHasPendingOperation()
    {
      // No pending operation is assumed until one is recorded through setHasPendingOperation.
      return SystemRegistryUtil.getBoolean(_pendingOperation, false);
    }
    
    public void setHasPendingOperation(boolean value)
    {
      SystemRegistryUtil.setBoolean(_pendingOperation, value);
    }
  }  
}
