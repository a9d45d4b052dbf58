package blackboard.text.content;

import blackboard.base.BbEnum;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.ChildFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.text.html.EmbeddedAudio;
import blackboard.text.html.EmbeddedFlash;
import blackboard.text.html.EmbeddedImage;
import blackboard.text.html.EmbeddedMovie;
import blackboard.text.html.EmbeddedObject;
import blackboard.text.html.EmbeddedPDF;
import blackboard.text.html.EmbeddedQuicktime;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for Content integration package.
 */
public class ContentUtil
{
  /**
   * Each extension is matched in lower case with no dot, because _getFileType lowercases the
   * captured group before comparing.
   */
  private static final String extsAuth[] = {"doc","ppt","pps"};

  private static final String extsVideo[] = {"avi", "mpg", "mpeg", "wmv", "asf", "wma", "mpe"};

  private static final String extsVideoQT[] = {"qt", "mov", "moov", "movie"};

  private static final String extsAudio[] = {"aif", "aiff", "au", "mp3", "ra", "ram", "rm", "wav"};

  private static final String extsImage[] = {"png", "gif", "jpg", "jpeg"};

  private static final String extsFlash[] = {"swa", "swf"};

  private static final String extsPackage[] = {"zip"};
  
  private static final String extsEBVideo[] = {"ev", "ev2"};
  
  private static final String extsEBAud[] = {"ea", "ea2"};

  private static final String extsHTML[] = {"html", "htm"};

  private static final String extsPDF[] = {"pdf"};

  private static final String strBase64 = "base64";

  /**
   * Mutable public lists: a change here alters file typing for every caller at runtime.
   */
  public static final List<String> alExtsAuth =
      new ArrayList<String>(Arrays.asList(extsAuth));

  public static final List<String> alExtsVideo =
    new ArrayList<String>(Arrays.asList(extsVideo));
  
  public static final List<String> alExtsVideoQT =
     new ArrayList<String>(Arrays.asList(extsVideoQT));

  public static final List<String> alExtsAudio =
    new ArrayList<String>(Arrays.asList(extsAudio));

  public static final List<String> alExtsImage =
    new ArrayList<String>(Arrays.asList(extsImage));

  public static final List<String> alExtsFlash =
    new ArrayList<String>(Arrays.asList(extsFlash));

  public static final List<String> alExtsPackage =
    new ArrayList<String>(Arrays.asList(extsPackage));
  
  public static final List<String> alExtsEBVideo =
      new ArrayList<String>(Arrays.asList(extsEBVideo));
  
  public static final List<String> alExtsEBAudio =
      new ArrayList<String>(Arrays.asList(extsEBAud));

  public static final List<String> alExtsHTML =
     new ArrayList<String>(Arrays.asList(extsHTML));

  public static final List<String> alExtsPDF =
     new ArrayList<String>(Arrays.asList(extsPDF));

  /**
   * Placeholder that is later replaced with the real file location; stripoutFileAttachment escapes
   * its dots before using it in a regex.
   */
  public static final String EMBED_URL_TO_RESOLVE = "@X@EmbeddedFile.location@X@";

  public static final String EMBED_CS_URL_TO_RESOLVE = "@X@EmbeddedFile.cslocation@X@";

  public static final String EMBED_REQUEST_URL_STUB_TO_RESOLVE = "@X@EmbeddedFile.requestUrlStub@X@";

  public static final String EMBED_DIR = "embedded";

  /**
   * Captures the word characters after a dot, so "a.tar.gz" yields "tar" if matching starts at the
   * first dot. Callers start matching at the last dot.
   */
  private static final String strFileExt = "\\.(\\w+)";

  public static final Pattern patternFileExt = Pattern.compile(strFileExt);

  /**
   * Captures an src value up to the first quote. A value of "x'y" is cut at the apostrophe, and
   * the "|" inside the class also admits a literal pipe as the opening quote.
   */
  private static final String strSRCPattern =
    "<[^>]*?src=[\"|']{1}([^\"']+)[^<]*?>";

  public static final Pattern patternSRC =
    Pattern.compile(strSRCPattern,  Pattern.CASE_INSENSITIVE |
        Pattern.MULTILINE |
        Pattern.DOTALL);

  /**
   * Group 1 is the parameter name and group 2 is the value. The lazy value stops at the first
   * quote, pipe or '>'.
   */
  static final String strParamPattern =
    "<PARAM NAME=[\"|']?(FileName|Movie|EVFileName|SOUNDFILENAME)[\"|']?.*?VALUE=[\"|']?(.*?)[\"|'|>]";

