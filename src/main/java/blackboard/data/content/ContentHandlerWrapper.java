package blackboard.data.content;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.impl.ContentHandlerTypeDAO;
import blackboard.util.CdnUtil;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.ContentResolver;
import blackboard.util.resolver.CourseResolver;
import blackboard.util.resolver.GroupResolver;
import blackboard.util.resolver.Resolver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Builds per-course URLs, names and icons for content by resolving handler templates against the
 * wrapped course, group and, where given, a content item.
 */
@PublicAPI
public final class ContentHandlerWrapper
{
    /**
     * Context attribute key; one wrapper is cached per context, so getDefaultInstance returns the
     * same object for the rest of that context.
     */
    private static final String CONTENT_HANDLER_WRAPPER_ON_CONTEXT = "blackboard.data.content.ContentHandlerWrapper:Default";
    private final Course _course;
    private final Group _courseGroup;

    // private constructor for getInstance
    private ContentHandlerWrapper(Course crs, Group grp)
    {
        _course = crs;
        _courseGroup = grp;
    }

    /**
     * Initializes a ContentHandlerWrapper instance based on the input parameters and returns it.
     * 
     * @param crs  the catalog <code>Course</code> to use
     * @param grp  the course <code>Group</code> to use
     * @return a ContentHandlerWrapper instance
     */
    public static ContentHandlerWrapper getInstance(Course crs, Group grp)
    {
        return new ContentHandlerWrapper(crs, grp);
    }

    /**
     * Initializes a ContentHandlerWrapper instance based on what's on the context and returns it.  If not on the
     * context, initialize it and stores on the context for performance issues.
     *
     * @return a ContentHandlerWrapper instance
     */
    public static ContentHandlerWrapper getDefaultInstance()
    {
        Context ctx = ContextManagerFactory.getInstance().getContext();
        ContentHandlerWrapper chw = (ContentHandlerWrapper)ctx.getAttribute(CONTENT_HANDLER_WRAPPER_ON_CONTEXT);
        if (chw == null)
        {
            // The cached wrapper keeps the course and group seen at first use; later changes on
            // the context are not picked up.
            chw = new ContentHandlerWrapper(ctx.getCourse(), ctx.getGroup());
            ctx.setAttribute(CONTENT_HANDLER_WRAPPER_ON_CONTEXT, chw);
        }
        return chw;
    }

    /**
     * Retrieves a list of all available content handlers for this course.
     *
     * @return a List of ContentHandlers
     */
    public List<ContentHandler> getAvailableContentHandlers()
    {
        List<ContentHandler> handlers = new ArrayList<ContentHandler>();
        try
        {
            List<Id> ids = new ArrayList<Id>();
            ToolSettingsManager tsm = ToolSettingsManagerFactory.getInstance();
            // Only handlers with tool settings for this course are returned, in the order the
            // settings load.
            List<CourseToolSettings> settings = tsm.loadAllCourseToolSettings(_course.getId(), CourseToolSettings.CourseToolType.ContentHandler, true);
            for(CourseToolSettings setting : settings)
            {
                handlers.add(setting.getContentHandler());
                ids.add(setting.getContentHandler().getId());
            }

            // Types are loaded in one batch for all handler ids instead of one query per handler.
            Map<Id, List<ContentHandlerType>> typeMap = new ContentHandlerTypeDAO().loadByContentHandlerIds(ids);
            for(ContentHandler ch : handlers)
            {
                // A handler with no types gets whatever the map holds for its id, which may be
                // null.
                ch.setTypes(typeMap.get(ch.getId()));
            }
            return handlers;

        }
        catch(PersistenceException pe)
        {
            // Persistence failures surface as unchecked exceptions, so callers need no throws
            // clause.
            throw new RuntimeException(pe);
        }
    }

    /**
     * Returns name for the <code>ContentHandler</code>.
     *
     * @param ch a <code>ContentHandler</code> object
     * @return Name of the <code>ContentHandler</code>
     */
    public String getName(ContentHandler ch)
    {
        String url = ch.getName();
        return resolveWithCourseGroup(url);
    }

    /**
     * Returns a customized create URL for the specific content handler based on the parent.
     *
     * @param ch the <code>ContentHandler</code>
     * @param parent the parent <code>Content</code>
     * @return the URL
     */
    public String getCreateUrl(ContentHandler ch, Content parent)
    {
        String url = ch.getHttpActionCreate();
        return resolveWithContent(url, parent);
    }

