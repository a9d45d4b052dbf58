/*
 * Backs an entry with a File on disk; child lookups resolve against that file and give null when
 * nothing exists there.
 */
package blackboard.db.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * PhysicalFileEntry
 */
public class PhysicalFileEntry implements FileEntry
{
  private File _file;

  public PhysicalFileEntry(File file)
  {
    _file = file;
  }

  public InputStream getInputStream() throws IOException
  {
    return new FileInputStream(_file);
  }

  public String getPath()
  {
    return _file.getPath();
  }

  public FileEntry getFileEntry(String relativePath)
  {
    while (relativePath.startsWith("/")) relativePath = relativePath.substring(1);

    File newFile = new File(_file, relativePath);
    if (newFile.exists()) return new PhysicalFileEntry(newFile);
    return null;
  }

  public File getFile()
  {
    return _file;
  }
}
