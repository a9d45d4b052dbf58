/*
 * Plain data object that links a content handler id to a course id, with an availability flag; all
 * values are set and read through unchecked accessors.
 */
package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Whether a content handler (content type) is available in one course (row of
 * course_content_handlers).
 */
public class CourseContentHandler extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  /**
   * One shared DataType for the class; getDataType returns this same instance for every object.
   */
  public static final DataType DATA_TYPE = new DataType(CourseContentHandler.class);

  private Id _contentHandlerId;
  private Id _courseId;
  /**
   * False until setIsAvailable is called.
   */
  private boolean _isAvailable;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getContentHandlerId()
  {
    return _contentHandlerId;
  }

  public void setContentHandlerId(Id contentHandlerId)
  {
    _contentHandlerId = contentHandlerId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }
}