  public static final Pattern patternParam =
    Pattern.compile(strParamPattern, Pattern.CASE_INSENSITIVE |
        Pattern.MULTILINE |
        Pattern.DOTALL);

  static final String strFindFiles = "@X@file_id\\((.+?)\\)@X@";//File id regex

  public static final Pattern patternFindFiles =
    Pattern.compile(strFindFiles);



  public static final String DEFAULT_VIDEO_WIDTH = "320";
  public static final String DEFAULT_VIDEO_HEIGHT = "240";

  public static final String ALWAYS_SHOW_CONTROLS = "full";
  public static final String DEFAULT_MAX_INPUT_SIZE = "200000";

  /** The Xythos file prefixes for content files */
  private static String[] XYTHOS_RESOURCE_PREFIXES = {
    "xid-",
    "_xy-"
  };

  /**
   * Attempt to move a file and return the new name.  If the new name is
   * not available, then increment the name, such as collegeImage_1.gif,
   * collegeImage_2.gif.
   * @param fileSrc the source file to move
   * @param fileDest the destination file
   * @return if there was a name conflict, then a modified fileDest value will
   * be returned so that the virtual path can also be modified if necessary.
   * @throws IOException
   */
  public static File doSafeFileMove(File fileSrc, File fileDest) throws IOException {

    //Prepare to search for the next available filename
    //If the filename conflicts with an existing file, the program will
    // append a number to the filename and try again until a free name is found.

    String fileName = fileDest.getName();
    // Uses getParent, so fileDest must have a parent path, or the File constructor receives null.
    File fileDestParent = new File(fileDest.getParent());

    String strEncodedDestFilename = FileUtil.findEncodedFileName(
        fileDestParent, fileName);

    // No existing file matches the requested name, so the encoded name can be used as it is.
    if (strEncodedDestFilename== null) //no file exists with that name
    {
      //prepare the desination filename
      strEncodedDestFilename = FileUtil.encodeFileName(fileName);
      fileDest = new File(fileDestParent, strEncodedDestFilename);
    }
    else //filename conflicts must rename the file
    {
      String newFileName = fileName;
      // A conflicting name with no dot gets the number appended at its end.
      int i = 1;
      String fileStub = FileUtil.stripFileExtension(fileName);
      String fileExt = FileUtil.getFileExtension(fileName);

      // Counts up from 1 until a free name is found, e.g. a.gif, then a_1.gif, then a_2.gif.
      // Probing uses the unencoded name.
      while (strEncodedDestFilename != null) {
        newFileName =  fileStub + "_" + String.valueOf(i) + fileExt;

        strEncodedDestFilename = FileUtil.findEncodedFileName(
            fileDestParent, newFileName);

        // This assignment does not affect the loop; only newFileName is used once the loop
        // exits.
        fileName = newFileName;
        i++;
      } //end while

      //set the destination
      strEncodedDestFilename = FileUtil.encodeFileName(newFileName);
      fileDest = new File(fileDestParent, strEncodedDestFilename);
    } //endif


    //Move the file to the destination
    FileUtil.moveFile(fileSrc, fileDest);

    //Return the modified destination name if one was used
    return fileDest;
  } //end doSafeFileMove()


  /**
   * see if the file type is valid for embedding
   */
  public static boolean isValidContentForEmbed(String strFileName) {

    FileType fileType = _getFileType(strFileName);
    return isValidContentForEmbed(fileType);

  }

  public static boolean isValidContentForEmbed(FileType _fileType) {
    // PACKAGE, HTML, AUTH and UNKNOWN cannot be embedded; only media, image and PDF types can.
    if ( _fileType != FileType.VIDEO  && _fileType != FileType.VIDEO_QT &&
         _fileType != FileType.AUDIO && _fileType != FileType.FLASH &&
         _fileType != FileType.IMAGE && _fileType != FileType.PDF)
      return false;
    else
      return true;
  }//end isValidContentForEmbed()

  /**
   * get file extension with '.'
   */
  public static String getFileExtension(String fileName) {
    return getFileExtension(fileName, false);
  }

