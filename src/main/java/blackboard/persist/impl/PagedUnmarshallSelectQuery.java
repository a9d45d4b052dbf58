package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Public pagination implementation of UnmarshallSelectQuery.
 *
 * This class uses COUNT and +subquery+ methods for paging.
 */
@SuppressFBWarnings(value = "AbstractNaming", justification = "Legacy class without interface")
public abstract class PagedUnmarshallSelectQuery extends UnmarshallSelectQuery
{
  // 1 based, not 0 based
  private static final Integer DEFAULT_PAGE = 1;
  private static final int DEFAULT_PAGE_SIZE = 25;
  private static final Integer DEFAULT_OFFSET = 0;
  /**
   * The page and the offset are mutually exclusive. Null means not set, and at most one of them is
   * ever non-null.
   */
  private Integer _currentPage = null;
  private int _pageSize = DEFAULT_PAGE_SIZE;
  private Integer _currentOffset = null;
  private boolean _usePaging = false;

  private String _sort;
  private boolean _ascending = true;
  protected List<Object> _bindList = new ArrayList<Object>();

  public PagedUnmarshallSelectQuery()
  {
    super();
  }

  public final void setSort(String sortCol)
  {
    _sort = sortCol;
  }

  public final String getSort()
  {
    return _sort;
  }

  public final void setAscending(boolean isAscending)
  {
    _ascending = isAscending;
  }

  public final boolean isAscending()
  {
    return _ascending;
  }
  /**
   * Get whether paging should be used
   * @return true if paging should be used
   */
  public final boolean isUsePaging()
  {
    return _usePaging;
  }
  /**
   * Set whether paging should be used
   * @param usePaging true to use paging
   */
  public final void setUsePaging(boolean usePaging)
  {
    _usePaging = usePaging;
  }
  /**
   * Sets the current page
   * @param currentPage 1 based.
   * @throws IllegalStateException if the current offset is already set
   */
  public final void setCurrentPage(int currentPage) throws IllegalStateException
  {
    // A page cannot be set once an offset has been set. Values below 1 fall back to page 1.
    if(_currentOffset != null)
    {
      throw new IllegalStateException("CurrentPage cannot be set if CurrentOffset is already set.");
    }
    else if (currentPage < 1)
    {
      _currentPage = DEFAULT_PAGE;
    }
    else
    {
      _currentPage = currentPage;
    }
  }

  /**
   * Sets the offset (for the case where you have an offset and page size but no page value)
   * param offset 0 based
   */
  public final void setCurrentOffset(int offset) throws IllegalStateException
  {
    if(_currentPage != null)
    {
      throw new IllegalStateException("CurrentOffset cannot be set if CurrentPage is already set.");
    }
    else if(offset <= 0)
    {
      // Zero and negative offsets become 0.
      _currentOffset = DEFAULT_OFFSET;
    }
    else
    {
      _currentOffset = offset;
    }
  }
  /**
   * Sets the page size to use when paging
   * @param pageSize
   * 0 or negative numbers will result in using paging with DEFAULT_PAGE_SIZE.
   */
  public final void setPageSize(int pageSize)
  {
    if (pageSize < 1)
    {
      _pageSize = DEFAULT_PAGE_SIZE;
    }
    else
    {
      _pageSize = pageSize;
    }
  }

  protected final void addParameter(Object object)
  {
    _bindList.add(object);
  }

  protected final void addAllParameters(List<Object> object)
  {
    _bindList.addAll(object);
  }

  protected abstract String generateOrderByClause();

  protected abstract String generateWhereClause();

  protected abstract String generateSelectColumns();

  protected abstract String generateFromClause();

  private String getCteClause()
  {
    // The cast is only reached when this instance is a PagedCTEUnmarshallSelectQuery. Otherwise no
    // prefix is added.
    return isCteQuery() ? ((PagedCTEUnmarshallSelectQuery)this).generateCteClause() : "";
  }

