/*
 * Resolves a user column's display title through a new DAO on each call, falling back to the
 * column name when no row is found.
 */
package blackboard.data.usercolumnaccess.service.impl;

import blackboard.data.usercolumnaccess.UserColumnAccess;
import blackboard.data.usercolumnaccess.service.UserColumnAccessManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

public class UserColumnAccessManagerImpl implements UserColumnAccessManager
{
  @Override
  public String getDisplayText(String columnName)
  {
    try
    {
      UserColumnAccess access = new UserColumnAccessDAO().loadTitleByColumnName(columnName);
      return access == null ? columnName : access.getDisplayTitle();
    }
    catch (PersistenceException e)
    {
      // Rethrown unchecked because the interface method declares no checked exception.
      throw new PersistenceRuntimeException(e);
    }
  }
}
