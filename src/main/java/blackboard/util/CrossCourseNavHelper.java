package blackboard.util;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * Utility class for calculating forwarding URLs on the course exception
 *
 */
public class CrossCourseNavHelper
{
    public static final String CROSSCOURSENAVREQUEST_PARAM = "crosscoursenavrequest";
    public static final String COURSE_HOMEPAGE_BASE_URL = "/webapps/blackboard/execute/courseMain?course_id=";
    private static final String COURSE_PATTERN = "/courses/";
    private static final String ORG_PATTERN = "/orgs/";
    /**
     * Course ids may contain letters, digits, underscore, hyphen, caret and dot; the match stops
     * at the next "/", so "/courses/ABC-101/x" yields "/courses/ABC-101".
     */
    private static final String COURSE_ID_PATTERN = "[_a-zA-Z0-9\\-\\^\\.]+";

    private Course _course;
    private String _navItem;
    private String _currentURL;
    private String _parentURL;
    private String _coursePattern;
    private HttpServletRequest _request;

    /**
     * Get the URL for the course's homepage using the passed in courseID.
     */
    public static String getCourseHomepageUrl(Id courseId)
    {
        return UrlUtil.calculateFullUrl(COURSE_HOMEPAGE_BASE_URL + courseId.toExternalString());
    }

    /**
     * Calculate the failure redirect url based on if the cross course nav was involved.
     *
     * @param defaultForNotCrossCourseNav
     *            - The failure redirect to use if cross course navigation was not involved.
     */
    public static String getFailureRedirectUrl(HttpServletRequest req, String defaultForNotCrossCourseNav)
    {
        if (isRequestADirectCrossCourseNavRequest(req))
        {
            // The course comes from the current context, not from a request parameter; with no
            // valid id the caller's default is used.
            Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();

            if (Id.isValid(courseId))
            {
                return getCourseHomepageUrl(courseId);
            }
        }

        return defaultForNotCrossCourseNav;
    }

    /**
     * If this request is a forwarded request where the forwarding was caused by the user's cross course navigation.
     */
    public static boolean isRequestADirectCrossCourseNavRequest(HttpServletRequest req)
    {
        String crossCourse = req.getParameter(CROSSCOURSENAVREQUEST_PARAM);

        // Only the exact lowercase value "true" counts.
        return "true".equals(crossCourse);
    }

    /**
     * Creates a helper for calculating the forwarding URL.
     *
     * @param request
     *            - Http Request
     * @param course
     *            - The course object for which the forwardURL is being constructed. This is of type blackboard.data.course.Course.
     * @param navItem
     *            - The nav item for which the exception occurred or null if not a nav item
     * @param currentURL
     *            - The URL that that caused the exception
     * @param parentURL
     *            - The parent URL for the current URL that caused the exception
     */

    public CrossCourseNavHelper(HttpServletRequest request, blackboard.data.course.Course course, String navItem,
                    String currentURL, String parentURL)
    {
        _request = request;
        _course = course;
        _navItem = navItem;
        _currentURL = currentURL;
        // An empty parent falls back to the current URL unchanged; a given parent is resolved to a
        // full URL.
        _parentURL = (StringUtil.isEmpty(parentURL)) ? currentURL : UrlUtil.calculateFullUrl(_request, parentURL, false);
        // Organization URLs use "/orgs/" in file paths where courses use "/courses/".
        _coursePattern = (_course.isOrganization()) ? ORG_PATTERN : COURSE_PATTERN;
    }

