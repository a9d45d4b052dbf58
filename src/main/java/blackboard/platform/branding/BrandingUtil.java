package blackboard.platform.branding;

import blackboard.base.NameValue;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseTheme;
import blackboard.data.course.Group;
import blackboard.data.role.PortalRole;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteManager;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.branding.service.ThemeTypeManagerFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseThemeManager;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.group.impl.GroupSpaceUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.portal.data.PortalBranding;
import blackboard.util.ContextCachingLoader;
import blackboard.util.CourseThemeUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 *
 * This is a utility class that provides a bunch of useful static helper methods
 * for Classes/JSPs in the branding/themes area
 *
 */

public class BrandingUtil {

	public static final String BRANDING_UTIL_COURSE_THEME = "BrandingUtil.courseTheme";

	public static final String DEFAULT_NAV_LOGO_URL = "/images/console/logos/blackboard_logo_white.svg";
	public static final String DEFAULT_LOGIN_LOGO_URL = "/images/ci/logos/bb-corp-logo.png";

	/* Every page in learn loads these two css */
	public static final String COMMON_SHARED_RTL_CSS = "/common/shared_rtl.css";
	public static final String COMMON_SHARED_CSS = "/common/shared.css";

	/* These css's files will finally be imported in the page */
	public static final String CSS_FILE_BRAND = "brand.css";

	/* These css's files are internal to branding */
	private static final String CSS_FILE_THEME = "theme.css";
	private static final String CSS_FILE_APP_NAV = "app_nav.css";

	public static final String NULL_ROLE = "NULL";

	/**
	 * Returns the localized message for the given key from the branding bundle.
	 */
	public static String getLocalizedMessage(String key, String... args) {
		BundleManager bundleMgr = BundleManagerFactory.getInstance();
		BbResourceBundle bundle = bundleMgr.getBundle("branding");
		String localizedMessage = bundle.getString(key, args);

		return localizedMessage;
	}

	/**
	 * @param request
	 * @return current theme name
	 */
	public static String getCurrentBrandThemeName(ServletRequest request) {
		return getCurrentBrandThemeName(request, null);
	}

	/**
	 * @param request, userId
	 * @return current theme name
	 */
	public static String getCurrentBrandThemeName(ServletRequest request, Id userId) {
		PortalRole userRole = null;
		// Without a set user id the role stays null and the lookup falls back to host-only
		// branding; a failed role load is ignored the same way.
		if (userId != null && userId.isSet()) {
			try {
				userRole = PortalRoleDbLoader.Default.getInstance().loadPrimaryRoleByUserId(userId);
			} catch (PersistenceException e) {
			}
		}
		// A null theme means the lookup failed and was logged; the name then comes from the bundle
		// key rather than the "Unknown" default set below.
		Theme currentTheme = getCurrentBrandTheme(request.getServerName(), userRole);
		String themeName = "Unknown";

		if (currentTheme != null) {
			themeName = currentTheme.getName();
		} else {
			BundleManager bundleMgr = BundleManagerFactory.getInstance();
			BbResourceBundle _bundle = bundleMgr.getBundle("branding");
			themeName = _bundle.getString("theme.name.unknown");
		}
		return themeName;
	}

	/**
	 * @param serverName
	 * @return current theme
	 */
	public static Theme getCurrentBrandTheme(String serverName) {
		return getCurrentBrandTheme(serverName, null);
	}

	/**
	 * @param theme - input theme for which css file needs to be refreshed
	 * @return String - the absolute path of .css file
	 */
	public static String getThemeCssFilePath(Theme theme) {
		/*
		 * get BrandingFileManager instance for branding file operations
		 */
		BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager(
				Branding.DATA_TYPE);

		String filePath;
		try {
			filePath = bMgr.getThemeDirectory(theme.getExtRef(), theme.getIsDefault()).getAbsolutePath()
					+ File.separatorChar + CSS_FILE_THEME;
		} catch (FileSystemException e) {
			throw new RuntimeException(e);
		}

		return filePath;
	}

