/*
 * Builds a non-paged SQL search over the data_source table, filtered by parameters the caller adds
 * before the query runs. The inner query selects four mapped columns under the alias ds and orders
 * by ds.pk1. It turns each stored SearchParameter into a LIKE condition, joining them with "and".
 * Each value is escaped, shaped by its operator and bound through addParameter in the same order
 * as its condition. Rows are unmarshalled through the same filtered map and alias.
 */
package blackboard.persist.datasource;

import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeProperties;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.integration.service.impl.DataSourceDbMap;

import java.util.ArrayList;
import java.util.List;

public class DataSourceSearch extends BaseSearch
{  
  /**
   * Read by the inner query when it generates its where clause, so parameters must be added before
   * the SQL is generated.
   */
  protected List<SearchParameter> _params = new ArrayList<>();

  public PagedUnmarshallSelectQuery getQuery()
  {
    return _query;
  }

  public DataSourceSearch() {
    _query = new DataSourceSearchQuery();
    // With paging off, every matching row is returned in one result.
    _query.setUsePaging(false);
  }

  public enum SearchKey {
    BatchUid
  }

  public void addParameter(SearchParameter param)
  {
    _params.add(param);
  }

  public class DataSourceSearchQuery extends AbstractSearchQuery
  {
    /**
     * These are entries looked up in DataSourceDbMap.MAP by the filtered map; only they are
     * selected and unmarshalled.
     */
    private final String[] _columns = { 
      "BatchUid", 
      "Description", 
      "id", 
      "modifiedDate" };

    private FilteredDbObjectMap _map = new FilteredDbObjectMap(DataSourceDbMap.MAP, _columns);

    public String generateSelectColumns()
    {
      StringBuilder sql = new StringBuilder();

      sql.append("select ").append(this._map.getSelectColumnListSql("ds"));

      return sql.toString();
    }

    protected String generateFromClause()
    {
      StringBuilder sql = new StringBuilder();

      sql.append(" from data_source ds ");
      return sql.toString();
    }

    protected String generateOrderByClause()
    {
      return " order by ds.pk1";
    }

    public String generateWhereClause()
    {
      StringBuilder sql = new StringBuilder();

      // With no parameters the clause stays empty and every row matches.
      if (DataSourceSearch.this._params.size() > 0)
        sql.append(" where ");
      int count = 0;
      for (DataSourceSearch.SearchParameter param : DataSourceSearch.this._params) {
        // count is post-incremented, so "and" goes before every condition but the first; two
        // parameters give " where A and B".
        if (count++ > 0)
          sql.append(" and ");
        switch (param.getKey()) {
        case BatchUid:
          buildWhereLikeClause(sql, "batch_uid", param);
        }
      }

      return sql.toString();
    }
    private void buildWhereLikeClause(StringBuilder sql, String field, DataSourceSearch.SearchParameter param) {
      // The value is cast to String, so a BatchUid parameter holding any other type throws
      // ClassCastException here.
      String paramVal = (String)param.getValue();
      DbType dbType = DataSourceSearch.this._query.getBbDatabase().getType();
      DbTypeProperties dbTypeProperties = dbType.getProperties();
      DbTypeDML dml = dbType.getDML();

      // BatchUid always passes false as the second like() argument, whatever the database's case
      // setting. The operator's own wildcards are added by formatValue below.
      if (param.getKey() == DataSourceSearch.SearchKey.BatchUid)
        sql.append(dml.like(field, false, true, true));
      else sql.append(dml.like(field, dbTypeProperties.isCaseSensitive(), true, true));
      if (dbTypeProperties.isCaseSensitive())
        paramVal = paramVal.toLowerCase();
      // Escaping runs before formatValue, so a literal % or _ in the value is escaped while the
      // wildcards the operator adds stay active.
      paramVal = dml.escapeLikeWildcards(paramVal);
      paramVal = param.getOperator().formatValue(paramVal);
      // Binds the value as the next positional parameter, which keeps bound values in step with
      // the conditions appended above.
      addParameter(paramVal);
    }

    protected DbUnmarshaller createUnmarshaller() {
      return new DbBbObjectMapUnmarshaller(this._map, "ds");
    }
  }

  /**
   * Holds a key, a value and an operator in final fields.
   */
  public static class SearchParameter
  {
    private final DataSourceSearch.SearchKey _key;
    private final Object _value;
    private final SearchOperator _op;

    public SearchParameter(DataSourceSearch.SearchKey key, Object value, SearchOperator op)
    {
      this._key = key;
      this._value = value;
      this._op = op;
    }

    public DataSourceSearch.SearchKey getKey() {
      return this._key;
    }

    public Object getValue() {
      return this._value;
    }

    public SearchOperator getOperator() {
      return this._op;
    }
  }
}
