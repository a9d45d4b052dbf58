package blackboard.platform.plugin;

/**
 * The manifest's xml tag, attribute, and value names.
 */
public interface PackageXmlDef
{
  /**
   * All fields are implicitly public static final as interface members, so every name here is a
   * compile-time constant inlined into callers; changing a value requires recompiling every class
   * that reads it, not just this one.
   */
  static final String STR_XML_MANIFEST = "manifest"; //$NON-NLS-1$

  static final String STR_XML_PLUGIN = "plugin"; //$NON-NLS-1$

  static final String STR_XML_VENDOR = "vendor"; //$NON-NLS-1$

  static final String STR_XML_WEBSERVICE = "webservice"; //$NON-NLS-1$
  

// Toplevel attributes
  
  static final String STR_XML_PROVIDED_PACKAGES = "provided-packages"; //$NON-NLS-1$
  
  /**
   * The singular names the repeated child element inside the plural container element defined
   * above it.
   */
  static final String STR_XML_PROVIDED_PACKAGE = "provided-package"; //$NON-NLS-1$

  static final String STR_XML_REQUIRES_BEAN_INTROSPECTION = "requires-bean-introspection"; //$NON-NLS-1$

  
  // <plugin> tag
  static final String STR_XML_ID = "id"; //$NON-NLS-1$

  static final String STR_XML_NAME = "name"; //$NON-NLS-1$
  
  static final String STR_XML_FILENAME = "filename"; //$NON-NLS-1$

  static final String STR_XML_GROUP = "group"; //$NON-NLS-1$

  static final String STR_XML_HANDLE = "handle"; //$NON-NLS-1$

  static final String STR_XML_URL = "url"; //$NON-NLS-1$

  static final String STR_XML_DESCRIPTION = "description"; //$NON-NLS-1$

  static final String STR_XML_DEFAULT_LOCALE = "default-locale"; //$NON-NLS-1$
  
  static final String STR_XML_VERSION = "version"; //$NON-NLS-1$

  // plugin -> requires
  static final String STR_XML_REQUIRES = "requires"; //$NON-NLS-1$
  /**
   * A single required platform version; the plural form below groups min and max bounds instead.
   */
  static final String STR_XML_BBVERSION = "bbversion"; //$NON-NLS-1$
  
  static final String STR_XML_BBVERSIONS = "bbversions"; //$NON-NLS-1$
  /**
   * Attribute names for a version range; "optional" marks whether the requirement may be skipped.
   */
  static final String STR_XML_MIN_VERSION = "min"; //$NON-NLS-1$
  static final String STR_XML_MAX_VERSION = "max"; //$NON-NLS-1$
  static final String STR_XML_OPTIONAL = "optional"; //$NON-NLS-1$
  
  
  // plugin -> requires -> 
  static final String STR_XML_BBCLIENT = "bbclient"; //$NON-NLS-1$

  static final String STR_XML_CSVERSION = "csversion"; //$NON-NLS-1$ 

  static final String STR_XML_LIBRARY_VERSIONS = "library-versions"; //$NON-NLS-1$
  static final String STR_XML_LIBRARY_VERSION = "library-version"; //$NON-NLS-1$
  static final String STR_XML_PLUGIN_VERSIONS = "plugin-versions"; //$NON-NLS-1$
  static final String STR_XML_PLUGIN_VERSION = "plugin-version"; //$NON-NLS-1$
  /**
   * Attribute whose value is expected to be one of the two constants below, choosing whether an
   * unmet library or plugin version requirement stops installation or only warns.
   */
  static final String STR_XML_IFMISSING = "ifMissing"; //$NON-NLS-1$
  static final String STR_XML_FAIL = "fail"; //$NON-NLS-1$
  static final String STR_XML_WARN = "warn"; //$NON-NLS-1$
  
  //plugin -> webapp-type
  static final String STR_XML_WEBAPP_TYPE = "webapp-type"; //$NON-NLS-1$
  static final String STR_XML_CONTEXT_PATH = "context-path"; //$NON-NLS-1$
  
  static final String STR_XML_LEGACY_UI = "legacy-ui"; //$NON-NLS-1$
  static final String STR_XML_HIDDEN = "hidden"; //$NON-NLS-1$
  static final String STR_XML_MANDATORY = "mandatory"; //$NON-NLS-1$
  
  /**
   * Generic attribute name for the scalar value of an element, shared across tags rather than tied
   * to one parent.
   */
  static final String VALUE = "value"; //$NON-NLS-1$
  
