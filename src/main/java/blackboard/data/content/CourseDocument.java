package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.Calendar;

/**
 * This class represents a "CourseDocument" in Blackboard.
 * <p>
 * This can also be referred to as "Item" or "Document."
 * <p>
 * Default setters are set to represent a CourseDocument.
 *
 * @see Content
 *
 */

@PublicAPI
public class CourseDocument extends Content
{
  /**
   * Serialization version.
   */
  private static final long serialVersionUID = -324887841181516458L;

  /**
   * Data type for content items.
   */
  public static final DataType DATA_TYPE = new DataType(CourseDocument.class);

  public CourseDocument()
  {
    //Item is the default handler.
    _bbAttributes.setString("ContentHandler", ContentHandlerInfo.Item.getHandle());
    _bbAttributes.setBbEnum("RenderType", Content.RenderType.REGULAR);
  }

  /**
   * Deprecated.  Use Content#getStartDate().
   */
  public Calendar getRestrictionStartDate()
  {
    // Kept as an alias; reads and writes the same start and end date as Content.
    return getStartDate();
  }

  /**
   * Deprecated.  Use Content#setStartDate(Calendar).
   */
  public void setRestrictionStartDate(Calendar cRestrictionStartDate)
  {
    setStartDate(cRestrictionStartDate);
  }

  /**
   * Deprecated.  Use Content#getEndDate().
   */
  public Calendar getRestrictionEndDate()
  {
    return getEndDate();
  }

  /**
   * Deprecated.  Use Content#setEndDate(Calendar).
   */
  public void setRestrictionEndDate(Calendar cRestrictionEndDate)
  {
    setEndDate(cRestrictionEndDate);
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