    /**
     * The main method to calculate forwarding URL. This method would first call the internalCalculateForwardUrl() method and try to calculate forwarding
     * URL for the current error URL, then walk up the nav items from the parent URL. Finally it would return the forwarding URL.
     */
    public String calculateForwardUrl()
    {
        // try the current URL that caused the exception first
        String forwardURL = internalCalculateForwardUrl();
        if (StringUtil.isEmpty(forwardURL))
        {

            // try to find the URL for the parent page that the student might be navigating from
            _currentURL = _parentURL;

            while (StringUtil.notEmpty(_navItem))
            {

                NavigationItemControl nic;
                try
                {
                    // An unknown handle ends the walk, leaving the course homepage as the target.
                    nic = NavigationItemControl.createInstance(_navItem);
                    if (nic == null)
                    {
                        break;
                    }
                } catch (PersistenceException e1)
                {
                    // the nav item could not be loaded; fall back to the course homepage
                    _navItem = null;
                    break;
                }

                // getNavItemURL merges in the parameters of _currentURL, which holds the parent
                // page URL on the first pass.
                forwardURL = getNavItemURL();
                if (StringUtil.notEmpty(forwardURL))
                {
                    break;
                }

                try
                {
                    nic = nic.loadParent();
                    if (nic != null)
                    {
                        _navItem = nic.getHandle();

                        // if the parent has navitem, we ignore the parent URL by setting the
                        // current URL to null to allow searching for parent of the parent.
                        _currentURL = null;
                    }
                    else
                    {
                        break;
                    }
                } catch (RuntimeBbServiceException e)
                {
                    _navItem = null;
                    break;
                }
            }
        }

        //
        // if no specific forwarding URL could be calculated then send the student to the course homepage
        //
        if (StringUtil.isEmpty(forwardURL))
        {
            forwardURL = getCourseHomepageUrl(_course.getId());
        }

        // special parameter to help the Nav Context component know that the student was navigated to this URL due
        // to a cross course navigation attempt
        //
        // No need to append special parameter if we are redirecting to course main page
        if (!forwardURL.contains(COURSE_HOMEPAGE_BASE_URL))
        {
            // Every other result comes from constructURLwithCorrectCourseId and so already has
            // "?course_id=...", which is why "&" is used here.
            forwardURL += "&" + CROSSCOURSENAVREQUEST_PARAM + "=true";
        }

        return forwardURL;
    }

    /**
     * This method tries to calculate the forwarding URL for the current URL that caused the exception passed in to the constructor.
     *
     */
    private String internalCalculateForwardUrl()
    {

        if (_currentURL == null)
        {
            return null;
        }

        // Order matters: a course-file path with a query is checked before content_id, so such a
        // URL never takes the content route. The ".*" ends are needed because matches() must cover
        // the whole string.
        if (_currentURL.matches(".*" + _coursePattern + ".*\\?.*"))
        {
            return getCourseFileURL();
        }
        else if (_currentURL.matches(".*\\?.*content_id=.*"))
        {
            return getContentURL();
        }
        else if (_currentURL.matches(".*\\?.*group_id=.*"))
        {
            // because matching group id is too complicated and there is no perfect scenario to match up groups
            // so we just take away the group part and push user back to corresponding course area page
            return null;
        }
        else if (_currentURL.matches(".*\\?.*conf_id=.*"))
        {
            // Archive course conference
            return null;
        }
        else if (_currentURL.matches(".*\\?.*forum_id=.*"))
        {
            // Archived course discussion board
            return null;
        }
        else if (_currentURL.matches(".*\\?.*tool_id=.*"))
        {
            // Archived course module page
            return null;
        }
        else if (_currentURL.matches(".*\\?.*blog_id=.*"))
        {
            // Archived course blog
            return null;
        }
        else if (_currentURL.matches(".*\\?.*cvid=\\d+.*"))
        {
            // Grade center (full version)
            return null;
        }
        else if (_currentURL.matches(".*\\?.*report_def_id=.*"))
        {
            // Grade center column
            return null;
        }

        // The listed parameter cases and unknown URLs all give null, which makes
        // calculateForwardUrl walk the nav items.
        return null;
    }

