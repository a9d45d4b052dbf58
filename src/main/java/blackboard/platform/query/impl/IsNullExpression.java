/*
 * Criterion that writes IS NULL, or IS NOT NULL when the not flag is set, for a field. A field
 * mapped to several columns gives one test per column joined by AND, e.g. columns a and b with not
 * set give "a IS NOT NULL AND b IS NOT NULL".
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;
import java.util.Objects;

/**
 * Implementation for IS NULL matching.
 */
public class IsNullExpression extends AliasedCriterion {
  private final String _name;
  /**
   * False unless the three-argument constructor sets it.
   */
  private boolean _not = false;

  public IsNullExpression(String alias, String name) {
    this(alias, name, false);
  }

  public IsNullExpression(String alias, String name, boolean not) {
    super(alias, false);
    _name = name;
    _not = not;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof IsNullExpression) {
      IsNullExpression expression = (IsNullExpression) obj;

      return super.equals(obj) && Objects.equals(_name, expression._name) &&
          Objects.equals(_not, expression._not);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), _name, _not);
  }

  @Override
  public String generateSql(Criteria criteria) {
    StringBuilder buf = new StringBuilder();

    String[] columns = criteria.getQueryContext().getColumns(getAlias(), _name);
    for (String column : columns) {
      if (buf.length() > 0) {
        buf.append(" AND ");
      }
      buf.append(column).append(" IS");
      if (_not) {
        buf.append(" NOT");
      }
      buf.append(" NULL");
    }

    return buf.toString();
  }

  /**
   * No placeholders are generated, so nothing is bound.
   */
  @Override
  public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria) {

  }
}
