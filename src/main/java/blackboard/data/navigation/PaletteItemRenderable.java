package blackboard.data.navigation;

/**
 * <p>This interface is implemented by any PaletteItem format that can be
 *    rendered in a generic way.</p>
 *
 */
public interface PaletteItemRenderable
{
  /**
   * Whether the item is shown in the rendered menu.
   */
  public boolean getShowInMenu();
  
  /**
   * Divider and subheader items render as menu structure rather than as links.
   */
  public boolean getIsDivider();
  
  public boolean getIsSubheader();
  
  /**
   * Whether the item renders as a URL link.
   */
  public boolean getIsUrl();
  
  /**
   * Whether the item is a help entry.
   */
  public boolean getIsHelp();
  
  /**
   * <p>Returns the resource ID or other external string identifier that
   *   uniquely identifies the object; null if no such identifier is
   *   available.</p>
   * @return the identifier.
   */
  public String getExternalStringId();

  /**
   * <p>Returns the non-localized, persistent label for the item. The
   *   label can be external (non-NLS) or internal (NLS). External
   *   labels must be translated before they can be displayed.</p>
   * @return the label for this item.
   */
  public String getPersistentLabel();

  /**
   * <p>Returns the display label for the item. This ensures that all labels
   *   are fully translated before they can be displayed.</p>
   * @return the label for this item.
   */
  public String getDisplayLabel();

  /**
   * Method that checks to see if this item has any children.
   */
  boolean getIsEmptyContainer();

  /**
   * Returns the target URL of this item.
   */
  public String getHref();
  
  /**
   * Returns a target URL that can be edited in an HTML text box.
   */
  public String getEditableHref();
  
  /**
   * Returns the target for the URL for the menu item:
   * _blank, _self, etc.
   *
   */
  public String getTarget();
  
  /**
   * <p>Returns whether the item should be launched in a new window.</p>
   */
  public boolean getLaunchInNewWindow();

}
