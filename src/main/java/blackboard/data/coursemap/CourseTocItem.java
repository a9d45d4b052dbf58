/*
 * Wraps a CourseToc entry as a course map tree item and also renders it as a palette item for
 * menus. The title, id and persistent label come straight from the toc, the divider, subheader and
 * URL flags come from its target type, and the link target and hrefs are derived from the view and
 * edit URLs kept by MapItem.
 */
package blackboard.data.coursemap;

import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.PaletteItemRenderable;

/**
 * Map tree TocItem implementation for a generic CourseToc
 */
public class CourseTocItem extends MapItem implements PaletteItemRenderable
{
  protected CourseToc _toc;

  public CourseTocItem(CourseToc toc, String iconUrl, String viewUrl, String editUrl, boolean isAvailable,
      boolean isOpenInParentWindow)
  {
    // Passes false as the lesson flag, so a toc item never counts as a lesson.
    super(toc.getLabel(), iconUrl, viewUrl, editUrl, isAvailable, false, isOpenInParentWindow);
    _toc = toc;
  }

  /**
   * @return toc object
   */
  public CourseToc getCourseToc()
  {
    return _toc;
  }

  // PaletteItemRenderable methods to make all course map tree items palettable

  public String getTitle()
  {
    return _toc.getLabel();
  }

  public String getId()
  {
    return _toc.getId().toExternalString();
  }

  public boolean getShowInMenu()
  {
    // Menu visibility follows availability, which MapItem.addChild clears when the parent is
    // unavailable.
    return super.isAvailable();
  }

  public boolean getIsDivider()
  {
    return _toc.getTargetType().equals(CourseToc.Target.DIVIDER);
  }

  public boolean getIsSubheader()
  {
    return _toc.getTargetType().equals(CourseToc.Target.SUBHEADER);
  }

  public boolean getIsUrl()
  {
    return _toc.getTargetType().equals(CourseToc.Target.URL);
  }

  public boolean getIsEmptyContainer()
  {
    return false;
  }

  public boolean getIsHelp()
  {
    // The help entry is recognised by the internal handle "student_manual", compared ignoring
    // case.
    if (_toc.getInternalHandle().equalsIgnoreCase("student_manual")) {
      return true;
    }
    return false;
  }

  /**
   * Checks in order: no view URL gives an empty target; help or launch in a new window gives
   * "_blank"; otherwise the parent window flag gives "content", else "_self".
   */
  public String getTarget()
  {
    String target = "_self";
    String href = getViewUrl();

    if (href == null) {
      return "";
    }

    if (_toc.getInternalHandle().equalsIgnoreCase("student_manual")) {
      target = "_blank";
    }
    else if (getLaunchInNewWindow()) {
      target = "_blank";
    }
    else {
      if (_isOpenInParentWindow) {
        target = "content";
      }
    }
    return target;
  }

  public String getHref()
  {
    String href = getViewUrl();
    if (href == null) {
      return "";
    }
    // For example, "/x?id=1" on a non-URL toc becomes "/x?id=1&mode=reset"; external URLs and
    // javascript: links stay unchanged.
    if ((_toc.getTargetType() != CourseToc.Target.URL) && (!href.startsWith("javascript:"))) {
      href += "&mode=reset";
    }
    return href;
  }

  public String getEditableHref()
  {
    String href = getEditUrl();
    if (href == null) {
      return "";
    }
    // Same rule as getHref, applied to the edit URL.
    if ((_toc.getTargetType() != CourseToc.Target.URL) && (!href.startsWith("javascript:"))) {
      href += "&mode=reset";
    }
    return href;
  }

  public String getDisplayLabel()
  {
    return getTitle();
  }

  public String getPersistentLabel()
  {
    return _toc.getPersistentLabel();
  }

  public String getExternalStringId()
  {
    return getId();
  }

}
