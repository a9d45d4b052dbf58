package blackboard.portal.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Blackboard layout class for the portal layout functionality.
 * 
 *
 */
public class Layout extends BbObject
{
  /** serialVersionUID */
	private static final long serialVersionUID = 4783726845153908348L;

  /**
   * The widths within each column set add up to 100: 100, 50 + 50 and 20 + 40 + 40.
   */
  public static final int DEFAULT_1_COLUMN_WIDTH = 100;
  public static final int DEFAULT_2_COLUMN_WIDTH = 50;
  public static final int DEFAULT_3_COLUMN_1_WIDTH = 20;
  public static final int DEFAULT_3_COLUMN_2_WIDTH = 40;
  public static final int DEFAULT_3_COLUMN_3_WIDTH = 40;
  /**
   * This pairs with MenuColumnWidthType.DEFAULT, which is PIXEL.
   */
  public static final int DEFAULT_MENU_COLUMN_WIDTH = 150;

  public static final DataType DATA_TYPE = new DataType(Layout.class);

  public static final class Type extends BbEnum
  {
    @Deprecated
    public static final Type     COURSE     = new Type("COURSE");
    public static final Type      USER      = new Type("USER");
    public static final Type     DEFAULT_LAYOUT  = new Type("DEFAULT_LAYOUT");
    /**
     * DEFAULT is USER, so new layouts are user layouts.
     */
    public static final Type     DEFAULT    = (Type) defineDefault(USER);

    private Type(String enumName)
    {
      super(enumName);
    }

    public static Type[] getValues()
    {
      return (Type[]) BbEnum.getValues(Type.class);
    }