	/**
	 * @param serverName
	 * @param userRole
	 * @return current theme for a specific user role
	 */
	public static Theme getCurrentBrandTheme(String serverName, PortalRole userRole) {
		// Used only as a log prefix; both overloads log under this one label.
		final String methodSignature = "getCurrentBrandTheme( String serverName )";

		Theme theme = null;
		// Any failure, including a missing branding for the host, is logged and turned into null,
		// so callers must handle a null theme.
		try {

			BrandingManager brandingManager = BrandingManager.Factory.getInstance();
			Branding branding = brandingManager.getBrandingByHostNameAndRole(serverName, userRole);
			ThemeManager themeManager = ThemeManagerFactory.getInstance();
			theme = themeManager.getThemebyBrandingId(branding.getId());
			return theme;

		} catch (Exception e) {
			LogServiceFactory.getInstance().logError(
					methodSignature + ": Cannot get Current Brand Theme ", e);
			return null;
		}

	}


	public static Id returnSafeRoleId(String strId) throws PersistenceException {
		// A blank id or the literal "NULL" marker both mean no role, so callers get null instead
		// of an Id built from the marker text.
		if (!StringUtil.notEmpty(strId) || NULL_ROLE.equals(strId)) {
			return null;
		}
		Id roleId = Id.generateId(PortalRole.DATA_TYPE, strId);

		return roleId;
	}

	/**
	 * Get Course Organization name.
	 * @param userId
	 * @param courseId
	 * @param hostName
	 * @return the course name based on the rendering type
	 */
	public static String getCourseOrgNameByBrandingCourseNameType(Id userId, Id courseId, String hostName, CourseMembership membership){
		return getCourseOrgNameByBrandingCourseNameType(userId, courseId, hostName, membership, false);
	}
	
	/**
	 * Get course or org name based on rendering type.
	 * @param preferCourseId If true then returns only id when name and id would both be used.
	 */
	public static String getCourseOrgNameByBrandingCourseNameType(Id userId, Id courseId, String hostName, CourseMembership membership, boolean preferCourseId) {

	    Course course = null;
        try {
            Id childCourseId = (membership == null) ? null : membership.getChildCourseId();

            // For a cross-listed membership, roles that should see the actual enrolled course get
            // the child course name; everyone else sees the parent course.
            if (Id.isValid(childCourseId)) { // Then it is for a cross list
                if (RoleUtil.shouldSeeActualEnrolledCourseName(membership.getRole())) {
                    courseId = childCourseId;
                }
            }

            course = CourseDbLoader.Default.getInstance().loadById(courseId);
        } catch (Exception e) {
            // Only the cause is passed on, so the wrapping exception from the loader is dropped
            // from the chain.
            throw new RuntimeException(e.getMessage(), e.getCause());
        }

        String courseName = course.getTitle();
        String courseIdStr = course.getCourseId();

        // Without a user or host there is no branding to consult, so the plain title is returned.
        if (Id.UNSET_ID.equals(userId) || StringUtil.isEmpty(hostName)) {
	        return courseName;
	    }

        Branding currentBrand = ContextCachingLoader.loadBrandingByHostAndUserId(hostName, userId);
        PortalBranding.CourseNameUsageType courseNameType = currentBrand.getCourseNameUsage();

        if (courseNameType == PortalBranding.CourseNameUsageType.COURSEID) {
            return courseIdStr;
        } else if (courseNameType == PortalBranding.CourseNameUsageType.COURSENAME) {
            return courseName;
        } else if ((courseNameType == PortalBranding.CourseNameUsageType.COURSENAMEANDID) ||
                    (courseNameType == PortalBranding.CourseNameUsageType.COURSEIDANDNAME)) {

            // When both name and id would be shown, preferCourseId returns the bare id with no
            // markup or escaping.
            if (preferCourseId) {
                return courseIdStr;
            } else if (courseNameType == PortalBranding.CourseNameUsageType.COURSENAMEANDID) {
                // Name and id are HTML-escaped here because they go inside markup; the
                // single-value branches above return raw text.
                return "<span class=\"courseName\">" + escapeHtml(courseName) + "</span> <span class=\"courseId\">" + escapeHtml(courseIdStr) + "</span>";
            } else {
                return "<span class=\"courseId\">" + escapeHtml(courseIdStr) + "</span> <span class=\"courseName\">" + escapeHtml(courseName) + "</span>";
            }
        } else {
            // Any usage type added to the enum must get a branch here, or rendering throws.
            throw new RuntimeException("Unsupported CourseNameUsageType: " + courseNameType);
        }
    }

