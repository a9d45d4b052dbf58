package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbAttributes;
import blackboard.data.BbAttributesSource;
import blackboard.data.BbObject;
import blackboard.data.impl.BbAttributesSourceImpl;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.resolver.NavigationResolver;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Each NavigationItem represents an entry point to the system.
 * Its attributes may be overridden by registered navigation override extensions.
 *
 */
public class NavigationItem extends BbObject
{

  public static final class ComponentType extends BbEnum
  {
    /** NavigationItem linked to an administrative entry menu. */
    public static final ComponentType ADMIN_ENTRY = new ComponentType("ADMIN_ENTRY");

    /** NavigationItem linked to a child in the navigation item hierarchy. */
    public static final ComponentType CHILD = new ComponentType("CHILD");

    /** NavigationItem linked to a course menu. */
    public static final ComponentType COURSE_ENTRY = new ComponentType("COURSE_ENTRY");

    /** NavigationItem linked to a course portal menu. */
    public static final ComponentType CP_ENTRY = new ComponentType("CP_ENTRY");

    /** NavigationItem linked to a system portal menu. */
    public static final ComponentType SYSTEM_ENTRY = new ComponentType("SYSTEM_ENTRY");

    /** NavigationItem is a menu item. */
    public static final ComponentType MENU_ITEM = new ComponentType("MENU_ITEM");

    /** NavigationItem is not linked to a system portal, course or administrative menu. */
    public static final ComponentType NONE = new ComponentType("NONE");

    /**
     * When no value is set, a component type falls back to NONE, so an item with no component type
     * is treated as not linked to any entry menu.
     */
    public static final ComponentType DEFAULT =  (ComponentType) BbEnum.defineDefault(NONE);

    private ComponentType(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static ComponentType[] getValues()
    {
      return (ComponentType[]) BbEnum.getValues(ComponentType.class);
    }

    public static ComponentType fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (ComponentType) BbEnum.fromExternalString(externalString, ComponentType.class);
    }

  }


  public static final class NavigationType extends BbEnum
  {
    /** NavigationItem is part of a navigation hierarchy based on a group. */
    public static final NavigationType GROUP = new NavigationType("GROUP");

    /** NavigationItem is part of a navigation hierarchy based on a course. */
    public static final NavigationType COURSE = new NavigationType("COURSE");

    /** NavigationItem is part of a navigation hierarchy shared by the whole system. */
    public static final NavigationType SYSTEM = new NavigationType("SYSTEM");

    /**
     * Items default to the SYSTEM hierarchy, so an item with no navigation type is shared by the
     * whole system.
     */
    public static final NavigationType DEFAULT =  (NavigationType) defineDefault(SYSTEM);

    private NavigationType(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static NavigationType[] getValues()
    {
      return (NavigationType[]) BbEnum.getValues(NavigationType.class);
    }

    public static NavigationType fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (NavigationType) BbEnum.fromExternalString(externalString,
                                                        NavigationType.class);
    }

  }

  private static final long serialVersionUID = 1911807904667711275L;

  /**
   * Prefix that marks a bridge item: an href such as "nav_item:foo?x=1" points at the item whose
   * internal handle is "foo".
   */
  private static final String NAV_ITEM_PROTOCOL = "nav_item:";

  public static final DataType DATA_TYPE = new DataType(NavigationItem.class);

  public static final String RESOURCE_BUNDLE = "navigation_item";

  /**
   * The set of internal handles for documentation items, whose hrefs are
   * localized through the documentation bundle.
   */
  public static final Set<String> DOCUMENTATION_HANDLES =
      new HashSet<String>(Arrays.asList("online_admin", "cp_online_manual", "student_manual",
                                        "online_tutorial", "cp_online_tutorial"));

  /**
   * Family value used for items that belong to no family.
   */
  public static final String NO_FAMILY = "0";

  /**
   * Created on first use by getAttributes and then reused for every override lookup on this item.
   */
  private BbAttributesSource _bbAttributeSource = null;

  /**
   * Every attribute is registered here so later typed get and set calls find a slot; the enums
   * start at their DEFAULT, the mask starts empty and the rest start null.
   */
  public NavigationItem()
  {
    _bbAttributes.setString    ("Application",      null   );
    _bbAttributes.setBbEnum    ("ComponentType",    ComponentType.DEFAULT   );
    _bbAttributes.setString    ("Description",      null   );
    _bbAttributes.setString    ("EntitlementUid",   null   );
    _bbAttributes.setString    ("Family",           null   );
    _bbAttributes.setString    ("Href",             null   );
    _bbAttributes.setString    ("InternalHandle",   null   );
    _bbAttributes.setObject    ("IsEnabledMask",    new Mask());
    _bbAttributes.setString    ("Label",            null   );
    _bbAttributes.setBoolean   ("LaunchInd",        null   );
    _bbAttributes.setBbEnum    ("NavigationType",   NavigationType.DEFAULT );
    _bbAttributes.setInteger   ("Position",         null   );
    _bbAttributes.setString    ("RedirectUrl",      null   );
    _bbAttributes.setString    ("Src",              null   );
    _bbAttributes.setString    ("SubGroup",         null   );
    _bbAttributes.setString    ("UserLabel",        null   );
    _bbAttributes.setBoolean   ("IsVisible",        null   );
  }


