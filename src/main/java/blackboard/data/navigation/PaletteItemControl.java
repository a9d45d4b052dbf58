package blackboard.data.navigation;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.PaletteItemDbLoader;
import blackboard.persist.navigation.PaletteItemDbPersister;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.CdnUtil;
import blackboard.util.HostUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Wraps a PaletteItem together with the control of its linked navigation item; the navigation
 * control is null when the item has no handle.
 */
public final class PaletteItemControl
{
  private final PaletteItem _pi;
  private final NavigationItemControl _nic;
  private String _defaultIcon = CdnUtil.getCdnURL("/images/ci/icons/bookopen_li.gif");

  private static final String DEFAULT_HREF_TARGET = "content";
  private static final String NEW_WINDOW_HREF_TARGET = "_blank";

  public static final String HOT_LINKS = "hot_links";
  public static final String TOOLS = "tools";

  private PaletteItemControl(PaletteItem paletteItem, NavigationItemControl nic)
  {
    _pi = paletteItem;
    _nic = nic;
  }

  /**
   * @return paletteItem
   */
  public PaletteItem getPaletteItem()
  {
      return(_pi);
  }

  /**
   * Getter for label property.
   *
   * @return the label
   */
  public String getLabel()
  {
    return _pi.getLabel();
  }

  /**
   * Getter for url property.
   * For an Application palette item, return the url from the NavigationItem.
   * Otherwise, get the url from the PaletteItem.
   *
   * @return the url
   */
  public String getUrl()
  {
    // APPLICATION items depend on a linked navigation item; if the handle is empty, _nic is null
    // and this call fails.
    if(_pi.getType() == PaletteItem.Type.APPLICATION)
    {
      return _nic.getUrl();
    }
    return _pi.getUrl();
  }

  /**
   * Getter for target property.
   * Returns "_blank" if the url cannot be opened in a frame, otherwise
   * "content".
   *
   * @return  the property value
   */
  public String getTarget()
  {
    // URLs that cannot be shown in a frame open in a new window; the rest go to the "content"
    // frame.
    if(!HostUtil.canBeOpenedInFrame(getUrl()))
    {
      return NEW_WINDOW_HREF_TARGET;
    }

    return DEFAULT_HREF_TARGET;
  }

  /**
   * Is the palette item available?
   *
   * @return true - available
   */
  public boolean isAvailable()
  {
    boolean value = _pi.getIsEnabled();
    if(_pi.getType() == PaletteItem.Type.APPLICATION)
    {
      // An APPLICATION item is available only when it is enabled and its navigation item is also
      // available system-wide.
      value &= _nic.isSystemAvailable();
    }
    return value;
  }

  /**
   * Is the palette item enabled and does the user have permission to access the
   * link?
   *
   * @param req HttpServletRequest
   * @return true - user has access to palette item
   */
  public boolean userHasAccess(HttpServletRequest req)
  {
    // The request is not used; access depends only on the enabled flag and, for applications, on
    // the navigation control.
    boolean value = _pi.getIsEnabled();
    if(_pi.getType() == PaletteItem.Type.APPLICATION)
    {
      value &= _nic.userHasAccess();
    }
    return value;
  }