    /**
     * This method takes the current URL and modifies it to use the current/parameter course id, so that within the error page, if the user clicks on the
     * URL which errored before - they are redirected to the current course and not to the course that they had the exception.
     */
    private String getCourseURL()
    {

        // Example: "/x/page?course_id=_5_1&a=b" becomes "/x/page?course_id=_9_1&a=b" when this
        // helper's course is _9_1.
        int index = _currentURL.indexOf('?');

        if (index < 0)
        {
            // NOTE: if there is no query parameter, we don't want to mess with the URL, because if it
            // has dynamic component to it - i.e. /display/1 vs. /display/2 etc. - using course id will
            // cause that to break

            // return as invalid
            return null;
        }

        String baseURL = _currentURL.substring(0, index);
        String queryParamStr = UrlUtil.getQueryString(UrlUtil.getParameterMapping(_currentURL));

        return constructURLwithCorrectCourseId(baseURL, queryParamStr);
    }

    /**
     * This method checks if the URL's query contains an item id other than the course id.
     */
    private boolean isIdContainedInURL(String url)
    {

        // looks for _\d+_1 in the URL after removing the course_id parameter. This is a best way I could find to find if any IDs are present in the URL
        String queryParamStr = UrlUtil.getQueryString(UrlUtil.getParameterMapping(url));
        // Item ids look like "_123_1"; course_id is removed first so the course's own id never
        // counts. Pattern.matches needs the whole string to match, hence the ".*" ends.
        return Pattern.matches(".*_\\d+_1.*", UrlUtil.removeParameterFromQueryString(queryParamStr, "course_id"));
    }

    /**
     * This method takes the primary nav item and then gets the URL for it (if it has one)
     */
    private String getNavItemURL()
    {

        String navItemURL = null;
        try
        {

            navItemURL = NavigationItemControl.createInstance(_navItem).getUrl();

            if (!StringUtil.notEmpty(navItemURL))
            {
                // the nav item has no url - avoid this.
                return null;
            }

            // Check if the navigation item is a dynamic one, if so, we return null
            if (navItemURL.contains("@X@"))
            {
                // URLs with the "@X@" marker count as dynamic and are skipped, sending the walk to
                // the parent.
                return null;
            }

            // calculate full URL.
            navItemURL = UrlUtil.calculateFullUrl(_request, navItemURL, false);

            String baseURL = navItemURL;
            int index = navItemURL.indexOf('?');
            if (index >= 0)
            {
                baseURL = navItemURL.substring(0, index);
            }

            // On a key present in both, the nav item's value wins; the page URL only fills in
            // missing parameters.
            String queryParamStr = mergeURLParams(navItemURL, _currentURL);

            // do a special check here for item ids. If the url contains an item id, this means that it is a dynamic URL and should not be sent
            // down this route. Go up the parent tree and find a static navigation item
            if (isIdContainedInURL(queryParamStr))
            {
                return null;
            }

            return constructURLwithCorrectCourseId(baseURL, queryParamStr);

        } catch (Exception e)
        {
        }

        // Any failure, including an unloadable handle, yields null so the caller moves on to the
        // parent nav item.
        return null;
    }

    /**
     * Returns the query string of the target URL, with the parameters of the source URL added where the target URL doesn't
     * already have them.
     */
    private String mergeURLParams(String targetURL, String sourceURL)
    {
        Map<String, List<String>> targetQueryParamMap = UrlUtil.getParameterMapping(targetURL);
        Map<String, List<String>> sourceQueryParamMap = UrlUtil.getParameterMapping(sourceURL);

        Set<String> targetKeys = targetQueryParamMap.keySet();
        Set<Map.Entry<String, List<String>>> sourceEntries = sourceQueryParamMap.entrySet();

        for (Map.Entry<String, List<String>> sourceEntry : sourceEntries)
        {
            // Example: target "a=1" and source "a=2&b=3" give "a=1&b=3". The target map is changed
            // in place.
            if (!targetKeys.contains(sourceEntry.getKey()))
            {
                targetQueryParamMap.put(sourceEntry.getKey(), sourceEntry.getValue());
            }
        }

        return UrlUtil.getQueryString(targetQueryParamMap);
    }

