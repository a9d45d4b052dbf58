package blackboard.platform.contentsystem.service;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.IDocumentManagerEx;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.Location;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtension;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtensionFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * This is a helper class to manage MLEs. It provides a framework where these sort of processes can be managed: for
 * instance, check/replace links to images and files. Multiple operations can be performed on the LOB textual data in
 * order to accomplish this.
 */
public class ContentLOBProcessor
{
    /**
     * The %1$s slot receives a content system identifier that already begins with a slash, so the
     * stored link reads "...@X@bbcswebdav/xid-..." once filled.
     */
    private static final String URL_TEMPLATE = "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav%1$s";
    /**
     * Used when the source saves embedded files as artifacts; the result is a server-relative path
     * with no request stub token.
     */
    private static final String ARTIFACT_TEMPLATE = "/bbcswebdav%1$s";

    /**
     * These templates are used for once the data has been persisted to Private Storage, and needs to be programmatically set.
     */
    private static final String PRIVATE_DOCUMENT_CSLOCATION_URL_TEMPLATE = String.format("@X@EmbeddedFile.cslocation@X@%%1$s");
    /**
     * The doubled percent survives String.format as a literal "%1$s", leaving a placeholder for
     * the later format call in setTemplateURLForPersistence.
     */
    private static final String PRIVATE_DOCUMENT_CFLOCATION_URL_TEMPLATE = String.format("@X@EmbeddedFile.location@X@%%1$s");
    private static final String FLASH_FILE_VARS = "flashvars";

    private static final String PPG_DIR = "ppg";
    /**
     * Matches only the bare opening form with optional spaces; "<br/>" and "<br />" are already
     * well formed and are left untouched.
     */
    private static final Pattern OPEN_BR_PATTERN = Pattern.compile("<\\s*br\\s*>", Pattern.CASE_INSENSITIVE); 
    private static final Pattern CLOSING_BR_PATTERN = Pattern.compile("<\\s*/\\s*br\\s*>", Pattern.CASE_INSENSITIVE); 
    private static final String SELF_CLOSING_BR = "<br />";
    public static final String BB_UPLOAD_PROTOCOL = "bbupload:";

    /**
     * The DOM tree for the document
     */
    private Document _document;

    /**
     * Target content system folder, computed once and reused for all elements
     */
    private String _defaultRemoteFolder;

    /**
     * The original body, returned unchanged when embedded files cannot be saved
     */
    private FormattedText _body;
    private Course _course;

    /**
     * @param body
     * @param course the course the embedded files belong to, may be null
     */
    private ContentLOBProcessor(FormattedText body, Course course)
    {
        // cache the reference to the body
        _body = body;
        // The XML parser rejects an unclosed <br>, so these tags are rewritten before parsing
        // rather than after.
        String bodyText = reformatBRElements(body.getText());
        // The XML parser keeps attribute names and nesting as written, so the text written back
        // differs from the input only where links are rewritten.
        _document = Jsoup.parse(bodyText, "", Parser.xmlParser());
        Document.OutputSettings settings = new Document.OutputSettings();
        // Pretty printing is off so whitespace in the stored text is not altered by the round
        // trip.
        settings.prettyPrint(false);
        settings.syntax(Document.OutputSettings.Syntax.xml);
        _document.outputSettings(settings);
        _course = course;
    }

    // re-format <br> and </br> to <br /> so the XML parser can handle them
    private String reformatBRElements(String body)
    {
        // Null or empty text is returned as is; the parser then yields an empty document.
        if (StringUtil.isEmpty(body))
        {
            return body;
        }

        try
        {
            Matcher m = OPEN_BR_PATTERN.matcher(body);
            body = m.replaceAll(SELF_CLOSING_BR);
            m = CLOSING_BR_PATTERN.matcher(body);
            body = m.replaceAll(SELF_CLOSING_BR);
        }
        catch (RuntimeException exc)
        {
            // if there is a regular expression matching error, log it and go on with the string as it is
            String msg = String.format("Could not search/replace br tags [%s]", body);
            LogServiceFactory.getInstance().logError(msg, exc);
        }
        return body;
    }

