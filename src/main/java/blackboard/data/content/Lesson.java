package blackboard.data.content;

import blackboard.persist.DataType;

/**
 * A learning unit: a folder whose items are worked through in order.
 */
public class Lesson extends ContentFolder
{
  private static final long serialVersionUID = 1L;

  /**
   * Its own data type. Otherwise it is a plain ContentFolder with no extra fields.
   */
  public static final DataType DATA_TYPE = new DataType(Lesson.class);

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
