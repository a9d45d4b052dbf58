package blackboard.platform.batch.course;

import blackboard.data.course.Course;
import blackboard.persist.DataType;

/**
 * A course as read from a batch feed; the columns that are not course attributes (button style,
 * initial announcement, category) stay in its attributes for the course helper.
 */
public class BatchCourse extends Course
{
  private static final long serialVersionUID = 1L;

  /**
   * Names this subclass rather than Course, for lookups keyed by DataType.
   */
  public static final DataType DATA_TYPE = new DataType(BatchCourse.class);
}