  /**
   * In certain cases, the file name may actually be a Resource Id (from Content Storage)
   * then we can't actually parse the extension, so if flagged by the checkForResourceId param
   * we can do a check for the resource id too
   */
  public static String getFileExtension(String fileName,
                                        boolean checkForResourceId)
  {
        // find the last '.'
        int dotPos = fileName.lastIndexOf(".");
        // With no dot the name may be a Content Storage resource id, so the extension comes from
        // its base name.
        if (dotPos == -1)
        {
            if (checkForResourceId)
            {
                Resource csFile = ContentSystemServiceExFactory.getInstance()
                                                      .getDocumentManagerEx().
                                                       getDocument(fileName);
                if (csFile != null)
                {
                    String baseName = csFile.getBaseName();
                    dotPos = baseName.lastIndexOf('.');
                    if (dotPos != -1)
                      return baseName.substring(dotPos).toLowerCase();
                }
            }

            // Returns an empty string, never null, so callers can call string methods on the
            // result directly.
            return "";
    }

    // Includes the leading dot and is lowercased, e.g. "Pic.JPG" gives ".jpg".
    return fileName.substring(dotPos).toLowerCase();
  } //end getFileExtension()


  /**
   * Get the file type--this includes generic file type groupings such as
   * AUTH which contains Word and PowerPoint files
   *
   * If the name has no known extension, it is looked up as a Content Storage
   * resource id.
   */
  public static FileType getFileType(final String strFileName) {

      FileType ft = _getFileType(strFileName);

      // A known extension returns early, so the Content Storage lookup happens only for UNKNOWN.
      if (ft != FileType.UNKNOWN) {
          return ft;
      }

      Resource csFile = ContentSystemServiceExFactory.getInstance()
                                                     .getDocumentManagerEx()
                                                     .getDocument(strFileName);

      if (csFile != null) {
          return _getFileType(csFile.getBaseName());
      }

      return ft;
  }


  private static FileType _getFileType(final String strFileName)
  {
    if (StringUtil.isEmpty(strFileName))
      return FileType.UNKNOWN;

    String strExtension;
    Matcher mFileExt = patternFileExt.matcher(strFileName);

    //find the extension
    int dotPos = strFileName.lastIndexOf('.');
    // find(dotPos) starts at the last dot, so for "a.b.mp3" only "mp3" is examined. A dot followed
    // by a non-word character, as in "a.", gives UNKNOWN.
    if (dotPos == -1 || !mFileExt.find(dotPos))
    {
      return FileType.UNKNOWN;
    } //endif

    //lowercase for comparison
    strExtension = mFileExt.group(1).toLowerCase();


      // The order of checks decides the result only if an extension is in more than one list; as
      // shown the lists do not overlap.
      if (alExtsVideo.contains(strExtension))
          return FileType.VIDEO;
      else if (alExtsVideoQT.contains(strExtension))
          return FileType.VIDEO_QT;
      else if (alExtsAudio.contains(strExtension))
          return FileType.AUDIO;
      else if (alExtsImage.contains(strExtension))
          return FileType.IMAGE;
      else if (alExtsFlash.contains(strExtension))
          return FileType.FLASH;
      else if (alExtsPackage.contains(strExtension))
          return FileType.PACKAGE;
      else if (alExtsHTML.contains(strExtension))
          return FileType.HTML;
      else if (alExtsAuth.contains(strExtension))
          return FileType.AUTH;
      else if (alExtsPDF.contains(strExtension))
          return FileType.PDF;
      else
          return FileType.UNKNOWN;
  }

  /**
   * Determine whether the string passed should be rewritten for embedded content
   * and resource handling. If it starts with '@' then it is
   * a file that was already migrated, if it starts with '/', then it is
   * a CS file and can be ignored, if it contains '://' then it is a link
   * and can also be ignored.  If it is a base64 'data:' URI then ignore.
   *
   * @param strInput e.g. '<tag src="@X@EmbeddedFile.location@X@.gif" ...'
   * @return true if content needs to be changed, false otherwise
   */
  public static boolean isContentToBeChanged(final String strInput) {

    if (strInput.startsWith("@") || strInput.startsWith("/") || strInput.matches(".*?://.*?")
        || (strInput.startsWith("data:") && strInput.contains(strBase64)))
      return false;

    return true;
  }

