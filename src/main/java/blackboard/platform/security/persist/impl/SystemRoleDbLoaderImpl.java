/*
 * Loads system roles by building a SimpleSelectQuery on SystemRoleDbMap with one where-condition
 * on a mapped property name. The base loader then returns a single object or a list. Each lookup
 * passes a null connection to the base loader.
 */
package blackboard.platform.security.persist.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbLoader;

import java.util.List;

public class SystemRoleDbLoaderImpl extends NewBaseDbLoader<SystemRole> implements SystemRoleDbLoader
{
  @Override
  public SystemRole loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRoleDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, null);
  }

  @Override
  public SystemRole loadByIdentifier(String identifier) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRoleDbMap.MAP);
    // "Identifier" is the mapping's property name, stored in the system_role column.
    query.addWhere("Identifier", identifier);
    return super.loadObject(query, null);
  }

  @Override
  public SystemRole loadBySystemRole(User.SystemRole role) throws KeyNotFoundException, PersistenceException
  {
    // Looks the role up by its identifier string; a null role throws NullPointerException at this
    // call.
    return loadByIdentifier(role.getIdentifier());
  }

  @Override
  public List<SystemRole> loadRemovable() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRoleDbMap.MAP);
    // Filters on the removable_ind column through the IsRemovable mapping.
    query.addWhere("IsRemovable", true);
    return super.loadList(query, null);
  }
}
