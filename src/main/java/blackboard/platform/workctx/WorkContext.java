package blackboard.platform.workctx;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A work context (row of work_ctx): the node that courses, organizations and reports are placed in.
 */
public class WorkContext extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  /**
   * One DataType shared by every instance; getDataType always returns this same object.
   */
  public static final DataType DATA_TYPE = new DataType(WorkContext.class);

  private String _dummyAttribute;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getDummyAttribute()
  {
    return _dummyAttribute;
  }

  public void setDummyAttribute(String dummyAttribute)
  {
    _dummyAttribute = dummyAttribute;
  }
}
