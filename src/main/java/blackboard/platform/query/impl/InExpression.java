/*
 * Criterion that tests one field against a list of values or against a single subquery,
 * lower-casing both sides when the database is case-sensitive. Values can be added after
 * construction through addValue, and generateSql and bind branch on the same check, so the
 * placeholders written and the values bound stay in step.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.ListCriterion;
import blackboard.platform.query.Subquery;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Implementation for IN matching.
 */
public class InExpression extends AliasedCriterion implements ListCriterion {

  private final String _name;
  private final List<Object> _list;

  public InExpression(String alias, String name, Object... values) {
    this(alias, name, false, values);
  }

  public InExpression(String alias, String name, boolean caseInsensitive, Object... values) {
    super(alias, caseInsensitive);
    _name = name;
    // A LinkedList copy is kept so addValue can grow it; the list from Arrays.asList alone has a
    // fixed size.
    _list = new LinkedList<>();
    _list.addAll(Arrays.asList(values));
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof InExpression) {
      InExpression expression = (InExpression) obj;

      return super.equals(obj) && Objects.equals(_name, expression._name) &&
          Objects.equals(_list, expression._list);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), _name, _list);
  }

  private void toCase(String column, StringBuilder buf, boolean convertToLowerCase) {
    if (convertToLowerCase) {
      buf.append("LOWER(").append(column).append(')');
    } else {
      buf.append(column);
    }
  }

  @Override
  public String generateSql(Criteria criteria) {
    String[] columns = criteria.getQueryContext().getColumns(getAlias(), _name);
    if (columns.length != 1) {
      throw new IllegalArgumentException("In criterion can only apply to one column.");
    }

    boolean convertToLowerCase = needsConversionToLowerCase(criteria);

    StringBuilder buf = new StringBuilder();
    toCase(columns[0], buf, convertToLowerCase);
    buf.append(" IN (");

    // Exactly one element that is a Subquery is embedded as SQL; otherwise each element gets one
    // placeholder, e.g. three values with lower-casing give "LOWER(col) IN (LOWER(?), LOWER(?),
    // LOWER(?))".
    if (_list.size() == 1 && _list.get(0) instanceof Subquery) {
      Subquery sq = (Subquery) _list.get(0);
      buf.append(sq.generateSql(criteria));
    } else {
      boolean firstValue = true;

      for (int i = 0; i < _list.size(); i++) {
        if (!firstValue) {
          buf.append(", ");
        }
        toCase("?", buf, convertToLowerCase);
        firstValue = false;
      }
    }
    buf.append(')');

    return buf.toString();
  }

  @Override
  public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria)
      throws SQLException {
    // A subquery binds its own parameters at the current index; plain values each go through the
    // field's binder in list order.
    Binder b = criteria.getQueryContext().getBinder(getAlias(), _name);
    if (_list.size() == 1 && _list.get(0) instanceof Subquery) {
      Subquery sq = (Subquery) _list.get(0);
      sq.bind(stmt, index, criteria);
    } else {
      for (Object searchTerm : _list) {
        b.bind(stmt, index, searchTerm);
      }
    }
  }

  /**
   * Returns this so calls can be chained; a value added after SQL was generated changes the
   * placeholder count, so generate and bind from the same state.
   */
  @Override
  public ListCriterion addValue(Object value) {
    _list.add(value);
    return this;
  }
}