    /**
     * Returns a URL to the toolbar icon for this content handler.
     * If the icon path starts with "/", then we assume it is a customized icon, resolve it, then return to the call site.
     * If it doesn't start with "/", we will give it its full path.
     * 
     * @param ch the <code>ContentHandler</code>
     * @return a URL to the call site
     */
    public String getIconToolbarUrl(ContentHandler ch)
    {
        String url = ch.getIconToolbar();
        // Throws NullPointerException if the handler has no toolbar icon.
        if(url.startsWith("/"))
            return CdnUtil.getCdnURL(resolveWithCourseGroup(url));
        else
            return CdnUtil.getCdnURL("/images/ci/actionbar/") + url;
    }
    
    /**
     * Returns a URL to the list icon for this content item.
     * If the icon path doesn't start with "/" or an http(s) scheme, the icon set path is prepended.
     * Unavailable items get the "_non" variant of the icon.
     * 
     * @param cnt the <code>Content</code>
     * @return a URL to the call site
     */
    public String getIconListUrl(Content cnt)
    {
        String strContentHandler = cnt.getContentHandler();
        String url = null;
        
        //Some types of content require a more specific icon than what is associated with the handler. If this is the
        //case, we pull this from the content itself.
        if(strContentHandler.equals("resource/x-bb-courselink")
                || strContentHandler.equals("resource/x-bb-toollink"))
        {
            // Course and tool links take their icon from the link target; a null result falls
            // through to the handler's icon below.
            url = resolveWithContent(cnt.getLinkTargetIconUrl(), cnt);
        }
        
        //If no target name has been specified in the link, or this is some other type of content
        //we should look up the content handler and retrieve the icon.
        if(null == url)
        {
            ContentHandler ch = getContentHandler(strContentHandler);
            // An unregistered handler gets the unavailable document icon outright.
            url = (ch == null) ? "document_non.gif" : resolveWithContent(ch.getIconList(), cnt);
        }

        // An empty or null icon falls back to the available document icon, which may still be
        // switched to "_non" below.
        if (url == null || url.equals(""))
            url = "document_on.gif";
        Calendar now = Calendar.getInstance();
        // Same test as ContentManager.checkAvailability, but on the item alone, not its parents.
        if (!cnt.getIsAvailable() ||
            (cnt.getStartDate() != null && cnt.getStartDate().after(now)) ||
            (cnt.getEndDate() != null && cnt.getEndDate().before(now)))
        {
            // Every "_on" in the name is replaced, e.g. "document_on.gif" becomes
            // "document_non.gif".
            url = StringUtil.replace(url,"_on","_non");
        }
        // Absolute paths and full http(s) URLs are used as they are; only bare names get the icon
        // set prefix for the course's service level.
        if(!url.startsWith("/") &&
           !url.startsWith("http://") &&
           !url.startsWith("https://"))
        {
            String iconStub = ImageUrlUtil.getIconSetStub(_course.getServiceLevelType());
            url = iconStub + ImageUrlUtil.convertIconSetImageNameToSvgIfNeeded(url);
        }
        return url;
    }

    /**
     * Returns a customized modify URL for the specific content handler based on the Content.
     * Since the Content has a content_handler column, we know exactly which content handler this Content belongs to.
     *
     * @param cnt the <code>Content</code>
     * @return the URL
     */
    public String getModifyUrl(Content cnt)
    {
        ContentHandler ch = this.getContentHandler(cnt.getContentHandler());
        String url = "";

        if (ch == null) {
            // With no registered handler the modify link points to the plug-in types page for that
            // handle.
            url = "/webapps/blackboard/admin/plugin_types.jsp?content-handler=" + cnt.getContentHandler();
        } else {
            url = ch.getHttpActionModify();
            url = resolveWithContent(url, cnt);
        }

        return url;
    }

    /**
     * Determines if an item of this content handler can be copied or not.
     * If the content handler is not found, it will return false.
     *
     * @param cnt the <code>Content</code>
     * @return <code>true</code> if an item of this type can be copied, <code>false</code> otherwise.
     */
    public boolean canCopy(Content cnt)
    {
        ContentHandler ch = this.getContentHandler(cnt.getContentHandler());
        return ch != null ? ch.canCopy() : false;
    }

