/*
 * Builds a SQL statement from a select clause supplied by the caller, adding optional WHERE, GROUP
 * BY and ORDER BY parts, and binds the WHERE parameters to a prepared statement. The criteria,
 * order-by and group-by objects are created from the shared query context the first time their
 * getters are called, so callers fill them in through the getters before generating SQL.
 * prepareStatement generates the text first and then binds, starting from a fresh BindIndex.
 */
package blackboard.platform.query;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Provides basic support for query execution, including sql generation with optional order, group by and filter
 * expressions.
 */
public class QuerySupport implements CriteriaSource, Bindable {

  protected final QueryContext _queryContext;
  private Criteria _criteria;
  private OrderBy _orderBy;
  private GroupBy _groupBy;

  public QuerySupport(QueryContext queryContext) {
    _queryContext = queryContext;
  }

  public QueryContext getQueryContext() {
    return _queryContext;
  }

  /**
   * Reads the field instead of calling getCriteria, so checking does not create an empty criteria;
   * a criteria that exists but is empty also counts as none.
   */
  public boolean containsCriteria() {
    return _criteria != null && !_criteria.isEmpty();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof QuerySupport) {
      QuerySupport querySupport = (QuerySupport) obj;

      // Equality ignores the query context and compares only the three clause objects, any of
      // which may still be null.
      return Objects.equals(_criteria, querySupport._criteria) && Objects.equals(_orderBy, querySupport._orderBy)
          && Objects.equals(_groupBy, querySupport._groupBy);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(_criteria, _orderBy, _groupBy);
  }

  @Override
  @SuppressFBWarnings(
      value = "IS2_INCONSISTENT_SYNC",
      justification = "Sync only needed during lazy initialization; query execution is single threaded")
  public Criteria getCriteria() {
    if (_criteria == null) {
      _criteria = _queryContext.createCriteria();
    }
    return _criteria;
  }

  public boolean containsOrderBy() {
    return _orderBy != null && !_orderBy.isEmpty();
  }

  @SuppressFBWarnings(
      value = "IS2_INCONSISTENT_SYNC",
      justification = "Sync only needed during lazy initialization; query execution is single threaded")
  public OrderBy getOrderBy() {
    if (_orderBy == null) {
      _orderBy = _queryContext.createOrderBy();
    }
    return _orderBy;
  }

  public boolean containsGroupBy() {
    return _groupBy != null && !_groupBy.isEmpty();
  }

  @SuppressFBWarnings(
      value = "IS2_INCONSISTENT_SYNC",
      justification = "Sync only needed during lazy initialization; query execution is single threaded")
  public GroupBy getGroupBy() {
    if (_groupBy == null) {
      _groupBy = _queryContext.createGroupBy();
    }
    return _groupBy;
  }

  public PreparedStatement prepareStatement(String selectClause, Connection conn) throws SQLException {
    PreparedStatement stmt = conn.prepareStatement(generateSql(selectClause));

    bind(stmt);

    return stmt;
  }

  public String generateSql(String selectClause) {
    StringBuilder sb = new StringBuilder(selectClause);

    generateSql(sb);

    return sb.toString();
  }

  /**
   * Each clause is appended only when it is present and non-empty, so with nothing set "SELECT *
   * FROM t" stays unchanged.
   */
  public void generateSql(StringBuilder sb) {
    if (containsCriteria()) {
      sb.append(" WHERE ").append(_criteria.generateSql());
    }
    // GROUP BY must precede ORDER BY in SQL
    if (containsGroupBy()) {
      sb.append(" GROUP BY ").append(_groupBy.generateSql());
    }
    if (containsOrderBy()) {
      sb.append(" ORDER BY ").append(_orderBy.generateSql());
    }
  }

  /**
   * Starts at a new BindIndex; the overload below lets an enclosing query continue from its own
   * index.
   */
  public void bind(PreparedStatement stmt) throws SQLException {
    bind(stmt, new BindIndex());
  }

  @Override
  public void bind(PreparedStatement stmt, BindIndex index) throws SQLException {
    // Only criteria parameters are bound; GROUP BY and ORDER BY are not bound here.
    if (containsCriteria()) {
      _criteria.bind(stmt, index);
    }
  }

  /**
   * Builds a new array with the alias and a dot before each column, e.g. alias "u" with
   * {"id","name"} gives {"u.id","u.name"}; a null alias returns the input array itself.
   */
  public static String[] aliasColumns(String[] columns, String alias) {
    if (alias != null) {
      String[] tmp = new String[columns.length];
      for (int i = 0; i < columns.length; i++) {
        tmp[i] = alias + '.' + columns[i];
      }
      columns = tmp;
    }
    return columns;
  }
}