	/**
	 * Escapes the five HTML-significant characters; for example a title of R&D <1> becomes R&amp;D
	 * &lt;1&gt;. Null passes through as null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * The courseTheme is saved as a context attribute.
	 *
	 * @param request
	 * @return - Array of CSS Url's that should be imported in the page.
	 */
	public static List<String> getCssUrls(final HttpServletRequest request, final User user, final Course course, final Group group, final boolean isHighContrast, final boolean isR2L) {
		try {

			// Runs the branding, theme and file lookups under this class's own privileges, so a
			// restricted caller's permissions do not block them.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<List<String>>() {
				@Override
				public List<String> run() throws FileSystemException {
					List<String> cssFiles = new ArrayList<String>();

					/* All pages in Learn load these two stylesheets */
					cssFiles.add(COMMON_SHARED_CSS);
					// The RTL shared sheet must follow shared.css so its rules override the
					// left-to-right ones.
					if( isR2L ) {
						cssFiles.add(COMMON_SHARED_RTL_CSS);
					}

					String hostName = request.getServerName();
					blackboard.platform.branding.common.Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId(hostName, user != null
							? user.getId() : Id.UNSET_ID);

					ThemeManager themeMgr = ThemeManagerFactory.getInstance();
					Theme theme = themeMgr.getThemeByThemeId(brand.getThemeId());

					ThemeType themeType = null;
					// A theme without a valid theme type gets no course theme and a null type for
					// palette CSS lookup.
					if (Id.isValidPkId(theme.getThemeTypeId())) {
						themeType = ThemeTypeManagerFactory.getInstance().getThemeTypeById(theme.getThemeTypeId());
					}

					// The resolved theme is exposed to the rest of the request under
					// "currentTheme".
					request.setAttribute("currentTheme", theme);

					ColorPaletteManager colorPaletteMgr = ColorPaletteManagerFactory.getInstance();

					ColorPalette palette = null;
					// A group's own UI style wins over the brand palette; the brand palette is
					// only used when the group has none or its style matches no palette.
					if (group != null) {
						String groupStyle = GroupSpaceUtil.getUIStyle(group);

						if (StringUtil.notEmpty(groupStyle)) {
							palette = colorPaletteMgr.getColorPaletteByExtRef(groupStyle);
						}
					}

					if (palette == null && brand.getColorPaletteId() != null) {
						palette = colorPaletteMgr.getColorPaletteByColorPaletteId(brand.getColorPaletteId());
					}

					CourseTheme courseTheme = null;
					if (null != course && CourseThemeUtil.isCourseThemeSysEnabled() && themeType != null) {
						courseTheme = CourseThemeManager.Factory.getInstance().getThemeForCourse(course);
					}

					cssFiles.add(theme.getCssLocation());
					if( isR2L ) {
						cssFiles.add(theme.getRtlCssLocation());
					}
					// High contrast replaces the palette and course theme: a default palette named
					// "highContrast" is added and both later palette and course theme sheets are
					// skipped.
					if (isHighContrast) {
						ColorPalette highContrastPalette = new ColorPalette();
						highContrastPalette.setIsDefault(true);
						highContrastPalette.setExtRef("highContrast");

						cssFiles.add(colorPaletteMgr.getCssLocation(highContrastPalette, themeType));
					}

					if (!isHighContrast && palette != null) {
						cssFiles.add(colorPaletteMgr.getCssLocation(palette, themeType));
					}

					// Custom brand CSS comes after theme and palette sheets so brand rules
					// override them; course theme sheets come last and override it in turn.
					String customBrandCssLocation = doGetCustomBrandCssUrl();

					if (StringUtil.notEmpty(customBrandCssLocation)) {
						cssFiles.add(customBrandCssLocation);
					}

					if (!isHighContrast && null != courseTheme) {
						// The course theme is kept on the context only when it is actually applied
						// to the page.
						ContextManagerFactory.getInstance().getContext().setAttribute(BRANDING_UTIL_COURSE_THEME, courseTheme);
						cssFiles.add(CourseThemeUtil.getCssFullPath(courseTheme.getCssPath()));
						if( isR2L ) {
							cssFiles.add(CourseThemeUtil.getCssFullPath_rtl(courseTheme.getCssPath()));
						}
					}

					return cssFiles;
				}
			});

		} catch (PrivilegedActionException e) {
			// Checked exceptions from the privileged block are unwrapped and rethrown unchecked.
			throw new RuntimeException(e.getException());
		}

	}

	/**
	 * Returns the name and location of the app_nav css file as a NameValue.
	 *
	 * @return NameValue - name: main theme.css app_nav.css exists in,
	 * value: css file location for the app_nav css
	 *
	 * This method reloads the theme to get app_nav css location
	 */
	public static NameValue getAppNavCssUrl() {
		try {

			return AccessController.doPrivileged(new PrivilegedExceptionAction<NameValue>() {
				@Override
				public NameValue run() {
					Context ctx = ContextManagerFactory.getInstance().getContext();
					User user = ctx.getUser();
					Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId(ctx.getHostName(), user != null ? user.getId() : Id.UNSET_ID);

					ThemeManager themeMgr = ThemeManagerFactory.getInstance();
					Theme theme = themeMgr.getThemeByThemeId(brand.getThemeId());

					String themeCssLocation = theme.getCssLocation();
					// The app_nav sheet is resolved relative to the theme's base location, paired
					// with the theme's main CSS location as the name.
					String appNavCssLocation = ResourceUtil.normalizeResourceLocation(theme.getBaseLocation(), CSS_FILE_APP_NAV);

					return new NameValue(themeCssLocation, appNavCssLocation);
				}
			});

		} catch (PrivilegedActionException e) {
			throw new RuntimeException(e.getException());
		}

	}

	/**
	 * @return String - Custom Brand css location
	 */
	public static String getCustomBrandCssUrl() {
		try {

			return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
				@Override
				public String run() {
					return doGetCustomBrandCssUrl();
				}
			});

		} catch (PrivilegedActionException e) {
			throw new RuntimeException(e.getException());
		}
	}

	/** Gets the custom brand CSS URL, or null if the brand has no custom CSS */
	private static String doGetCustomBrandCssUrl() {

		try {
			Context context = ContextManagerFactory.getInstance().getContext();
			User user = context.getUser();
			Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId(context.getHostName(), user != null ? user.getId() : Id.UNSET_ID);

			FileManager bMgr = FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);
			File brandDirectory = bMgr.getRootDirectory(brand.getId());
			// Only a brand.css present in the brand's root directory counts as a customization;
			// without it null is returned.
			boolean brandCustomizationsExist = new File(brandDirectory, CSS_FILE_BRAND).exists();

			if (!brandCustomizationsExist) {
				return null;
			}

			// The ts query uses the brand's last-update time in milliseconds, so a changed brand
			// yields a new URL and browsers refetch the sheet.
			return bMgr.getWebRootDirectory(brand.getId()) + CSS_FILE_BRAND + "?ts="
					+ brand.getLastUpdated().getTimeInMillis();

		} catch (FileSystemException e) {
			// File system failures are logged and treated as no custom CSS, so page rendering
			// continues.
			LogServiceFactory.getInstance().logError(e.getMessage(), e);
			return null;
		}
	}

	/*
	 * To delete resources in Branding on Xythos
	 */
	public static void deleteBrandingResource(Id portalBrandingId, String resource) throws PersistenceException {
		// Brand resources live directly under the brand's external id with an empty type; the
		// local mirror copy is removed after the document store copy.
		ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager().removeResource("",
				portalBrandingId.toExternalString(), resource, portalBrandingId);
		deleteLocalFile(portalBrandingId.toExternalString(), resource);
	}


	/*
	 * To delete theme directory in Branding on Xythos
	 */
	public static void deleteThemeDirectory(String extRef, Id id) throws PersistenceException {
		// The theme folder is removed from the document store first, then the local mirror of it.
		ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager().removeResource("themes", extRef, null, id);
		deleteLocalFolder("themes", extRef);
		
	}

	/*
	 * To delete color palette directory in Branding on Xythos
	 */
	public static void deleteColorPaletteDirectory(String extRef, Id id) throws PersistenceException {
		ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager().removeResource(
				"colorpalettes", extRef, null, id);
		deleteLocalFolder("colorpalettes", extRef);
	}

	/*
	 * Delete local force mirroring of Xythos content
	 */
	public static void deleteLocalFile(String customType, String extRef) {
		BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);
		File localFile = bMgr.getLocalFile(customType, extRef);
		// delete folder if it still exists
		if (localFile.exists()) {
			FileUtil.delete(localFile);
		}
	}

	/*
	 * Delete local force mirroring of Xythos content
	 */
	public static void deleteLocalFolder(String customType, String extRef) {
		// Folder and file deletion share one path because the local lookup returns the directory
		// or file alike.
		deleteLocalFile(customType, extRef);
	}
}
