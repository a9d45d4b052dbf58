/*
 * Stands in for the real response during an include and keeps what is written in memory instead of
 * sending it. Characters go to a CharArrayWriter and bytes to a ByteArrayOutputStream, and
 * getContents joins both into one string. All other response calls reach the wrapped response.
 */
package blackboard.platform.servlet.processing;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures what an included resource writes, so that the caller can use it as a string.
 */
public class BbServletResponseWrapper extends HttpServletResponseWrapper
{
  private final CharArrayWriter _chars = new CharArrayWriter();
  private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
  private PrintWriter _writer;
  private ServletOutputStream _stream;

  public BbServletResponseWrapper(HttpServletResponse response)
  {
    super(response);
  }

  @Override
  public PrintWriter getWriter()
  {
    // Created on first use and reused afterwards, so repeated getWriter calls write into the same
    // buffer. Unlike a container response, this wrapper lets the writer and the stream both be
    // used.
    if (_writer == null)
    {
      _writer = new PrintWriter(_chars);
    }
    return _writer;
  }

  @Override
  public ServletOutputStream getOutputStream()
  {
    if (_stream == null)
    {
      _stream = new ServletOutputStream()
      {
        @Override
        public void write(int b)
        {
          _bytes.write(b);
        }

        @Override
        public boolean isReady()
        {
          return true;
        }

        @Override
        public void setWriteListener(WriteListener listener)
        {
          // writes never block
        }
      };
    }
    return _stream;
  }

  /**
   * @return everything written so far, through the writer and the output stream
   */
  public String getContents() throws UnsupportedEncodingException
  {
    if (_writer != null)
    {
      _writer.flush();
    }
    // Writer text comes first and stream bytes after, whatever order they were written in. The
    // bytes are decoded with the response's character encoding, and an unknown encoding name
    // throws UnsupportedEncodingException.
    return _chars.toString() + _bytes.toString(getCharacterEncoding());
  }
}