    /**
     * Returns a customized view URL for the specific Content based on which Blackboard
     * user views this content.
     *
     * <p>Example return value:
     *    /webapps/blackboard/content/listContent.jsp?course_id=_2_1&content_id=_9_1&user_id=_22_1#_9_1
     *
     * @param content the <code>Content</code>
     * @param user the user to view the content
     * @return the URL
     */
    public String getContentViewUrl(Content content, User user)
    {
        if (content.getIsFolder())
        {
            // Throws NullPointerException if user is null; use the single-argument form to omit
            // user_id.
            return getFolderViewUrl(content, user.getId());
        }
        else
        {
            return getContentItemViewUrl(content, user.getId());
        }
    }

   /**
     * Similar to #getContentViewUrl(Content, User), but we do not give the user_id
     * param.
     *
     * <p>Example return value:
     *    /webapps/blackboard/content/listContent.jsp?course_id=_2_1&content_id=_9_1#_9_1
     *
     * @param content the <code>Content</code>
     * @return the URL
     */
    public String getContentViewUrl(Content content)
    {
        if (content.getIsFolder())
        {
            return getFolderViewUrl(content, null);
        }
        else
        {
            return getContentItemViewUrl(content, null);
        }
    }

    /**
     * Returns a URL for a folder.
     *
     * <p>Example: /webapps/blackboard/content/listContent.jsp?course_id=_2_1&content_id=_9_1&user_id=_22_1
     *
     * @param content The BbObject for the folder
     * @param userId The user_id param which can be null.
     * @return The URL
     */
    private String getFolderViewUrl(Content content, Id userId)
    {
        return getContentViewUrl(content.getCourseId(), content.getId(), null, userId);
    }

   /**
     * Returns a URL for a content item.
     *
     * <p>Example: /webapps/blackboard/content/listContent.jsp?course_id=_2_1&content_id=_9_1&user_id=_22_1#_10_1
     *           where _10_1 is the id of the content we're actually linking to.
     *
     * @param content The BbObject for the content item.
     * @param userId The user_id param which can be null.
     * @return The URL
     */
    private String getContentItemViewUrl(Content content, Id userId)
    {
        Id contentId = content.getId();
        Id parentId = content.getParentId();

        // Get the folder we need to view.  Use contentId as a default in case we don't have a parent.
        Id targetContentId = parentId;
        // With no parent, the item's own id is used as content_id, and the anchor still points at
        // the item.
        if (!content.getParentId().isSet())
        {
            targetContentId = contentId;
        }

        return getContentViewUrl(content.getCourseId(), targetContentId, contentId, userId);
    }

    /**
     * Builds the view URL.
     *
     * <p>
     * Example:
     * /webapps/blackboard/content/listContent.jsp?course_id=_2_1&content_id=_9_1&user_id=_22_1#_10_1
     * <p>
     * The "listContent" JSP will be used for folders, content items, and collection cards.
     *
     * @param courseId The course id to view the content
     * @param contentId content_id param (for listContent.jsp)
     * @param anchorId The anchor id of the content, if not null.
     * @param userId The user id to view the content.
     * @return The full URL string
     */
    private String getContentViewUrl(Id courseId, Id contentId, Id anchorId, Id userId)
    {
        StringBuilder urlBuf = new StringBuilder("/webapps/blackboard/content/listContent.jsp");

        // Hashtable rejects null values, so both ids must give a non-null external string.
        Map<String, String> queryStringParams = new Hashtable<String, String>();
        queryStringParams.put("course_id", courseId.toExternalString());
        queryStringParams.put("content_id", contentId.toExternalString());

        // Add in the optional user parameter
        if (userId != null)
        {
            queryStringParams.put("user_id", userId.toExternalString());
        }

        // Get the query string from the params
        String queryString = UrlUtil.getQueryString(queryStringParams);

        // Adds "?" only when the helper's query string lacks one, so the URL never gets two.
        if (!queryString.startsWith("?"))
        {
            urlBuf.append("?");
        }
        urlBuf.append(queryString);

        // Folders pass a null anchor, so their URLs carry no fragment.
        if (null != anchorId && anchorId.isSet())
        {
            urlBuf.append("#");
            urlBuf.append(anchorId.toExternalString());
        }

        return urlBuf.toString();
    }

