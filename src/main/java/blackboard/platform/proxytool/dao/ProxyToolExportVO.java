/*
 * Plain bean for a proxy tool server's locator whose identity is its vendor and program: equals
 * and hashCode look only at those two, so the same tool at another base URL or version counts as
 * equal.
 */
package blackboard.platform.proxytool.dao;

import java.util.List;
import java.util.Objects;

/**
 * Locator of a proxy tool server as exported to and read from XML: where it is and who it is.
 */
public class ProxyToolExportVO
{
  private String _baseUrl;
  private String _registrationUrl;
  private String _vendor;
  private String _program;
  private String _version;
  private List<String> _contentHandles;

  public String getBaseUrl()
  {
    return _baseUrl;
  }

  public void setBaseUrl(String baseUrl)
  {
    _baseUrl = baseUrl;
  }

  public String getRegistrationUrl()
  {
    return _registrationUrl;
  }

  public void setRegistrationUrl(String registrationUrl)
  {
    _registrationUrl = registrationUrl;
  }

  public String getVendor()
  {
    return _vendor;
  }

  public void setVendor(String vendor)
  {
    _vendor = vendor;
  }

  public String getProgram()
  {
    return _program;
  }

  public void setProgram(String program)
  {
    _program = program;
  }

  public String getVersion()
  {
    return _version;
  }

  public void setVersion(String version)
  {
    _version = version;
  }

  public List<String> getContentHandles()
  {
    return _contentHandles;
  }

  /**
   * Keeps the caller's list itself, not a copy, so later changes to that list show through
   * getContentHandles.
   */
  public void setContentHandles(List<String> contentHandles)
  {
    _contentHandles = contentHandles;
  }

  /**
   * Two locators are the same server when vendor and program match.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ProxyToolExportVO))
    {
      return false;
    }
    ProxyToolExportVO other = (ProxyToolExportVO) o;
    // Null matches null here, and because of instanceof a KnownProxyServer with the same vendor
    // and program equals a plain locator in either direction.
    return Objects.equals(_vendor, other._vendor) && Objects.equals(_program, other._program);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_vendor, _program);
  }

  @Override
  public String toString()
  {
    // Unset fields print as null, for example "null/null at null".
    return _vendor + "/" + _program + " at " + _baseUrl;
  }
}
