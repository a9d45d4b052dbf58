package blackboard.data.content.avlrule;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Links one criteria record to one group by holding both ids.
 */
public class ACLGroupPredicate extends BbObject
{
  private static final long serialVersionUID = 5405524019535601986L;

  /**
   * Data type for ACLGroupPredicate.
   */
  public static final DataType DATA_TYPE;

  static {
    /*create the DataType object*/
    DATA_TYPE = new DataType(ACLGroupPredicate.class);
  }

  /**
   * Creates a new ACLGroupPredicate object.
   */
  public ACLGroupPredicate()
  {
    /*create persistent bb attributes*/
    _bbAttributes.setId("CriteriaId", Id.UNSET_ID);
    // Both ids start as Id.UNSET_ID, so an unset link is not null, and getSafeId reads it back as
    // such.
    _bbAttributes.setId("GroupId", Id.UNSET_ID);
  }

  /**
   * @return iCriteriaId  Id
   */
  public Id getCriteriaId()
  {
    // The attribute key is a literal here, not a constant from AvailabilityCriteriaDef, so any
    // rename must keep the literal in step.
    return (_bbAttributes.getSafeId("CriteriaId"));
  }

  /**
   * @param iCriteriaId  Id
   */
  public void setCriteriaId(Id iCriteriaId)
  {
    _bbAttributes.setId("CriteriaId", iCriteriaId);
  }

  /**
   * @return iGroupId  Id
   */
  public Id getGroupId()
  {
    return (_bbAttributes.getSafeId("GroupId"));
  }

  /**
   * @param iGroupId  Id
   */
  public void setGroupId(Id iGroupId)
  {
    _bbAttributes.setId("GroupId", iGroupId);
  }

  /**
   * Overrides getDataType
   * @return DataType
   */
  @Override
  public DataType getDataType()
  {
    return (DATA_TYPE);
  }
}