  private boolean isCteQuery()
  {
    return this instanceof PagedCTEUnmarshallSelectQuery;
  }


  /**
   * Returns the SQL String without limits
   * @param usePaging whether or not to generate paged query.
   * usePaging will be pushed down to get*Query.
   * @return non-null string.
   */
  private String getQuery(boolean usePaging)
  {
    String cte = getCteClause();
    String paging = (usePaging) ? getQueryWithPaging() : getQueryWithoutPaging();

    // The CTE prefix must come before the SELECT for the statement to parse.
    return new StringBuilder().append(cte).append(paging).toString();
  }


  /**
   * The data base doesn't support automatic paging, simulate it.
   * The sorted inner query is numbered with ROW_NUMBER() and filtered to the
   * requested row range in an outer query.
   */
  private String getQueryWithPaging()
  {
    // Other databases never reach this method; prepareStatement sends them through DbTypeLimit
    // instead.
    Preconditions.checkState(_bbDatabase.isSqlServer(), "This method of pagination should only be used for SQL Server");

    int minRow;
    int maxRow;

    if (_currentOffset != null)
    {
      // if we have an offset but don't have a page, then simulate the page. 
      minRow = _currentOffset + 1;
      // With offset 50 and page size 25, minRow is 51 and maxRow is 75, both 1-based and
      // inclusive.
      maxRow = minRow + _pageSize - 1;
    }
    else
    {
      validateCurrentPage();
      // With page 3 and page size 25, minRow is 51 and maxRow is 75.
      minRow = ((_currentPage - 1) * _pageSize) + 1;
      maxRow = (_currentPage * _pageSize);
    }

    // The inner query numbers rows as ROWNUM using the subclass ORDER BY. The middle query keeps
    // ROWNUM <= maxRow, and the outer query keeps rnum >= minRow. String.format runs the clause
    // generators before the two values below are added, so any parameters they add come first in
    // the bind list, matching the placeholder order.
    String query = String.format("SELECT * FROM(SELECT *, ROW_NUMBER() OVER(ORDER BY ROWNUM) AS rnum FROM( %s ) AS V WHERE v.ROWNUM <= ?) AS V1 WHERE V1.rnum >= ?", getQueryForMssqlWithoutPaging());

    // maxRow is bound before minRow because its placeholder appears earlier in the SQL text.
    _bindList.add(maxRow);
    _bindList.add(minRow);

    return query;
  }


  private void validateCurrentPage()
  {
    // if a page isn't passed in, calculate what page we might be interested in ( first page otherwise).
    if (_currentPage == null)
    {
      if (_currentOffset != null)
      {
        _currentPage = (_currentOffset / _pageSize) + DEFAULT_PAGE;
      }
      else
      {
        _currentPage = DEFAULT_PAGE;
      }
    }
  }

  private String getQueryWithoutPaging()
  {
    StringBuilder sql = new StringBuilder();

    sql.append(getQueryWithoutSorting()).append(generateOrderByClause());

    return sql.toString();
  }

  private String getQueryWithoutSorting()
  {
    StringBuilder sql = new StringBuilder();

    sql.append(generateSelectColumns())
        .append(generateFromClause())
        .append(generateWhereClause());

    return sql.toString();
  }

  private String getQueryForMssqlWithoutPaging()
  {
    StringBuilder sql = new StringBuilder();

    // The same ORDER BY text goes inside OVER(...) here and at the end of the unpaged query. So
    // generateOrderByClause must return a complete "ORDER BY ..." clause. The fragments are joined
    // with no separators, so each one must carry its own leading space or keyword.
    sql.append(generateSelectColumns()).append(",ROW_NUMBER() OVER(")
      .append(generateOrderByClause()).append(") AS ROWNUM").append(generateFromClause())
      .append(generateWhereClause());

    return sql.toString();
  }

