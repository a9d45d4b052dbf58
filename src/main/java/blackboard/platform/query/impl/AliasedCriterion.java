package blackboard.platform.query.impl;

import blackboard.db.DbType;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.util.Objects;

/**
 * Implementation for criterion on aliased columns.
 */
public abstract class AliasedCriterion implements Criterion {
  private final String _alias;
  private final boolean _caseInsensitive;

  public AliasedCriterion(String alias, boolean caseInsensitive) {
    _alias = alias;
    _caseInsensitive = caseInsensitive;
  }

  /**
   * Equality covers only the alias and the case flag. Subclasses combine this with their own
   * fields.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof AliasedCriterion) {
      AliasedCriterion criterion = (AliasedCriterion) obj;

      return Objects.equals(_alias, criterion._alias)
          && Objects.equals(_caseInsensitive, criterion._caseInsensitive);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(_alias, _caseInsensitive);
  }

  public String getAlias() {
    return _alias;
  }

  /**
   * Common method to handle possible case-insensitive expressions.
   *
   * <p>
   * If this criterion is marked case-insensitive and the db is case sensitive,
   * then this method returns true indicating that database columns and any
   * values used for comparison should be converted to lower case within the
   * sql.
   *
   * @param criteria the criteria that can provide the proper dbType.
   * @return true if this AliasedCriterion should be converted for case-insensitive.
   */
  protected boolean needsConversionToLowerCase(Criteria criteria) {
    // The flag alone is not enough. A database that already compares case-insensitively needs no
    // LOWER() wrapping, so both conditions must hold.
    DbType dbType = criteria.getQueryContext().getDbType();
    return _caseInsensitive && dbType.getProperties().isCaseSensitive();
  }
}
