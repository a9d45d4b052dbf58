package blackboard.data.blti;

import blackboard.data.content.Content;
import blackboard.data.content.ExternalLink;
import blackboard.persist.DataType;

import java.util.Map;

/**
 * An LTI link in a course: content of the LTI content handler, read from course_contents, with the
 * domain config, credentials and parent content that the heavy loads attach.
 */
public class BasicLTIContent extends ExternalLink
{
  /**
   * getDataType returns this constant, so this class is handled as its own type rather than as an
   * ExternalLink.
   */
  public static final DataType DATA_TYPE = new DataType(BasicLTIContent.class);

  /**
   * The tool vendor named by an LTI link descriptor.
   */
  public static class VendorInfo
  {
    private final String _code;
    private final String _name;
    private final String _description;
    private final String _url;
    private final String _email;

    public VendorInfo(String code, String name, String description, String url, String email)
    {
      _code = code;
      _name = name;
      _description = description;
      _url = url;
      _email = email;
    }
  }

  private String _alternateUrl;
  /**
   * The map passed in is stored as is, so later changes by the caller show here.
   */
  private Map<String, String> _customParameters;
  private VendorInfo _vendorInfo;
  /**
   * The domain config, link credentials and parent content stay null until a heavy load sets them.
   */
  private BasicLTIDomainConfig _domainConfig;
  private BasicLTILinkCredential _linkCredentials;
  private Content _parentContent;

  public void setAlternateUrl(String alternateUrl)
  {
    _alternateUrl = alternateUrl;
  }

  public void setCustomParameters(Map<String, String> customParameters)
  {
    _customParameters = customParameters;
  }

  public void setVendorInfo(VendorInfo vendorInfo)
  {
    _vendorInfo = vendorInfo;
  }

  public void setDomainConfig(BasicLTIDomainConfig domainConfig)
  {
    _domainConfig = domainConfig;
  }

  public void setLinkCredentials(BasicLTILinkCredential linkCredentials)
  {
    _linkCredentials = linkCredentials;
  }

  public void setParentContent(Content parentContent)
  {
    _parentContent = parentContent;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