    private Elements getResourceElements()
    {
        // An element carrying several of these attributes is added once per attribute and
        // therefore processed more than once.
        Elements elements = new Elements();
        String[] attrs = { "href", "src", "data" };
        for (String att : attrs)
        {
            elements.addAll(_document.getElementsByAttribute(att));
        }

        // special handling of flash files, since they don't use standard attributes
        Elements flashElements = _document.getElementsByAttribute(FLASH_FILE_VARS);
        for (Element element : flashElements)
        {
            elements.add(element.parent());
        }

        return elements;
    }

    private boolean hasFlashVariables(Element element)
    {
        Elements check = element.getElementsByAttribute(FLASH_FILE_VARS);
        return !CollectionUtils.isEmpty(check);
    }

    private BbURL getFlashResource(Element element)
    {
        Elements urlElements = element.getElementsByAttributeValue("name", "flashvars");
        if (urlElements.isEmpty())
        {
            return BbURL.INVALID;
        }

        // Only the first matching param is read; a value of "url=a.swf&w=1" yields url "a.swf" and
        // footer "&w=1".
        String url = urlElements.get(0).attr("value");
        url = TextFormat.replace(url, "url=", "");
        int pos = url.indexOf("&");
        String footer = "";
        // A leading "&" (pos 0) is left in the URL and no footer is split off.
        if (pos > 0)
        {
            footer = url.substring(pos);
            url = url.substring(0, pos);
        }

        return new BbURL(url, BbURL.Type.FLASH, footer);
    }

    /**
     * Return the source for the resource.
     * 
     * @param element
     * @return
     */
    private BbURL getResourceValue(Element element)
    {
        // Flash is checked first so an object element is treated as flash even if it also carries
        // data or src.
        if (hasFlashVariables(element))
        {
            return getFlashResource(element);
        }
        String[] attrs = { "href", "src", "data" };
        for (String att : attrs)
        {
            // Attribute order gives priority: href, then src, then data; only the first present
            // attribute is rewritten.
            if (element.hasAttr(att))
            {
                return new BbURL(element.attr(att), att);
            }
        }

        return BbURL.INVALID;
    }

    /**
     * This sets the resource's value as a template reference. This is what will persist in the MLE. It is used later to re-build the full
     * link.
     * 
     * @param element
     * @param url
     */
    private void setResourceValue(Element element, BbURL url, ResourceURL resourceUrl)
    {

        // Runs before the flash branch so video tags are handled regardless of URL type.
        handleVideoTag(element, url);

        if (url.isFlash())
        {
            Elements flashElements = element.getElementsByAttributeValue("name", "flashvars");
            if (CollectionUtils.notEmpty(flashElements))
            {
                flashElements.get(0).attr("value", url.getTemplateFormat());
            }
            flashElements = element.getElementsByTag("embed");
            if (CollectionUtils.notEmpty(flashElements))
            {
                // the object attributes are copied to the embed for compatibility
                flashElements.get(0).attr("flashvars", url.getTemplateFormat());
            }
            return;
        }

        String textValue = element.text();
        // When the link text itself shows the raw URL, it is replaced with the full web URL so the
        // visible text does not keep the original address.
        if (textValue.contains(url.getValue()))
        {
            String webUrl = ContentSystemServiceExFactory.getInstance().getDocumentManager()
                    .getResourceUrl(resourceUrl.getLocation());
            webUrl = UrlUtil.calculateFullUrl(webUrl);
            textValue = StringUtil.replace(textValue, url.getValue(), webUrl);
            element.text(textValue);
        }

        // The attribute name comes from the URL type, so the rewritten attribute is the one the
        // value was read from.
        element.attr(url.getType(), url.getTemplateFormat());
    }

    /**
     * For video tags, set the src to the template and remove nested object tags.
     * 
     * @param element
     * @param url
     */
    private void handleVideoTag(Element element, BbURL url)
    {
        boolean isVideoTag = element.tagName().equals("video");
        if (isVideoTag)
        {
            // The video src is replaced with the untouched template, not the flash-formatted one,
            // and nested object fallbacks are dropped.
            BbURL bbSrcUrl = new BbURL(element.attr("src"), "src");
            bbSrcUrl.setTemplateFormat(url.getTemplate());
            element.attr(bbSrcUrl.getType(), bbSrcUrl.getTemplateFormat());
            Elements objectTags = element.select("object");

            for (Element objectTag : objectTags)
            {
                objectTag.remove();
            }

        }
    }