    public static Type fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString(externalString, Type.class);
    }
  }
  
  /**
   * BbEnum representing possible Menu Column Width Types.
   * @deprecated We no longer support the rendering of the menu column as separate width
   * or according to it's width type specification.
   */
  public static final class MenuColumnWidthType extends BbEnum
  {
    @Deprecated
    public static final MenuColumnWidthType     PERCENTAGE     = new MenuColumnWidthType("PERCENTAGE");
    @Deprecated
    public static final MenuColumnWidthType     PIXEL    = new MenuColumnWidthType("PIXEL");
    @Deprecated
    public static final MenuColumnWidthType     DEFAULT    = (MenuColumnWidthType) defineDefault(PIXEL);

    private MenuColumnWidthType(String enumName)
    {
      super(enumName);
    }

    @Deprecated
    public static MenuColumnWidthType[] getValues()
    {
      return (MenuColumnWidthType[]) BbEnum.getValues(MenuColumnWidthType.class);
    }

    @Deprecated
    public static MenuColumnWidthType fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (MenuColumnWidthType) BbEnum.fromExternalString(externalString, MenuColumnWidthType.class);
    }
  }


  /**
   * Constructor.
   */
  public Layout() {
    // a couple of defaults
    _bbAttributes.setBbEnum("LayoutType", Type.DEFAULT);
    // These defaults use the three-column widths, which match the three empty columns added below.
    _bbAttributes.setBoolean("DefaultInd", false);
    _bbAttributes.setString("UIStyle", null);
    _bbAttributes.setString("MenuUIStyle", null);
    _bbAttributes.setId("LayoutFamilyId", Id.UNSET_ID);
    _bbAttributes.setId("UserId", Id.UNSET_ID);
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setBbEnum("MenuColumnWidthType", MenuColumnWidthType.DEFAULT);
    _bbAttributes.setInteger("MenuColumnWidth", DEFAULT_MENU_COLUMN_WIDTH);
    _bbAttributes.setInteger("ContentColumn1", DEFAULT_3_COLUMN_1_WIDTH);
    _bbAttributes.setInteger("ContentColumn2", DEFAULT_3_COLUMN_2_WIDTH);
    _bbAttributes.setInteger("ContentColumn3", DEFAULT_3_COLUMN_3_WIDTH);
    
    // Always three column lists to start. getColumn adds more as needed.
    List<List<ModuleLayout>> columns = new ArrayList<List<ModuleLayout>>();
    columns.add(new ArrayList<ModuleLayout>());
    columns.add(new ArrayList<ModuleLayout>());
    columns.add(new ArrayList<ModuleLayout>());
    _bbAttributes.setObject("Columns", columns);
  }

  /**
   * Gets the layout family id of the user.
   * 
   * @return
   */
  public Id getLayoutFamilyId()
  {
    return _bbAttributes.getSafeId("LayoutFamilyId");
  }

  /**
   * Sets the layout family id of the user.
   * 
   * @param id
   */
  public void setLayoutFamilyId(Id id) {
    _bbAttributes.setId("LayoutFamilyId", id);
  }

  /**
   * Retrieves the id of the user that owns this layout.
   * @return Id
   */
  public Id getUserId() {
    return _bbAttributes.getSafeId("UserId");
  }

  /**
   * Sets the user id that owns this layout.
   * @param id
   */
  public void setUserId(Id id) {
    _bbAttributes.setId("UserId", id);
  }
  
  public boolean isDefaultLayout() {
    // All three conditions are required: DEFAULT_LAYOUT type, DefaultInd set and no valid owning
    // user.
    return (getLayoutType() == Type.DEFAULT_LAYOUT && getDefaultInd() && !Id.isValid(getUserId()));
  }

  /**
   * @deprecated The Layout bean used to contain a course ID
   */
  @Deprecated
  public Id getCourseId()
  {
    return _bbAttributes.getSafeId("CourseId");
  }

  /**
   * @deprecated The Layout bean used to contain a course ID
   */
  @Deprecated
  public void setCourseId(Id id)
  {
    _bbAttributes.setId("CourseId", id);
  }
  
  /**
   * A Type value to indicate which level  this Layout is
   * @return
   * @deprecated
   */
  @Deprecated
  public Type getLayoutType()
  {
    return (Type) _bbAttributes.getBbEnum("LayoutType");
  }

  /**
   * @param eVal
   */
  public void setLayoutType(Type eVal)
  {
    _bbAttributes.setBbEnum("LayoutType", eVal);
  }
  
  /**
   * Retrieves the Menu Column Width Type
   * 
   * @return
   * @deprecated
   */
  @Deprecated
  public MenuColumnWidthType getMenuColumnWidthType()
  {
    return (MenuColumnWidthType) _bbAttributes.getBbEnum("MenuColumnWidthType");
  }

  /**
   * Sets the Menu Column Width Type
   * @param eVal
   * @deprecated
   */
  @Deprecated
  public void setMenuColumnWidthType(MenuColumnWidthType eVal)
  {
    _bbAttributes.setBbEnum("MenuColumnWidthType", eVal);
  }
  
  /**
   * @return the Menu Column Width
   */
  public int getMenuColumnWidth()
  {
    return _bbAttributes.getSafeInteger("MenuColumnWidth");
  }

  /**
   * @param val
   */
  public void setMenuColumnWidth(int val)
  {
    _bbAttributes.setInteger("MenuColumnWidth", val);
  }

  /**
   * @return the content column 1 width
   */
  public int getContentColumn1()
  {
    return _bbAttributes.getSafeInteger("ContentColumn1");
  }

  /**
   * @param val
   */
  public void setContentColumn1(int val)
  {
    _bbAttributes.setInteger("ContentColumn1", val);
  }

  /**
   * @return the content column 2 width
   */
  public int getContentColumn2()
  {
    return _bbAttributes.getSafeInteger("ContentColumn2");
  }

  /**
   * @param val
   */
  public void setContentColumn2(int val)
  {
    _bbAttributes.setInteger("ContentColumn2", val);
  }

  /**
   * @return the content column 3 width
   */
  public int getContentColumn3()
  {
    return _bbAttributes.getSafeInteger("ContentColumn3");
  }

  /**
   * @param val
   */
  public void setContentColumn3(int val)
  {
    _bbAttributes.setInteger("ContentColumn3", val);
  }
  
  /**
   * Get the persistent ui style, which was saved to the database
   * @return
   */
  public String getPersistentUIStyle()
  {
    return _bbAttributes.getSafeString("UIStyle");
  }

  /**
   * Gets the UI Style, the tab selected color scheme for this Layout.  
   * 
   * @return
   */
  public String getUIStyle()
  {
    return getPersistentUIStyle();
  }

  /**
   * Sets the UIStyle
   * @param uiStyle
   */
  public void setUIStyle(String uiStyle)
  {
    _bbAttributes.setString("UIStyle", StringUtil.valueOf(uiStyle, null));
  }
  
  /**
   * @return UI style of the content menu
   * @deprecated
   */
  @Deprecated
  public String getMenuUIStyle()
  {
    return _bbAttributes.getSafeString("MenuUIStyle");
  }  

  /**
   * @param str UI style of the content menu
   * @deprecated
   */
  @Deprecated
  public void setMenuUIStyle(String str)
  {
    _bbAttributes.setString("MenuUIStyle", str);
  }  
  
  /**
   * Checks if this Layout is default
   * @return
   * @deprecated
   */
  @Deprecated
  public boolean getDefaultInd()
  {
    return _bbAttributes.getSafeBoolean("DefaultInd");
  }
  
  /**
   * @param bVal
   */
  public void setDefaultInd(boolean bVal)
  {
    _bbAttributes.setBoolean("DefaultInd", bVal);
  }
  
  /**
   * @return List of columns, each represented by a List of ModuleLayout objects, 
   * representing the Modules and their position on this page.
   */
  public List<List<ModuleLayout>> getColumns()
  {
    // Returns the stored list itself, so changes to it change this layout.
    return ((List<List<ModuleLayout>>) _bbAttributes.getObject("Columns"));
  }
  
  /**
   * @param colNum The Column Number to retrieve.
   * @return The List of ModuleLayout objects representing the Modules in the 
   * specified column.  If the column does not exist then an empty list is returned.
   */
  public List<ModuleLayout> getColumn(int colNum)
  {
    List<List<ModuleLayout>> columns = getColumns();
    // This grows the layout instead of returning a detached list. For example, colNum 4 on three
    // columns appends columns 3 and 4, and the empty list returned is column 4. A negative colNum
    // throws IndexOutOfBoundsException.
    if (colNum >= columns.size()) {
      while (colNum >= columns.size()) {
        columns.add(new ArrayList<ModuleLayout>());
      }
    }
    return columns.get(colNum);
  }
  
  /**
   * Retrieve the ModuleLayout object for the given Module of a layout using its module id.
   * 
   * @param modId
   * @return
   */
  public ModuleLayout findModuleLayoutFromModuleId(Id modId)
  {
    List<List<ModuleLayout>> cols = getColumns();
    for (int i=0; i<cols.size(); i++)
    {
      List<ModuleLayout> col = cols.get(i);
      for (int j=0; j<col.size(); j++)
      {
        ModuleLayout ml = col.get(j);
        // The first match in column-then-position order wins. A null modId matches nothing.
        if (ml.getModuleId().equals(modId))
        {
          // The zero-based column and position are written back onto the found ModuleLayout.
          ml.setColumnNumber(i);
          ml.setPosition(j);
          return ml;
        }
      }
    }
    // Returns null when no column holds the module.
    return null;
  }
  
  public DataType getDataType() {
    return DATA_TYPE;
  }
}
