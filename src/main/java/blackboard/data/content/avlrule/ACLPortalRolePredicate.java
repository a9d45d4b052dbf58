package blackboard.data.content.avlrule;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Links one criteria record to one portal role, with the same two-id shape as the group predicate.
 */
public class ACLPortalRolePredicate extends BbObject
{
  private static final long serialVersionUID = -276432462563542590L;

  /**
   * Data type for ACLPortalRolePredicate.
   */
  public static final DataType DATA_TYPE;

  static {
    /*create the DataType object*/
    DATA_TYPE = new DataType(ACLPortalRolePredicate.class);
  }

  /**
   * Creates a new ACLPortalRolePredicate object.
   */
  public ACLPortalRolePredicate()
  {
    /*create persistent bb attributes*/
    _bbAttributes.setId("CriteriaId", Id.UNSET_ID);
    // Starts as Id.UNSET_ID until a portal role is assigned.
    _bbAttributes.setId("PortalRoleId", Id.UNSET_ID);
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
   * @return iPortalRoleId  Id
   */
  public Id getPortalRoleId()
  {
    // The literal "PortalRoleId" must stay the same in the constructor, the getter and the setter.
    return (_bbAttributes.getSafeId("PortalRoleId"));
  }

  /**
   * @param iPortalRoleId  Id
   */
  public void setPortalRoleId(Id iPortalRoleId)
  {
    _bbAttributes.setId("PortalRoleId", iPortalRoleId);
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
