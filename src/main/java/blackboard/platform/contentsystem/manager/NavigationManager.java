package blackboard.platform.contentsystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.Location;
import blackboard.platform.session.UserData;

import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Navigation contains several utility methods that remove the need for common
 * view logic on each page. These methods include parsing request attributes
 * and parameters to make sure the id is valid and rendering location based
 * navigation links.
 */
public interface NavigationManager {

    /**
     * session key for user preferred view option (advanced vs. basic)
     */
    static final String FM_VIEW_OPTIONS_KEY = "fm.view.options";

    /**
     * session key for user preferred view option (list vs. icon)
     */
    public static final String FM_LIST_ICON_OPTIONS_KEY = "fm.view.list.icon.options";

    /**
     * session key for whether to use list view for picker
     */
    public static final String FM_PICKER_LIST_ICON_OPTIONS_KEY = "fm.picker.view.list.icon.options";

    /**
     * a boolean HttpServletRequest attribute that is used to flag we should suppress the palette functionality
     * for the picker
     */
    public static final String REQ_SUPPRESS_PALETTE = "req.suppress.palette";

    /**
     * session key for icon view thumbnail size
     */
    public static final String FM_ICON_VIEW_THUMBNAIL_SIZE_KEY = "fm.icon.view.thumbnail.size";

    /**
     * session key for picker icon view thumbnail size
     */
    public static final String FM_PICKER_ICON_VIEW_THUMBNAIL_SIZE_KEY = "fm.picker.icon.view.thumbnail.size";

    /**
     * session key for upload multiple files option
     */
    public static final String FM_UPLOAD_MULTIPLE_OPTIONS_KEY = "fm.upload.multiple.options";

    /**
     * Determine if this request is coming from an embedded frameset.
     *
     * @return true if courseFilesEmbedded otherwise false
     */
    boolean isEmbeddedView();

    /**
     * If specified, use the advanced view.
     *
     * @return true if registry setting is advanced otherwise false
     */
    boolean isAdvancedView();

    /**
     * Whether this request can show advanced view
     * 
     * @return true if can show advanced view otherwise false
     */
    boolean canShowAdvancedView();

    /**
     * Determine whether to display advanced search form
     *
     * @return true if user previously performed advanced search / requested advanced search otherwise false
     */
    boolean displayAdvancedSearch();

    /**
     * Determine if this is the picker view.
     *
     * @return true if picker is set otherwise false
     */
    boolean isPicker();

    /**
     * Determine whether to exclude folder picker
     *
     * @return true if configured to exclude folder picker otherwise false
     */
    boolean isExcludeFolderPicker();

    /**
     * Get the picker url given the selected radio button value.
     *
     * Pass in picker type rather than using request, so that it returns correct
     * urls when multiple types of pickers are present on the same page.
     * For which cache is not enabled
     *
     * @param pickerType picker type
     * @param allowReference if the type is file and this is true, allow references
     * @return the picker url
     */
    public String getPickerURL(PickerType pickerType, boolean allowReference);

    /**
     * Get the picker url given the selected radio button value.
     *
     * Pass in picker type rather than using request, so that it returns correct
     * urls when multiple types of pickers are present on the same page.
     * For cases where cache is required
     *
     * @param pickerType picker type
     * @param mimeType mime type
     * @param extensions a list of extensions, separated by comma
     * @param allowReference if the type is file and this is true, allow references
     * @return the picker url
     */
    public String getPickerURL(PickerType pickerType, MimeType mimeType, String extensions, boolean allowReference);

    /**
     * Get the picker url given the selected radio button value.
     *
     * Pass in picker type rather than using request, so that it returns correct
     * urls when multiple types of pickers are present on the same page.
     *
     * @param pickerType picker type
     * @param mimeType mime type
     * @param extensions a list of extensions, separated by comma
     * @param allowReference if the type is file and this is true, allow references
     * @param extensionsIsOptional whether to evaluate extensions in an "and" fashion, i.e. both mime type and extensions
     * @return the picker url
     */
    public String getPickerURL(PickerType pickerType, MimeType mimeType, String extensions, boolean allowReference,
                               boolean extensionsIsOptional);
    
    /**
     * Get the picker url given the selected radio button value.
     *
     * @param pickerType picker type
     * @return the picker url
     */
    public String getPickerURL(PickerType pickerType);

    /**
     * Used by Browser to determine if it needs to render a resource.
     *
     * @param path resource url to get asset path.
     * @return true if a resource of this type needs to be dynamically created otherwise false
     */
    boolean hasDynamicCreation(String path);

