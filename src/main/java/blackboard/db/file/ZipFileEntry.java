/*
 * Backs an entry with a path inside a ZipFile, which is shared with every child entry it creates.
 */
package blackboard.db.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZipFileEntry
 */
public class ZipFileEntry implements FileEntry
{
  private ZipFile _zipFile;
  private String _path;

  public ZipFileEntry(ZipFile zipFile, String path)
  {
    _zipFile = zipFile;
    _path = path;
  }

  public String getPath()
  {
    // Joins the zip's name and the inner path with a colon, e.g. a.zip:dir/file.
    return _zipFile.getName() + ":" + _path;
  }

  public InputStream getInputStream() throws IOException
  {
    ZipEntry ze = _zipFile.getEntry(_path);
    return _zipFile.getInputStream(ze);
  }

  public FileEntry getFileEntry(String relativePath)
  {
    while (relativePath.startsWith("/")) relativePath = relativePath.substring(1);

    // Child paths are joined with a slash after leading slashes are stripped, and a path absent
    // from the zip gives null.
    String newPath = _path + "/" + relativePath;
    if (null != _zipFile.getEntry(newPath))
    {
      return new ZipFileEntry(_zipFile, newPath);
    }

    return null;
  }
}