    /**
     * Constructs the URL that matched the folder in the target course based on the source course file.
     */
    private String getCourseFileURL()
    {
        // When the path's course differs from the course_id course, only the course_id parameter
        // is rewritten.
        if (!isSelfCourseFile())
        {
            return getCourseURL();
        }

        String targetURL = getTargetURL(_currentURL);
        int index = targetURL.indexOf('?');
        String baseTargetURL = targetURL;

        if (index > 0)
        {
            baseTargetURL = targetURL.substring(0, index);
        }

        index = baseTargetURL.indexOf(_coursePattern);
        String baseURL = baseTargetURL.substring(0, index);
        String courseFileURL = baseTargetURL.substring(index);
        File courseFilePath = new File(courseFileURL);
        File termFilePath = new File(_coursePattern);
        // Walks up toward "/courses", which File normalizes without its trailing slash, and the
        // first existing content-system folder wins: "/courses/NEW/docs/f.pdf" is tried as is,
        // then "/courses/NEW/docs", then "/courses/NEW".
        while (courseFilePath != null && !courseFilePath.equals(termFilePath))
        {
            // File uses "\" as separator on Windows, and content-system paths need "/".
            String courseFilePathStr = courseFilePath.getPath().replace("\\", "/");
            if (isCSFolderAvailable(courseFilePathStr))
            {
                // When the full path is not itself a folder, the query is taken from the parent
                // page URL instead, moved to the target course.
                if (!isCSFolderAvailable(courseFileURL))
                {
                    targetURL = getTargetURL(_parentURL);
                }
                String targetQueryParamStr = UrlUtil.getQueryString(UrlUtil.getParameterMapping(targetURL));
                targetQueryParamStr = UrlUtil.removeParameterFromQueryString(targetQueryParamStr, "uniq");
                return constructURLwithCorrectCourseId(baseURL + courseFilePathStr, targetQueryParamStr);
            }
            courseFilePath = courseFilePath.getParentFile();
        }

        return null;

    }

    /**
     * Check if the current course file is belongs to the current course
     */
    private boolean isSelfCourseFile()
    {
        boolean result = false;
        try
        {
            // Any failure here, such as a missing course_id or an unloadable course, counts as a
            // file of another course. Only the first "/courses/<id>" in the URL is compared.
            String courseIdStr = UrlUtil.getRequestParameter(_currentURL, "course_id");
            Id courseId = Id.generateId(Course.DATA_TYPE, courseIdStr);
            Course course = CourseDbLoader.Default.getInstance().loadById(courseId);

            // Get the course id string in the course file path
            Pattern pattern = Pattern.compile(_coursePattern + COURSE_ID_PATTERN);
            Matcher matcher = pattern.matcher(_currentURL);
            if (matcher.find())
            {
                result = matcher.group().equals(_coursePattern + course.getCourseId());
            }
        } catch (Exception ex)
        {
            return false;
        }

        return result;
    }

    /**
     * Retrieve the path for the target course file based the source course file path (current URL)
     */
    private String getTargetURL(String url)
    {
        // Both the raw and the URL-encoded form of the course path are rewritten, so encoded
        // copies inside query values also point at this helper's course.
        String replacement = _coursePattern + _course.getCourseId();
        Pattern pattern = Pattern.compile(_coursePattern + COURSE_ID_PATTERN);
        Matcher matcher = pattern.matcher(url);
        String result = matcher.replaceAll(replacement);
        pattern = Pattern.compile(URLUTF8Encoder.encode(_coursePattern) + COURSE_ID_PATTERN);
        matcher = pattern.matcher(result);
        return matcher.replaceAll(URLUTF8Encoder.encode(replacement));
    }

