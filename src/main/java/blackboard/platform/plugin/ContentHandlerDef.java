package blackboard.platform.plugin;

import blackboard.data.BbObjectDef;

/**
 * Property names for ContentHandler fields, used by the persistence mapping; renaming a value
 * breaks any mapping that refers to it.
 */
public interface ContentHandlerDef extends BbObjectDef
{
  /**
   * If this platform feature is available.
   */
  public static final String AVAILABLE = "Available";

  /**
   * If this platform feature is alignable.
   */
  public static final String ALIGNABLE = "Alignable";

  /**
   * The name of the application that uses this platform feature.
   */
  public static final String APPLICATION = "Application";

  /**
   * The flag indicating the basicLTI placement.
   */
  public static final String BASIC_LTI_PLACEMENT = "BasicLTIPlacement";
  
  /**
   * If the course content associated with this platform feature is capable of being copied.
   */
  public static final String CAN_COPY = "CanCopy";

  /**
   * The enabled state of the platform feature.
   */
  public static final String ENABLED_STATE = "EnabledState";

  /**
   * The unique id for this platform feature.
   */
  public static final String HANDLE = "Handle";

  /**
   * The create action URL for the platform feature.
   */
  public static final String HTTP_ACTION_CREATE = "HttpActionCreate";

  /**
   * The modify action URL for the platform feature.
   */
  public static final String HTTP_ACTION_MODIFY = "HttpActionModify";

  /**
   * The remove action URL for the platform feature.
   */
  public static final String HTTP_ACTION_REMOVE = "HttpActionRemove";

  /**
   * The view action URL for the platform feature.
   */
  public static final String HTTP_ACTION_VIEW = "HttpActionView";

  /**
   * The content package view action URL for the platform feature.
   */
  public static final String HTTP_ACTION_CPVIEW = "HttpActionCPView";

  /**
   * The icon list for the platform feature.
   */
  public static final String ICON_LIST = "IconList";

  /**
   * The icon toolbar for the platform feature.
   */
  public static final String ICON_TOOLBAR = "IconToolbar";

  /**
   * The name of the platform feature.
   */
  public static final String NAME = "Name";

  /**
   * The handle of the extension point containing the platform feature.
   */
  public static final String PLUGIN_HANDLE = "PlugInHandle";

  /**
   * The unique id of the extension point containing the platform feature.
   */
  public static final String PLUGIN_ID = "PlugInId";

  /**
   * The proxy tool id for the platform feature.
   */
  public static final String PROXYTOOL_ID = "ProxyToolId";

  /**
   * The list of course content types that apply to the platform feature.
   */
  public static final String TYPES = "Types";
}
