package blackboard.data;

import blackboard.platform.api.PublicAPI;

/**
 * A simple holder for a link with a name, target URL, and description. The
 * values are stored in BbAttributes.
 * 
 */
@PublicAPI
public class BbLink
{
  private final BbAttributes _bbAttributes = new BbAttributes();

  /**
   * Default constructor
   */
  public BbLink()
  {
    this(null, null, null);
  }

  /**
   * Constructor that specifies all properties.
   * @param strName
   *          The link name.
   * @param strUrl
   *          The target URL.
   * @param strDescription
   *          The link description.
   */
  public BbLink(String strName, String strUrl, String strDescription)
  {
    // Each of the three names is created as a STRING attribute even when the value is null, so it
    // exists from construction on.
    _bbAttributes.setString("Name", strName);
    _bbAttributes.setString("Url", strUrl);
    _bbAttributes.setString("Description", strDescription);
  }

  public BbAttributes getBbAttributes()
  {
    // Returns the live container, so changes made through it change this link.
    return _bbAttributes;
  }

  public String getName()
  {
    // A null name is returned as an empty string, through getSafeString.
    return _bbAttributes.getSafeString("Name");
  }
  public void setName(String strName)
  {
    _bbAttributes.setString("Name", strName);
  }
  
  public String getUrl()
  {
    return _bbAttributes.getSafeString("Url");
  }
  public void setUrl(String strUrl)
  {
    _bbAttributes.setString("Url", strUrl);
  }
  
  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }
  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  @Override
  public String toString()
  {
    return "BbLink{" +
            "name=" + getName() +
            ", url=" + getUrl() +
            ", desc=" + getDescription() +
            "}";
  }
}
