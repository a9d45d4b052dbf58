package blackboard.xss.request;

import blackboard.util.XSSUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * The request wrapper of the XSS servlet filter: parameters, the parameter map, the query string
 * and the text fields of a multipart body go through {@link XSSUtil#filter(String, boolean)}.
 */
public class XssFilterRequestWrapper extends BaseXssRequestWrapper
{
  public XssFilterRequestWrapper(HttpServletRequest request)
  {
    super(request);
  }

  /**
   * The parameter name is ignored, so every parameter gets the same filter.
   */
  @Override
  protected String filter(String paramName, String paramValue)
  {
    return XSSUtil.filter(paramValue, false);
  }

  @Override
  protected ServletInputStream getFilteredInputStream(ServletInputStream input, byte[] boundary, Map<String, List<String>> unfilteredParameters) throws IOException
  {
    // Text fields of a multipart body get the same filter as plain parameters, whatever the field
    // name.
    return new BaseXssMultipartInputStream(input, boundary, unfilteredParameters)
    {
      @Override
      protected String filter(String fieldName, String fieldValue)
      {
        return XSSUtil.filter(fieldValue, false);
      }
    };
  }
}
