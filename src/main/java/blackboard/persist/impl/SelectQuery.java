package blackboard.persist.impl;

import blackboard.base.BbList;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.query.DbMappingQuerySupport;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.OrderBy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * A query that reads rows: each row goes to the {@link RowHandler} if one is set, else to {@link #processRow(ResultSet)};
 * a {@link ResultHandler} takes the whole result set instead. The results are collected in order.
 */
public abstract class SelectQuery extends Query
{
  /**
   * Replaced by a new list at each run, so a list taken from getResults holds the rows of one run
   * only.
   */
  private BbList<Object> _results = new BbList<Object>();
  private RowHandler _rowHandler;
  private ResultHandler _resultHandler;
  /** The result set being read, while the query runs. */
  protected ResultSet _rst;
  private boolean _cacheable;
  private DbMappingQuerySupport _querySupport;

  /**
   * The form of a parameter value that decides whether two queries are the same: ids by their external string, other
   * values as they are.
   */
  public static Object valueOfForIdentity( Object value )
  {
    // Ids are reduced to their external string, so two Id objects for the same key compare equal
    // here.
    return value instanceof Id ? ( (Id) value ).toExternalString() : value;
  }

  /** The criteria, order and grouping over this query's registered maps. */
  protected DbMappingQuerySupport getQuerySupport()
  {
    // Created on first use and kept for the life of the query.
    if ( _querySupport == null )
    {
      _querySupport = new DbMappingQuerySupport( this );
    }
    return _querySupport;
  }

  public Criteria getCriteria()
  {
    return getQuerySupport().getCriteria();
  }

  public OrderBy getOrderBy()
  {
    return getQuerySupport().getOrderBy();
  }

  /**
   * Whether equal queries (by equals/hashCode) select the same rows, so their results may be shared through the
   * query cache.
   */
  public boolean hasUniqueIdentity()
  {
    // Without an override, results are never shared by identity.
    return false;
  }

  /**
   * Selects the columns of the given map for an alias instead of all columns of its map; only queries over maps
   * support it.
   */
  public void addSelectMap( String alias, DbObjectMap map )
  {
    // Throws by default. Only queries that select maps override this.
    throw new UnsupportedOperationException( getClass().getName() + " selects no maps" );
  }

  /** Whether the results of this query may be kept in the loader's query cache. */
  public boolean isCacheable()
  {
    return _cacheable;
  }

  public void setCacheable( boolean cacheable )
  {
    _cacheable = cacheable;
  }

  public void setRowHandler( RowHandler rowHandler )
  {
    _rowHandler = rowHandler;
  }

  public void setResultHandler( ResultHandler resultHandler )
  {
    _resultHandler = resultHandler;
  }

  /** Handles the current row; subclasses that set no handler override this. */
  protected void processRow( ResultSet rst ) throws SQLException, PersistenceException
  {
  }

  protected void addResult( Object result )
  {
    _results.add( result );
  }

  /** The results of the last run, in order. */
  @SuppressWarnings( "rawtypes" )
  public BbList getResults()
  {
    return _results;
  }

  /** The first result, or null when there is none. */
  @SuppressWarnings( "unchecked" )
  public <T> T getResult()
  {
    // Also null when a subclass added null as the first result through addResult.
    return _results.isEmpty() ? null : (T) _results.get( 0 );
  }

  @Override
  protected void doExecute( Connection con ) throws SQLException, PersistenceException
  {
    // A fresh list for each run, so results of an earlier run are not carried over.
    _results = new BbList<Object>();
    Statement stmt = getStatementHandle();
    // A plain Statement must already have been executed, so only its result set is fetched here; a
    // PreparedStatement is run here.
    _rst = stmt instanceof PreparedStatement ? ( (PreparedStatement) stmt ).executeQuery() : stmt.getResultSet();
    try
    {
      processResults();
    }
    finally
    {
      // Closed even when processing fails. _rst is null outside a run, so getResultSet works only
      // while results are being processed.
      _rst.close();
      _rst = null;
    }
  }

  /** The result set being read, while the query runs. */
  protected ResultSet getResultSet()
  {
    return _rst;
  }

  /** Reads the whole result set into the results. */
  protected void processResults() throws SQLException, PersistenceException
  {
    // A result handler takes precedence, so the row handler and processRow are not used.
    if ( _resultHandler != null )
    {
      List<Object> results = _resultHandler.processResults( this, _rst );
      if ( results != null )
      {
        _results.addAll( results );
      }
      return;
    }
    while ( _rst.next() )
    {
      if ( _rowHandler != null )
      {
        Object result = _rowHandler.processRow( this, _rst );
        // Null results are dropped, so there can be fewer results than rows.
        if ( result != null )
        {
          addResult( result );
        }
      }
      else
      {
        // processRow must call addResult itself. The base method does nothing, so with no handler
        // and no override the results stay empty.
        processRow( _rst );
      }
    }
  }
}
