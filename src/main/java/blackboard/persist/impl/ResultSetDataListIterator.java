/*
 * Iterates a ResultSetDataList by moving its shared result set one row ahead and unmarshalling a
 * row only when next is called. _hasNext caches whether the cursor stands on an unread row, so
 * repeated hasNext calls do not advance it.
 */
package blackboard.persist.impl;

import blackboard.persist.DataListIterator;
import blackboard.persist.PersistenceException;

import java.sql.SQLException;
import java.util.NoSuchElementException;

/**
 * Walks the rows of a {@link ResultSetDataList} forward, unmarshalling each row as it is reached.
 */
public class ResultSetDataListIterator<E> implements DataListIterator<E>
{
  private final ResultSetDataList<E> _list;
  private Boolean _hasNext;

  public ResultSetDataListIterator( ResultSetDataList<E> list )
  {
    _list = list;
  }

  public boolean hasNext()
  {
    if ( _hasNext == null )
    {
      try
      {
        _hasNext = _list._rst.next();
      }
      catch ( SQLException e )
      {
        throw new NoSuchElementException( "Unable to read the next row: " + e.getMessage() );
      }
    }
    return _hasNext;
  }

  @SuppressWarnings( "unchecked" )
  public E next()
  {
    if ( !hasNext() )
    {
      throw new NoSuchElementException();
    }
    // Clearing the cache makes the following hasNext move the cursor again, while the unmarshaller
    // below still reads the row the cursor is on now.
    _hasNext = null;
    try
    {
      return (E) _list._unmarshaller.unmarshall();
    }
    catch ( SQLException | PersistenceException e )
    {
      throw new NoSuchElementException( "Unable to unmarshall the row: " + e.getMessage() );
    }
  }

  public void close()
  {
    _list.close();
  }
}
