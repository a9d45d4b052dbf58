package blackboard.platform.query;

import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;

/**
 * Provides methods to create criterion bound to a column.
 */
public interface CriterionBuilder {

  /**
   * Returns a criterion representing equality of a column to a value.
   *
   * @param name
   *          Column name.
   * @param value
   *          A value for the right side of the equal sign.
   * @return A criterion representing the SQL operation.
   */
  Criterion equal(String name, Object value);

  /**
   * Returns a criterion representing equality of a column to a value.
   *
   * <p>
   * If, by using caseInsensitive, lower() is applied to column and value, then they
   * should be converted via toLowerCase(Locale.ENGLISH).
   *
   * @param name
   *          Column name.
   * @param value
   *          A value for the right side of the equal sign.
   * @param caseInsensitive
   *          True if the comparison should be case-insensitive.
   * @return A criterion representing the SQL operation.
   */
  Criterion equal(String name, String value, boolean caseInsensitive);

  /**
   * Returns a criterion representing a value not equal to the value of a column.
   *
   * @param name
   *          Column name.
   * @param value
   *          A value for the right side of the not equal sign.
   * @return A criterion representing the SQL operation.
   */
  Criterion notEqual(String name, Object value);

  /**
   * Returns a criterion representing a column value is less than the value parameter.
   *
   * @param name
   *          Column name.
   * @param value
   *          A value for the right side of the less than sign.
   * @return A criterion representing the SQL operation.
   */
  Criterion lessThan(String name, Object value);

  /**
   * Returns a criterion representing a column value is greater than the value parameter.
   *
   * @param name
   *          Column name.
   * @param value
   *          A value for the right side of the greater than sign.
   * @return A criterion representing the SQL operation.
   */
  Criterion greaterThan(String name, Object value);

  /**
   * Returns a criterion representing a column value is less than or equal to the value parameter.
   *
   * @param name
   *          Column name.
   * @param value
   *          A value for the right side of the less than or equal sign.
   * @return A criterion representing the SQL operation.
   */
  Criterion lessThanEqual(String name, Object value);

  /**
   * Returns a criterion representing a column value is greater than or equal to the value parameter.
   *
   * @param name
   *          Column name.
   * @param value
   *          A value for the right side of the greater than or equal sign.
   * @return A criterion representing the SQL operation.
   */
  Criterion greaterThanEqual(String name, Object value);

  /**
   * Returns a criterion representing a column value is between two values.
   *
   * @param name
   *          Column name.
   * @param low
   *          The lower bound value to check the between operation.
   * @param high
   *          The upper bound value to check the between operation.
   * @return A criterion representing the SQL operation.
   */
  Criterion between(String name, Object low, Object high);

  /**
   * Returns a criterion representing a column value is in the parameter list.
   *
   * @param name
   *          Column name.
   * @param values
   *          A list of values for the in.
   * @return A criterion representing the SQL operation.
   */
  ListCriterion in(String name, Object... values);

  /**
   * Returns a criterion representing a column value is in the parameter list.
   *
   * @param name
   *          Column name.
   *
   * @param caseInsensitive
   *          True if the comparison should be case-insensitive.
   * @param values
   *          A list of values for the in.
   * @return A criterion representing the SQL operation.
   */
  ListCriterion in(String name, boolean caseInsensitive, Object... values);

  /**
   * Returns a criterion representing a column value like the search term.
   *
   * <p>
   * If, by using caseInsensitive, lower() is applied to column and value, then they
   * should be converted via toLowerCase(Locale.ENGLISH).
   *
   * @param name
   *          Column name.
   * @param value
   *          A search term to compare.
   * @param caseInsensitive
   *          True if the comparison should be case-insensitive.
   * @return A criterion representing the SQL operation.
   */
  Criterion like(String name, String value, boolean caseInsensitive);

  /**
   * Returns a criterion representing a column value like the search term.
   *
   * <p>
   * If, by using caseInsensitive, lower() is applied to column and value, then they
   * should be converted via toLowerCase(Locale.ENGLISH).
   *
   * @param name
   *          Column name.
   * @param value
   *          A search term to compare.
   * @param caseInsensitive
   *          True if the comparison should be case-insensitive.
   * @param onlob
   *          True if the column is a CLOB.
   * @return A criterion representing the SQL operation.
   */
  Criterion like(String name, String value, boolean caseInsensitive, boolean onlob);

  /**
   * Returns a criterion representing a column value like the search term.
   * 
   * <p>
   * If, by using caseInsensitive, lower() is applied to column and value, then
   * they should be converted via toLowerCase(Locale.ENGLISH).
   * 
   * @param name
   *          Column name.
   * @param value
   *          A search term to compare.
   * @param caseInsensitive
   *          True if the comparison should be case-insensitive.
   * @param onlob
   *          True if the column is a CLOB.
   * @param useUnicodeLike
   *          True to use a Unicode LIKE comparison.
   * @return A criterion representing the SQL operation.
   */
  Criterion like(String name, String value, boolean caseInsensitive, boolean onlob, boolean useUnicodeLike);

  /**
   * Returns a criterion representing a column should be null.
   *
   * @param name
   *          Column name.
   * @return A criterion representing the SQL operation.
   */
  Criterion isNull(String name);

  /**
   * Returns a criterion representing a column should not be null.
   *
   * @param name
   *          Column name.
   * @return A criterion representing the SQL operation.
   */
  Criterion isNotNull(String name);

  /**
   * Returns a criterion which surrounds another criterion with NOT
   *
   * @param c
   *          Criterion to negate.
   * @return A criterion representing the SQL operation.
   */
  Criterion not(Criterion c);

  /**
   * Returns a criterion representing or'ed together expressions for the search criteria.
   *
   * @param criteria
   *          A list of expressions that will be or'ed together.
   * @return A criterion representing the SQL operation.
   */
  Junction or(Criterion... criteria);

  /**
   * Returns a criterion representing and'ed together expressions for the search criteria.
   *
   * @param criteria
   *          A list of expressions that will be and'ed together.
   * @return A criterion representing the SQL operation.
   */
  Junction and(Criterion... criteria);

  /**
   * Returns a criterion to check if a column is not null for an unlimited field.
   *
   * @param name
   *          Column name.
   * @return A criterion representing the SQL operation.
   */
  Criterion clobIsNotNull(String name);

  /**
   * Returns a criterion to check if a DbObjectMapSubquery selects a null value.
   *
   * @param query a DbObjectMapSubquery
   * @return A criterion representing the SQL operation.
   */
  Criterion isQueryNull(DbObjectMapSubquery query);
}
