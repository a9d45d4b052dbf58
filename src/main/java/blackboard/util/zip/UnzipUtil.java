package blackboard.util.zip;

import blackboard.platform.security.SecurityUtil;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base utility for performing unzip operations. Concrete classes will handle unzipping in various ways.
 *
 */
public abstract class UnzipUtil extends BaseZipUtil
{
  private boolean _encodeFilenames = true;

  public UnzipUtil()
  {
    this(true);
  }

  /**
   * Constructor which decides whether file names will be encoded when written
   */
  UnzipUtil(boolean encodeFilenames)
  {
    _encodeFilenames = encodeFilenames;
  }

  public abstract ZipResult unzip(File file, File targetDir) throws IOException;

  /**
   * Extracts a single entry by its exact name, falling back to stream reading when the file cannot
   * be opened.
   */
  public ZipResult unzipEntry(File file, File targetDir, String zipFileEntryName) throws IOException
  {
    ZipFile zipFile = null;
    try
    {
      zipFile = new ZipFile(file);
    }
    catch (IOException ioe)
    {
      // fall back to InputStream based unzipping if we can't access via ZipFile
    return StreamingZipUtil.Default.unzipEntry(file, targetDir , zipFileEntryName);
    }

    ZipResult result = new ZipResult();
    ZipEntry zipEntry = null;
    String entryName = null;
    File targetFile = null;
    byte[] buf = new byte[FILE_BUFFER_LENGTH];

    try
    {
      zipEntry = zipFile.getEntry(zipFileEntryName);

      if (zipEntry != null)
      {
        entryName = FileUtil.formatPath(zipEntry.getName());
        targetFile = new File(targetDir, entryName);

        if (!isInsideDirectory(targetDir, targetFile))
        {
          String message = String.format("Zip entry outside of target directory: %s", zipEntry.getName());
          result.registerError(targetFile, new IOException(message));
        }
        else if (zipEntry.isDirectory())
        {
          FileUtilEx.mkdirs(targetFile);
        }
        else
        {
          InputStream is = null;
          try
          {
            is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            writeFile(is, targetFile, buf, false, result);
          }
          finally
          {
            IOUtil.silentClose(is);
          }
        }
      }
      else
      {
        String message = String.format("Zip entry not found: %s", zipFileEntryName);
        targetFile = new File(targetDir, zipFileEntryName);
        result.registerError(targetFile, new FileNotFoundException(message));
      }
    }
    finally
    {
      // just in case there's any exceptions
      ZipUtil.Default.silentClose(zipFile);
    }
    return result;
  }

  private static boolean isInsideDirectory(File dir, File file) throws IOException
  {
    // base resolved the same way as the entry files
    String base = new File(dir, "").getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  /**
   * Internal workhorse unzipping method.
   *
   * @param is input stream for the entry
   * @param targetFile target file to write the input stream to
   * @param buf file buffer
   * @param doEscape if the filename should be escaped first (if needed)
   * @param result zip result
   * @throws IOException
   */
  protected void writeFile(InputStream is, File targetFile, byte[] buf, boolean doEscape, ZipResult result) throws IOException
  {
    // A null target throws; every other failure goes into result instead.
    if (null == targetFile)
    {
      throw new FileNotFoundException("File not specified");
    }

    OutputStream os = null;

    // Encode the file name where requested, unless it starts with '!' or '@'
    if (targetFile != null && doEscape)
    {
      String name = targetFile.getName();
      // Names starting with '!' or '@' are kept as they are even when encoding is on.
      if (_encodeFilenames && name != null && !name.startsWith("!") && !name.startsWith("@"))
      {
        targetFile = FileUtil.encodeFilePath(targetFile);
      }
    }

    try
    {
      // Ensure entire path up to immediate parent exists... end result is still a file
      FileUtilEx.mkdirs(targetFile.getParentFile());
      FileUtil.createNewFile(targetFile, false);

      // Validate that we are able to write into the file; otherwise fall back to a hashed safe name
      if (!targetFile.exists() || !targetFile.canWrite())
      {
        FileUtil.delete(targetFile);

        File parent = targetFile.getParentFile();
        String targetName = FileUtil.getFileName(targetFile.getAbsolutePath());

        if (targetName != null)
        {
          targetName = SecurityUtil.getHashValue(targetName);
        }

        if (targetName != null)
        {
          targetName = FileUtil.getSafeFile(targetName);
        }
        targetFile = new File(parent, targetName);
      }

      // Open the output file
      os = new BufferedOutputStream(new FileOutputStream(targetFile));
      IOUtil.writeInputStreamToOutputStream(is, os, buf);
    }
    catch (Exception e)
    {
      /*
       * If some exception occurs while unzipping the file, record the error and log the same, so that the file
       * can be included in the error list.
       */
      result.registerError(targetFile, e);
    }
    finally
    {
      flushAndClose(os);
    }
  }
}
