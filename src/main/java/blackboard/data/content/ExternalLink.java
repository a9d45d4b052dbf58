package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.net.URL;

/**
 * Extends the {@link Content} class to add the ability of ExternalLinks
 * 
 * @see Content
 */
@PublicAPI
public class ExternalLink extends Content
{
  private static final long serialVersionUID = -881153031455213795L;

  public static final DataType DATA_TYPE = new DataType(ExternalLink.class);

  /**
   * Constructor
   */
  public ExternalLink()
  {
    // Defaults to URL rendering in the same window with no URL set, handled by the external link
    // content handler.
    _bbAttributes.setBbEnum("RenderType", RenderType.URL);
    _bbAttributes.setBoolean("LaunchInNewWindow", false);
    _bbAttributes.setString("Url", null);
    _bbAttributes.setString("ContentHandler", ContentHandlerInfo.ExternalLink.getHandle());
  }
  
  /**
   * Stores the URL's string form; a null url throws NullPointerException.
   */
  public void setUrl(URL url) 
  {
    super.setUrl(url.toString());
  }

  /**
   * Retrieve the description associated with this ExternalLink
   */
  public FormattedText getDescription()
  {
    return getBody();
  }

  /**
   * Set the description for this ExternalLink
   * 
   * @param desc
   *          The new value for the description.
   */
  public void setDescription(FormattedText desc)
  {
    setBody(desc);
  }

  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