  @Override
  protected final Statement prepareStatement(Connection con)
      throws SQLException, PersistenceException
  {
    Statement result = null;
    // The bind list is rebuilt on every prepare, because the clause generators add their
    // parameters again. Without this reset, a second run would bind stale, duplicated values.
    _bindList = new ArrayList<Object>();

    // SQL Server paging is done in SQL through getQuery(true). Other databases get the unpaged
    // query wrapped by their DbTypeLimit.
    if (!_bbDatabase.isSqlServer() && _usePaging)
    {
      // This call fills _bindList as a side effect, so the parameter list must be built after it.
      String query = getQuery(false);
      List<QueryParameter> params = Lists.newArrayList();

      for (Object obj : _bindList)
      {
        params.add(new QueryParameter(this, obj, Optional.absent()));
      }

      int startPosition = 0;
      if (_currentOffset != null)
      {
        startPosition = _currentOffset;
      }
      else
      {
        validateCurrentPage();
        // Page 3 with page size 25 gives a zero-based start of 50.
        startPosition = (_currentPage - 1) * _pageSize;
      }

      // DbTypeLimit takes a zero-based start position
      DbTypeLimit limit = _bbDatabase.getType().getLimit();
      result = limit.prepareLimitStatement(query, params, con, startPosition, _pageSize);
    }
    else
    {
      PreparedStatement stmt = con.prepareStatement(getQuery(_usePaging));
      bindParameters(stmt, _bindList, _bbDatabase);
      result = stmt;
    }

    return result;
  }

  public final SelectQuery getCountQuery()
  {
    // The bind list is reset and the FROM and WHERE clauses are regenerated, so the count gets
    // exactly their parameters, with no sort or row-range values. A later prepare replaces
    // _bindList with a new list, so this count query keeps its own.
    _bindList = new ArrayList<Object>();
    String cte = getCteClause();
    String query = new StringBuilder().append(cte).append(getCountClause()).toString();

    return new LoadCountQuery(query, _bindList);
  }

  private String getCountClause()
  {
    StringBuilder query = new StringBuilder();

    query.append("SELECT count(1) cnt").append(generateFromClause())
        .append(generateWhereClause());

    return query.toString();
  }

  protected static final class LoadCountQuery extends SelectQuery
  {
    private String _countQuery;

    private List<Object> _bindList;

    public LoadCountQuery(String countQuery, List<Object> bindList)
    {
      _countQuery = countQuery;
      _bindList = bindList;
    }

    @Override
    protected void processRow(ResultSet rst)
        throws SQLException
    {
      // The count query returns a single column.
      addResult(rst.getInt(1));
    }


    @Override
    protected Statement prepareStatement(Connection con)
        throws SQLException
    {
      PreparedStatement result = con.prepareStatement(_countQuery);
      bindParameters(result, _bindList, _bbDatabase);

      return result;
    }
  }

  private static void bindParameters(PreparedStatement stmt, List<Object> bindList, BbDatabase bbDatabase)
      throws SQLException
  {
    // JDBC parameter indices start at 1.
    int i = 1;

    for (Object o : bindList)
    {
      if (o instanceof String)
      {
        DbUtil.setNString(bbDatabase, stmt, i, (String)o);
      }
      else
      {
        bindParameter(stmt, o, i, bbDatabase);
      }

      ++i;
    }
  }

  private static void bindParameter(PreparedStatement stmt, Object o, int i, BbDatabase bbDatabase)
      throws SQLException
  {
    if (o instanceof Id)
    {
      Bb5Util.setId(stmt, i,(Id) o);
    }
    else if (o instanceof Date)
    {
      // Dates are bound as Timestamps so the time of day is kept.
      DbUtil.setTimestamp(stmt, i, new Timestamp(((Date) o).getTime()));
    }
    else if (o instanceof String)
    {
      DbUtil.setNString(bbDatabase, stmt, i, (String)o);
    }
    else
    {
      stmt.setObject(i, o);
    }
  }
}
