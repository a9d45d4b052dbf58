/*
 * Data object pairing a list definition id with the id of a deployment that uses it; DATA_TYPE
 * identifies it to the persistence layer.
 */
package blackboard.platform.listmanager;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Maps a list definition to a deployment that uses it.
 */
public class ListDefinitionMapping extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(ListDefinitionMapping.class);

  /**
   * Both ids start as null, unlike the UNSET_ID defaults of the other list records, so code
   * reading an unfilled mapping must check for null.
   */
  private Id _listDefinitionId;
  private Id _deploymentId;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getListDefinitionId()
  {
    return _listDefinitionId;
  }

  public void setListDefinitionId(Id listDefinitionId)
  {
    _listDefinitionId = listDefinitionId;
  }

  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId(Id deploymentId)
  {
    _deploymentId = deploymentId;
  }
}
