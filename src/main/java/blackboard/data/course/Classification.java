/*
 * Holds one node of the classification tree. Its values, including the parent's key, sit in
 * _bbAttributes, while the parent node object and a completeness flag are plain fields.
 */
package blackboard.data.course;

import blackboard.data.BbObject;
import blackboard.data.Immutable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A node of the course classification tree (row of classifications).
 */
public class Classification extends BbObject implements Immutable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(Classification.class);

  /**
   * This field is not tied to the ParentId attribute: setParent leaves ParentId as it was, so the
   * caller keeps the two in step.
   */
  private Classification _parent;
  private boolean _complete;

  public Classification()
  {
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("BatchUid", null);
    _bbAttributes.setInteger("RowStatus", 0);
    _bbAttributes.setId("ParentId", Id.UNSET_ID);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getParentId()
  {
    return _bbAttributes.getSafeId("ParentId");
  }

  public Classification getParent()
  {
    return _parent;
  }

  public void setParent(Classification parent)
  {
    _parent = parent;
  }

  @Override
  public void setComplete()
  {
    // Once set, the flag stays true, because nothing in the class clears it.
    _complete = true;
  }

  public boolean isComplete()
  {
    return _complete;
  }
}
