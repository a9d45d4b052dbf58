/*
 * Names the attribute keys that NavigationApplication uses with its _bbAttributes store, one
 * constant per stored property. Keeping these strings identical to the literals in that class lets
 * callers refer to the same attributes by constant.
 */
package blackboard.data.navigation;

import blackboard.data.BbObjectDef;

public abstract interface NavigationApplicationDef
  extends BbObjectDef
{
  /**
   * Both mask keys, and IS_ENABLED_MASK, hold Mask objects addressed by the bit values 1, 2, 4, 8
   * and 16.
   */
  public static final String ALLOW_GUEST_MASK = "AllowGuestMask";
  public static final String ALLOW_OBSERVER_MASK = "AllowObserverMask";
  public static final String APPLICATION = "Application";
  public static final String BASIC_LTI_PLACEMENT = "BasicLTIPlacement";
  public static final String CAN_ALLOW_GUEST = "CanAllowGuest";
  public static final String CAN_ALLOW_OBSERVER = "CanAllowObserver";
  public static final String CAN_CONFIGURE = "CanConfigure";
  public static final String CAN_RELABEL = "CanRelabel";
  public static final String CONFIGURE_URL = "ConfigureUrl";
  public static final String DESCRIPTION = "Description";
  public static final String IS_ENABLED_MASK = "IsEnabledMask";
  public static final String IS_RELABELED = "IsRelabeled";
  public static final String LABEL = "Label";
  public static final String LARGE_ICON = "LargeIcon";
  public static final String NAME = "Name";
  public static final String PLUG_IN_ID = "PlugInId";
  public static final String PROXY_TOOL_ID = "ProxyToolId";
  public static final String SMALL_ICON = "SmallIcon";
  public static final String TREE_ICON = "TreeIcon";
  /**
   * NavigationApplication stores nothing under this key; its Type is computed from the system,
   * course and org flags.
   */
  public static final String TYPE = "Type";
  public static final String IS_SYS_TOOL = "IsSysTool";
  public static final String IS_CRS_TOOL = "IsCrsTool";
  public static final String IS_ORG_TOOL = "IsOrgTool";
  public static final String IS_GRP_TOOL = "IsGrpTool";
  /**
   * These keys hold an EnabledState or null, kept in step with bits 2 and 4 of the enabled mask.
   */
  public static final String COURSE_ENABLED_STATE = "CourseEnabledState";
  public static final String ORG_ENABLED_STATE = "OrgEnabledState";
}
