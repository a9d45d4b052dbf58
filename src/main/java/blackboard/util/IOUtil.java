package blackboard.util;

import blackboard.platform.log.LogServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * The {@code IOUtil} class contains various methods for manipulating streams
 * and readers/writers.
 */
public class IOUtil
{
  /*
  /*---------------------------------------------------------------------
  -----
  -----     Private Constants
  -----
   */
  private static final int J_BUFFER_SIZE = 4096;
  /*
  /*---------------------------------------------------------------------
  -----
  -----     Public Methods
  -----
   */
  /**
   * Writes all the bytes from an input stream to an output stream using a
   * 10 KB buffer.  This method will leave open both the OutputStream and the
   * InputStream.
   *
   * @param in The {@code InputStream} representing the {code byte} source
   * @param out The {@code OutputStream} representing the destination
   */
  public static void writeInputStreamToOutputStream(InputStream in, OutputStream out )
    throws IOException
  {
    // A 10 KB default buffer is used for byte streams, while readers use 4096 chars.
    writeInputStreamToOutputStream( in, out, 10 * 1024 );
  }
  /**
   * Writes all the bytes from an input stream to an output stream.  This method
   * will leave open both the OutputStream and the InputStream.
   *
   * @param in The {@code InputStream} representing the {code byte} source
   * @param out The {@code OutputStream} representing the destination
   * @param bufferSize The size of the buffer for writing the bytes
   */
  public static void writeInputStreamToOutputStream(
    InputStream   in,
    OutputStream  out,
    int           bufferSize )
    throws IOException
  {
    byte[] buffer = new byte[ bufferSize ];
    writeInputStreamToOutputStream( in, out, buffer );
  }
  /**
   * Writes all the bytes from an input stream to an output stream.  This method
   * will leave open both the OutputStream and the InputStream.
   *
   * @param in The {@code InputStream} representing the {code byte} source
   * @param out The {@code OutputStream} representing the destination
   * @param buffer The buffer for writing the bytes
   */
  public static void writeInputStreamToOutputStream(
    InputStream   in,
    OutputStream  out,
    byte[]        buffer )
    throws IOException
  {
    int bytesRead = 0;

    // read may return fewer bytes than the buffer holds, so only bytesRead bytes are written.
    // Neither stream is flushed or closed.
    while ( ( bytesRead = in.read( buffer ) ) != -1 )
    {
      out.write( buffer, 0, bytesRead );
    }
  }
  /**
   * Writes the content of the {@code Reader} to the {@code Writer}.
   */
  public static void writeReaderToWriter(
    Reader  reader,
    Writer  writer )
    throws IOException
  {
    writeReaderToWriter( reader, writer, J_BUFFER_SIZE );
  }
  /**
   * Writes the content of the {@code Reader} to the {@code Writer}.
   */
  public static void writeReaderToWriter(
    Reader  reader,
    Writer  writer,
    int     bufferSize )
    throws IOException
  {
    int charsRead = 0;
    char[] buffer = new char[ bufferSize ];

    while ( ( charsRead = reader.read( buffer ) ) != -1 )
    {
        writer.write( buffer, 0, charsRead );
    }
  }

  /**
   * Closes an AutoCloseable without throwing an exception or requiring the
   * caller to handle errors by wrapping in a try/catch.
   */
  public static void silentClose(AutoCloseable stream)
  {
    try
    {
      if (null != stream)
      {
        // Null is ignored and close failures are logged only at debug level, so they are not
        // reported to the caller.
        stream.close();
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Failed to close resource", e);
    }
  }
}
