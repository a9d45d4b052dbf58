package blackboard.platform.user.mapping.service.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.user.mapping.service.UserMap;

/**
 * Data access for user maps (table user_map).
 */
public class UserMapDAO extends SimpleDAO<UserMap>
{
  public UserMapDAO()
  {
    super(UserMap.class, "UserMap");
  }

  /**
   * @return the map with the name, or null if there is none
   */
  public UserMap loadByName(String name)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // Filters on the name column with the value as given.
    query.addWhere("name", name);
    try
    {
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }
}
