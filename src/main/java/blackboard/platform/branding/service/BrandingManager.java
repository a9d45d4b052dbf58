/*
 * Declares brand lookups by id, by theme, by host name with a user or a role, and of the default
 * brand, plus brand creation, update and deletion and two helpers for branding files under a URI.
 * The data methods declare the unchecked BrandingException. The shared instance comes from
 * Factory, which holds one BrandingManagerImpl made when the interface loads.
 */
package blackboard.platform.branding.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.impl.BrandingManagerImpl;

import java.util.List;

/**
 * Reads and saves brands: the theme and colour palette shown for a host name and role.
 */
public interface BrandingManager
{
  /**
   * Sub-folders of the branding content folder.
   */
  String DIR_BRANDING_THEMES = "themes";

  /**
   * Sub-folder for colour palettes, beside the themes one.
   */
  String DIR_BRANDING_COLOR_PALETTES = "colorpalettes";

  String DIR_DEPRECATED_JS_CACHE = "jsCache";

  /**
   * Created once when the interface loads, so every caller of Factory works on the same object.
   */
  IFactory<BrandingManager> Factory = SingletonFactory.getFactory(new BrandingManagerImpl());

  List<Branding> getAllBrandings() throws BrandingException;

  String getFirstAvailableBrandedHostName(String userId) throws BrandingException;

  List<Branding> getBrandingsByThemeId(Id themeId) throws BrandingException;

  Branding getBrandingById(Id brandingId) throws BrandingException;

  void createBranding(Branding branding) throws BrandingException;

  void updateBranding(Branding branding) throws BrandingException;

  Branding getDefaultBranding() throws BrandingException;

  void deleteBrandingById(Id brandingId) throws BrandingException;

  Branding getBrandingByHostNameAndUser(String hostName, Id userId) throws BrandingException;

  Branding getBrandingByHostNameAndRole(String hostName, PortalRole userRole) throws BrandingException;

  String getBrandRootDirectory(String uri);

  void createALocalCopyIfNeeded(String uri, String customType);
}
