/*
 * Resolves each attribute to exactly one column, prefixed by the alias when there is one, and
 * hands out a fresh SimpleBinder for any attribute. It also stores the database type given at
 * construction.
 */
package blackboard.platform.query.impl;

import blackboard.db.DbType;
import blackboard.platform.query.Binder;

public class SimpleQueryContext extends AbstractQueryContext
{
  private final DbType _dbType;

  public SimpleQueryContext(DbType dbType)
  {
    _dbType = dbType;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.QueryContext#getBinder(java.lang.String, java.lang.String)
   */
  public Binder getBinder(String alias, String name)
  {
    // The alias and name are ignored, so every attribute is bound the same way.
    return new SimpleBinder();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.QueryContext#getColumns(java.lang.String, java.lang.String)
   */
  public String[] getColumns(String alias, String name)
  {
    // Alias "u" and name "id" give "u.id", and a null alias gives "id".
    String aliased = ((alias == null) ? name : (alias + '.' + name));
    return new String[]{aliased};
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.QueryContext#getDbType()
   */
  public DbType getDbType()
  {
    return _dbType;
  }
}
