/*
 * Collects request attributes first. capture then sets them on the request, includes the JSP at
 * the given path into a BbServletResponseWrapper and returns the captured text. A finally block
 * removes the attributes again, even when the include fails. The same instance can capture several
 * times with the same attributes.
 */
package blackboard.platform.servlet.processing;

import blackboard.util.XSSUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs a JSP with some request attributes set and returns its output as a string. The
 * attributes are removed again afterwards.
 */
public class JspCapture
{
  private final HttpServletRequest _request;
  private final HttpServletResponse _response;
  /**
   * Keeps insertion order, so attributes are set in the order they were added; adding a name twice
   * keeps only the last value.
   */
  private final Map<String, Object> _attributes = new LinkedHashMap<String, Object>();

  public JspCapture(HttpServletRequest request, HttpServletResponse response)
  {
    _request = request;
    _response = response;
  }

  public void addRequestAttribute(String name, Object value)
  {
    _attributes.put(name, value);
  }

  public void addRequestStringAttribute(String name, String value)
  {
    addRequestStringAttribute(name, value, false);
  }

  public void addRequestStringAttribute(String name, String value, boolean escape)
  {
    _attributes.put(name, escape ? XSSUtil.escape(value) : value);
  }

  public String capture(String jspPath) throws ServletException, IOException
  {
    BbServletResponseWrapper wrapper = new BbServletResponseWrapper(_response);
    for (Map.Entry<String, Object> attr : _attributes.entrySet())
    {
      _request.setAttribute(attr.getKey(), attr.getValue());
    }
    try
    {
      _request.getRequestDispatcher(jspPath).include(_request, wrapper);
      return wrapper.getContents();
    }
    finally
    {
      // Attributes are removed, not restored, so any attribute of the same name that the request
      // held before capture is gone afterwards.
      for (String name : _attributes.keySet())
      {
        _request.removeAttribute(name);
      }
    }
  }
}
