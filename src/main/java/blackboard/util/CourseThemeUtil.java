package blackboard.util;

import blackboard.data.course.CourseTheme;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.common.ThemeMenuColorBean;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.course.CourseEntitlement;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides utility methods to access/navigate course-themes.
 */
public class CourseThemeUtil
{
    public static final String COURSE_THEMES_FOLDER = "coursethemes";
    private static final String COURSE_THEMES_FILENAME = "coursetheme.css";
    private static final String COURSE_THEMES_FILENAME_RTL = "coursetheme_rtl.css";
    private static final String PREVIEW_IMG_EXT = ".png";
    private static final String TRANSPARENT = "transparent";
    private static final String COLOR = "color";
    private static final String COURSE_THEME_MENU_COLOR_SEL = "a";
    private static final String SYSTEM_THEME_MENU_COLOR_SEL = "a";

    private static final String COURSE_THEME_SYSTEM_ENABLE = "COURSE_THEME_SYSTEM_ENABLE";
    /**
     * Resolved once when the class loads, so the configuration service must already be available;
     * the menu color readers put this on-disk prefix before web-style theme paths.
     */
    private static final String DOCS_DIR = ConfigurationServiceFactory.getInstance().getBlackboardDir().getAbsolutePath()
                    + File.separatorChar + "docs";
    public static final String PREVIEW_IMG_SRC = "/themes/as_2012/images/as_2012.png";

    /**
     * Returns the base directory location for a course theme
     */
    public static String getBaseLocation(CourseTheme theme)
    {
        return "/" + COURSE_THEMES_FOLDER + "/" + theme.getCssPath();
    }

    /**
     * Returns the initial full path for the course theme css
     */
    public static String getCssFullPath(String theme)
    {
        // Example: theme "ocean" gives "/coursethemes/ocean/coursetheme.css"; the result is a web
        // path, not a file path.
        StringBuilder cssPath = new StringBuilder();
        cssPath.append("/");
        cssPath.append(COURSE_THEMES_FOLDER);
        cssPath.append("/");
        cssPath.append(theme);
        cssPath.append("/");
        cssPath.append(COURSE_THEMES_FILENAME);
        return cssPath.toString();
    }

    /**
     * Same layout as getCssFullPath but names the right-to-left stylesheet, e.g.
     * "/coursethemes/ocean/coursetheme_rtl.css".
     */
    public static String getCssFullPath_rtl(String theme)
    {
        StringBuilder cssPath = new StringBuilder();
        cssPath.append("/");
        cssPath.append(COURSE_THEMES_FOLDER);
        cssPath.append("/");
        cssPath.append(theme);
        cssPath.append("/");
        cssPath.append(COURSE_THEMES_FILENAME_RTL);
        return cssPath.toString();
    }

    /**
     * Gets the CDN path to the theme's preview image.
     */
    public static String getThemePreviewImgSrc(CourseTheme theme)
    {
        // The image is named after the theme inside its own folder, e.g. css path "ocean" gives
        // "/coursethemes/ocean/ocean.png" before the CDN prefix.
        return CdnUtil.getCdnURL(CourseThemeUtil.getBaseLocation(theme) + "/" + theme.getCssPath() + PREVIEW_IMG_EXT);
    }

    /**
     * Indicates whether the course theme system is enabled or not.
     *
     * @return True If the course theme system is enabled, false otherwise.
     */
    public static boolean isCourseThemeSysEnabled()
    {
        // An absent registry entry counts as enabled.
        return SystemRegistryUtil.getBoolean(COURSE_THEME_SYSTEM_ENABLE, true);
    }

    /**
     * Updates the system registry variable which indicates whether the course theme system is enabled or not.
     */
    public static void setCourseThemeSysEnabled(boolean enabled)
    {
        SystemRegistryUtil.setBoolean(COURSE_THEME_SYSTEM_ENABLE, enabled);
    }

    /**
     * Indicates whether the theme picker can be shown
     */
    @SuppressWarnings("deprecation")
    public static boolean canShowThemePicker(HttpServletRequest request)
    {
        // The course theme system must be enabled and the user
        // should have 'course change theme' entitlement
        if (!isCourseThemeSysEnabled())
        {
            return false;
        }

        // A theme already stored on the request is preferred; otherwise it is looked up by the
        // server name. A theme without a type id hides the picker.
        Theme systemTheme = (Theme) request.getAttribute("currentTheme");
        if (null == systemTheme)
        {
            systemTheme = BrandingUtil.getCurrentBrandTheme(request.getServerName());
        }
        return (null != systemTheme && null != systemTheme.getThemeTypeId() && CourseEntitlement.COURSE_CHANGE_THEME_EXECUTE
                        .isEntitled());
    }

    /**
     * Parses the css file for the menu colors of the course theme.
     */
    public static ThemeMenuColorBean getMenuColors(CourseTheme theme)
    {
        return getMenuColors(DOCS_DIR + CourseThemeUtil.getCssFullPath(theme.getCssPath()));
    }

    public static ThemeMenuColorBean getMenuColors(String filePath)
    {
        return _getMenuColors(filePath, COURSE_THEME_MENU_COLOR_SEL);
    }

    public static ThemeMenuColorBean getSysThemeMenuColors(String filePath)
    {
        ThemeMenuColorBean menuColors = _getMenuColors(filePath, SYSTEM_THEME_MENU_COLOR_SEL);
        if (menuColors == null)
        {
            int i = 0;
            String newPath = filePath;
            // Probes numbered variants, always derived from the original path: "theme.css" becomes
            // "theme1.css", then "theme2.css", stopping at the first missing file, the first one
            // yielding colors, or when the path holds no "theme.css". Every "theme.css" occurrence in the path is replaced.
            while ((new File(newPath)).exists() && menuColors == null && (i == 0 || !newPath.equals(filePath)))
            {
                menuColors = _getMenuColors(newPath, SYSTEM_THEME_MENU_COLOR_SEL);
                i++;
                newPath = filePath.replace("theme.css", "theme" + i + ".css");
            }
        }
        return menuColors;
    }

    /**
     * private method to get menu color for course and system themes.
     */
    private static ThemeMenuColorBean _getMenuColors(String filePath, String colorSel)
    {
        if (!(new File(filePath)).exists())
            return null;
        try
        {
            Map<String, Map<String, String>> cssMap = CssUtil.parseCSSStyleDeclarations(filePath);
            Map<String, String> props = cssMap.get(colorSel);

            String textColor = null;
            // menu background color is set to transparent in base file, this is just to keep the code consistent.
            String bgColor = TRANSPARENT;
            if (null != props)
            {
                textColor = props.get(COLOR);
            }

            if (!StringUtil.notEmpty(textColor) || !StringUtil.notEmpty(bgColor))
            {
                // bg or text color is empty, return null colors
                return null;
            }

            return new ThemeMenuColorBean(null, textColor, bgColor);
        } catch (Exception ex)
        {
            // Parse errors surface as unchecked exceptions, unlike a missing file or missing
            // color, which give null.
            throw new RuntimeException(ex);
        }
    }
}
