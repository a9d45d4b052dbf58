/*
 * Maps a row of the user_roles_uid table, which links a UserRole, by its Id, to a batch UID
 * string. The persistence layer reads and writes both fields through their Column annotations.
 */
package blackboard.data.user;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table("user_roles_uid")
public class UserRoleUID extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(UserRoleUID.class);
  
  /**
   * Id of the linked UserRole row, stored in column user_roles_pk1.
   */
  @Column("user_roles_pk1")
  @RefersTo(UserRole.class)
  private Id _userRolesId;
  
  /**
   * Mapped to column batch_uid. It has no RefersTo because it holds a plain string, not the Id of
   * another row.
   */
  @Column("batch_uid")
  private String _batchUID;

  /**
   * @return the userRolesId
   */
  public Id getUserRolesId()
  {
    return _userRolesId;
  }

  /**
   * @param userRolesId the userRolesId to set
   */
  public void setUserRolesId(Id userRolesId)
  {
    this._userRolesId = userRolesId;
  }

  /**
   * @return the batchUID
   */
  public String getBatchUID()
  {
    return _batchUID;
  }

  /**
   * @param batchUID the batchUID to set
   */
  public void setBatchUID(String batchUID)
  {
    this._batchUID = batchUID;
  }
}
