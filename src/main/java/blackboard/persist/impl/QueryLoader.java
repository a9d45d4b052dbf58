/*
 * Generic wrapper that hands list and single-object loads to a NewBaseDbLoader and runs select
 * queries, returning their results.
 */
package blackboard.persist.impl;

import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.sql.Connection;

public class QueryLoader<E> 
{
  public <T> BbList<T> loadList(NewBaseDbLoader loader, SelectQuery query, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    return loader.loadList(query, con);
  }

  public E loadObject(NewBaseDbLoader loader, SelectQuery query, Connection con)
    throws KeyNotFoundException, PersistenceException
  {

    // The cast is unchecked; an object of another type fails only where the caller uses it as E.
    return (E)loader.loadObject(query, con);
  }

  public BbList<E> getResults(SelectQuery query)
  {
    return query.getResults();
  }

  public BbList<E> executeListQuery(SelectQuery query)
  {
    try
    {
      // run must come before getResults; its checked PersistenceException is rethrown as
      // PersistenceRuntimeException.
      query.run();
      return getResults(query);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
}
