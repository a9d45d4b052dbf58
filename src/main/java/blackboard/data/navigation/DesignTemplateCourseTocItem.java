/*
 * Adapts a DesignTemplateCourseToc to the PaletteItemRenderable view: type and visibility answers
 * come from the wrapped entry, while the link fields return fixed values, so every item links to
 * "#" with an empty target.
 */
package blackboard.data.navigation;

import blackboard.platform.intl.LocalizationUtil;

public class DesignTemplateCourseTocItem
  implements PaletteItemRenderable
{

  public DesignTemplateCourseTocItem(DesignTemplateCourseToc toc)
  {
    _toc = toc;
  }

  public DesignTemplateCourseToc getToc()
  {
    return _toc;
  }

  public boolean getShowInMenu()
  {
    return _toc.getIsEnabled();
  }

  public boolean getIsDivider()
  {
    return _toc.getTargetType().equals(blackboard.data.navigation.DesignTemplateCourseToc.Target.DIVIDER);
  }

  public boolean getIsSubheader()
  {
    return _toc.getTargetType().equals(blackboard.data.navigation.DesignTemplateCourseToc.Target.SUBHEADER);
  }

  public boolean getIsUrl()
  {
    return _toc.getTargetType().equals(blackboard.data.navigation.DesignTemplateCourseToc.Target.URL);
  }

  /**
   * Case-insensitive match of the internal handle against student_manual; any other handle,
   * including an empty one, gives false.
   */
  public boolean getIsHelp()
  {
    if(_toc.getInternalHandle().equalsIgnoreCase("student_manual"))
      return true;
    else
      return false;
  }

  public boolean getIsEmptyContainer()
  {
    return false;
  }

  /**
   * Treats the stored label as a key into the design_template_item bundle, whereas
   * getPersistentLabel returns the raw stored label.
   */
  public String getDisplayLabel()
  {
    return LocalizationUtil.getBundleString("design_template_item", _toc.getLabel());
  }

  public String getPersistentLabel()
  {
    return _toc.getLabel();
  }

  public String getTarget()
  {
    return "";
  }

  public String getHref()
  {
    return "#";
  }

  public String getEditableHref()
  {
    return "#";
  }

  /**
   * Always false, independent of the wrapped entry's LaunchInNewWindow setting.
   */
  public boolean getLaunchInNewWindow()
  {
    return false;
  }

  public String getExternalStringId()
  {
    return _toc.getId().getExternalString();
  }

  protected final DesignTemplateCourseToc _toc;
}
