/*
 * Holds one observer-to-user association as named entries in the inherited attribute map instead
 * of fields, and each accessor reads or writes one key. Those key strings are the property names
 * that ObserverAssociationDbMap binds to observer_user columns.
 */
package blackboard.persist.user.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class BbObserverAssociation extends BbObject
{
  private static final long serialVersionUID = -4145557291054336126L;

  public static final DataType DATA_TYPE = new DataType(BbObserverAssociation.class);

  /**
   * Default Constructor
   */
  public BbObserverAssociation()
  {
    // Seeds each key with an unset id, a zero row status or a null batch UID before any setter
    // runs; renaming a key here also requires renaming it in ObserverAssociationDbMap.
    _bbAttributes.setId("ObserverId", Id.UNSET_ID);
    _bbAttributes.setId("UsersId", Id.UNSET_ID);
    _bbAttributes.setInteger("rowStatus", 0);
    _bbAttributes.setId("dataSourceId", Id.UNSET_ID);
    _bbAttributes.setString("BatchUID", null);
  }

  /* (non-Javadoc)
   * @see blackboard.data.BbObject#getDataType()
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getObserverId()
  {
    return _bbAttributes.getId("ObserverId");
  }

  public void setObserverId(Id observerId)
  {
    _bbAttributes.setId("ObserverId", observerId);
  }

  public Id getUsersId()
  {
    return _bbAttributes.getId("UsersId");
  }

  public void setUsersId(Id userId)
  {
    _bbAttributes.setId("UsersId", userId);
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getId("dataSourceId");
  }

  public void setDataSourceId(Id dataSourceId)
  {
    _bbAttributes.setId("dataSourceId", dataSourceId);
  }

  public String getBatchUID()
  {
    return _bbAttributes.getSafeString("BatchUID");
  }

  public void setBatchUID(String batchUID)
  {
    _bbAttributes.setString("BatchUID", batchUID);
  }
}
