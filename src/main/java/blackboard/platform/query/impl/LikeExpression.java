/*
 * Criterion that matches a field with LIKE, with the exact SQL taken from the database type's DML
 * helper, optional lower-casing, a separate form for CLOB columns and a Unicode option. On CLOB
 * fields a term that is blank once percent signs are removed becomes an always-true condition with
 * nothing bound. bind escapes the value before binding it.
 */
package blackboard.platform.query.impl;

import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Implementation for like matching.
 */
public class LikeExpression extends AliasedCriterion {
  private final String _name;
  private final String _value;
  private boolean _onlob = false;
  /**
   * True unless the six-argument constructor passes false.
   */
  private boolean _useUnicodeLike = true;

  public LikeExpression(String alias, String name, String value, boolean caseInsensitive) {
    super(alias, caseInsensitive);
    _name = name;
    _value = value;
  }

  public LikeExpression(String alias, String name, String value, boolean caseInsensitive, boolean onlob) {
    this(alias, name, value, caseInsensitive);
    _onlob = onlob;
  }
  
  public LikeExpression(String alias, String name, String value, boolean caseInsensitive, boolean onlob,
      boolean useUnicodeLike) {
    this(alias, name, value, caseInsensitive);
    _onlob = onlob;
    _useUnicodeLike = useUnicodeLike;
  }  

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof LikeExpression) {
      LikeExpression expression = (LikeExpression) obj;

      return super.equals(obj) && Objects.equals(_name, expression._name) &&
          Objects.equals(_value, expression._value) && Objects.equals(_onlob, expression._onlob);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), _name, _value, _onlob);
  }

  @Override
  public String generateSql(Criteria criteria) {
    StringBuilder sb = new StringBuilder();

    if (!isSupportedCriteria()) {
      return " 1 = 1"; // empty search term on a lob column: replaced with an always-true criteria
    }

    String[] columns = criteria.getQueryContext().getColumns(getAlias(), _name);
    for (String column : columns) {
      if (sb.length() > 0) {
        sb.append(" AND ");
      }

      DbTypeDML dml = getDbType(criteria).getDML();
      // Only for a CLOB field on a database that needs it does the helper's LOB-specific form
      // receive the raw value; every other case uses the general like form with the Unicode flag.
      if (_onlob && dml.requiresNonStandardLikeForLobColumns()) {
        String likeStatement = dml.getLikeStatementForLobColumn(_value, column, needsConversionToLowerCase(criteria));
        sb.append(likeStatement);
      } else {
        sb.append(dml.like(column, needsConversionToLowerCase(criteria), _useUnicodeLike, true));
      }
    }

    return sb.toString();
  }

  @Override
  public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria)
      throws SQLException {
    if (!isSupportedCriteria()) {
      return;
    }

    DbTypeDML dml = getDbType(criteria).getDML();
    // Escaping is followed by turning any "!%" back into "%", so a percent sign in the value is
    // passed on unescaped.
    String escapedValue = dml.escapeLikeWildcards(_value).replace("!%", "%");

    // The value is lower-cased only when the SQL also lower-cases, so both sides are compared in
    // the same case.
    if (needsConversionToLowerCase(criteria)) {
      escapedValue = escapedValue.toLowerCase();
    }

    Binder b = criteria.getQueryContext().getBinder(getAlias(), _name);
    b.bind(stmt, index, escapedValue);
  }

  /**
   * Return true if the Like Expression is a valid criteria.
   *
   * @return true if the Like Expression is a valid criteria.
   */
  private boolean isSupportedCriteria() {
    // For example, on a CLOB "%%" and " % " turn blank and are unsupported while "%a%" is kept; on
    // other columns every value is supported.
    return !_onlob || (_value.replace('%', ' ').trim().length() > 0);
  }

  private DbType getDbType(Criteria criteria) {
    return criteria.getQueryContext().getDbType();
  }
}
