/*
 * Extracts zip archives by reading them front to back through a ZipInputStream, either every entry
 * or the first one whose name matches. Both file-based entry points open and close the stream and
 * hand it to a worker loop that checks each entry stays inside the target directory, creates
 * directories and writes files through the inherited writeFile. Failures are recorded in the
 * returned ZipResult rather than thrown. AntZipUtil and UnzipUtil fall back to the shared Default
 * instance when opening the archive as a ZipFile fails.
 */
package blackboard.util.zip;

import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility to perform stream based unzipping. This is a last option more expensive method, but will allow
 * extractions which ZipFile cannot handle in a efficient way.
 *
 */
public class StreamingZipUtil extends UnzipUtil
{
  /**
   * Shared instance; it holds no per-call state, since each unzip builds its own buffer and
   * result.
   */
  public static final StreamingZipUtil Default = new StreamingZipUtil();

  /**
   * @see blackboard.util.zip.UnzipUtil#unzip(java.io.File, java.io.File)
   */
  @Override
  public ZipResult unzip(File file, File targetDir) throws IOException
  {
    ZipInputStream zis = null;
    try
    {
      // Open the ZIP file
      zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
      return unzip(zis, targetDir);
    }
    finally
    {
      IOUtil.silentClose(zis);
    }
  }

  @Override
  public ZipResult unzipEntry(File file, File targetDir, String zipFileEntryName) throws IOException
  {
    ZipInputStream zis = null;
    try
    {
      // Open the ZIP file
      zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
    return unzip(zis, targetDir , zipFileEntryName);
    }
    finally
    {
      IOUtil.silentClose(zis);
    }  
  }

  /**
   * @see blackboard.util.zip.UnzipUtil#unzip(java.io.File, java.io.File)
   */
  public ZipResult unzip(ZipInputStream zis, File targetDir) throws IOException
  {
    ZipResult result = new ZipResult();
    ZipEntry zipEntry = null;
    String entryName = null;
    File targetFile = null;
    byte[] buf = new byte[FILE_BUFFER_LENGTH];

    while ((zipEntry = zis.getNextEntry()) != null)
    {
      entryName = FileUtil.formatPath(zipEntry.getName());
      targetFile = new File(targetDir, entryName);

      // Canonical paths catch entries such as ../x that would land outside targetDir; such entries
      // are logged as errors and skipped, not written.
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
        // doEscape is false, so file names are written without encoding, unlike AntZipUtil, which
        // passes true.
        writeFile(zis, targetFile, buf, false, result);
      }
      zis.closeEntry();
    }
    return result;
  }
  
  private ZipResult unzip(ZipInputStream zis, File targetDir , String zipFileEntryName) throws IOException
  {
    byte[] buf = new byte[FILE_BUFFER_LENGTH];
    ZipResult result = new ZipResult();
    ZipEntry zipEntry = null;

    while ((zipEntry = zis.getNextEntry()) != null)
    {
      // The match ignores case and uses the raw entry name before formatPath, so the caller passes
      // the name as stored in the archive; only the first match is extracted.
      if (zipEntry.getName().equalsIgnoreCase(zipFileEntryName))
      {
        String entryName = FileUtil.formatPath(zipEntry.getName());
        File targetFile = new File(targetDir, entryName);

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
          writeFile(zis, targetFile, buf, false, result);
        }
        zis.closeEntry();
        return result;
      }
    }

    // Reached only when the stream ends without a match; a missing entry is reported as a
    // FileNotFoundException in the result, not thrown.
    String message = String.format("Zip entry not found: %s", zipFileEntryName);
    File targetFile = new File(targetDir, zipFileEntryName);
    result.registerError(targetFile, new FileNotFoundException(message));
    return result;
  }

  private static boolean isInsideDirectory(File dir, File file) throws IOException
  {
    // base resolved the same way as the entry files
    String base = new File(dir, "").getCanonicalPath();
    String path = file.getCanonicalPath();
    // The separator suffix stops a sibling like /out2 from passing as inside /out, while the
    // equality test accepts the directory itself.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }
}