  // HTTP Actions
  static final String STR_XML_HTTP_ACTIONS = "http-actions"; //$NON-NLS-1$
  /**
   * Each action name identifies a separate HTTP endpoint declared by the manifest; renaming one
   * breaks existing manifests that use the old spelling.
   */
  static final String STR_XML_CONFIG = "config"; //$NON-NLS-1$
  static final String STR_XML_REMOVE = "remove"; //$NON-NLS-1$
  static final String STR_XML_CREATE = "create"; //$NON-NLS-1$
  static final String STR_XML_MODIFY = "modify"; //$NON-NLS-1$
  static final String STR_XML_VIEW = "view"; //$NON-NLS-1$
  static final String STR_XML_CPVIEW = "cpview"; //$NON-NLS-1$
  static final String STR_XML_CAN_COPY = "can-copy"; //$NON-NLS-1$
  
  // content handlers
  static final String STR_XML_CONTENTHANDLERS = "content-handlers"; //$NON-NLS-1$
  static final String STR_XML_CONTENTHANDLER = "content-handler"; //$NON-NLS-1$

  // content handler
  static final String STR_XML_ICONS = "icons"; //$NON-NLS-1$
  static final String STR_XML_LISTITEM = "listitem"; //$NON-NLS-1$
  static final String STR_XML_TOOLBAR = "toolbar"; //$NON-NLS-1$
  static final String STR_XML_ACTIONTYPE = "action-type"; //$NON-NLS-1$
  static final String STR_XML_CREATETEXT = "create-text"; //$NON-NLS-1$

  static final String STR_XML_LINKS = "links"; //$NON-NLS-1$
  static final String STR_XML_LINK = "link"; //$NON-NLS-1$
  static final String STR_XML_LINK_HANDLE = "linkhandle"; //$NON-NLS-1$
  static final String STR_XML_INITIAL_VISIBILITY = "initial-visibility"; //$NON-NLS-1$
  
  static final String STR_XML_TYPES = "types"; //$NON-NLS-1$
  static final String STR_XML_TYPE = "type"; //$NON-NLS-1$
  /**
   * The constant name says placement handler but the literal is "lti-placement-handle"; the
   * literal is what manifests must contain.
   */
  static final String STR_XML_CONTENT_PLACEMENT_HANDLER = "lti-placement-handle"; //$NON-NLS-1$

  // nav-items
  // nav-item  
  static final String STR_XML_NAVTYPE = "navtype"; //$NON-NLS-1$

  /**
   * Single-entitlement attribute, distinct from the entitlements container and its entitlement
   * children below.
   */
  static final String STR_XML_ENTITLEMENT_UID = "entitlement-uid"; //$NON-NLS-1$
  static final String STR_XML_ENTITLEMENTS = "entitlements"; //$NON-NLS-1$
  static final String STR_XML_ENTITLEMENT = "entitlement"; //$NON-NLS-1$
  static final String STR_XML_UID = "uid"; //$NON-NLS-1$
  static final String STR_XML_NAVHANDLE = "navhandle"; //$NON-NLS-1$
  static final String STR_XML_COMPONENT = "component"; //$NON-NLS-1$
  static final String STR_XML_SUBGROUP = "subgroup"; //$NON-NLS-1$
    
  
  //Tag for List of Applications.
  static final String STR_XML_APPLICATIONS = "application-defs"; //$NON-NLS-1$
  
  //Tag for Application
  static final String STR_XML_APPLICATION = "application"; //$NON-NLS-1$
  
  //Data-tags for Application  
  static final String APPLICATION_HANDLE = "handle"; //$NON-NLS-1$
  /**
   * Several constants share one string ("type", "name", "handle", "id", "title", "description",
   * "ext-ref", "links", "link"); their meaning depends on which parent element is being read, so
   * the same literal must not be assumed to identify a single tag.
   */
  static final String APPLICATION_TYPE = "type"; //$NON-NLS-1$
  static final String APPLICATION_NAME = "name"; //$NON-NLS-1$
  /**
   * Icon size names are read as child tags of the application's icon declaration.
   */
  static final String APPLICATION_SMALL_ICON = "small"; //$NON-NLS-1$
  static final String APPLICATION_LARGE_ICON = "large"; //$NON-NLS-1$
  static final String APPLICATION_TREE_ICON = "tree"; //$NON-NLS-1$
  static final String APPLICATION_USE_SSL = "use-ssl"; //$NON-NLS-1$
  static final String APPLICATION_CAN_ALLOW_GUEST = "can-allow-guest"; //$NON-NLS-1$
  /**
   * Flags that choose in which contexts the application is offered as a tool.
   */
  static final String APPLICATION_IS_SYS_TOOL = "is-sys-tool"; //$NON-NLS-1$    
  static final String APPLICATION_IS_COURSE_TOOL = "is-course-tool"; //$NON-NLS-1$    
  static final String APPLICATION_IS_ORG_TOOL = "is-org-tool"; //$NON-NLS-1$    
  static final String APPLICATION_IS_GROUP_TOOL = "is-group-tool"; //$NON-NLS-1$    
  static final String APPLICATION_DISABLE_TOOLS = "disable-tools"; //$NON-NLS-1$    

