/*
 * Criterion that checks one field against a low and a high bound, written as BETWEEN with two
 * placeholders; SQL BETWEEN includes both ends. It is never case-insensitive.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Implementation for between match.
 */
public class BetweenExpression extends AliasedCriterion {
  private final String _name;
  private final Object _low;
  private final Object _high;

  public BetweenExpression(String alias, String name, Object low, Object high) {
    super(alias, false);
    _name = name;
    _low = low;
    _high = high;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof BetweenExpression) {
      BetweenExpression expression = (BetweenExpression) obj;

      return Objects.equals(_name, expression._name) && Objects.equals(_low, expression._low)
          && Objects.equals(_high, expression._high);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(_name, _low, _high);
  }

  @Override
  public String generateSql(Criteria criteria) {
    String[] columns = criteria.getQueryContext().getColumns(getAlias(), _name);
    // A field mapped to several columns, or to none, is rejected because BETWEEN compares a single
    // expression.
    if (columns.length != 1) {
      throw new IllegalArgumentException("Between criterion can only apply to one column.");
    }
    return columns[0] + " BETWEEN ? AND ?";
  }

  @Override
  public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria)
      throws SQLException {
    // Low is bound before high to match the order of the two placeholders in the generated text.
    Binder b = criteria.getQueryContext().getBinder(getAlias(), _name);
    b.bind(stmt, index, _low);
    b.bind(stmt, index, _high);
  }
}
