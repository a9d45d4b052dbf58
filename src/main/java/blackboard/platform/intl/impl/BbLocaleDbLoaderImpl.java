/*
 * Reads every row of the locale table as BbLocale objects through the base loader's list query
 * over BbLocaleDbMap. The no-argument form borrows the administration connection, runs the
 * connection form with it, and releases it in finally, so the connection is returned even when
 * loading fails.
 */
package blackboard.platform.intl.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads locales with the administration connection.
 */
public class BbLocaleDbLoaderImpl extends NewBaseDbLoader<BbLocale> implements BbLocaleDbLoader
{
  @Override
  public List<BbLocale> loadAll( Connection con ) throws PersistenceException
  {
    return loadList( new SimpleSelectQuery( BbLocaleDbMap.MAP ), con );
  }

  @Override
  public List<BbLocale> loadAll() throws PersistenceException
  {
    Connection con = null;
    try
    {
      con = ConnectionManager.getAdministrationConnection();
      return loadAll( con );
    }
    catch ( ConnectionNotAvailableException cna )
    {
      // A missing connection is raised as the persistence failure that callers already handle.
      throw new PersistenceException( cna );
    }
    finally
    {
      ConnectionManager.releaseAdministrationConnection( con );
    }
  }
}
