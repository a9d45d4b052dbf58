package blackboard.xss.request;

import blackboard.base.NameValue;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Our goal is to XSS filter any potentially hazardous input.  Ideally, we would process the input parameters
 * immediately, and forward the filtered parameters either by proxying the getParameter() methods from the
 * original implementation, or by wrapping the request's InputStream.  However, the servlet spec is rather lax on
 * how the parameters should be processed, so just about the only sure-fire place to lay our hands on the data
 * is within the getParameter*() methods.  To make this an efficient implementation, these methods share
 * a map that is used to store the filtered parameters and return them on successive
 * requests for the same parameter.
 */
public abstract class BaseXssRequestWrapper extends HttpServletRequestWrapper
{
  /**
   * Matches one percent escape such as "%3C"; a single match marks the value as URL-encoded.
   */
  private static final Pattern PATTERN_HEX_CHARACTERS = Pattern.compile("%[0-9a-fA-F]{2}");

  /**
   * Request attribute holding the raw multipart values. It lets the static getters reach them
   * through any wrapper chain.
   */
  private static final String UNFILTERED_MULTIPART_ATTRIBUTE = "XssFilterRequestWrapper.unfiltered.multipart.params";
  private static final String MULTIPART_BOUNDARY_DEF = "boundary=";

  private final boolean _multipart;
  private final String _multipartBoundary;
  private final Map<String, List<String>> _unfilteredMultipartParameters;

  private final Map<NameValue, String> _filteredParameters;

  /**
   * Filters a given parameter value.
   *
   * @param paramName The parameter name.
   * @param paramValue The raw parameter value.
   * @return The filtered parameter value.
   */
  protected abstract String filter(String paramName, String paramValue);

  /**
   * Gets a filtered version of the raw input stream.
   *
   * @param input The raw (unfiltered) input stream.
   * @param boundary The multi-part boundary.
   * @param unfilteredParameters Map of the unfiltered parameter values, indexed by parameter name.
   * @return A filtered input stream.
   * @throws IOException
   */
  protected abstract ServletInputStream getFilteredInputStream(ServletInputStream input, byte[] boundary, Map<String, List<String>> unfilteredParameters) throws IOException;

  public BaseXssRequestWrapper(HttpServletRequest request)
  {
    super(request);

    _filteredParameters = new HashMap<NameValue, String>();

    String contentType = request.getContentType();
    if (StringUtil.notEmpty(contentType) &&
        contentType.toLowerCase().startsWith("multipart/form-data") &&
        contentType.lastIndexOf(MULTIPART_BOUNDARY_DEF) >= 0)
    {
      _multipart = true;
      // Get the boundary
      _multipartBoundary = "--" + contentType.substring(contentType.lastIndexOf(MULTIPART_BOUNDARY_DEF) + MULTIPART_BOUNDARY_DEF.length());
      _unfilteredMultipartParameters = new HashMap<String, List<String>>();
      request.setAttribute(UNFILTERED_MULTIPART_ATTRIBUTE, _unfilteredMultipartParameters);
    }
    else
    {
      _multipart = false;
      _multipartBoundary = null;
      _unfilteredMultipartParameters = null;
    }
  }

  @Override
  public ServletInputStream getInputStream() throws IOException
  {
    // Every call wraps the container stream in a new filtering stream, all sharing one
    // unfiltered-value map. Bodies that are not multipart are returned as is; their parameters are
    // filtered in getParameter* instead.
    ServletInputStream rawStream = super.getInputStream();
    if (_multipart)
    {
      byte[] boundaryBytes = null;
      try
      {
        boundaryBytes = _multipartBoundary.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        // Java always supports UTF-8, so this fallback is not reached in practice.
        boundaryBytes = _multipartBoundary.getBytes();
      }
      return getFilteredInputStream(rawStream, boundaryBytes, _unfilteredMultipartParameters);
    }
    return rawStream;
  }

