package blackboard.platform.content;

import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Helper functions for the file associated with a content item.
 */
public class ContentFileHelper
{
  /**
   * Matches a '%' that is not followed by two hex digits, for example "50%" or "%zz". A name like
   * this was never URL-encoded, so it must not be URL-decoded again.
   */
  private static final Pattern FALSE_URL_ENCODING_PATTERN = Pattern.compile("(%.{0,1}([^a-fA-F0-9]|$))");

  /**
   * Returns a valid directory name for use when creating content.<br/>
   * Uses a prefix of "dir_" and encodes the filename.
   * 
   * @param strFileName - file name for which to generate a directory name
   * @return directory name
   */
  public static final String createPackageDirName(String strFileName)
  {
    // make sure that the filename is safe for file system
    if (strFileName != null && strFileName.startsWith("!"))
      return "dir_" + FileUtil.getSafeFile(strFileName);
    else
      return "dir_" + FileUtil.getSafeFile(FileUtil.encodeFileName(strFileName));
  }

  /**
   * Find the package path on file system that belongs to this {@link ContentFile}
   * 
   * @param contentDir
   * @param cf
   * @return the existing package directory name, or a new package directory name built from the
   *         normalized file name if none is found on the file system
   */
  public static String findPackageDirName(File contentDir, ContentFile cf)
  {
    // The lookup order is the file name first, then the link name, then a new normalized name.
    // Changing this order changes which directory is picked when more than one exists.
    String packageDirName = null;

    // find by filename
    String cfileName = cf.getName();
    packageDirName = findPackageDirName(contentDir, cfileName);

    // find by link name
    if (StringUtil.isEmpty(packageDirName))
    {
      cfileName = cf.getLinkName();
      packageDirName = findPackageDirName(contentDir, cfileName);
    }

    // need to create a new one. We must use the name that is in the database now.
    if (StringUtil.isEmpty(packageDirName))
    {
      // If nothing exists on disk, the name is built from the database name and not from the link
      // name, with the current encoding, so later lookups by that name will find it.
      packageDirName = currentPackageDirName(normalizeFileName(cf.getName()));
    }

    return packageDirName;
  }

  /**
   * Evaluates a name of a package file on file system for a given contentFile name.
   * 
   * @param contentDir
   * @param contentFileName
   * @return the existing package directory name, or null if none exists
   */
  private static String findPackageDirName(File contentDir, String contentFileName)
  {
    // A null name becomes "", so every candidate is tried as "dir_" plus the encoded empty name.
    String fileName = normalizeFileName(contentFileName);

    // determine if the filename has been migrated by the CS...
    String packageDirName = currentPackageDirName(fileName);
    // The encodings are tried newest first, and the first directory that exists wins. Directories
    // written under older encodings are still found.
    if (FileUtil.exists(new File(contentDir, packageDirName)))
    {
      return packageDirName;
    }

    // try the legacy encoding
    packageDirName = "dir_" + FileUtil._encodeLegacyFileName(fileName, '@');
    if (FileUtil.exists(new File(contentDir, packageDirName)))
    {
      return packageDirName;
    }

    // try the very old legacy encoding
    packageDirName = "dir_" + FileUtil.escapeFileName(fileName);
    if (FileUtil.exists(new File(contentDir, packageDirName)))
    {
      return packageDirName;
    }

    // Null tells the caller to fall back to the next name, or to create a new directory.
    return null;
  }

  // The package directory name under the current encoding, for a normalized file name.
  private static String currentPackageDirName(String fileName)
  {
    return "dir_" + FileUtil.getSafeFile(FileUtil.encodeFileName(fileName));
  }

  // Strips path characters such as / or \\ from the file name.
  private static String normalizeFileName(String contentFileName)
  {
    // A null name becomes "" before the path separators are stripped. For example, "a/b\\c"
    // becomes "abc".
    String fileName = StringUtil.valueOf(contentFileName, "");
    fileName = StringUtil.replace(fileName, "/", "");
    fileName = StringUtil.replace(fileName, "\\", "");

    return fileName;
  }