    /**
     * By default (frameViewEnabled = true), we should route back to frameview
     *
     * @param destHref navigate destination
     * @return frame view url
     */
    String getFrameViewUrl(String destHref);

    /**
     * Determine if this is the list view.
     *
     * @return
     */
    boolean isListView();

    /**
     * Determine if this is the picker view.
     *
     * @return
     */
    boolean isPickerInListView();

    /**
     * Get list of folders on the top level.
     *
     * @return list of top level folders for the current course
     */
    List<String> getTopLevelFolders();

    /**
     * Get the user's selection for the icon view thumbnail size
     *
     * @param picker whether this is called by the picker
     * @return the thumbnail size UserData object
     */
    UserData getIconViewThumbnailSize(boolean picker);

    /**
     * Determine if this is the "upload multiple files" view.
     *
     * @return
     */
    boolean isUploadMultipleView();
    
    /**
     * parse resource location path
     *
     * @param location
     * @return resource url data
     */
    ResourceURL parseResourceLocation(String location);

    /**
     * Get the WebDAV servlet path using either the hostname of the current request (if provided)
     * or the default hostname
     * @param hostname
     */
    String getWebDAVUrl(String hostname);

    /*
     * Get the top Content Collection path set in the registry: cscollection.label
     */
    String getContentCollectionLabel();

    /**
     * Gets the WebDAV servlet path using using the given hostname and port
     * @param hostname
     * @param port
     * @return
     */
    String getWebDAVUrl(String hostname, int port);

    /**
     * Get the Content System Session Cookie to send to the WebDAV Servlet on requests
     * @return
     */
    Cookie getContentSessionCookie(boolean isNewSession);

    /**
     * Determine if this is the folder picker view.
     *
     * @return true if folder picker is requested otherwise false
     */
    boolean isFolderPicker();

    /**
     * Get the default wiris location given the actual filename in CS root.
     *
     * @param dir directory on which this wiris file resides
     * @param type wiris type
     * @param ext extension of this wiris file
     * @return full path of default wiris location
     */
    String getDefaultWirisLocation(String dir, String type, String ext);

    /**
     * A method used to cleanup filenames that contain spaces
     *
     * @param originalName
     * @return
     */
    String cleanupFileName(String originalName);

    /**
     * Returns the private reference status for a file,
     * caching it in the request so repeat calls are avoided
     *
     * @param location
     * @return true if we require private document reference otherwise false
     */
    boolean isPrivateReference(String location);

    /**
     * Returns whether this location was (presumably recently) accessed via WebDAV (includes port number).
     *
     * @param location
     * @return true if accessed via WebDAV
     */
    boolean accessedViaWebDAV(String location);

    /**
     * Gets the preferences value for the home directory for the context.
     *
     * @param course
     * @return the home directory or null
     */
    String getHomeDirectory(Course course);

    /**
     * Sets the preferences value for the home directory for the context.
     *
     * @param courseId
     * @param path
     * @throws FileSystemException the file system exception
     */
    void setHomeDirectory(Id courseId, String path) throws FileSystemException;

    /**
     * Default read-only course files directory when no course is given.
     */
    public String getCourseFilesDefaultReadOnlyDirectory();

    /**
     * Course-specific form of the default read-only directory.
     */
    public String getCourseFilesDefaultReadOnlyDirectory(Id courseId);

    /**
     * True when the course has no home directory of its own and uses the default.
     */
    public boolean isUsingDefaultHomeDirectory(Course course);

    /**
     * Gets the default home directory for a course.
     *
     * @param course
     * @return the default home directory or null if there is none
     */
    String getDefaultHomeDirectory(Course course);

    /**
     * Gets the default home directory for the principal.
     *
     * @param strLoc
     * @param bIsCourseReadOnly
     * @return the default home directory or null if there is none
     */
    String getDefaultHomeDirectory(String strLoc, boolean bIsCourseReadOnly);

    /**
     * Sets the home directory for a course in the registry.
     *
     * @param courseId
     * @param path
     */
    void setHomeDirectoryRegistry(Id courseId, String path);	

    /**
     * Gets the VTBE home directory for the context.
     *
     * @return the VTBE home directory or home directory if not set
     */
    String getVTBEHomeByContext();

    /**
     * Sets the VTBE home directory of the contet.
     *
     * @param path the VTBE home directory or home directory if not set
     * @throws FileSystemException the file system exception
     */
    void setVTBEHomeByContext(String path) throws FileSystemException;

