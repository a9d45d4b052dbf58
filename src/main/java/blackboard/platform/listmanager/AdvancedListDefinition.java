package blackboard.platform.listmanager;

import blackboard.platform.listmanager.service.ListCriterionDbLoader;
import blackboard.platform.listmanager.service.ListManagementException;
import blackboard.platform.listmanager.service.MaterializedListManagerFactory;
import blackboard.platform.listmanager.service.impl.ListDefRecord;

import java.sql.Connection;
import java.util.List;

/**
 * A list definition whose members are chosen by criteria.
 */
public class AdvancedListDefinition extends ListDefinition
{
  /**
   * The extension type key of advanced lists: their members are the users their criteria select.
   */
  public static final String ADVANCED_TYPE_KEY = "blackboard.platform.AdvancedMLMemberManager";

  /**
   * Null until first read, then kept for this instance's life.
   */
  private List<ListCriterion> _listCriteria;

  public AdvancedListDefinition(ListDefRecord listDefRecord)
  {
    super(listDefRecord);
  }

  /**
   * The criteria of the list, loaded once on first use.
   */
  public List<ListCriterion> getListCriteria(Connection con)
  {
    // Loaded only once: later calls return the same list and do not use con.
    if (null == _listCriteria)
    {
      try
      {
        _listCriteria = ListCriterionDbLoader.Default.getInstance().loadByListDefinitionId(getId(), con);
      }
      catch (blackboard.persist.PersistenceException e)
      {
        // The checked PersistenceException becomes an unchecked ListManagementException.
        throw new ListManagementException("Error loading criteria of list " + getId(), e);
      }
    }
    return _listCriteria;
  }

  /**
   * A list with no criteria selects nobody, so no deployment starts to it.
   */
  @Override
  public boolean canStartDeployment()
  {
    // Calling this loads the criteria if they are not loaded yet.
    return !getListCriteria(null).isEmpty();
  }

  /**
   * Makes a new version of the list; its members are those its criteria select, given by the
   * member manager of its type.
   */
  public MaterializedList materialize(String name, String description, Connection con)
  {
    MaterializedList mList = new MaterializedList();
    mList.setName(name);
    mList.setDescription(description);
    mList.setParentListDefinitionId(getId());
    // The type key is copied so the new list's members are read through this type's member
    // manager.
    mList.setTypeKey(getTypeKey());
    // Persisted before it becomes the record's current list.
    MaterializedListManagerFactory.getInstance().persist(mList, con);
    getListDefRecord().setCurrentMaterializedList(mList);
    return mList;
  }
}
