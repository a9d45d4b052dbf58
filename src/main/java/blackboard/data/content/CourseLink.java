package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * This class represents a "LinkItem" in Blackboard.
 * <p>
 * This can also be referred to as 'LinkRef', 'CourseLink', 'ToolLink' and 'ExternalLink'.
 * <p>
 * Default setters are set to represent a course link rendered as a link.
 * @see Content
 * @see Content.RenderType
 *
 */

@PublicAPI
public class CourseLink extends Content
{
  /**
   * Serialization version.
   */
  private static final long serialVersionUID = -6231013577928854629L;
  /**
   * Data type for LinkItems.
   */
  public static final DataType DATA_TYPE = new DataType(CourseLink.class);

  /**
   * Defaults to the course link handler, link rendering, and opening in the same window.
   */
  public CourseLink()
  {
    _bbAttributes.setBbEnum("RenderType", Content.RenderType.LINK);
    _bbAttributes.setBoolean("LaunchInNewWindow", false);
    _bbAttributes.setString("ContentHandler", ContentHandlerInfo.CourseLink.getHandle());
  }

  /**
   * Get the description.  Maps to Content.Body.
   *
   * @return the description.
   */
  public FormattedText getDescription()
  {
    // Description and body are one value; setting either replaces the other.
    return getBody();
  }

  /**
   * Set the description.  Setter maps to Content.Body.
   * @param desc the description.
   */
  public void setDescription(FormattedText desc)
  {
    setBody(desc);
  }

  /**
   * Get the data type for the class.
   *
   * @return data type
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