  /**
   * Locate the name of a content item's file under the course directory. This method takes in
   * account that the file may not exist or its encoding on file system may be differently than when
   * it was stored into database. It also checks for a double URL encoding of the filename.
   * 
   * @param contentDirectory
   * @param cfile
   * @return the File instance representing the path under course directory where the filename of
   *         this content item is located.
   */
  private static File findFileByEncodedFileName(File contentDirectory, ContentFile cfile)
  {
    File result = null;

    // Find the file on the filesystem based on the content file name.
    String cfileName = cfile.getName();

    // This returns null when no file on disk matches any encoding of the stored name.
    String strEncodedFilenameOnFileSystem = FileUtil.findEncodedFileName(contentDirectory, cfileName);

    // The filename may have been saved into the db encoded twice. Decode the filename before
    // checking again, unless it contains a '%' that is not a valid URL escape.
    if (strEncodedFilenameOnFileSystem == null && !FALSE_URL_ENCODING_PATTERN.matcher(cfileName).find())
    {
      // This is a second try for names that were stored already encoded. For example, "a%2520b"
      // decodes to "a%20b", which is then searched again.
      strEncodedFilenameOnFileSystem = FileUtil.findEncodedFileName(contentDirectory, UrlUtil
          .decodeUrl(cfileName));
    }

    if (strEncodedFilenameOnFileSystem != null)
    {
      // What's on file system... may be different from what's in the database.
      result = new File(contentDirectory, strEncodedFilenameOnFileSystem);
    }

    // The result is null when the file is not on disk. Callers then skip the move, but the
    // database row is still deleted.
    return result;
  }

  /**
   * Remove the files associated with this content item that are stored locally on the Learn
   * filestore.
   * 
   * @param courseId
   * @param contentId
   * @param removeId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws FileSystemException
   * @throws IOException
   */
  public static void removeContentFile(Id courseId, Id contentId, Id removeId) throws PersistenceException,
    KeyNotFoundException, FileSystemException, IOException
  {
    // Without a directory, the content root is looked up from the course and content ids, and
    // shared content-system files are kept.
    removeContentFile(courseId, contentId, removeId, null, false);
  }

  /**
   * Remove the files associated with this content item that are stored locally on the Learn
   * filestore.
   * 
   * @param courseId
   * @param contentId
   * @param removeId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws FileSystemException
   * @throws IOException
   */
  public static void removeContentFile(Id courseId, Id contentId, Id removeId, File contentDefaultDir)
      throws PersistenceException, KeyNotFoundException, FileSystemException, IOException
  {
    // A null or missing directory falls back to the content root from the file manager.
    removeContentFile(courseId, contentId, removeId, contentDefaultDir, false);
  }

  /**
   * Remove the files associated with this content item that are stored locally on the Learn
   * filestore.
   * 
   * @param courseId
   * @param contentId
   * @param removeId
   * @param removeCSFileIfNoOtherReference
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws FileSystemException
   * @throws IOException
   */
  public static void removeContentFile(Id courseId, Id contentId, Id removeId, File contentDefaultDir, boolean removeCSFileIfNoOtherReference)
    throws PersistenceException, KeyNotFoundException, FileSystemException, IOException
  {
    // Need to physically remove the file...
    ContentFile cfile = ContentFileDbLoader.Default.getInstance().loadById(removeId);

    // only locally stored files are moved on the file system; others are unregistered from the CS
    boolean removeLocalFile = cfile.getStorageType() == AbstractContentFile.StorageType.LOCAL;
    // The loaded record is passed along so its name and id are still available after the row is
    // deleted.
    removeContentFile(courseId, contentId, removeId, removeLocalFile, removeCSFileIfNoOtherReference, contentDefaultDir, cfile);
  }

