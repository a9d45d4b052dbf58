/*
 * Criterion that treats a large-text field as present when the database's CLOB length function
 * returns more than zero for it, instead of using IS NOT NULL. The function name comes from the
 * database type in the query context.
 */
package blackboard.platform.query.impl;

import blackboard.db.DbType;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Implementation for IS NOT NULL matching of Clobs.
 */
public class ClobIsNotNullExpression extends AliasedCriterion {
  private final String _name;

  public ClobIsNotNullExpression(String alias, String name) {
    super(alias, false);

    _name = name;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ClobIsNotNullExpression) {
      ClobIsNotNullExpression expression = (ClobIsNotNullExpression) obj;

      return super.equals(obj) && Objects.equals(_name, expression._name);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), _name);
  }

  @Override
  public String generateSql(Criteria criteria) {
    StringBuilder buf = new StringBuilder();

    DbType dbType = criteria.getQueryContext().getDbType();
    String lengthFunction = dbType.getFunctions().getClobDataLengthFunction();

    String[] columns = criteria.getQueryContext().getColumns(getAlias(), _name);

    // A field mapped to several columns gives one test per column joined by AND, e.g. columns a
    // and b with function F give "F(a) > 0 AND F(b) > 0"; with no columns the result is empty.
    for (String column : columns) {
      if (buf.length() > 0) {
        buf.append(" AND ");
      }

      buf.append(lengthFunction);
      buf.append("(").append(column).append(") > 0");
    }

    return buf.toString();
  }

  /**
   * Nothing is bound because the generated condition has no placeholders.
   */
  @Override
  public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria)
      throws SQLException {

  }
}
