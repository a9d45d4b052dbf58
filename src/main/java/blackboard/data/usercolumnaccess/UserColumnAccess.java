package blackboard.data.usercolumnaccess;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.util.StringUtil;

/**
 * POJO to represent user_column_access table
 *
 */
@Table(value = "user_column_access")
public class UserColumnAccess extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(UserColumnAccess.class);
  public static final String RESOURCE_BUNDLE = "user_column_access";
  //bundle keys for lastname and firstname
  public static final String LAST_NAME = "lastname";
  public static final String FIRST_NAME = "firstname";
  /**
   * Column name constants; compared against values stored in column_name.
   */
  public static final String USER_ID = "user_id";
  public static final String STUDENT_ID = "student_id";
  /**
   * Loaded lazily by getResourceBundle and kept for the life of this object.
   */
  private BbResourceBundle _resourceBundle = null;

  /**
   * The bundle message displayed to be reviewed
   */
  @Column(value="display_title", def="displyTitle", multiByte=true)
  private String _displayTitle;

  /**
   * The default bundle message displayed to be reviewed
   */
  @Column(value="default_display_title", def="defaultDisplayTitle")
  private String _defaultDisplayTitle;

  /**
   * Column will be reviewed during enrollment
   */
  @Column(value="display_ind", def="displayIndex")
  private boolean _displayIndex = false;

  /**
   * default value of display ind
   */
  @Column(value="default_display_ind", def="defaultDisplayIndex")
  private boolean _defaultDisplayIndex = false;

  /**
   * Column will be edited during enrollment
   */
  @Column(value="edit_ind", def="editIndex")
  private boolean _editIndex = false;

  /**
   * Default value of edit ind
   */
  @Column(value="default_edit_ind", def="defaultEditIndex")
  private boolean _defaultEditIndex = false;

  /**
   * Sequence number to sort user name column
   */
  @Column(value="display_seq", def="displaySequence")
  private Integer _displaySequence;

  /**
   * default sequence number to sort user name column
   */
  @Column(value="default_display_seq", def="defaultDisplaySequence")
  private Integer _defaultDisplaySequence;

  /**
   * The actual name of the column in user table
   */
  @Column(value="column_name", def="columnName")
  private String _columnName;

  public String getColumnName()
  {
    return _columnName;
  }

  public void setColumnName(String columnName)
  {
    _columnName = columnName;
  }

  public boolean getDefaultDisplayIndex()
  {
    return _defaultDisplayIndex;
  }

  public void setDefaultDisplayIndex(boolean defaultDisplayIndex)
  {
    _defaultDisplayIndex = defaultDisplayIndex;
  }

  public Integer getDefaultDisplaySequence()
  {
    return _defaultDisplaySequence;
  }

  public void setDefaultDisplaySequence(Integer defaultDisplaySequence)
  {
    _defaultDisplaySequence = defaultDisplaySequence;
  }

  public String getDefaultDisplayTitle()
  {
    // The stored value is a bundle key; this returns the localized text, so a key missing from the
    // bundle affects the result here.
    return getResourceBundle().getString(_defaultDisplayTitle);
  }

  /**
   * Get the default display bundle key.  Is necessary because
   * {@link #getDefaultDisplayTitle()} returns the default display title and not the key.
   *
   * @return the bundle key
   */
  public String getDefaultDisplayBundleKey()
  {
    return _defaultDisplayTitle;
  }

  public void setDefaultDisplayTitle(String defaultDisplayTitle)
  {
    _defaultDisplayTitle = defaultDisplayTitle;
  }

  public boolean getDefaultEditIndex()
  {
    return _defaultEditIndex;
  }

  public void setDefaultEditIndex(boolean defaultEditIndex)
  {
    _defaultEditIndex = defaultEditIndex;
  }

  public boolean getDisplayIndex()
  {
    return _displayIndex;
  }

  public void setDisplayIndex(boolean displayIndex)
  {
    _displayIndex = displayIndex;
  }

  public Integer getDisplaySequence()
  {
    return _displaySequence;
  }

  public void setDisplaySequence(Integer displaySequence)
  {
    _displaySequence = displaySequence;
  }

  public String getDisplayTitle()
  {
    // Returns localized text for the stored key, not the key itself; there is no getter for the
    // raw key.
    return getResourceBundle().getString(_displayTitle);
  }

  /**
   * The stored value is treated as a bundle key by getDisplayTitle, so pass a key, not display
   * text.
   */
  public void setDisplayTitle(String displyTitle)
  {
    _displayTitle = displyTitle;
  }

  public boolean getEditIndex()
  {
    return _editIndex;
  }

  public void setEditIndex(boolean editIndex)
  {
    _editIndex = editIndex;
  }

  public LocalizableMessage getLocalizableTitle()
  {
    // Returns a message only when the localized current and default titles match, using the
    // default key; otherwise null, so callers must handle null.
    return (this.getDefaultDisplayTitle().equals(this.getDisplayTitle()) ? new LocalizableMessage("user_column_access", getDefaultDisplayBundleKey(), null) :
        null);
  }

  /**
   * Get resource bundle for user_column_access
   *
   * @return bundle
   */
  private BbResourceBundle getResourceBundle()
  {
    // Lazy lookup so the bundle is fetched on first use rather than when the object is built.
    if(null == _resourceBundle)
    {
      _resourceBundle = BundleManagerFactory.getInstance().getBundle(RESOURCE_BUNDLE);
    }
    return _resourceBundle;
  }

  /**
   * Checks if the name of column is over ridden.
   *
   * @return true if the column title is configured as default
   */
  public Boolean isConfiguredTitleSameAsDefault()
  {
    // Compares the raw keys, unlike getLocalizableTitle, which compares localized text.
    return StringUtil.isEqual(_displayTitle, _defaultDisplayTitle);
  }
}