    /**
     * This will return true if the link has been processed and is complete. False means that the link can be processed.
     * 
     * @param srcFile
     * @param url
     * @param rawUrl
     * @return
     */
    private boolean isLinkProcessed(File srcFile, ResourceURL url, BbURL rawUrl)
    {
        // if the source file was found, obviously this is not processed
        if (srcFile != null)
        {
            // A local file always needs uploading, whatever the URL looks like.
            return false;
        }

        // if the resource is in private session storage, it can be processed
        if (ResourceUtil.inPrivateSessionStorage(url))
        {
            return false;
        }

        // If the resource is protected, it will be in private storage, so false.
        if (url.getUserAvailability() == ResourceURL.Availability.Protected)
        {
            return false;
        }

        // it is a constructed URL (no need to even construct a URL instance for this testing)
        if (ResourceUtil.isConstructedURL(rawUrl.getValue()))
        {
            // Constructed URLs already hold the template form and must not be saved again.
            return true;
        }

        try
        {
            // a file uploaded from the client, still to be saved
            if (rawUrl.getValue().startsWith(BB_UPLOAD_PROTOCOL))
            {
                return false;
            }

            // check for relative URLs, that are invalid and cannot be parsed by URL class here
            if (!rawUrl.isAbsolute())
            {
                return false;
            }
            else if (rawUrl.pathStartsWith(ContentSystemService.WEBDAV_CONTEXT))
            {
                return false;
            }

            // absolute URL, but no CS location and/or in private storage
            return StringUtil.isEmpty(url.getLocation()) || ResourceUtil.inPrivateStorage(url);
        }
        catch (Exception exc)
        {
            String msg = String.format("Error occurred validating URL [%s]", rawUrl.getValue());
            LogServiceFactory.getInstance().logError(msg, exc);
            // On an unparseable URL the element is left unchanged rather than failing the whole
            // body.
            return true;
        }
    }

    private String persistPrivateResources(Location source, File srcFile, String fileName, String targetCSFolder, ResourceURL url,
            boolean isPublicAPITempFile, String publicAPIUploadId) throws FileSystemException, PersistenceException,
            BbSecurityException
    {
        IDocumentManagerEx outputDocMgr = null;
        // Private and public storage use different document managers; private writes Replace an
        // existing file while public writes Rename.
        if (source.getUsesPrivateDocumentsForEmbeddedFiles())
        {
            outputDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
        }
        else
        {
            outputDocMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        }

        List<String> csUrls = null;
        if (null != srcFile)
        {
            csUrls = outputDocMgr.writeToContentSystem(srcFile, targetCSFolder, fileName,
                    IDocumentManager.DuplicateFileHandling.Replace);
        }
        else
        {
            String location = url.getLocation();
            String normalizedFileName = fileName;

            if (isPublicAPITempFile)
            {
                // We have a temp file from Public API Ultra Client
                // We'll take it from guest session storage and then fix the filename.
                UltraFileUsageManagerExtension ultraFileUsageManagerExtension = UltraFileUsageManagerExtensionFactory.getInstance();
                // For bbupload links the upload id is the file name taken from the URL; the real
                // path and name come from guest session storage.
                BbFile srcBbFile = ultraFileUsageManagerExtension.getTempFileFromGuestSessionStorage(publicAPIUploadId);

                location = srcBbFile.getPath();
                normalizedFileName = ContentSystemServiceExFactory.getInstance().getNavigationManager()
                        .cleanupFileName(FileUtil.getFileName(location));
            }

            if (StringUtil.notEmpty(location))
            {
                csUrls = outputDocMgr.writeToContentSystem(location, targetCSFolder, normalizedFileName,
                        IDocumentManager.DuplicateFileHandling.Replace);
            }
        }
        // An empty string signals that nothing was written, and the caller then leaves the link as
        // is.
        return CollectionUtils.isEmpty(csUrls) ? "" : csUrls.get(0);
    }