  // antx definitions
  static final String STR_XML_EXTENSIONDEFS = "extension-defs"; //$NON-NLS-1$
  static final String STR_XML_MODULEDEFS = "module-defs"; //$NON-NLS-1$
  static final String STR_XML_REPORTS = "reports"; //$NON-NLS-1$
  static final String STR_XML_REPORT_PACKAGE = "report-package"; //$NON-NLS-1$
  /**
   * Read as a child of report-package, not as a top-level element.
   */
  static final String STR_XML_REPORT_PKG_FILE_NAME = "file-name"; // child of report-package //$NON-NLS-1$
  static final String STR_XML_SCHEMA_DIRS = "schema-dirs"; //$NON-NLS-1$
  static final String STR_XML_SCHEMA_DIR = "schema-dir"; //$NON-NLS-1$
  static final String STR_XML_SCHEMA_DIR_NAME = "dir-name"; //$NON-NLS-1$
  /**
   * Names the target database a schema directory applies to.
   */
  static final String STR_XML_SCHEMA_DIR_DB = "database"; //$NON-NLS-1$
  static final String STR_XML_PERMISSIONS = "permissions"; //$NON-NLS-1$

  static final String STR_XML_SCOREPROVIDERS = "score-providers"; //$NON-NLS-1$
  static final String STR_XML_SCOREPROVIDER = "score-provider"; //$NON-NLS-1$
  static final String STR_XML_GRADEACTION = "grade-action"; //$NON-NLS-1$
  static final String STR_XML_REVIEWACTION = "review-action"; //$NON-NLS-1$
  /**
   * Score-provider flags controlling multiple attempts and per-attempt grading.
   */
  static final String STR_XML_ALLOW_MULTIPLE = "allow-multiple"; //$NON-NLS-1$ 
  static final String STR_XML_ATTEMPT_BASED = "attempt-based"; //$NON-NLS-1$
  static final String STR_XML_ALLOW_ATTEMPT_GRADING = "allow-attempt-grading"; //$NON-NLS-1$
    
  static final String STR_XML_LTITOOLPROVIDERS = "lti-tool-providers"; //$NON-NLS-1$
  
  //Tag listing the domains that can create tool integrations using this package.
  static final String STR_XML_PROVIDERDOMAIN = "provider-domain"; //$NON-NLS-1$
  /**
   * Each domain name listed under provider-domain is one domain allowed to create tool
   * integrations from this package.
   */
  static final String STR_XML_DOMAINNAME = "domain-name"; //$NON-NLS-1$
  
  static final String STR_XML_PLACEMENTS = "placements"; //$NON-NLS-1$
  static final String STR_XML_PLACEMENT = "placement"; //$NON-NLS-1$
  
  /**
   * Supplies the default label used for a placement when no other label is given.
   */
  static final String STR_XML_PLACEMENTLABEL = "placement-label-default"; //$NON-NLS-1$
  static final String STR_XML_PLACEMENTHANDLE = "placement-handle"; //$NON-NLS-1$
  static final String STR_XML_PLACEMENTTYPE = "placement-type"; //$NON-NLS-1$
  static final String STR_XML_PLACEMENTCONTENTTYPE = "placement-content-type"; //$NON-NLS-1$
  static final String STR_XML_PLACEMENTALLOWGRADING = "placement-allow-grading"; //$NON-NLS-1$
  static final String STR_XML_PLACEMENTPROVIDERURL = "placement-provider-url"; //$NON-NLS-1$
    
  static final String STR_XML_MODULE = "module"; //$NON-NLS-1$

//  Module attributes

  static final String MODULE_TYPE = "type"; //$NON-NLS-1$

  static final String MODULE_TITLE = "title"; //$NON-NLS-1$

  static final String MODULE_DESCRIPTION = "description"; //$NON-NLS-1$

  /* format - text, html  */
  static final String MODULE_DESCRIPTION_FORMAT = "format"; //$NON-NLS-1$
  