    /**
     * Returns the Content Package view URL for the specific content item
     *
     * @param cnt the <code>Content</code>
     * @return the Content Package view URL.  Null will be returned if the item is not a content package.
     */
    public String getCpViewUrl(Content cnt)
    {
        ContentHandler ch = getContentHandler(cnt.getContentHandler());
        if (ch == null)
        {
            return null;
        }
        String url = ch.getHttpActionCpView();
        if(StringUtil.isEmpty(url))
        {
            return null;
        }
        else
        {
            return resolveWithContent(url, cnt);
        }
    }

    /**
     * Returns the view URL for the specific content item
     *
     * @param cnt the <code>Content</code>
     * @return the view URL.  Null will be returned if the item is not recognizable.
     */
    public String getViewUrl(Content cnt)
    {
        ContentHandler ch = getContentHandler(cnt.getContentHandler());
        if (ch == null)
            return null;
        String url = ch.getHttpActionView();
        if (StringUtil.isEmpty(url))
            return null;
        return resolveWithContent(url, cnt);
    }

    /**
     * Creates a URL for a content item for remove.  This is a JavaScript URL
     * calling the function "submitContentItemRemovalForm".
     *
     * <p>Example: javascript:submitContentItemRemovalForm('/webapps/blackboard/execute/content/removeItem?cmd=remove&content_id=_4_1&course_id=_2_1@hrefTabParams@','My Content Item',false)
     *
     * @param cnt The Content item to remove
     * @return The JavaScript URL for remove
     */
    public String getRemoveUrl(Content cnt)
    {
        ContentHandler ch = getContentHandler(cnt.getContentHandler());

        String url = null;
        // A handler's own remove action is used only when it has no plug-in id; plug-in handlers
        // always get the default remove URL.
        if (null != ch && !ch.getPlugInId().isSet()) {
            url = ch.getHttpActionRemove();
        }

        if ( StringUtil.isEmpty(url) )
        {
            url = "/webapps/blackboard/execute/content/removeItem?cmd=remove&content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@";
        }
        url = resolveWithContent(url, cnt);
        // "%" is escaped to "%25" before HTML encoding so a title like "50%" reaches the script
        // intact.
        String jsTitle = JsResource.encodeHTML(cnt.getTitle().replace("%", "%25"));
        boolean isFolder = cnt.getIsFolder();
        // "@hrefTabParams@" is left unresolved here and appended to the URL inside the JavaScript
        // string.
        return "javascript:submitContentItemRemovalForm('" + url + "@hrefTabParams@','" + jsTitle + "'," + isFolder + ")";
    }

    /**
     * Populates the anchor and javascript URLs for the Content and ContentHandler with the
     * Content's object properties.
     *
     * @param strToResolve the javascript
     * @param cnt the <code>Content</code> for resolving
     * @return the resolved javascript string
     */
    private String resolveWithContent(String strToResolve, Content cnt)
    {
        // A fresh resolver is built on every call, so components never carry over between
        // contents.
        Resolver resolver = Resolver.getBaseResolver();
        resolver.registerResolverComponent(new CourseResolver(_course));
        resolver.registerResolverComponent(new ContentResolver(_course, cnt));
        resolver.registerResolverComponent(new GroupResolver(_courseGroup));
        return resolver.resolve(strToResolve);
    }

    /**
     * Populates the anchor and javascript URLs with Course and Group object properties.
     *
     * @param strToResolve the javascript
     * @return the resolved javascript string
     */
    private String resolveWithCourseGroup(String strToResolve)
    {
        Resolver resolver = Resolver.getBaseResolver();
        resolver.registerResolverComponent(new CourseResolver(_course));
        resolver.registerResolverComponent(new GroupResolver(_courseGroup));
        return resolver.resolve(strToResolve);
    }

    /**
     * Returns the registered Blackboard <code>ContentHandler</code> for the handle.
     *
     * @param handle the <code>ContentHandler</code> handle
     * @return a register ContentHandler or null iff not registered.
     */
    private ContentHandler getContentHandler(String handle)
    {
        PlugInManager pm = PlugInManagerFactory.getInstance();
        return pm.getContentHandler(handle);
    }

    /**
     * Returns the registered Blackboard <code>ContentHandler</code> for the Content's content handler
     * handle.
     *
     * @param content the <code>Content</code>
     * @return a register ContentHandler or null iff not registered.
     */
    public ContentHandler getContentHandler(Content content) {
        return getContentHandler(content.getContentHandler());
    }
}