    private String persistPublicResources(File srcFile, String fileName, String targetCSFolder, ResourceURL url,
            boolean isPublicAPITempFile, String publicAPIUploadId) throws FileSystemException, PersistenceException,
            BbSecurityException
    {
        List<String> csUrls = null;
        if (null != srcFile)
        {
            csUrls = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
                    .writeToContentSystemAndCreateParentFolderIfNotExist(srcFile, targetCSFolder, fileName,
                            IDocumentManager.DuplicateFileHandling.Rename);
        }
        else
        {
            String location = url.getLocation();
            String normalizedFileName = fileName;

            if (isPublicAPITempFile)
            {
                // We have a temp file from Public API Ultra Client
                // We'll take it from guest session storage and then fix the filename.
                UltraFileUsageManagerExtension ultraFileUsageManagerExtension = UltraFileUsageManagerExtensionFactory.getInstance();
                BbFile srcBbFile = ultraFileUsageManagerExtension.getTempFileFromGuestSessionStorage(publicAPIUploadId);

                location = srcBbFile.getPath();
                normalizedFileName = ContentSystemServiceExFactory.getInstance().getNavigationManager()
                        .cleanupFileName(FileUtil.getFileName(location));
            }

            if (StringUtil.notEmpty(location))
            {
                csUrls = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
                        .writeToContentSystemAndCreateParentFolderIfNotExist(location, targetCSFolder, normalizedFileName,
                                IDocumentManager.DuplicateFileHandling.Rename);
            }
        }
        return CollectionUtils.isEmpty(csUrls) ? "" : csUrls.get(0);
    }

    /**
     * Compute the content system folder for the save operation: the strategy's folder if it has one, otherwise a folder
     * derived from the course or the context
     * 
     * @throws FileSystemException
     */
    private String getTargetRemoteFolder(SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy, Location source)
            throws FileSystemException
    {
        // Computed once per processor; every element shares this folder.
        if (StringUtil.notEmpty(_defaultRemoteFolder))
        {
            return _defaultRemoteFolder;
        }
        _defaultRemoteFolder = saveEmbeddedFilesStrategy.getTargetContentSystemFolder();
        if (StringUtil.isEmpty(_defaultRemoteFolder))
        {
            // Ultra courses use a tool specific embedded folder in course files
            if (isCourseAttached() && _course.getUltraStatus().isUltra())
            {
                _defaultRemoteFolder = ContentSystemServiceExFactory.getInstance().getNavigationManager()
                        .buildCourseFilesEmbeddedToolSpecificFolderPath(source);
            }
            else
            {
                // default is context
                _defaultRemoteFolder = ContentSystemServiceExFactory.getInstance().getNavigationManager().getLocationByContext();
            }
        }
        // Decoded once here so folder comparisons in process are made on the decoded form.
        _defaultRemoteFolder = UrlUtil.decodeUrl(_defaultRemoteFolder);
        return _defaultRemoteFolder;
    }

    /**
     * This executes the algorithm on the targeted MLE, using the course of the current context.
     * 
     * @param saveEmbeddedFilesStrategy
     * @param source
     * @param body
     * @return
     * @throws FileSystemException 
     */
    public static FormattedText execute(SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy, Location source, FormattedText body)
            throws FileSystemException
    {
        ContentLOBProcessor xmlUtil = new ContentLOBProcessor(body, ContextManagerFactory.getInstance().getContext().getCourse());
        return xmlUtil.process(saveEmbeddedFilesStrategy, source);
    }

    /**
     * @param tgtCourse
     * @param saveEmbeddedFilesStrategy
     * @param source
     * @param body
     * @return
     * @throws FileSystemException 
     */
    public static FormattedText execute(Course tgtCourse, SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy, Location source,
            FormattedText body) throws FileSystemException
    {
        ContentLOBProcessor xmlUtil = new ContentLOBProcessor(body, tgtCourse);
        return xmlUtil.process(saveEmbeddedFilesStrategy, source);
    }

