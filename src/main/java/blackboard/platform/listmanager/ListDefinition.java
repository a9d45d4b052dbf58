package blackboard.platform.listmanager;

import blackboard.persist.Id;
import blackboard.platform.listmanager.service.impl.ListDefRecord;

/**
 * A list definition: the stored record plus the behaviour of its kind of list.
 */
public abstract class ListDefinition
{
  /**
   * Held by reference: every getter reads the record, so changes to the record show here.
   */
  private final ListDefRecord _listDefRecord;

  protected ListDefinition(ListDefRecord listDefRecord)
  {
    _listDefRecord = listDefRecord;
  }

  public ListDefRecord getListDefRecord()
  {
    return _listDefRecord;
  }

  public Id getId()
  {
    return _listDefRecord.getId();
  }

  public String getName()
  {
    return _listDefRecord.getName();
  }

  public ListDefRecord.ListType getListType()
  {
    return _listDefRecord.getType();
  }

  public String getTypeKey()
  {
    return _listDefRecord.getTypeKey();
  }

  public boolean getIsRefreshable()
  {
    return _listDefRecord.getIsRefreshable();
  }

  public MaterializedList getCurrentMaterializedList()
  {
    return _listDefRecord.getCurrentMaterializedList();
  }

  /**
   * Whether a deployment may be started to this list; kinds of lists that can be empty by
   * definition say no when they are.
   */
  public boolean canStartDeployment()
  {
    // Kinds of list that can be empty override this.
    return true;
  }
}
