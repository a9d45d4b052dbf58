/*
 * Gives access to module categories through SimpleDAO, including a list ordered for display.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.portal.data.ModuleCategory;
import blackboard.portal.data.ModuleCategoryDef;

import java.util.List;

/**
 * DAO for module categories.
 */
public class ModuleCategoryDAO extends SimpleDAO<ModuleCategory>
{
  /**
   * Builds a new DAO on every call; because the constructor is private, this is the only way to
   * obtain one.
   */
  public static ModuleCategoryDAO get()
  {
    return new ModuleCategoryDAO();
  }

  private ModuleCategoryDAO()
  {
    super(ModuleCategory.class);
  }

  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  public List<ModuleCategory> loadAllCategoriesInDisplayOrder()
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // Sorting by DISPLAY_ORDER returns the categories in display order rather than table order.
    query.addOrderBy(ModuleCategoryDef.DISPLAY_ORDER);
    return getDAOSupport().loadList(query);
  }
}
