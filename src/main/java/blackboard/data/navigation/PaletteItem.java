/*
 * Holds one toolbar or hot-list entry as named attributes inherited from BbObject, and works out
 * the label to display. getLabel first looks up the stored label in the palette_item bundle. If
 * that gives nothing and the entry names a navigation item handle, it asks a NavigationItemControl
 * built from that handle. Otherwise it falls back to the raw stored label. Type records whether
 * the entry stands for a navigation item's application or a plain link.
 */
package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

/**
 * Each item in the system or course toolbars (hot lists) is represented as a
 * PaletteItem.
 *
 */
public class PaletteItem extends BbObject
{
  /**
   * Splits entries into APPLICATION, whose URL, icons and access come from the linked navigation
   * item in PaletteItemControl, and HREF, which uses this item's own Url.
   */
  public static final class Type extends BbEnum
  {
    public static final Type APPLICATION = new Type("APPLICATION");
    public static final Type HREF = new Type("HREF");

    public static final Type DEFAULT =  (Type) defineDefault(HREF);

    private Type(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Type[] getValues()
    {
      return (Type[]) BbEnum.getValues(Type.class);
    }

    public static Type fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString(externalString, Type.class);
    }
  }

  private static final long serialVersionUID = -4851664336971058327L;

  public static final DataType DATA_TYPE = new DataType(PaletteItem.class);

  public static final String RESOURCE_BUNDLE = "palette_item";

  /**
   * Registers every attribute key that the getters read, so a key renamed here must be renamed in
   * its getter too; a new item starts enabled with Type HREF.
   */
  public PaletteItem()
  {
    _bbAttributes.setBoolean("IsEnabled",            true    );
    _bbAttributes.setString("Label",                 null    );
    _bbAttributes.setString("PaletteFamily",         null    );
    _bbAttributes.setString("NavigationItemHandle",  null    );
    _bbAttributes.setInteger("Position",             null    );
    _bbAttributes.setBbEnum("Type",                  Type.DEFAULT );
    _bbAttributes.setString("Url",                   null    );
  }


  /**
   * Unlike NavigationItem, reads _bbAttributes directly, so no override extension can change these
   * values.
   */
  public boolean getIsEnabled()
  {
    return _bbAttributes.getSafeBoolean("IsEnabled");
  }

  public void setIsEnabled(boolean isEnabled)
  {
    _bbAttributes.setBoolean("IsEnabled", isEnabled);
  }


  /**
   *
   * @return String label
   */
  public String getPersistentLabel()
  {
    return _bbAttributes.getSafeString("Label");
  }

  /**
   * If no localized label exists and the item references a NavigationItem,
   * use that item's localized label.
   *
   * @return String label
   */
  public String getLabel()
  {
    //look up the localized label
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle(RESOURCE_BUNDLE);

    // The stored label doubles as the bundle key; an empty result is what triggers the navigation
    // item fallback below.
    String label = bundle.getStringWithFallbackLocale(getPersistentLabel(), true, true);
    // Example: with an empty handle the fallback is skipped and the final line returns the stored
    // label.
    if(StringUtil.isEmpty(label) && StringUtil.notEmpty(getNavigationItemHandle()))
    {
      try
      {
        // A handle that names no item is logged at debug level, and any other persistence failure
        // at error level; in both cases label keeps the bundle's empty result.
        NavigationItemControl nic = NavigationItemControl.createInstance(getNavigationItemHandle());
        label = nic.getLocalizedString(getPersistentLabel());
      }
      catch (KeyNotFoundException e)
      {
        //TODO not sure we need to include the stack trace
        LogServiceFactory.getInstance().logDebug("Cannot find the linked nav item: " + getNavigationItemHandle(), e);
      }
      catch (PersistenceException e)
      {
        //TODO not sure we need to include the stack trace
        LogServiceFactory.getInstance().logError("Error loading linked nav item: " + getNavigationItemHandle(), e);
      }
    }
    // The raw stored label is the last resort, so a missing translation shows the key itself
    // rather than a blank.
    return StringUtil.notEmpty(label) ? label : getPersistentLabel();
  }
  public void setLabel(String label)
  {
    _bbAttributes.setString("Label", label);
  }


  public String getPaletteFamily()
  {
    return _bbAttributes.getSafeString("PaletteFamily");
  }

  public void setPaletteFamily(String paletteFamily)
  {
    _bbAttributes.setString("PaletteFamily", paletteFamily);
  }


  /**
   *
   * @return String navigationItemHandle
   */
  public String getNavigationItemHandle()
  {
    // An empty handle means no linked item; PaletteItemControl.createInstance then leaves its
    // NavigationItemControl null.
    return _bbAttributes.getSafeString("NavigationItemHandle");
  }

  public void setNavigationItemHandle(String navigationItemHandle)
  {
    _bbAttributes.setString("NavigationItemHandle", navigationItemHandle);
  }


  /**
   * Getter for position property.
   *
   * @return position int
   */
  public int getPosition()
  {
    // Orders items within a family; if any position exceeds the family's item count,
    // PaletteItemControl.loadPaletteItemList renumbers the whole family 1 to n and reloads it.
    return _bbAttributes.getSafeInteger("Position");
  }

  /**
   * Setter for position property.
   *
   * @param position int
   */
  public void setPosition(int position)
  {
    _bbAttributes.setInteger("Position", position);
  }


  /**
   *
   * @return Type type
   */
  public Type getType()
  {
    return (Type)_bbAttributes.getBbEnum("Type");
  }

  public void setType(Type type)
  {
    _bbAttributes.setBbEnum("Type", type);
  }


  public String getUrl()
  {
    return _bbAttributes.getSafeString("Url");
  }

  public void setUrl(String url)
  {
    _bbAttributes.setString("Url", url);
  }


  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