  /**
   * Create instance of PaletteItemControl.
   *
   * @param pi PaletteItem
   * @return PaletteItemControl
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public static PaletteItemControl createInstance(PaletteItem pi)
          throws PersistenceException, KeyNotFoundException
  {
    NavigationItemControl nic = null;
    // An empty handle means no linked item, so no navigation control is loaded.
    if(!pi.getNavigationItemHandle().equals(""))
    {
      nic = NavigationItemControl.createInstance(pi.getNavigationItemHandle());
    }
    return new PaletteItemControl(pi, nic);
  }

  /**
   * Convert a list of PaletteItem objects to a list of PaletteItemControl objects.
   *
   * @param piList  List of PaletteItem objects.
   * @return List   List of PaletteItemControl objects.
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public static List<PaletteItemControl> createList(List<PaletteItem> piList)
          throws PersistenceException, KeyNotFoundException
  {
    List<PaletteItemControl> picList = new ArrayList<PaletteItemControl>();
    PaletteItemControl pic;
    PaletteItem pi;

    for (int i = 0; i < piList.size(); i++)
    {
      pi = piList.get(i);
      pic = createInstance(pi);
      picList.add(pic);
    }
    return picList;
  }

  /**
   * Returns a list that only contains controls for available PaletteItem objects.
   *
   * @param piList The original list of PaletteItem objects.
   * @return List  List of PaletteItemControl objects for available items.
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public static List<PaletteItemControl> createAvailableList(List<PaletteItem> piList)
          throws PersistenceException, KeyNotFoundException
  {
    List<PaletteItemControl> picList = new ArrayList<PaletteItemControl>();
    PaletteItemControl pic;
    PaletteItem pi;

    for (int i = 0; i < piList.size(); i++)
    {
      pi = piList.get(i);
      pic = createInstance(pi);
      if (pic.isAvailable())
      {
        picList.add(pic);
      }
    }
    return picList;
  }

  public static String getPaletteFamilyLabel(String family)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("navigation");
    if (family.equals(TOOLS))
    {
      return bundle.getString("palette.tools");
    }
    if (family.equals(HOT_LINKS))
    {
      return bundle.getString("palette.hotlink");
    }
    // Only "tools" and "hot_links" are accepted; any other family raises an error with a localized
    // message.
    throw new RuntimeException(bundle.getString("palette.error", new String[] { family }));
  }

  public static String getNavigationItemHandle(String family)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("navigation");
    if (family.equals(TOOLS))
    {
      return "pa_manage_toolbar";
    }
    if (family.equals(HOT_LINKS))
    {
      return "pa_manage_hot_links";
    }
    throw new RuntimeException(bundle.getString("palette.error", new String[] { family }));
  }

  /**
   * Get the small icon for this palette item.
   * If the palette item Type is an application, use the icon from the
   * NavigationItem. Otherwise use the default icon.
   *
   * @return the icon
   */
  public String getSmallIcon()
  {
    String icon = _defaultIcon;

    if (_pi.getType() == PaletteItem.Type.APPLICATION)
    {
      String nicIcon = _nic.getSmallIcon();
      // Null or empty icons from the navigation item keep the default icon.
      if (nicIcon != null && !nicIcon.equals(""))
      {
        icon = nicIcon;
      }
    }
    return icon;
  }

  /**
   * Get the large icon for this palette item.
   * If the palette item Type is an application, use the icon from the
   * NavigationItem. Otherwise use the default icon.
   *
   * @return the icon
   */
  public String getLargeIcon()
  {
    String icon = _defaultIcon;

    if (_pi.getType() == PaletteItem.Type.APPLICATION)
    {
      String nicIcon = _nic.getLargeIcon();
      if (nicIcon != null && !nicIcon.equals(""))
      {
        icon = nicIcon;
      }
    }
    return icon;
  }

  /**
   * Setter for defaultIcon property.
   *
   * @param icon  The property value (icon path).
   */
  public void setDefaultIcon(String icon)
  {
    _defaultIcon = icon;
  }


  /**
   * Get a list of PaletteItemControl objects.
   *
   * @param paletteFamily String
   * @return Get a list of PaletteItemControl objects.
   * @throws Exception
   */
  public static List<PaletteItemControl> getPaletteItemControlList(String paletteFamily) throws Exception
  {
    List<PaletteItem> piList = loadPaletteItemList(paletteFamily);
    return createList(piList);     
  }

  /**
   * Load list of PaletteItems.
   * If any item's 'position' value is greater than the number of the 
   * list items, re-ordering of the list's position values will occur and a
   * second attempt is made to read from the database.
   *
   * @param paletteFamily String
   * @return List List of loaded PaletteItems.
   * @throws Exception
   */
  public static List<PaletteItem> loadPaletteItemList(String paletteFamily) throws Exception
  {
    List<PaletteItem> piList = PaletteItemDbLoader.Default.getInstance().loadByPaletteFamily(paletteFamily);

    // Some palette lists may need to be reordered.
    int listSize = piList.size();
    int currentPosition = 0;
    PaletteItem pi;
    boolean reorder = false;

    for (int i = 0; i < listSize; i++)
    {
      pi = piList.get(i);
      currentPosition = pi.getPosition();
      // Positions are expected to lie between 1 and the list size; for example, with 3 items a
      // position of 7 triggers renumbering.
      if (currentPosition > listSize)
      {
        reorder = true;
        break; // Only need to reorder once.
      }
    }

    if (reorder)
    {
      // Reorder list array if needed
      reorderPaletteItemList(piList);

      // Reload list from database since it possibly got adjusted
      piList = PaletteItemDbLoader.Default.getInstance().loadByPaletteFamily(paletteFamily);
    }
    return piList;
  }

  private static void reorderPaletteItemList(List<PaletteItem> piList) throws ConcurrentModificationException, Exception
  {
    PaletteItem pi;
    int position = 0;
    Id itemId;
    PaletteItemDbPersister piDbPersister = PaletteItemDbPersister.Default.getInstance();

    for (Iterator<PaletteItem> i = piList.iterator(); i.hasNext(); )
    {
      pi = i.next();
      position++;
      itemId = pi.getId();
      // Writes consecutive positions 1, 2, 3, ... in the list's current order.
      piDbPersister.repositionPaletteItem(itemId, position);
    }
  }
}
