/*
 * Data object pairing a list definition id with a work context id; DATA_TYPE identifies it to the
 * persistence layer.
 */
package blackboard.platform.listmanager;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Makes a list definition available in a work context (table work_ctx_list_def).
 */
public class WorkContextListDefinitionMapping extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(WorkContextListDefinitionMapping.class);

  /**
   * Both ids start as Id.UNSET_ID rather than null, so the getters of a new mapping never return
   * null.
   */
  private Id _listDefinitionId = Id.UNSET_ID;
  private Id _workContextId = Id.UNSET_ID;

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

  public Id getWorkContextId()
  {
    return _workContextId;
  }

  public void setWorkContextId(Id workContextId)
  {
    _workContextId = workContextId;
  }
}