    /**
    * Gets the VTBE home directory for the context.
    *
    * @return the VTBE home directory or home directory if not set
    */
    String getVTBEHome(Course course);

    /**
    * Sets the VTBE home directory of the contet.
    *
    * @param path the VTBE home directory or home directory if not set
    * @throws FileSystemException the file system exception
    */
    void setVTBEHome(Id courseId, String path) throws FileSystemException;

    /**
     * Gets the document location for the current context.
     *
     * @return the document location or null
     */
    String getLocationByContext();

    /**
     * Chops off host and servlet-context from the given url parameter.
     *
     * @param url
     * @return the given url minus host and servlet context
     */
    String getRelativeWebDAVURI(String url);

    /**
     * Gets the course files location from the Content System for a specific tool based off a mapping of the tool
     *
     * @return the webDAV URL
     * @throws FileSystemException
     */
    String buildCourseFilesToolSpecificFolderPath(Location toolLocation) throws FileSystemException;

    /**
     * Gets the course files location from the Content System for a specific tool based off a mapping of the tool
     *
     * @param location
     * @return
     * @throws FileSystemException
     */
    String buildCourseFilesEmbeddedToolSpecificFolderPath(Location location) throws FileSystemException;

    /**
     * Gets the course files location from the Content System for a specific tool based off a mapping of the tool
     *
     * @param courseId
     * @param location
     * @return
     * @throws FileSystemException
     */
    String buildCourseFilesEmbeddedToolSpecificFolderPath(Id courseId, Location location) throws FileSystemException;

    /**
     * Gets the actual CS path from the fullURL (which contacains everything but the host AND port #) for a specific tool
     *
     * @param location
     * @return the full CS path
     * @throws FileSystemException
     */
    String getToolSpecificRelativeCsPath(String location) throws FileSystemException;

    /**
     * Gets the actual CS path from the fullURL (which contacains everything but the host AND port #) for a specific tool
     *
     * @param location
     * @return the full CS path
     * @throws FileSystemException
     */
    String getToolSpecificRelativeCsPath(Id courseId, String location) throws FileSystemException;

    /**
     * Get the XythosId URL from the destination.
     *
     * @param location
     * @return the XythosId URL
     */
    String getXythosIdUrl(String location);

    /**
     * Generates a valid url for an html file in xythos to be used in its current persisted state.
     *
     * @param xythosId
     * @return a url to a persisted html file
     */
    String getEmbeddedXythosUrlForPersistence(String xythosId, boolean editMode, boolean controller,
            boolean content, String idSelector, String contentSelector,
            boolean showViewMenu, boolean showEditMenu);

    /**
     * Generates the html snippet for the contextual menu read view for files in VTBE HTML view.
     *
     * @param request
     * @param response
     * @param targetString
     * @param controller
     * @return
     */
    String generateVTBEHTMLFileContextualMenu(HttpServletRequest request, HttpServletResponse response, String targetString, String controller) throws Exception;

    /**
     * Helper method to pull out location and filename from text array.
     *
     * @param text containing location and fileName strings.
     * @return a set of locations and filenames (the filenames being used only for audit logging)
     */
    Set<String> parseWebDavVTBETextList(String text);

    /**
     * Possible types of goals that the content system picker can use
     */
    static enum PickerType {
        /**
         * Picker goals; a picker is opened for one of these selection modes.
         */
        VERSIONED,
        FILE,
        FOLDER,
        FILE_AND_FOLDER,
        EXCLUDE_FOLDER
    }

    /**
     * Used with picker to determine valid mime types
     */
    static enum MimeType { AUDIO, IMAGE, VIDEO }

    /**
     * Enum to differentiate between advanced and basic view selection
     */
    static enum ViewOption { ADVANCED, BASIC }

    /**
     * Enum to differentiate between list and icon view selection
     */
    static enum ListIconViewOption { LIST, ICON }

    /**
     * Enum to differentiate between single file and multiple upload view selection
     */
    static enum UploadFilesViewOption { SINGLE, MULTIPLE }

    /**
     * Enum for allowable thumbnail sizes
     */
    static enum ThumbnailSize {
        /**
         * Each size is stored and compared as its string code, from "1" for XSMALL to "5" for
         * XLARGE; a new size needs a new code.
         */
        XSMALL("1"),
        SMALL("2"),
        NORMAL("3"),
        LARGE("4"),
        XLARGE("5");

        /**
         * Fixed per constant at construction.
         */
        private final String _size;
        private ThumbnailSize(String size) {
            this._size = size;
        }

        public String getSize() {
            return _size;
        }
    }
}
