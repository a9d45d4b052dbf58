package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.ModuleDisplayCriteria;

import java.util.List;

/**
 * DAO for the display windows of modules.
 */
public class ModuleDisplayCriteriaDao extends SimpleDAO<ModuleDisplayCriteria>
{
  public ModuleDisplayCriteriaDao()
  {
    super(ModuleDisplayCriteria.class);
  }

  /**
   * The display window of the module, or null.
   */
  public ModuleDisplayCriteria loadByModuleId(Id moduleId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // The attribute name here is "moduleId", lower case, unlike the "ModuleId" used by other maps
    // in this package.
    query.addWhere("moduleId", moduleId);
    List<ModuleDisplayCriteria> list = getDAOSupport().loadList(query);
    // With no match the result is null; with several, only the first row in query order is
    // returned.
    return list.isEmpty() ? null : list.get(0);
  }
}
