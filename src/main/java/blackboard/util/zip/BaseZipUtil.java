package blackboard.util.zip;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Base implementation providing common actions for zip utilities
 *
 */
public abstract class BaseZipUtil
{
  protected static final int FILE_BUFFER_LENGTH = 10240;

  private static final String ZIP_EXT_MASK = "|zip|imscc|jar|gz|";

  private static BundleManager _manager;

  /**
   * Returns true if file is a zip, false otherwise.
   *
   * @param strFileName filename to evaluate
   * @return boolean representing if the file is a zip or not.
   */
  public boolean isZipFile(String strFileName)
  {
    // zip file can be file with .zip, .imscc, .jar, .gz extensions
    int nIndex = strFileName.lastIndexOf(".");

    if (nIndex != -1)
    {
      // Bars around the extension make the match whole-word: "z" gives "|z|", which is not found,
      // while "zip" gives "|zip|", which is.
      String strFileExt = "|" + strFileName.substring(nIndex + 1).toLowerCase() + "|";

      if (ZIP_EXT_MASK.contains(strFileExt))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Zip a File to a given directory
   *
   * @param zipFile File object that represnets the new zip file
   * @param fileToZip File object that represents a file or directory to zip
   * @throws IOException
   */
  public void zip(File zipFile, File fileToZip) throws IOException
  {
    zip(zipFile, fileToZip, true);
  }

  /**
   * Zip a File to a given directory
   *
   * @param zipFile File object that represnets the new zip file
   * @param fileToZip File object that represents a file or directory to zip
   * @param bOverWrite overwrite existing file
   * @throws IOException
   */
  public void zip(File zipFile, File fileToZip, boolean bOverWrite) throws IOException
  {
    zip(zipFile, fileToZip, bOverWrite, false);
  }

  /**
   * Zip a File to a given directory
   *
   * @param zipFile File object that represents the new zip file
   * @param fileToZip File object that represents a file or directory to zip
   * @param bOverWrite overwrite existing file
   * @param bClean delete the filestructure represented by fileToZip
   * @throws IOException
   */
  public void zip(File zipFile, File fileToZip, boolean bOverWrite, boolean bClean) throws IOException
  {
    // Refuses to write the archive inside the tree being zipped, which would make it zip itself.
    if (FileUtil.isFileInsideDirectory(fileToZip, zipFile))
    {
      String message = getBundle().getString("zip.error.recursive", zipFile.getAbsolutePath(),
            fileToZip.getAbsolutePath());
      throw new IOException(message);
    }

    // Runs before the stream opens so an existing archive is removed or rejected first.
    generateZipFile(zipFile, bOverWrite);

    ZipOutputStream zos = null;
    try
    {
      // Create Zip output stream
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

      if (fileToZip.isDirectory())
      {
        File baseFile = fileToZip;
        zipDirectory(zos, baseFile, fileToZip, null);
      }
      else
      {
        // For a single file the parent is the base, so the entry holds just the file name.
        File baseFile = fileToZip.getParentFile();
        zipFile(zos, baseFile, fileToZip, null);
      }
    }
    finally
    {
      flushAndClose(zos);
    }

    // delete the zipped source
    if (bClean)
    {
      // Runs only after the stream closes without error; a failure while zipping leaves the source
      // in place.
      FileUtil.delete(fileToZip);
    }
  }

  /**
   * Zips all the files in dir.
   *
   * @param zos ZipOutputStream used to write to zip
   * @param fileBase base directory to strip paths relative from
   * @param fileDir File object that represents a file directory to zip
   * @param zipBaseDir the directory to replace the base directory in the zip
   * @throws IOException
   */
  private void zipDirectory(ZipOutputStream zos, File fileBase, File fileDir, File zipBaseDir) throws IOException
  {
    File fileTemp = null;

    // Zip the files if there are any; an empty directory gets a directory entry
    String[] fileList = fileDir.list();

    // list() returns null when the path cannot be read, which would throw here.
    if (fileList.length > 0)
    {
      for (String element : fileList)
      {
        fileTemp = new File(fileDir, element);

        if (fileTemp.isDirectory())
        {
          zipDirectory(zos, fileBase, fileTemp, zipBaseDir);
        }
        else
        {
          zipFile(zos, fileBase, fileTemp, zipBaseDir);
        }
      }
    }
    else
    {
      // No files. Create a directory entry in zip to maintain dir structure
      String zipPath = FileUtil.getRelativePathName(fileBase, fileDir);

      if (null != zipBaseDir)
      {
        // When the empty directory is the requested root itself, its entry is named after
        // zipBaseDir alone and not after a relative path.
        zipPath = StringUtil.isEqual(fileBase.getPath(), fileDir.getPath()) ? zipBaseDir.getPath() // files in requested dir
              : new File(zipBaseDir, zipPath).getPath(); // deeper
      }

      createDirEntry(zos, zipPath);
    }
  }

  /*
   * Creates an empty folder entry in zip archive
   * FindBugs complains about this because usually file data is written in such entries.
   */
  @SuppressFBWarnings(value = "AM_CREATES_EMPTY_ZIP_FILE_ENTRY", justification = "Done to handle directories")
  private void createDirEntry(ZipOutputStream zos, String name) throws IOException
  {
    // Zip entry names use forward slashes, and a trailing slash marks the entry as a directory.
    String entry = StringUtil.replace(name, "\\", "/");

    if (!entry.endsWith("/"))
    {
      entry += "/";
    }

    ZipEntry zipEntry = new ZipEntry(entry);
    zos.putNextEntry(zipEntry);
    zos.closeEntry();
  }

  /**
   * Adds an entry to zip archive
   *
   * @param zos ZipOutputStream used to write to
   * @param fileBase base directory to strip paths relative from
   * @param fileToZip File to add to archive
   * @param zipBaseDir directory to replace for fileBase
   * @throws IOException
   */
  private void zipFile(ZipOutputStream zos, File fileBase, File fileToZip, File zipBaseDir) throws IOException
  {
    String zipPath = FileUtil.getRelativePathName(fileBase, fileToZip);

    if (null != zipBaseDir)
    {
      zipPath = new File(zipBaseDir, zipPath).getPath();
    }

    zipFile(zos, fileToZip, zipPath);
  }

  /**
   * Adds an entry to zip archive
   *
   * @param zos ZipOutputStream used to write to
   * @param fileToZip File to add to archive
   * @param fileNameInZip file name to be used in zip
   */
  private void zipFile(ZipOutputStream zos, File fileToZip, String fileNameInZip) throws IOException, FileNotFoundException
  {
    // Convert any backslashes in the name to forward slashes
    fileNameInZip = StringUtil.replace(fileNameInZip, "\\", "/");

    // Add ZipEntry to output stream
    ZipEntry zipEntry = new ZipEntry(fileNameInZip);
    zos.putNextEntry(zipEntry);

    // Write the file data to the zip
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(fileToZip);
      IOUtil.writeInputStreamToOutputStream(fis, zos, FILE_BUFFER_LENGTH);
      // The entry is closed only after a full copy; if the copy throws, the exception leaves it
      // open.
      zos.closeEntry();
    }
    finally
    {
      // Close the current file input stream
      IOUtil.silentClose(fis);
    }
  }

  /**
   * Zip given files as an archive. Source can be a file object or a directory.
   *
   * @param zipFile File object that represnets the new zip file
   * @param filesToZip map where key is name to be used and value is file object
   *        of the file or directory to zip
   * @throws IOException
   */
  public void zipFiles(File zipFile, Map<String, File> filesToZip) throws IOException
  {
    zipFiles(zipFile, filesToZip, true);
  }

  /**
   * Zip a File to a given directory
   *
   * @param zipFile File object that represnets the new zip file
   * @param filesToZip map where key is name to be used and value is file
   *        object of the file or directory to zip
   * @param bOverWrite overwrite existing file
   * @throws IOException
   */
  public void zipFiles(File zipFile, Map<String, File> filesToZip, boolean bOverWrite) throws IOException
  {
    // Create new file
    generateZipFile(zipFile, bOverWrite);

    // Create Zip output stream
    ZipOutputStream zos = null;
    try
    {
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

      // Zip the files
      for (Map.Entry<String, File> entry : filesToZip.entrySet())
      {
        File fileOrDirToZip = entry.getValue();
        String fileOrDirNameInZip = entry.getKey();

        if (fileOrDirToZip.isDirectory())
        {
          zipDirectory(zos, fileOrDirToZip, fileOrDirToZip, new File(fileOrDirNameInZip));
        }
        else
        {
          zipFile(zos, fileOrDirToZip, fileOrDirNameInZip);
        }
      }
    }
    finally
    {
      flushAndClose(zos);
    }
  }

  /**
   * Generates a zip archive file with the specified filesystem.
   *
   * @param zipFile the zip archive file to create
   * @param overwriteExisting true if it should overwrite any existing zip file, false to throw an exception
   * @throws IOException
   */
  private void generateZipFile(File zipFile, boolean overwriteExisting) throws IOException
  {
    // With overwrite false an existing file is an error; with true, failure to delete it gives the
    // same message.
    if (zipFile.exists())
    {
      if (!overwriteExisting)
      {
        // can't overwrite an existing archive
        throw new IOException(getBundle().getString("zip.error.exists", zipFile.getAbsolutePath()));
      }
      else if (!zipFile.delete())
      {
        // the existing archive could not be deleted
        throw new IOException(getBundle().getString("zip.error.exists", zipFile.getAbsolutePath()));
      }
    }

    try
    {
      // Any creation failure is reported with a localised message; the original cause is not kept.
      FileUtil.createNewFile(zipFile, false);
    }
    catch (IOException ioe)
    {
      // capture obvious problems with creating the zip archive file
      throw new IOException(getBundle().getString("zip.error.archive", zipFile.getAbsolutePath()));
    }
  }

  /**
   * Flush and close an output stream.
   *
   * @param os output stream
   * @throws IOException
   */
  protected void flushAndClose(OutputStream os) throws IOException
  {
    if (null != os)
    {
      // Flushing first pushes buffered bytes through the buffered stream before close.
      os.flush();
      os.close();
    }
  }

  /**
   * Close a zip file and ignore any errors.
   *
   * @param zf zip to close
   */
  public void silentClose(ZipFile zf)
  {
    try
    {
      if (null != zf)
      {
        zf.close();
      }
    }
    catch (Exception e)
    {
      // Errors are logged at debug level and dropped so cleanup cannot hide an earlier exception.
      LogServiceFactory.getInstance().logDebug("Failed to close zip file: " + zf, e);
    }
  }

  /**
   * Statically set the bundle manager if needed for any reason.
   *
   * @param manager new BundleManager to use in all instances.
   */
  protected static synchronized void setBundleManager(BundleManager manager)
  {
    _manager = manager;
  }

  /*
   * Synchronized lazy initialization of the bundle manager.
   */
  private static synchronized BundleManager getBundleManager()
  {
    // Lazy so tests can inject a manager through setBundleManager before first use.
    if (null == _manager)
    {
      _manager = BundleManagerFactory.getInstance();
    }
    return _manager;
  }

  /**
   * Get zip util resource bundle.
   *
   * @return bundle for "java_utils"
   */
  private BbResourceBundle getBundle()
  {
    return getBundleManager().getBundle("java_utils");
  }
}