  /**
   * Does an HTML file contain an <IMG> link with a non local image?
   * @param fileInput the HTML file with local image references
   * @return true if the file contains at least one missing image
   * @throws java.io.IOException
   */
  public static boolean isMissingImagesInFile(File fileInput) throws IOException {
    boolean isMissingImages = false;
    // Reads the whole file into memory before scanning it.
    StringBuilder sbFileData = new StringBuilder(FileUtil.readStringFromFile(fileInput));
    Matcher mSRC = patternSRC.matcher(sbFileData.toString());
    while (mSRC.find())
    {
      if (isContentToBeChanged(mSRC.group(1)))
      {
        //look for the file
        File fileMissingImage = new File(fileInput.getParent(), mSRC.group(1));
        if (!fileMissingImage.exists()) {
          isMissingImages = true;
        }
      } //endif isContentToBeChanged()
    } //end while find

    return isMissingImages;
  }

  /**
   * Does a block of HTML contain an <IMG> link with a non local image?
   */
  public static boolean isMissingImagesInContentBlock(final String source) {
    boolean isMissingImages = false;
    Matcher mSRC = patternSRC.matcher(source);
    while (mSRC.find())
    {
      // Flags any rewritable src without checking the filesystem, and stops at the first one.
      if (isContentToBeChanged(mSRC.group(1)))
      {
        isMissingImages = true;
        break;
      }
    }
    return isMissingImages;
  }



  static public boolean isMissingImagesInHTML(Course _course, Content _content, String strInput)
      throws FileSystemException
  {
    //scan the file content for known existing files
    boolean isMissingImages = false;
    List<String> alMissingImages = getMissingImageListFromHTML(_course, _content, strInput);
    if (!alMissingImages.isEmpty())
      isMissingImages = true;

    return isMissingImages;
  }


  static public List<String> getMissingImageListFromHTML(Course _course, Content _content,  String strInput)
      throws FileSystemException
  {
    // The cast assumes the Content data type manager is a CourseContentFileManager.
    CourseContentFileManager cMgr = (CourseContentFileManager)
      FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);

    //purpose: scan the file content for known existing files
    File contentDir = cMgr.getRootDirectory(_course, _content.getId());
    File embededContentDir = new File(contentDir, EMBED_DIR);
    List<String> alBrokenImages = new ArrayList<String>();

    Matcher mSRC = patternSRC.matcher(strInput);
    File fileMissingImage;
    while (mSRC.find())
    { //make sure the file exists --will need to copy later if not
      if (isContentToBeChanged(mSRC.group(1)))
      {
        //look for the file, if it does not exist, record it once
        fileMissingImage = new File(embededContentDir, mSRC.group(1));
        // Each missing src is listed once, in the order first seen. The contains check is linear,
        // so the scan is quadratic in the number of images.
        if (!fileMissingImage.exists() && !alBrokenImages.contains(mSRC.group(1))) {
          alBrokenImages.add(mSRC.group(1));
        }
      } //endif isContentToBeChanged()
    } //end while find

