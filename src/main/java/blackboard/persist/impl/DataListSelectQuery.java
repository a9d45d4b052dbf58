package blackboard.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.DataList;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Query that returns a DataList resulting from the execution of a select query.
 *
 * @param <X> The type of results to be returned.
 */
public abstract class DataListSelectQuery<X> extends Query
{
  /**
   * @return The raw result set.
   */
  public ResultSet getRst()
  {
    return _rst;
  }

  /**
   * Set the unmarshaller that will be used to convert the result set.
   *
   * @param unmarshaller The unmarshaller that will be used to convert the result set.
   * @throws IllegalArgumentException if a null unmarshaller is provided.
   */
  public void setUnmarshaller(DbObjectMapUnmarshaller unmarshaller)
  {
    if (unmarshaller == null)
    {
      throw new IllegalArgumentException("DbObjectMapUnmarshaller cannot be null");
    }

    _unmarshaller = unmarshaller;
  }

  /**
   * Return the unmarshaller used to convert the result set.
   *
   * @return The unmarshaller used to convert the result set.
   */
  public DbObjectMapUnmarshaller getUnmarshaller()
  {
    return _unmarshaller;
  }

  /**
   * Construct a query providing the unmarshaller.
   *
   * @param unmarshaller The unmarshaller to use to convert the result set.
   */
  public DataListSelectQuery(DbObjectMapUnmarshaller unmarshaller)
  {
    setUnmarshaller(unmarshaller);
  }

  /**
   * Constructor that takes a DbBbObjectMapUnmarshaller.
   * Provides a nested mapping to unmarshall.
   *
   * @param unmarshaller The unmarshaller to use to convert the result set.
   * @param strName      The name of the property to populate.
   * @param map          The object map to initialize mappings.
   * @param strTableAlias The table alias to append
   */
  public DataListSelectQuery(DbBbObjectMapUnmarshaller unmarshaller, String strName, DbObjectMap map, String strTableAlias)
  {
    // The nested mapping is registered before the unmarshaller is stored. A null unmarshaller
    // therefore fails here with a NullPointerException, not the IllegalArgumentException from
    // setUnmarshaller.
    unmarshaller.addNestedMapping(strName, map, strTableAlias);

    setUnmarshaller(unmarshaller);
  }

  /**
   * Return the results of the query execution.
   *
   * @return The results of the query execution.
   */
  public DataList<X> getResults()
  {
    return _datalist;
  }

  /**
   * Close up all resources used by this query.
   */
  @Override
  public void close()
  {
    // Once doExecute has built the data list, close leaves the result set and statement open,
    // presumably for the list to read lazily. Before that, or if execution failed first, it
    // releases them here.
    if (_datalist == null)
    {
      DbUtil.close(_rst);
      super.close();
    }
  }

  protected void doExecute(Connection con) throws SQLException 
  {
    PreparedStatement pstmt = (PreparedStatement) getStatementHandle();

    // A fetch size of 0 means the driver picks its own size. Only that case is replaced, so a size
    // the caller already set is kept.
    if (pstmt.getFetchSize() == 0)
    {
      pstmt.setFetchSize(DEFAULT_STATEMENT_FETCH_SIZE);
    }

    _rst = pstmt.executeQuery();

    // The list is handed this query rather than a copy of the rows, so the result set must stay
    // open while the list is read.
    _datalist = new ResultSetDataList<X>(this);
  }

  /** The results are filled into this data list. */
  protected DataList<X> _datalist = null;

  /** Unmarshalls the results into objects. */
  protected DbObjectMapUnmarshaller _unmarshaller;

  /** The raw result set from the query. */
  protected ResultSet _rst = null;

  // by default, we fetch 128 rows at a time
  public static final int DEFAULT_STATEMENT_FETCH_SIZE = 128;
}