  /**
   * Module flags are read as attributes of a module element.
   */
  static final String MODULE_IS_ADMIN = "isadmin"; //$NON-NLS-1$
  
  static final String MODULE_IS_ASYNC = "isasync"; //$NON-NLS-1$
  
  static final String MODULE_HIDE_TITLE = "hidetitle"; //$NON-NLS-1$
  
  static final String MODULE_IS_DELETABLE = "isdeletable"; //$NON-NLS-1$
  
  /** user addable - can user choose to add module */
  static final String MODULE_IS_USER_ADDABLE = "useraddable"; //$NON-NLS-1$
  
  static final String MODULE_IS_AVAILABLE_TO_COURSE = "isavailabletocourse"; //$NON-NLS-1$
  
  static final String MODULE_IS_AVAILABLE_TO_ORGANIZATION = "isavailabletoorganization"; //$NON-NLS-1$
  
  static final String MODULE_EXTREF = "ext-ref"; //$NON-NLS-1$
  
  static final String MODULE_IS_DETACHABLE = "isdetachable"; //$NON-NLS-1$

  /** 
   * Modules are sorted first by priority then by id.
   * Lower values for priority come before.
   */
  static final String MODULE_SORT_PRIORITY = "sort-priority"; //$NON-NLS-1$
  
  /**
   * Unlike the other names this one is mixed case, so lookups that compare exactly must use the
   * same capitalisation.
   */
  static final String MODULE_EXTRA_INFO = "ExtraInfo";  //$NON-NLS-1$

  /** Module groups are used to override availability. */
  public static final String MODULE_GROUPS = "module-groups"; //$NON-NLS-1$
  
  static final String MODULE_GROUP = "module-group"; //$NON-NLS-1$
  
  /**
   * An id of "everyone" selects the group defined below.
   */
  static final String MODULE_GROUP_ID = "id"; //$NON-NLS-1$
  
  /** All users, including prospective, have access to modules in this group. */
  static final String MODULE_GROUP_ID_EVERYONE = "everyone"; //$NON-NLS-1$

  public static final String MODULE_LAYOUTS = "module-layouts"; //$NON-NLS-1$
  
  static final String MODULE_LAYOUT = "module-layout"; //$NON-NLS-1$

  /** tab reference is the one letter identifier (or internal name) of a tab. */
  static final String MODULE_LAYOUT_TABREF = "tabref"; //$NON-NLS-1$
  
  /** column with 2 column layout (0..1) */
  static final String MODULE_LAYOUT_COLUMN = "column"; //$NON-NLS-1$
  
  /** position within column */
  static final String MODULE_LAYOUT_POSITION = "position"; //$NON-NLS-1$

// RSS module definitions  
  static final String STR_XML_RSSCHANNEL = "rss-channel"; //$NON-NLS-1$
  static final String RSS_TITLE = "title"; //$NON-NLS-1$
  static final String RSS_EXTREF = "ext-ref"; //$NON-NLS-1$
  /**
   * Controls how often the channel's data URL is refetched.
   */
  static final String RSS_UPDATE_FREQUENCY = "update-frequency"; //$NON-NLS-1$
  static final String RSS_DATA_URL = "data-url"; //$NON-NLS-1$
  static final String RSS_LINK_URL = "link-url"; //$NON-NLS-1$
  static final String RSS_IMAGE_URL = "image-url"; //$NON-NLS-1$

// Data integration handler definitions
  static final String DATA_INTEGRATION_HANDLERS = "data-integration-handlers"; //$NON-NLS-1$
  /**
   * The field name HANDLER alone is generic; its literal is specific to data integration handlers,
   * unlike the shared "name" and "handle" attributes that follow it.
   */
  static final String HANDLER = "data-integration-handler"; //$NON-NLS-1$
  static final String HANDLER_NAME = "name"; //$NON-NLS-1$
  static final String TYPE_HANDLE = "handle"; //$NON-NLS-1$
  static final String HANDLER_CREATE_URL = "create-url"; //$NON-NLS-1$
  static final String HANDLER_EDIT_URL = "edit-url"; //$NON-NLS-1$
  /**
   * Same literals as the content-handler links tags; the enclosing data-integration-handler
   * element tells them apart.
   */
  static final String CUSTOM_LINKS = "links"; //$NON-NLS-1$
  static final String CUSTOM_LINK = "link"; //$NON-NLS-1$
  static final String CUSTOM_LINK_NAME = "name"; //$NON-NLS-1$
  static final String CUSTOM_LINK_ACTION_URL = "action-url"; //$NON-NLS-1$
}