    private FormattedText process(SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy, Location source)
            throws FileSystemException
    {
        // Returns the original body object unchanged, not a reparsed copy.
        if (saveEmbeddedFilesStrategy.cannotSaveToCs())
        {
            return _body;
        }
        String embeddedFileDir = source.getEmbeddedFileDirectory();
        try
        {
            String defaultTargetCSFolder = getTargetRemoteFolder(saveEmbeddedFilesStrategy, source);

            for (Element element : getResourceElements())
            {
                // math images may be saved to a specialized folder
                String targetCSFolder = defaultTargetCSFolder;
                // Math images may get their own folder; a differing folder makes the link use a
                // relative sub path below.
                if (source.useMathImageDir())
                {
                    targetCSFolder = ContentSystemServiceExFactory.getInstance().getNavigationManager()
                            .getDefaultWirisLocation(_body.getText(), element.toString(), defaultTargetCSFolder);
                }
                BbURL bbUrl = getResourceValue(element);

                // skip elements without a usable URL
                if (!BbURL.isValid(bbUrl))
                {
                    continue;
                }

                // a link to a file uploaded from the client
                boolean isPublicAPITempFile = BbURL.Type.HREF.toString().toLowerCase().equals(bbUrl.getType())
                        && bbUrl.getValue().startsWith(BB_UPLOAD_PROTOCOL);

                String fileName = FileUtil.getFileName(bbUrl.getValue());
                // The upload id is captured before cleanupFileName may alter the name.
                String uploadId = isPublicAPITempFile ? fileName : null;
                fileName = ContentSystemServiceExFactory.getInstance().getNavigationManager().cleanupFileName(fileName);

                // try to find the resource
                File srcFile = findLocalResource(embeddedFileDir, fileName, bbUrl.getValue());

                ResourceURL resourceUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager()
                        .parseResourceLocation(bbUrl.getValue());

                // this method returns true when the link has been processed in the past and we do not have to do it again
                if (isLinkProcessed(srcFile, resourceUrl, bbUrl))
                {
                    continue;
                }

                // we'll generate a new destination CS ID and use the reference to that file instead, in the LOB
                String newResourceIdentifier = null;

                // Resources that already have a permanent id are linked, not copied; protected
                // ones keep their location.
                if (StringUtil.notEmpty(resourceUrl.getPermanentId()) && !ResourceUtil.inPrivateSessionStorage(resourceUrl))
                {
                    if (resourceUrl.getUserAvailability() == ResourceURL.Availability.Protected)
                    {
                        newResourceIdentifier = resourceUrl.getLocation();
                    }
                    else
                    {
                        newResourceIdentifier = String.format("%c%s", '/',
                                ResourceLinkUtil.getLinkXid(resourceUrl));
                    }
                }
                // store in private storage
                else if (source.getUsesPrivateDocumentsForEmbeddedFiles())
                {
                    newResourceIdentifier = persistPrivateResources(source, srcFile, fileName, targetCSFolder, resourceUrl,
                            isPublicAPITempFile, uploadId);
                }
                else
                {
                    newResourceIdentifier = persistPublicResources(srcFile, fileName, targetCSFolder, resourceUrl,
                            isPublicAPITempFile, uploadId);
                }

                // nothing was persisted, we're not updating the link
                if (StringUtil.isEmpty(newResourceIdentifier))
                {
                    continue;
                }

                // Passing a null source selects URL_TEMPLATE filled with the identifier.
                if (!ResourceUtil.inPrivateStorage(resourceUrl)
                        && resourceUrl.getUserAvailability() == ResourceURL.Availability.Protected)
                {
                    // protected resource outside private storage: use the location as the identifier
                    setTemplateURLForPersistence(bbUrl, null, null, newResourceIdentifier, false);
                }
                else if (!StringUtil.isEqual(targetCSFolder, defaultTargetCSFolder))
                {
                    // the target folder is a sub folder of the default one, embed with the relative path
                    String elementHeader = ResourceUtil.stripWebDelimiters(StringUtil.replace(targetCSFolder, defaultTargetCSFolder, ""),
                            false);
                    // when in Private Storage, the file name is passed in via URI, must be escaped for odd characters
                    String xythosEmbedPath = ResourceUtil.normalizeResourceLocation(UrlUtil.encodeUrl(elementHeader),
                            UrlUtil.encodeUrl(fileName));

                    // This reassignment of fileName is not read again within this loop iteration.
                    fileName = ResourceUtil.normalizeResourceLocation(elementHeader, fileName);
                    setTemplateURLForPersistence(bbUrl, source, xythosEmbedPath, newResourceIdentifier, false);
                }
                else
                {
                    setTemplateURLForPersistence(bbUrl, source, fileName, newResourceIdentifier, true);
                }

                // write the template link into the element
                setResourceValue(element, bbUrl, resourceUrl);

                // remove the local copy of the file
                FileUtil.delete(srcFile);
            }
            // remove the embedded folders that are left empty
            cleanupEmbeddedFolders(embeddedFileDir);
            return new FormattedText(_document.html(), _body.getType());
        }
        catch (FileSystemException e)
        {
            // Rethrown as is so other exceptions can be wrapped without double wrapping.
            throw e;
        }
        catch (Exception exc)
        {
            throw new FileSystemException(exc.getMessage(), exc);
        }
    }