  public String getApplication()
  {
    return getAttributes().getSafeString("Application");
  }

  public void setApplication(String application)
  {
    _bbAttributes.setString("Application", application);
  }


  public ComponentType getComponentType()
  {
    return (ComponentType) getAttributes().getBbEnum("ComponentType");
  }

  public void setComponentType(ComponentType componentType)
  {
    _bbAttributes.setBbEnum("ComponentType", componentType);
  }


  /**
   * Get the raw, persistent value of the description without any localization.
   *
   * @return persistent description value
   */
  public String getPersistentDescription()
  {
    return getAttributes().getSafeString("Description");
  }

  /**
   * Get the description for the NavigationItem that may be localized.
   *
   * @return localized description
   */
  public String getDescription()
  {
    return LocalizationUtil.getServiceBundleString(RESOURCE_BUNDLE, getPersistentDescription());
  }

  public void setDescription(String description)
  {
    _bbAttributes.setString("Description", description);
  }


  public String getEntitlementUid()
  {
    return getAttributes().getSafeString("EntitlementUid");
  }

  public void setEntitlementUid(String entitlementUid)
  {
    _bbAttributes.setString("EntitlementUid", entitlementUid);
  }

  public String getFamily()
  {
    return getAttributes().getSafeString("Family");
  }

  public void setFamily(String family)
  {
    _bbAttributes.setString("Family", family);
  }

  /**
   * Get the href value for this NavigationItem.
   *
   * @return localized href value
   */
  public String getHref()
  {
    // Read through getAttributes, so an override extension can replace the stored href before
    // bridge detection runs.
    String href = getAttributes().getSafeString("Href");

    // A bridge follows the target item's own getHref, so chained bridges are resolved one hop at a
    // time; if the target handle loads nothing, getTargetItem returns null and the call fails.
    if (isBridge(href))
    {
      return addNavBridge(getTargetItem().getHref());
    }
    else if (DOCUMENTATION_HANDLES.contains(getInternalHandle()))
    {
      // localize documentation URL
      href = LocalizationUtil.getBundleString("documentation", href);
    }

    return href;
  }

  /** Append the parameters from this item to tell target that this is a bridge
   *
   * @param href the href of the destination of the bridge, without nav_bridge param
   * @return the href with the nav_bridge parameter added
   */
  private String addNavBridge(String href)
  {
    StringBuilder sb = new StringBuilder(href);
    // Appends '?' when the href has no query yet and '&' otherwise, so "a.jsp" becomes "a.jsp?..."
    // and "a.jsp?x=1" becomes "a.jsp?x=1&...".
    if (href.indexOf('?') == -1)
    {
      sb.append('?');
    }
    else
    {
      sb.append('&');
    }

    NavigationResolver.appendNavBridgeParameters(sb, this, false);

    return sb.toString();
  }


  /**
   * Get the real or raw href stored in persistence store (without resolving 
   * nav_item bridged items.)
   * @return the raw href.
   */
  public String getRealHref()
  {
    // Reads the stored href without resolving bridges or localizing documentation links.
    return getAttributes().getSafeString("Href");
  }

  public void setHref(String href)
  {
    _bbAttributes.setString("Href", href);
  }


  public String getInternalHandle()
  {
    // Reads _bbAttributes directly rather than getAttributes, so the handle is never taken from an
    // override.
    return _bbAttributes.getSafeString("InternalHandle");
  }

  public void setInternalHandle(String internalHandle)
  {
    _bbAttributes.setString("InternalHandle", internalHandle);
  }


  public Mask getIsEnabledMask()
  {
    return (Mask) getAttributes().getObject("IsEnabledMask");
  }

  public void setIsEnabledMask(Mask mask)
  {
    _bbAttributes.setObject("IsEnabledMask", mask);
  }


  /**
   * Get the raw, persistent value of the label without any localization.
   *
   * @return persistent label value
   */
  public String getPersistentLabel()
  {
    return getAttributes().getSafeString("Label");
  }

  public String getLabel()
  {
    // The stored label is used as a resource key; when the bundle has no entry for it, the lookup
    // gives the key back unchanged.
    String persistentLabel = getPersistentLabel();
    // If a valid resource key exists for label, return the existing value.
    String serviceBundleString = LocalizationUtil.getServiceBundleString(RESOURCE_BUNDLE, persistentLabel);

    // If the current persistentLabel doesn't have a matching resource bundle entry,
    // then check any available extension for the localizable value.
    if (persistentLabel.equals(serviceBundleString))
    {
      // String id doesn't exist, so check if a localized string is provided
      // from the extension
      try
      {
        NavigationItemControl nic = NavigationItemControl.createInstance(this);
        String label;
        if ((label = nic.getLocalizedString(persistentLabel)) != null)
        {
          return label;
        }
      }
      catch (Exception e)
      {
        // do nothing
      }
    }

    // Otherwise, return the existing resource bundle value
    return serviceBundleString;
  }

