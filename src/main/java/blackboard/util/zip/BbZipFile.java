/*
 * Wraps Ant's ZipFile so an archive can be opened with or without a named entry-name encoding and
 * its entries enumerated as is.
 */
package blackboard.util.zip;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class BbZipFile extends ZipFile
{
  public BbZipFile(File f) throws IOException
  {
    super(f);
  }

  public BbZipFile(File f, String encoding) throws IOException
  {
    super(f, encoding);
  }

  @Override
  public Enumeration<ZipEntry> getEntries()
  {
    return super.getEntries();
  }
}