    /**
     * Remove empty subfolders, or the embedded folder itself when no course is attached, in the local environment
     * 
     * @param embeddedFileDir
     * @throws FileSystemException 
     */
    private void cleanupEmbeddedFolders(String embeddedFileDir) throws FileSystemException
    {
        File courseRootDirectory = null;
        
        
        if (isCourseAttached())
        {
            CourseFileManager mgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
            courseRootDirectory = mgr.getRootDirectory(_course);
        }
        
        File embeddedDirFileObj = new File(embeddedFileDir);
        if (courseRootDirectory != null)
        {
            // With a course, only empty directories are removed, stopping at the course root.
            FileUtilEx.deleteEmptyDirectories(embeddedDirFileObj, courseRootDirectory);
        }
        else
        {
            // Without a course, the whole embedded directory is deleted.
            FileUtilEx.deleteFile(embeddedDirFileObj);
        }
    }

    private File findLocalResource(String embeddedFileDir, String fileName, String url)
    {
        try
        {
            // The embedded directory is searched by file name first.
            if (StringUtil.notEmpty(embeddedFileDir))
            {
                File sourceFile = FileUtil.getSafeFile(new File(embeddedFileDir, fileName));
                if (sourceFile.exists() && !sourceFile.isDirectory())
                {
                    return sourceFile;
                }
            }

            // Relative URLs not found in the embedded directory resolve to no local file here.
            if (UrlUtil.notAbsoluteURL(url))
            {
                return null;
            }

            if ((StringUtil.isEmpty(url)) || (url.contains(ContentSystemService.WEBDAV_CONTEXT)))
            {
                return null;
            }

            // get the server name (for current server), for anything that resolves inside VI
            // create a URL object to the file and we can read the file directly from the file system if necessary
            // first, check to see if the server name matches the current server
            String serverName = UrlUtil.getHostName(null);
            URI fileUri = new URI(url);
            String filePath = fileUri.getPath();

            // no path, or not on this server
            if (!StringUtil.notEmpty(filePath)
                    || (!StringUtil.isEmpty(serverName) && !StringUtil.isEmpty(fileUri.getHost()) && !serverName
                            .equalsIgnoreCase(fileUri.getHost())))
            {
                return null;
            }

            // check to see if the file exists in the local data directory
            File sourceFile = FileUtil.getSafeFile(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory() + filePath));

            // files in the course playground folder are not taken
            if (sourceFile.exists() && !sourceFile.isDirectory())
            {
                // Playground files stay in place because they are used as is, so they are not
                // copied or deleted.
                return isFileInPlaygroundFolder(sourceFile) ? null : sourceFile;
            }
        }
        catch (Exception exc)
        {
            LogServiceFactory.getInstance().logDebug(
                    "Failed to find embedded file in dir: " + embeddedFileDir + " or by parsing url: " + url, exc);
        }
        // no file found or error
        return null;
    }

    /**
     * Checks whether the given File object is within the course's playground folder
     * files here are needed by Learn as is, so ignore them.
     * 
     * @param sourceFile
     * @return
     * @throws FileSystemException
     */
    private boolean isFileInPlaygroundFolder(File sourceFile) throws FileSystemException
    {
        if (!isCourseAttached())
        {
            return false;
        }
        FileSystemService fss = FileSystemServiceFactory.getInstance();
        // get the course directory
        CourseFileManager fMgr = (CourseFileManager) fss.getFileManager(Course.DATA_TYPE);

        File courseDir = fMgr.getRootDirectory(_course.getCourseId());
        File ppgDir = new File(courseDir, PPG_DIR);

        // When the ppg directory is missing, nothing counts as inside it.
        return (ppgDir.exists() && (sourceFile.getPath().startsWith(ppgDir.getPath())));
    }

    private boolean isCourseAttached()
    {
        return _course != null;
    }

    private void setTemplateURLForPersistence(BbURL url, Location source, String fileName, String xythosId, boolean encodeUrl)
    {
        String template;
        if (source == null)
        {
            template = URL_TEMPLATE;
        }
        else if (source.getUsesPrivateDocumentsForEmbeddedFiles())
        {
            // two forms of Private Storage
            if (source.useCSLocationForPrivateDocuments())
            {
                template = PRIVATE_DOCUMENT_CSLOCATION_URL_TEMPLATE;
            }
            else
            {
                template = PRIVATE_DOCUMENT_CFLOCATION_URL_TEMPLATE;
            }
        }
        else
        {
            template = source.getSaveAsArtifact() ? ARTIFACT_TEMPLATE : URL_TEMPLATE;
        }

        String xythosFileUrl;
        if (source == null)
        {
            // Without a source the template is filled with the identifier, never the file name.
            xythosFileUrl = String.format(template, xythosId);
        }
        else if (source.getUsesPrivateDocumentsForEmbeddedFiles())
        {
            // Private storage templates take the file name, not the identifier; it is URL encoded
            // only when asked.
            fileName = encodeUrl ? UrlUtil.encodeUrl(fileName) : fileName;
            xythosFileUrl = String.format(template, fileName);
        }
        else
        {
            xythosFileUrl = String.format(template, xythosId);
        }

        // squirrel away the template format, for later assignment into the tree
        url.setTemplateFormat(xythosFileUrl);
    }

    private static class BbURL
    {
        /**
         * Shared sentinel compared by reference in isValid; a null value is also invalid.
         */
        static BbURL INVALID = new BbURL((String) null, Type.UNKNOWN);

        enum Type
        {
            FLASH, HREF, SRC, DATA, UNKNOWN
        };

        String _urlValue;
        Type _type;

        String _templateFormat;
        String _templateFooter;
        String _template;

        private BbURL(String urlValue, Type type)
        {
            _urlValue = urlValue;
            _type = type;
        }

        private BbURL(String urlValue, Type type, String templateFooter)
        {
            _urlValue = urlValue;
            _type = type;
            _templateFooter = templateFooter;
        }

        static boolean isValid(BbURL url)
        {
            if (url == INVALID)
            {
                return false;
            }
            return StringUtil.notEmpty(url._urlValue);
        }

        private BbURL(String urlValue, String type)
        {
            // Type names come from the attribute names href, src and data, so valueOf succeeds for
            // them.
            this(urlValue, Type.valueOf(type.toUpperCase()));
        }

        void setTemplateFormat(String template)
        {
            _template = template;
            if (isFlash())
            {
                // Flash values get "url=" back plus the saved footer, restoring the flashvars
                // shape read in getFlashResource.
                _templateFormat = String.format("url=%s%s", template, _templateFooter);
            }
            else
            {
                _templateFormat = template;
            }
        }

        String getValue()
        {
            return _urlValue;
        }

        String getTemplate()
        {
            return _template;
        }

        String getTemplateFormat()
        {
            return _templateFormat;
        }

        /**
         * Throws URISyntaxException on malformed values; isLinkProcessed catches it and skips the
         * link.
         */
        boolean isAbsolute() throws URISyntaxException
        {
            URI uri = new URI(getValue());
            return uri.isAbsolute();
        }

        boolean pathStartsWith(String path) throws URISyntaxException
        {
            URI uri = new URI(getValue());
            // A URI with no path gives null here, and the resulting exception is caught in
            // isLinkProcessed.
            return uri.getPath().startsWith(path);
        }

        String getType()
        {
            switch (_type)
            {
                case DATA:
                case FLASH:
                case HREF:
                case SRC:
                    return _type.toString().toLowerCase();
                default:
                    // UNKNOWN falls back to href so setResourceValue always writes a real
                    // attribute.
                    return Type.HREF.toString().toLowerCase();
            }
        }

        boolean isFlash()
        {
            return Type.FLASH == _type;
        }
    }
}
