/*
 * Wraps another criterion in NOT with parentheses, e.g. "a IS NULL" becomes "NOT (a IS NULL)", so
 * the negation covers the whole inner expression. Binding is handed straight to the inner
 * criterion, since the wrapper adds no placeholders of its own.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Decorates an expression to provide NOT().
 */
public class NotExpression implements Criterion {

  private final Criterion _criterion;

  public NotExpression(Criterion criterion) {
    _criterion = criterion;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof NotExpression) {
      NotExpression expression = (NotExpression) obj;

      return Objects.equals(_criterion, expression._criterion);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(_criterion);
  }

  @Override
  public String generateSql(Criteria criteria) {
    return "NOT (" + _criterion.generateSql(criteria) + ")";
  }

  @Override
  public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria)
      throws SQLException {
    _criterion.bind(stmt, index, criteria);
  }

}
