package blackboard.data.content.avlrule;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Links one criteria record to one user, with the same two-id shape as the other ACL predicates.
 */
public class ACLUserPredicate extends BbObject
{
  private static final long serialVersionUID = 699898569005384792L; 

  /**
   * Data type for ACLUserPredicate.
   */
  public static final DataType DATA_TYPE;

  static {
    /*create the DataType object*/
    DATA_TYPE = new DataType(ACLUserPredicate.class);
  }

  /**
   * Creates a new ACLUserPredicate object.
   */
  public ACLUserPredicate()
  {
    /*create persistent bb attributes*/
    _bbAttributes.setId("CriteriaId", Id.UNSET_ID);
    // Starts as Id.UNSET_ID until a user is assigned.
    _bbAttributes.setId("UserId", Id.UNSET_ID);
  }

  /**
   * @return iCriteriaId  Id
   */
  public Id getCriteriaId()
  {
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
   * @return iUserId  Id
   */
  public Id getUserId()
  {
    // The literal "UserId" must stay the same in the constructor, the getter and the setter.
    return (_bbAttributes.getSafeId("UserId"));
  }

  /**
  * @param iUserId  Id
  */
  public void setUserId(Id iUserId)
  {
    _bbAttributes.setId("UserId", iUserId);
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
