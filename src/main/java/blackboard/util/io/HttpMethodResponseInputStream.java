package blackboard.util.io;

import java.io.FilterInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * An InputStream implementation that wraps an HttpMethod response stream and 
 * finalizes the connection when closed.
 * 
 */
public class HttpMethodResponseInputStream
      extends FilterInputStream
{
  private final HttpMethod _method;

  /**
   * Wraps a response input stream from an HttpMethod object
   * @param method
   * @throws IOException
   */
  public HttpMethodResponseInputStream(HttpMethod method)
      throws IOException
  {
    // The response stream is taken at construction, so the method must already have been executed.
    super(method.getResponseBodyAsStream());
    _method = method;
  }

  /**
   * @see java.io.InputStream#close()
   */
  @Override
  public void close()
       throws IOException
  {
    try
    {
      super.close();
    }
    finally
    {
      // The connection is released in finally so it is returned even when closing the stream
      // throws.
      _method.releaseConnection();
    }
  }

}