  public BufferedReader getReader() throws IOException
  {
    String encoding = getCharacterEncoding();
    if (encoding == null)
    {
      // Built on getInputStream so readers see the same filtered multipart bytes. A null encoding
      // uses the platform default.
      return new BufferedReader(new InputStreamReader(getInputStream()));
    }
    return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServletRequestWrapper#getQueryString()
   */
  @Override
  public String getQueryString()
  {
    String result = null;
    String queryString = ((HttpServletRequest) getRequest()).getQueryString();
    // An absent or empty query string gives null.
    if (StringUtil.notEmpty(queryString))
    {
      StringBuilder filteredQueryString = new StringBuilder();

      // StringTokenizer skips empty tokens, so "a=1&&b=2" comes back as "a=1&b=2".
      StringTokenizer tok = new StringTokenizer(queryString, "&", false);
      while (tok.hasMoreElements())
      {
        String param = (String) tok.nextElement();
        if (param.contains("="))
        {
          // Limit 2 keeps '=' inside the value: "a=b=c" gives name "a" and value "b=c".
          String[] parts = param.split("=", 2);
          String name = parts[0];
          String value = "";
          if (parts.length > 1)
          {
            value = parts[1];
          }
    
          // If the value contains hex escapes, decode it before filtering and re-encode the result.
          boolean encoded = PATTERN_HEX_CHARACTERS.matcher(value).find();
          if (encoded)
          {
            // Decoded before filtering so escaped markup is seen; the result is re-encoded to stay
            // valid in a query string. "%3Cb%3E" is filtered as "<b>".
            value = URLUTF8Encoder.encode(doFilter(name, URLUTF8Encoder.decode(value)));
          }
          else
          {
            value = doFilter(name, value);
          }
          String valueFormat;
          if (value.isEmpty())
          {
            // An empty filtered value drops the '=': "q=" becomes "q".
            valueFormat = "%s";
          }
          else
          {
            valueFormat = "%s=%s";
          }
          filteredQueryString.append(String.format(valueFormat, name, value));
        }
        else
        {
          filteredQueryString.append(param);
        }
        if (tok.hasMoreElements())
        {
          filteredQueryString.append('&');
        }
      }
      result = filteredQueryString.toString();
    }
    return result;
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServletRequestWrapper#getParameterMap()
   */
  @Override
  public Map<String, String[]> getParameterMap()
  {
    // A new map on every call; individual values still come from the shared filter cache.
    Map<String, String[]> result = new HashMap<String, String[]>();

    Map<String, String[]> parameterMap = getRequest().getParameterMap();
    for (Map.Entry<String, String[]> entry : parameterMap.entrySet())
    {
      String[] filteredValues = new String[entry.getValue().length];
      result.put(entry.getKey(), filteredValues);

      int i = 0;
      for (String value : entry.getValue())
      {
        filteredValues[i++] = doFilter(entry.getKey(), value);
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServletRequestWrapper#getParameter(java.lang.String)
   */
  @Override
  public String getParameter(String name)
  {
    String result = getRequest().getParameter(name);
    if (result != null)
    {
      result = doFilter(name, result);
    }
    return result;
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServletRequestWrapper#getParameterValues(java.lang.String)
   */
  @Override
  public String[] getParameterValues(String name)
  {
    String[] result = null;

    String[] values = getRequest().getParameterValues(name);
    if (values != null)
    {
      result = new String[values.length];
      for (int i = 0; i < result.length; i++)
      {
        result[i] = doFilter(name, values[i]);
      }
    }
    return result;
  }

  /**
   * Does the parameter filtering, using the filtered parameter map.
   *
   * @param name The parameter name.
   * @param value The raw parameter value.
   * @return The filtered parameter value.
   */
  private String doFilter(String name, String value)
  {
    // The cache key is the name together with the raw value, so each distinct pair goes through
    // filter once per wrapper.
    NameValue nv = new NameValue(name, value);
    if (_filteredParameters.containsKey(nv))
    {
      // Return it.
      return _filteredParameters.get(nv);
    }
    String filteredValue = filter(name, value);
    _filteredParameters.put(nv, filteredValue);
    return filteredValue;
  }

  /**
   * Gets the unfiltered value of the given parameter, if there's an unfiltered version of this request.
   * This is a convenience method, for getting unfiltered parameters for POST requests.
   *
   * @param request The HTTP request to get the parameters from.
   *
   * @param name The request parameter name.
   * @return The unfiltered value.
   */
  public static String getUnfilteredParameter(HttpServletRequest request, String name)
  {
    HttpServletRequest realRequest = getUnfilteredRequest(request);
    @SuppressWarnings("unchecked")
    Map<String, List<String>> multipartParams = (Map<String, List<String>>) request.getAttribute(UNFILTERED_MULTIPART_ATTRIBUTE);
    String result = null;
    if (multipartParams != null)
    {
      List<String> values = multipartParams.get(name);
      if (values != null && !values.isEmpty())
      {
        // Only the first raw value is returned.
        result = values.get(0);
      }
    }
    if (result == null)
    {
      result = realRequest.getParameter(name);
    }
    return result;
  }

  /**
   * Gets the unfiltered (multi-valued) value of the given parameter, if there's an unfiltered version of this request.
   * This is a convenience method, for getting unfiltered parameters for POST requests.
   *
   * @param request The HTTP request to get the parameters from.
   *
   * @param name The request parameter name.
   * @return The unfiltered (multi-valued) value.
   */
  public static String[] getUnfilteredParameterValues(HttpServletRequest request, String name)
  {
    HttpServletRequest realRequest = getUnfilteredRequest(request);
    @SuppressWarnings("unchecked")
    Map<String, List<String>> multipartParams = (Map<String, List<String>>) request.getAttribute(UNFILTERED_MULTIPART_ATTRIBUTE);
    String[] result = null;
    if (multipartParams != null)
    {
      List<String> values = multipartParams.get(name);
      if (values != null && !values.isEmpty())
      {
        result = values.toArray(new String[values.size()]);
      }
    }
    if (result == null)
    {
      result = realRequest.getParameterValues(name);
    }
    return result;
  }

  /**
   * Find the request wrapped by the XSS filter wrapper in the request chain.
   *
   * @param request The potentially filtered request.
   * @return The request beneath the XSS filter wrapper, or the given request if there is none.
   */
  public static HttpServletRequest getUnfilteredRequest(HttpServletRequest request)
  {
    // Walk the request wrapper chain until we find the XSS filter wrapper or reach an unwrapped request.
    ServletRequest result = request;
    ServletRequest orig = request;
    while (result != null)
    {
      if (!(result instanceof HttpServletRequestWrapper))
      {
        result = orig;
        break;
      }
      if (result instanceof BaseXssRequestWrapper)
      {
        result = ((BaseXssRequestWrapper) result).getRequest();
        break;
      }
      result = ((ServletRequestWrapper) result).getRequest();
    }
    return (HttpServletRequest) result;
  }
}
