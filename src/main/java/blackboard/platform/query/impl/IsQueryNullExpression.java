/*
 * Criterion that wraps a subquery in parentheses and tests its result with IS NULL. It has no
 * alias and is never case-insensitive; the subquery both supplies the SQL text and binds its own
 * parameters.
 */
package blackboard.platform.query.impl;

import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Implementation for IS NULL matching test on DbObjectMapSubquery.
 */
public class IsQueryNullExpression extends AliasedCriterion {
  private DbObjectMapSubquery _query;

  public IsQueryNullExpression(DbObjectMapSubquery query) {
    super(null, false);
    _query = query;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof IsQueryNullExpression) {
      IsQueryNullExpression expression = (IsQueryNullExpression) obj;

      return super.equals(obj) && Objects.equals(_query, expression._query);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), _query);
  }

  @Override
  public String generateSql(Criteria criteria) {
    // The subquery generates its SQL without the enclosing criteria, while bind passes that
    // criteria through.
    return "(" + _query.generateSql(null) + ") IS NULL";
  }

  @Override
  public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria)
      throws SQLException {
    _query.bind(stmt, index, criteria);
  }
}
