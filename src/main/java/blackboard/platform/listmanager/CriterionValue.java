/*
 * Data object holding one string value of a list criterion, linked to that criterion by id;
 * DATA_TYPE identifies it to the persistence layer.
 */
package blackboard.platform.listmanager;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One value of a {@link ListCriterion} (table criterion_value).
 */
public class CriterionValue extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(CriterionValue.class);

  /**
   * Starts as Id.UNSET_ID rather than null, so an unlinked value still returns an id object.
   */
  private Id _listCriterionId = Id.UNSET_ID;
  private String _value;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getListCriterionId()
  {
    return _listCriterionId;
  }

  public void setListCriterionId(Id listCriterionId)
  {
    _listCriterionId = listCriterionId;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }
}