    return alBrokenImages;
  }



  /**
   * Enum used for determine the file type. See the ContentUtil
   * class for helper methods and more details.
   */
  public static final class FileType extends BbEnum
  {
    /**
     * Callers compare identity with ==, which relies on each constant being a single instance.
     */
    public static final FileType VIDEO= new FileType("VIDEO");

    public static final FileType VIDEO_QT= new FileType("VIDEO_QT");
    public static final FileType AUDIO= new FileType("AUDIO");
    public static final FileType IMAGE= new FileType("IMAGE");
    public static final FileType FLASH= new FileType("FLASH");
    public static final FileType PACKAGE= new FileType("PACKAGE");
    public static final FileType HTML= new FileType("HTML");
    public static final FileType AUTH= new FileType("AUTH");
    public static final FileType PDF= new FileType("PDF");
    public static final FileType UNKNOWN= new FileType("UNKNOWN");

    private FileType(final String enumFieldName)
    {
      super(enumFieldName);
    }
    public static FileType[] getValues()
    {
      return (FileType [])getValues(FileType.class);
    }
    public static FileType fromExternalString(final String externalString) throws IllegalArgumentException
    {
     return (FileType)fromExternalString(externalString, FileType.class);
    }
  }






  /**
   * factory method to get embedded object for file
   */
  public static EmbeddedObject getEmbedForFile(final String srcUrl, final String fileName)
  {
      EmbeddedObject embObj = null;

      // getFileType may query Content Storage when the name has no known extension.
      FileType cfType = getFileType(fileName);

      if (FileType.VIDEO == cfType)
      {
          embObj = new EmbeddedMovie();
      }
      else if (FileType.VIDEO_QT == cfType)
      {
          embObj = new EmbeddedQuicktime();
      }
      else if (FileType.AUDIO == cfType)
      {
          embObj = new EmbeddedAudio();
          embObj.setIsShowControls("true");
      }
      else if (FileType.FLASH == cfType)
      {
          EmbeddedFlash embFlash = new EmbeddedFlash();
          embFlash.setQuality("best");
          embObj = embFlash;
      }
      else if (FileType.IMAGE == cfType)
      {
          EmbeddedImage embImg = new EmbeddedImage();
          embImg.setBorder(null);
          embObj = embImg;
      }
      else if (FileType.PDF == cfType)
      {
          embObj = new EmbeddedPDF();
      }
      else
      {
          // UNKNOWN and any other type fall back to Flash embedding, so embObj is never null at
          // setSource.
          embObj = new EmbeddedFlash(); // default
      }

      embObj.setSource(srcUrl);

      return embObj;
  } //end getEmbedForFile()




  /**
   * Return a human-readable string for a file type description
   */
  public static String getFileTypeDescription (String filename, String mimeType)
  {
      return getFileTypeDescription(filename, mimeType, false);
  }

  /**
   * Return a human-readable string for a file type description, will
   * dynamically check with Content Storage to see if a resource id maps to the
   * filename
   *
   * If the description cannot be found, will log an info level message
   *
   * @return human-readable description using key based lookup
   */
  public static String getFileTypeDescription (String filename,
                                               String mimeType,
                                               boolean dynamicCheck)
  {
    //Try to find a human-readable description based on the MIME type
      BbResourceBundle bundle = BundleManagerFactory.getInstance()
                                                    .getBundle("cs_content");
      String type = mimeType;
      if (null != type)
      {
          //MIME types are written as "text/plain", whereas the
          //bundle keys are "text.plain", so replace the slashes
          type = type.replace('/', '.');
          String descr = lookupFileType(bundle, "content.type.mime." + type);
          if (null != descr)
          {
              return descr;
          }
      }

      //Try to find a descr. based on the file extension
      String ext = getFileExtension(filename, dynamicCheck);

      //remove "." prefix
      if (ext.startsWith("."))
      {
          // For example ".pdf" becomes "pdf", giving the key "content.type.pdf".
          ext = ext.substring(1);
      }
      String descr = lookupFileType(bundle, "content.type." + ext);
      if (null != descr)
      {
          return descr;
      }

      //No luck
      LogServiceFactory.getInstance()
                       .logInfo("Unable to find file type description for " +
                                filename + " (MIME type: " + mimeType + ")");
      // The final fallback inserts mimeType into the unknown message, and mimeType may be null.
      return bundle.getString("content.type.mime.unknown", mimeType);
  }


  /** Looks up a key from the resource, returns null if the key value
   *  and the passed-in key match (indicating the key was not found)
   */
  private static String lookupFileType(BbResourceBundle bundle, String key)
  {
    String value = bundle.getString(key);
    //the bundle returns the key itself when no value is found
    if (StringUtil.isEqual(key, value))
    {
      return null;
    }

    //Found it
    return value;
  }

  /**
     * Return the URL encoded URL for a content Link
     *
     * @throws FileSystemException
     */
    public static String getContentFileUrl(HttpServletRequest request,
                                           Content content,
                                           ContentFile contentFile)
    throws FileSystemException {

        String contentFileName = contentFile.getName();
        // Content Storage files resolve to a WebDAV URL with a parent id token inserted; local
        // files resolve under the course web root.
        if(contentFile.getStorageType() ==
            AbstractContentFile.StorageType.CS){
            //Do code to resolve linked content storage files
            String webDavUrl = ContentSystemServiceExFactory.getInstance()
                                           .getNavigationManager()
                                           .getWebDAVUrl(contentFileName);

            // Insert the parent ID token
            return ResourceUtil.insertParentIdToken(webDavUrl, content.getId());

        } else {
            CourseContentFileManager cMgr = (CourseContentFileManager)
              FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);

            //Do code to resolve local content files
            String localFileDir = cMgr.getWebRootDirectory(content.getCourseId(),
                                                           content.getId());



            //Escape (URL encode) the part of the filename contained in the
            // file/folder names in the path
            return UrlUtil.escapeContentFileUrl(request,
                                                       localFileDir + contentFileName);
        }
    }



  /**
   * Given a URL to a file content item, return the part that follows the first
   * known Xythos prefix ('xid-' or '_xy-').
   *    e.g. given 'xid-389046_1' will return '389046_1'
   *
   * @param contentFileUrl
   * @return id if found otherwise an empty String
   */
  public static String getXythosIdFromContentFileUrl(String contentFileUrl)
  {
      String xythosIdForFileContent = "";

      if (StringUtil.notEmpty(contentFileUrl))
      {
          // The first prefix in array order that is found wins, so "xid-" is checked before
          // "_xy-". Everything after the prefix is returned, including any query string.
          for (String prefix : XYTHOS_RESOURCE_PREFIXES)
          {
              //find the prefix,
              int prefixIndex = contentFileUrl.indexOf(prefix);
              if (prefixIndex >= 0)
              {
                  xythosIdForFileContent = contentFileUrl.substring(prefixIndex + prefix.length());
                  break;//done!
              }
          }//for
      }
      return xythosIdForFileContent;
  }


  /**
   * Strip out all attached files' HTML anchors
   */
  public static String stripoutFileAttachment(String content) {
    if (StringUtil.isEmpty(content)) {
      return content;
    }

    String webdavPath = "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav";
    // Removes the anchor tags and keeps their inner text. The lazy match does not span nested
    // anchors.
    content = content.replaceAll("<a[^>]*?" +
                                EMBED_URL_TO_RESOLVE.replace(".", "\\.") +
                                ".*?>(.*?)<\\/a>", "$1");
    // A second pass removes links to WebDAV paths built from the request URL stub token.
    content = content.replaceAll("<a[^>]*?" +
                              webdavPath.replace(".", "\\.") +
                              ".*?>(.*?)<\\/a>", "$1");

    return content;
  }

    /**
     * Get list of files attached to the passed content item
     * @throws PersistenceException
     */
    public static List<AbstractContentFile> getContentFiles(Course crs, Id cntId)
            throws PersistenceException
    {
        List<AbstractContentFile> acfs =
          new ArrayList<AbstractContentFile>();

        List<ContentFile> attached =
            ContentFileDbLoader.Default.getInstance().loadByContentId(cntId);

        for(ContentFile file : attached){
          ContentFile cf = new ContentFile();
          cf.setId(file.getId());

          try
          {
            if (file.getStorageType() ==
              AbstractContentFile.StorageType.LOCAL)
            {
              CourseContentFileManager mgr = (CourseContentFileManager)
                FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);

              cf.setStorageType(AbstractContentFile.StorageType.LOCAL);
              File f = mgr.getRootDirectory(crs, file.getContentId());
              f = new File(f, file.getName());

              // A local file found on disk is recorded with the found file's absolute path. Otherwise the same relative
              // path is looked up in private Content Storage, and the file is skipped if it is
              // absent there.
              File src = FileUtil.findEncodedFileName( f );
              if(src != null)
              {
                cf.setName(src.getAbsolutePath());
              }
              else
              {
                String link = LocationUtil.getRelativeLink(crs.getCourseId(), f);
                if(!ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().resourceExists(crs, link))
                {
                  continue;
                }
                cf.setStorageType(AbstractContentFile.StorageType.CS);
                cf.setName(ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(crs, link).getPermanentId());
              }
            } else {
              cf.setStorageType(AbstractContentFile.StorageType.CS);
              cf.setName(file.getName());
            }
          } catch (Exception exc) {
            // Any failure for a single file aborts the whole listing.
            throw new PersistenceException("could not retrieve content file", exc);
          }

          acfs.add(cf);

          // Childfiles, AKA embedded files, bundled files, etc...
          List<ChildFile> cfs = file.getChildFiles();
          if(cfs == null)
          {
            continue;
          }//fi

          for(ChildFile cfile : cfs){
            ContentFile cntFile = new ContentFile();
            // Child files take the parent's resolved storage type. A LOCAL parent's name is an
            // absolute path, which is used as the directory for its children.
            cntFile.setStorageType(cf.getStorageType());
            if(cf.getStorageType() == AbstractContentFile.StorageType.LOCAL)
            {
              File f = new File(cf.getName(), cfile.getName());
              // If no encoded match exists, the child file is skipped.
              f = FileUtil.findEncodedFileName(f);
              if (f == null)
              {
                continue;
              }
              cntFile.setName(f.getAbsolutePath());
            }
            else
            {
              cntFile.setName(cfile.getName());
            }//fi
            acfs.add(cntFile);
          }//for
        }//for
        return acfs;
    }//getContentFiles
}
