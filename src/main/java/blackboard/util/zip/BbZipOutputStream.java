/*
 * Writes zip archives through Ant's ZipOutputStream, with every constructor routing through one
 * setup step that picks the entry-name encoding and Unicode handling.
 */
package blackboard.util.zip;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.tools.zip.ZipOutputStream;

public class BbZipOutputStream extends ZipOutputStream
{
  public BbZipOutputStream(File file) throws IOException
  {
    this(file, null);
  }

  public BbZipOutputStream(OutputStream out)
  {
    this(out, null);
  }

  public BbZipOutputStream(File file, String encoding) throws IOException
  {
    super(file);
    init(encoding);
  }

  public BbZipOutputStream(OutputStream out, String encoding)
  {
    super(out);
    init(encoding);
  }

  private void init(String encoding)
  {
    // A null encoding defaults to UTF-8; names the chosen encoding cannot represent fall back to
    // UTF-8 and get Unicode extra fields.
    if (null == encoding)
    {
      setEncoding("UTF-8");
    }
    else
    {
      setEncoding(encoding);
    }

    setFallbackToUTF8(true);
    setUseLanguageEncodingFlag(true);
    setCreateUnicodeExtraFields(ZipOutputStream.UnicodeExtraFieldPolicy.NOT_ENCODEABLE);
  }
}