  /**
   * Remove the files associated with this content item that are stored locally on the Learn
   * filestore.
   * @param courseId
   * @param contentId
   * @param removeId
   * @param removeLocalFile
   * @param removeCSFileIfNoOtherReference
   * @param cfile
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws FileSystemException
   * @throws IOException
   */
  private static void removeContentFile(Id courseId, Id contentId, Id removeId, 
      boolean removeLocalFile, boolean removeCSFileIfNoOtherReference, File contentDefaultDir, ContentFile cfile)
    throws PersistenceException, KeyNotFoundException, FileSystemException, IOException
  {
    if (removeLocalFile)
    {
      // Obtain the default location where to find the file for this content item.
      File contentDir = contentDefaultDir;
      // A directory that is passed in but does not exist is treated the same as null.
      if (contentDir == null || !contentDir.exists())
      {
        CourseContentFileManager cMgr = (CourseContentFileManager)FileSystemServiceFactory.getInstance()
            .getFileManager(Content.DATA_TYPE);
        contentDir = cMgr.getRootDirectory(courseId, contentId);
      }

      // The on-disk name may differ from the database name, so it is resolved through the encoding
      // lookups.
      File fileOnFileSystem = findFileByEncodedFileName(contentDir, cfile);
      
      if (fileOnFileSystem != null)
      {
        // Calculate path by substituting destination recycle folder
        CourseFileManager fMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
        File recycleDir = fMgr.getRecycleDirectory(courseId);
        File rootCourseDir = fMgr.getRootDirectory();
        
        // Canonical paths are needed so the root prefix matches textually. For example, root /c
        // with recycle /r maps /c/x/f to /r/x/f.
        String strRecycleDir = recycleDir.getCanonicalPath();
        String strRootCourseDir = rootCourseDir.getCanonicalPath();
        // Every occurrence of the root path is replaced, not only the leading one.
        String strNewLocForFileInRecycleBin = StringUtil.replace(fileOnFileSystem.getCanonicalPath(), strRootCourseDir, strRecycleDir);
        File fileNewLocForFileInRecycleBin = new File(strNewLocForFileInRecycleBin);

        // do not copy and delete but simply move the file where it belongs.
        FileUtil.moveFile(fileOnFileSystem, fileNewLocForFileInRecycleBin);
      }
    }
    else if (contentId != null) 
    {
      // Non-local files are only unlinked when a content id is given. With a null content id, only
      // the database row is removed.
      ResourceLinkManager docManager = ContentSystemServiceExFactory.getInstance().getResourceLinkManager();
      docManager.unregisterResourceLink(cfile.getId(), cfile.getName());
      if(removeCSFileIfNoOtherReference)
        docManager.removeFileIfNoLinkExists(cfile.getName());
    }

    // This always runs, even when no file was found or moved, so the row cannot outlive a missing
    // file.
    ContentFileDbPersister.Default.getInstance().deleteById(removeId);
  }

  /**
   * Get the URL to the file associated with a content item.
   * 
   * @param contentFile
   * @return the URL to access the file associated with the content.
   */
  public static String getFileUrl(ContentFile contentFile)
  {    
    // The display form is the default: a content-system URL with the parent token inserted.
    return getFileUrl(contentFile, true);
  }

  /**
   * With formatForDisplay false, the stored name is returned unchanged, with no URL building or
   * decoding.
   */
  public static String getFileUrl(ContentFile contentFile, boolean formatForDisplay) {
	    String fileUrl;
	    if (formatForDisplay) {
	      DocumentManager documentManager = ContentSystemServiceFactory.getInstance().getDocumentManager();
	      fileUrl = documentManager.getResourceUrl(contentFile.getName());
	      fileUrl = ResourceUtil.insertParentIdToken(fileUrl, contentFile.getContentId());
	    } else {
	      // plain file name, no decoding
	      fileUrl = contentFile.getName();
	    }
	    return fileUrl;
	  }
}