  public void setLabel(String label)
  {
    _bbAttributes.setString("Label", label);
  }


  public boolean getLaunchInd()
  {
    return getAttributes().getSafeBoolean("LaunchInd");
  }

  public String getTarget()
  {
    // A set launch indicator opens the item in a new browser window; otherwise it opens in the
    // same frame.
    if (getLaunchInd())
    {
      return "_blank";
    }
    else
    {
      return "_self";
    }
  }

  public void setLaunchInd(boolean launchInd)
  {
    _bbAttributes.setBoolean("LaunchInd", launchInd);
  }


  public NavigationType getNavigationType()
  {
    return (NavigationType) getAttributes().getBbEnum("NavigationType");
  }

  public void setNavigationType(NavigationType navigationType)
  {
    _bbAttributes.setBbEnum("NavigationType", navigationType);
  }


  public int getPosition()
  {
    return getAttributes().getSafeInteger("Position");
  }

  public void setPosition(int position)
  {
    _bbAttributes.setInteger("Position", position);
  }


  public String getRedirectUrl()
  {
    return getAttributes().getSafeString("RedirectUrl");
  }

  public void setRedirectUrl(String redirectUrl)
  {
    _bbAttributes.setString("RedirectUrl", redirectUrl);
  }


  public String getSrc()
  {
    return getAttributes().getSafeString("Src");
  }

  public void setSrc(String src)
  {
    _bbAttributes.setString("Src", src);
  }


  public String getSubGroup()
  {
    return getAttributes().getSafeString("SubGroup");
  }

  public void setSubGroup(String subGroup)
  {
    _bbAttributes.setString("SubGroup", subGroup);
  }


  public String getUserLabel()
  {
    return getAttributes().getSafeString("UserLabel");
  }

  public void setUserLabel(String userLabel)
  {
    _bbAttributes.setString("UserLabel", userLabel);
  }

  public boolean getIsVisible()
  {
    return getAttributes().getSafeBoolean("IsVisible");
  }

  public void setIsVisible(boolean isVisible)
  {
    _bbAttributes.setBoolean("IsVisible", isVisible);
  }


  /**
   * @return  The handle of the NavigationItem referenced by "this".
   *   null if the href of "this" does not begin with "nav_item:"
   */
  public String getTargetHandle()
  {
    if (isBridge())
    {
      // Drops the "nav_item:" prefix and any query, so "nav_item:foo?x=1" yields "foo".
      String href = getRealHref().substring(NAV_ITEM_PROTOCOL.length());
      int index = href.indexOf('?');
      if (index != -1)
      {
        href = href.substring(0, index);
      }
      return href;
    }
    else
    {
      return null;
    }
  }

  /**
   * @return  The NavigationItem object referenced by "this".
   *   null if the href of "this" does not begin with "nav_item:"
   * @throws IllegalStateException if the target bridged item cannot be loaded.
   */
  public NavigationItem getTargetItem()
  {
    String handle = getTargetHandle();
    try
    {
      // A missing handle gives null only for non-bridge items; a load failure becomes an
      // IllegalStateException naming the handle.
      return (handle == null)
        ? null
        : NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(handle);
    }
    catch (PersistenceException err)
    {
      throw new IllegalStateException("Bridge nav item points to an invalid item: " + handle,err);
    }
  }


  /**
   * 
   * @return whether this is a bridge nav item that points to another item.
   */
  public boolean isBridge()
  {
    return isBridge(getRealHref());
  }

  /**
   * @param href  A nav item href
   * @return whether this item is a bridge nav item that points to another item.
   */
  private final static boolean isBridge(String href)
  {
    // Case-sensitive prefix test; the href comes from getSafeString.
    return href.startsWith(NAV_ITEM_PROTOCOL);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }


  /**
   * Only enabled extensions are asked for overrides, in the order the registry returns them.
   */
  private Collection<NavigationItemOverride> getOverrideHandlers()
  {
    ExtensionRegistry reg = ExtensionRegistryFactory.getInstance();
    return reg.getExtensions(NavigationItemOverride.EXTENSION_POINT, true);
  }


  /**
   * Get the bb attributes to be used by this NavigationItem.
   *
   * @return attributes to be used
   */
  private BbAttributes getAttributes()
  {
    // create an attribute source
    if (_bbAttributeSource == null)
    {
      _bbAttributeSource = new BbAttributesSourceImpl(this);
    }

    // With no overrides, or when every handler returns null, the item's own attributes are used.
    BbAttributes attrs = _bbAttributes;
    BbAttributes tmp = null;
    for (NavigationItemOverride h : getOverrideHandlers())
    {
      // use the first non-null set of attrs returned by a handler
      tmp = h.overrideAttributes(_bbAttributes.getSafeString("InternalHandle"), _bbAttributeSource);
      if (tmp != null)
      {
        attrs = tmp;
        // The first handler that returns a non-null result wins; later handlers are not asked.
        break;
      }
    }
    return attrs;
  }

}
