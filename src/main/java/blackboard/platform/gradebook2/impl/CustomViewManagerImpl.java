/*
 * Manages gradebook custom views and the default-view settings by delegating to
 * GradebookCustomViewDAO and GradebookSettingsDAO. Each public method first runs the
 * full-gradebook access check, passing the flag fixed at construction, and only then calls the
 * DAO. validateCustomViewBelongsToCourse passes true to the check instead.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.CustomViewManager;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

public class CustomViewManagerImpl implements CustomViewManager
{
  private GradebookSettingsDAO _gradebookSettingsDAO;
  private GradebookCustomViewDAO _customViewDAO;

  /**
   * Passed to every access check except the one in validateCustomViewBelongsToCourse; protected so
   * subclasses can read it.
   */
  protected boolean _securityCheck;

  /**
   * Package-private; each instance creates its own DAO instances.
   */
  CustomViewManagerImpl(boolean securityCheck)
  {
    this._gradebookSettingsDAO = new GradebookSettingsDAO();
    this._customViewDAO = new GradebookCustomViewDAO();
    this._securityCheck = securityCheck;
  }

  @Override
  public List<GradebookCustomView> getCustomViews(Id courseId, long bookVersion)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _customViewDAO.getCustomViews(courseId, bookVersion);
  }

  @Override
  public GradebookCustomView getCustomView(Id customViewId)
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _customViewDAO.loadById(customViewId);
  }

  @Override
  public void createCustomView(GradebookCustomView customView) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _customViewDAO.persist(customView);
  }

  @Override
  public void removeCustomView(Id id) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _customViewDAO.deleteById(id);
  }

  @Override
  public void setFavoriteCustomView(Id customViewId, boolean favorite)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _customViewDAO.updateCustomViewFavorite(customViewId, favorite);
  }

  @Override
  public List<GradebookCustomView> getFavoriteCustomViews(Id courseId)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _customViewDAO.getFavoriteCustomViews(courseId);
  }

  @Override
  public void updateDefaultView(Id courseId, Id defaultGradingPeriod, Id defaultCustomView)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookSettingsDAO.updateDefaultView(courseId, defaultGradingPeriod,
        defaultCustomView);
  }

  @Override
  public boolean validateCustomViewBelongsToCourse(Id customViewId, Id courseId) throws BbSecurityException, PersistenceRuntimeException
  {
    boolean belongs = false;

    // This check runs with true whatever _securityCheck holds, and getCustomViews then checks
    // again with the instance flag.
    GradebookSecurityUtil.checkFullGradebookAccess(true);

    // Loads all of the course's views with book version 0 and scans them for the id, so an unknown
    // id or one from another course yields false.
    List<GradebookCustomView> customViewLst = getCustomViews(courseId, 0);
    for (GradebookCustomView customView : customViewLst)
    {
      if(customView.getId().equals(customViewId))
      {
        belongs = true;
        break;
      }
    }

    return belongs;
  }
}
