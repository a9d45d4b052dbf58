/*
 * Looks up and saves theme types through the generic SimpleDAO base, built for the ThemeType
 * class. The lookup by id turns a missing row into null instead of an exception, and the lookup by
 * type string runs a select on the type column.
 */
package blackboard.platform.branding.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.common.ThemeTypeDef;
import blackboard.platform.branding.service.ThemeTypeManager;

import java.util.List;

/**
 * ThemeTypeManager over the theme_type table.
 */
public class ThemeTypeManagerImpl extends SimpleDAO<ThemeType> implements ThemeTypeManager
{
  public ThemeTypeManagerImpl()
  {
    super(ThemeType.class);
  }

  /**
   * The theme type with the given id, or null.
   */
  public ThemeType getThemeTypeById(Id id)
  {
    try
    {
      return loadById(id);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  public ThemeType getThemeTypeByType(String type)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere(ThemeTypeDef.TYPE, type);
    List<ThemeType> types = getDAOSupport().loadList(query);
    // If several rows share the type, the first one the query returns is used; no rows gives null.
    return types.isEmpty() ? null : types.get(0);
  }

  public void saveThemeType(ThemeType themeType)
  {
    persist(themeType);
  }
}
