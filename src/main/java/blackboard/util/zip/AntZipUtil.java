package blackboard.util.zip;

import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;

/**
 * Utility for performing unzip operations. In most cases will delegate to ant classes.
 *
 */
public class AntZipUtil extends UnzipUtil
{
  /**
   * Default encodes extracted file names, NonEncoding writes them as the entry names give them.
   */
  public static final AntZipUtil Default = new AntZipUtil(true);

  public static final AntZipUtil NonEncoding = new AntZipUtil(false);

  private AntZipUtil(boolean encodeFilenames)
  {
    super(encodeFilenames);
  }

  /**
   * Retrieves the list of file entries in the zipped archive.
   *
   * @param file the archive to inspect
   * @param encoding the encoding of the entry names
   * @return a list of files in the archive
   * @throws java.io.IOException
   */
  public String[] getFileListFromZip(File file, String encoding) throws IOException
  {
    BbZipFile zipFile = new BbZipFile(file, encoding);
    ZipEntry zipEntry = null;
    String entryName = null;
    List<String> fileNames = new ArrayList<String>();

    Enumeration<ZipEntry> entries = zipFile.getEntries();
    while (entries.hasMoreElements())
    {
      zipEntry = entries.nextElement();
      entryName = FileUtil.formatPath(zipEntry.getName());
      fileNames.add(entryName);
    }
    String[] fileEntries = fileNames.toArray(new String[fileNames.size()]);
    // Not closed if reading entries throws, since there is no finally here.
    zipFile.close();

    return fileEntries;
  }

  /**
   * @see blackboard.util.zip.UnzipUtil#unzip(java.io.File,java.io.File)
   */
  @Override
  public ZipResult unzip(File file, File targetDir) throws IOException
  {
    return unzip(file, targetDir, null);
  }

  /**
   * @see blackboard.util.zip.UnzipUtil#unzip(java.io.File,java.io.File)
   */
  public ZipResult unzip(File file, File targetDir, String encoding) throws IOException
  {
    if (StringUtil.isEmpty(encoding))
    {
      // An empty encoding becomes null so the zip reader uses its own default rather than an
      // unnamed charset.
      encoding = null;
    }

    BbZipFile zipFile = null;

    try
    {
      zipFile = new BbZipFile(file, encoding);
    }
    catch (IOException ioe)
    {
      // fall back to InputStream based unzipping if we can't access via ZipFile
      return StreamingZipUtil.Default.unzip(file, targetDir);
    }

    // One buffer is reused for every entry in the archive.
    byte[] byteBuf = new byte[FILE_BUFFER_LENGTH];
    ZipResult result = new ZipResult();

    try
    {
      Enumeration<ZipEntry> entries = zipFile.getEntries();
      while (entries.hasMoreElements())
      {
        ZipEntry zipEntry = entries.nextElement();
        String entryName = FileUtil.formatPath(zipEntry.getName());
        File targetFile = new File(targetDir, entryName);

        // Entries whose canonical path leaves targetDir (for example "../x") are recorded as
        // errors and not written; extraction continues with the next entry.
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
            // Only this path asks writeFile to encode names, so Default and NonEncoding differ
            // here.
            writeFile(is, targetFile, byteBuf, true, result);
          }
          finally
          {
            IOUtil.silentClose(is);
          }
        }
      }
    }
    finally
    {
      if (zipFile != null)
      {
        zipFile.close();
      }
    }
    return result;
  }

  private static boolean isInsideDirectory(File dir, File file) throws IOException
  {
    // base resolved the same way as the entry files
    String base = new File(dir, "").getCanonicalPath();
    String path = file.getCanonicalPath();
    // The separator is appended so "/tmp/out2" does not count as inside "/tmp/out".
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }
}
