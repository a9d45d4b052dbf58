/*
 * Builds a BatchFeed from an input stream, a file or a reader. Stream and file sources are first
 * turned into a Reader according to the control's options. Every path ends in a SimpleBatchFeed
 * over that Reader. Reader setup either auto-detects the encoding or uses the configured one, and
 * it maps encoding and I/O failures to BatchException.
 */
package blackboard.platform.batch.feed;

import blackboard.platform.batch.BatchControl;
import blackboard.platform.batch.BatchException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class BatchFeedFactory
{
  public static BatchFeed getInstance(BatchControl control, InputStream stream) throws BatchException
  {
    Reader reader = getReaderForStream(control, stream);
    return getInstance(control, reader);
  }

  public static BatchFeed getInstance(BatchControl control, File file) throws BatchException
  {
    Reader reader = getReaderForFile(control, file);
    return getInstance(control, reader);
  }

  /**
   * All overloads end here. The SimpleBatchFeed constructor reads the header at once, so header
   * read errors surface from this call.
   */
  public static BatchFeed getInstance(BatchControl control, Reader reader) throws BatchException
  {
    return new SimpleBatchFeed(control, reader);
  }

  private static Reader getReaderForStream(BatchControl control, InputStream stream) throws BatchException
  {
    try
    {
      Reader reader;

      // This is read even when auto-detection is on, and in that case it goes unused.
      String encoding = control.getOptions().getEncoding();

      // With auto-detection the FileUtil helper chooses the decoding. Otherwise the stream is
      // buffered and passed, with the configured encoding, to FileUtil.removeFileMarker, which
      // returns the Reader.
      if (control.getOptions().getAutoDetectEncoding())
      {
        reader = FileUtil.getPreparedStreamReader(stream);
      }
      else
      {
        BufferedInputStream bufStream = new BufferedInputStream(stream);
        reader = FileUtil.removeFileMarker(bufStream, encoding, false);
      }

      return reader;
    }
    catch (UnsupportedEncodingException e)
    {
      // An unknown configured encoding name is reported with the localized illegal-encoding
      // message, and the original exception is kept as the cause.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_batch");
      throw new BatchException(bundle.getString("batch.error.illegalencoding"), e);
    }
    catch (IOException io)
    {
      // Any other I/O failure is wrapped, so callers only have to handle BatchException.
      throw new BatchException("", io);
    }
  }

  private static Reader getReaderForFile(BatchControl control, File file) throws BatchException
  {
    try
    {
      Reader reader;

      String encoding = control.getOptions().getEncoding();

      if (control.getOptions().getAutoDetectEncoding())
      {
        reader = FileUtil.getPreparedFileReader(file);
      }
      else
      {
        // A missing or unreadable file throws FileNotFoundException here. It is an IOException, so
        // it ends in the generic wrap below.
        BufferedInputStream bufStream = new BufferedInputStream(new FileInputStream(file));
        reader = FileUtil.removeFileMarker(bufStream, encoding, false);
      }

      return reader;
    }
    catch (UnsupportedEncodingException e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_batch");
      throw new BatchException(bundle.getString("batch.error.illegalencoding"), e);
    }
    catch (IOException io)
    {
      throw new BatchException("", io);
    }
  }
}