    /**
     * Check if a CS folder exists according to the given CS folder path.
     */
    private boolean isCSFolderAvailable(String location)
    {
        try
        {
            // Existence is probed by loading; any exception means the folder is treated as absent.
            ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().loadFolder(location);
        } catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     *
     * This method tries to replace or set the course_id parameter with the correct course id.
     *
     */
    private String constructURLwithCorrectCourseId(String baseURL, String... queryParams)
    {

        // course_id always comes first and is this helper's course; each extra string has its own
        // course_id removed and is skipped when empty.
        StringBuilder bufferURL = new StringBuilder();

        bufferURL.append(baseURL);
        bufferURL.append("?course_id=" + _course.getId().toExternalString());

        // append remaining query parameters which are not course_id
        if (queryParams != null)
        {
            for (String param : queryParams)
            {
                param = UrlUtil.removeParameterFromQueryString(param, "course_id");
                if (StringUtil.notEmpty(param))
                {
                    bufferURL.append("&" + param);
                }
            }
        }

        return bufferURL.toString();
    }

    private String getContentURL()
    {
        try
        {
            String sourceContentIdStr = UrlUtil.getRequestParameter(_currentURL, "content_id");
            Id sourceContentId = Id.generateId(Content.DATA_TYPE, sourceContentIdStr);
            ContentDbLoader contentDBLoader = ContentDbLoader.Default.getInstance();
            Content sourceContent = contentDBLoader.loadById(sourceContentId);
            // A folder is matched as itself with the current URL; any other item is matched
            // through its parent folder with the parent URL.
            String targetContentURL = sourceContent.getIsFolder() ? _currentURL : _parentURL;
            sourceContentId = sourceContent.getIsFolder() ? sourceContentId : sourceContent.getParentId();
            Id targetContentId = matchUpContentFolder(sourceContentId);
            if (Id.isValid(targetContentId))
            {
                int index = targetContentURL.indexOf('?');
                if (index < 0)
                {
                    // A null here lets calculateForwardUrl fall back to the nav item walk.
                    return null;
                }

                String targetBaseURL = targetContentURL.substring(0, index);
                String targetQueryParamStr = UrlUtil.getQueryString(UrlUtil.getParameterMapping(targetContentURL));
                targetQueryParamStr = UrlUtil.removeParameterFromQueryString(targetQueryParamStr, "content_id");
                return constructURLwithCorrectCourseId(targetBaseURL, targetQueryParamStr,
                                                       "content_id=" + targetContentId.toExternalString());
            }
        } catch (PersistenceException e)
        {
            // This should be safe to ignore
        }

        // Both a failed load and an unmatched folder end at the homepage, which is non-empty and
        // so skips the nav item walk.
        return getCourseHomepageUrl(_course.getId());
    }

    /**
     * Climbs the source item's ancestors and returns the first folder in this course with the same
     * persistent title and the same title path, or null when none match. Ancestors whose path is
     * empty are skipped.
     */
    private Id matchUpContentFolder(Id contentId) throws PersistenceException
    {
        Id sourceContentId = contentId;
        Content sourceContent;
        while (Id.isValid(sourceContentId))
        {
            ContentDbLoader contentDBLoader = ContentDbLoader.Default.getInstance();
            sourceContent = contentDBLoader.loadById(sourceContentId);
            String sourceContentPath = getContentPath(sourceContentId);
            if (!StringUtil.notEmpty(sourceContentPath))
            {
                sourceContentId = sourceContent.getParentId();
                continue;
            }
            List<Content> targetContents = contentDBLoader.loadByCourseIdAndTitle(_course.getId(),
                                                                                  sourceContent.getPersistentTitle());

            if (targetContents != null)
            {
                for (Content targetContent : targetContents)
                {
                    String targetContentPath = getContentPath(targetContent.getId());
                    if (sourceContentPath.equals(targetContentPath) && targetContent.getIsFolder())
                    {
                        return targetContent.getId();
                    }
                }
            }
            sourceContentId = sourceContent.getParentId();
        }

        return null;
    }

    /**
     * Build the content title path from top folder to specified content
     */
    private String getContentPath(Id contentId)
    {
        // Example: a folder "Readings" under "Week 1" gives "/Week 1/Readings". A load failure
        // gives "", which matchUpContentFolder treats as no path.
        StringBuilder contentPathBuffer = new StringBuilder();
        List<Content> contentPath;
        try
        {
            contentPath = ContentDbLoader.Default.getInstance().loadContentPath(contentId);
        } catch (PersistenceException e)
        {
            contentPath = null;
        }
        if (contentPath != null)
        {
            for (Content theContent : contentPath)
            {
                contentPathBuffer.append("/" + theContent.getTitle());
            }
        }
        return contentPathBuffer.toString();
    }
}
