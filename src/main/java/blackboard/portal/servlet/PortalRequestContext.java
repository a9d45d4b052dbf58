/*
 * Holds what one portal request renders and for whom: layout, layout family, viewer and whether
 * customizing is allowed, all set by subclasses through the protected constructor. Only the
 * layout, area name and login-removal flag can change afterwards. The derived answers, the viewer
 * id and the customize permission, both tolerate a null viewer.
 */
package blackboard.portal.servlet;

import blackboard.persist.Id;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.PortalViewer;

/**
 * What a portal request shows and to whom: the layout, its family and the viewer.
 */
public abstract class PortalRequestContext
{
  /**
   * Not final, unlike the family and viewer, so setLayout can swap the layout while the family
   * stays as constructed.
   */
  private Layout _layout;
  private final LayoutFamily _layoutFamily;
  private final PortalViewer _portalViewer;
  private final boolean _customizableInd;
  private String _areaName;
  private boolean _removeLogin;

  protected PortalRequestContext(Layout layout, LayoutFamily layoutFamily, PortalViewer portalViewer,
                                 boolean customizableInd)
  {
    _layout = layout;
    _layoutFamily = layoutFamily;
    _portalViewer = portalViewer;
    _customizableInd = customizableInd;
  }

  public Layout getLayout()
  {
    return _layout;
  }

  public void setLayout(Layout layout)
  {
    _layout = layout;
  }

  public LayoutFamily getLayoutFamily()
  {
    return _layoutFamily;
  }

  public PortalViewer getPortalViewer()
  {
    return _portalViewer;
  }

  /**
   * A request without a viewer yields Id.UNSET_ID instead of failing, so callers need no null
   * check.
   */
  public Id getPortalViewerId()
  {
    return _portalViewer == null ? Id.UNSET_ID : _portalViewer.getId();
  }

  public boolean getCustomizableInd()
  {
    return _customizableInd;
  }

  /**
   * A viewer may change the layout when it is customizable and the viewer is a saved user.
   */
  public boolean getUserHasPermissionToCustomize()
  {
    return _customizableInd && _portalViewer != null && Id.isValidPkId(_portalViewer.getUserId());
  }

  public String getAreaName()
  {
    return _areaName;
  }

  public void setAreaName(String areaName)
  {
    _areaName = areaName;
  }

  public boolean getRemoveLogin()
  {
    return _removeLogin;
  }

  public void setRemoveLogin(boolean removeLogin)
  {
    _removeLogin = removeLogin;
  }
}
