/*
 * Creates criterion objects, giving each aliased one the alias fixed at construction, which may be
 * null. The six comparison methods all build a SimpleExpression and differ only in the operator
 * string. Null checks, LIKE, BETWEEN, IN, CLOB and subquery checks each map to their own
 * expression class, and the flags are passed through unchanged. not, or and and wrap criteria that
 * were already built, and they take no alias from the builder.
 */
package blackboard.platform.query.impl;

import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Junction;
import blackboard.platform.query.ListCriterion;

public class SimpleCriterionBuilder implements CriterionBuilder
{
  /**
   * Null when createBuilder is called without an alias. It is passed unchanged into every aliased
   * expression this builder creates.
   */
  private String _alias;

  public SimpleCriterionBuilder(String alias)
  {
    super();
    _alias = alias;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#equal(java.lang.String, java.lang.Object)
   */
  public Criterion equal(String name, Object value)
  {
    // If value is a Reference, SimpleExpression inlines the referenced attribute's columns instead
    // of binding a parameter, so equal("id", ref) compares two columns.
    return new SimpleExpression(_alias, name, value, "=");
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#notEqual(java.lang.String, java.lang.Object)
   */
  public Criterion notEqual(String name, Object value)
  {
    return new SimpleExpression(_alias, name, value, "<>");
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#lessThan(java.lang.String, java.lang.Object)
   */
  public Criterion lessThan(String name, Object value)
  {
    return new SimpleExpression(_alias, name, value, "<");
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#greaterThan(java.lang.String, java.lang.Object)
   */
  public Criterion greaterThan(String name, Object value)
  {
    return new SimpleExpression(_alias, name, value, ">");
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#lessThanEqual(java.lang.String, java.lang.Object)
   */
  public Criterion lessThanEqual(String name, Object value)
  {
    return new SimpleExpression(_alias, name, value, "<=");
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#greaterThanEqual(java.lang.String, java.lang.Object)
   */
  public Criterion greaterThanEqual(String name, Object value)
  {
    return new SimpleExpression(_alias, name, value, ">=");
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#isNull(java.lang.String)
   */
  public Criterion isNull(String name)
  {
    // isNotNull builds the same class, and the extra true argument is the only difference.
    return new IsNullExpression(_alias, name);
  }

  /**
   * Checks if the attribute is not null.
   */
  public Criterion isNotNull(String name)
  {
    return new IsNullExpression(_alias, name, true);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#not(blackboard.platform.query.Criterion)
   */
  public Criterion not(Criterion c)
  {
    // The builder's alias is not applied here, because NotExpression receives only the wrapped
    // criterion.
    return new NotExpression(c);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#or(blackboard.platform.query.Criterion[])
   */
  public Junction or(Criterion... criteria)
  {
    // The returned junction still accepts add calls, so more alternatives can be appended after
    // creation.
    return new OrJunction(criteria);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#and(blackboard.platform.query.Criterion[])
   */
  public Junction and(Criterion... criteria)
  {
    // With a null alias the builder still works, since junctions carry no alias of their own.
    return new AndJunction(criteria);
  }

  public Criterion equal(String name, String value, boolean caseInsensitive)
  {
    // Uses the same "=" operator as equal(String, Object). The flag reaches the superclass and
    // feeds SimpleExpression's decision whether to wrap both sides in LOWER.
    return new SimpleExpression(_alias, name, value, "=", caseInsensitive);
  }

  public Criterion like(String name, String value, boolean caseInsensitive)
  {
    // Unlike equal, LIKE has its own expression class, and this overload takes only the case flag.
    return new LikeExpression(_alias, name, value, caseInsensitive);
  }

  public Criterion between(String name, Object low, Object high)
  {
    // The bounds are passed as given, and their order is not checked here.
    return new BetweenExpression(_alias, name, low, high);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#in(java.lang.String, java.lang.Object[])
   */
  public ListCriterion in(String name, Object... values)
  {
    // The values array is handed over as received, with no copying or null check in this method.
    return new InExpression(_alias, name, values);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#in(java.lang.String, boolean, java.lang.Object[])
   */
  public ListCriterion in(String name, boolean caseInsensitive, Object... values)
  {
    // Same as the other in overload, except that the case flag is forwarded.
    return new InExpression(_alias, name, caseInsensitive, values);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#like(java.lang.String, java.lang.String, boolean, boolean)
   */
  public Criterion like(String name, String value, boolean caseInsensitive, boolean onlob)
  {
    // Adds the onlob flag to the three-argument like, and it is passed straight through.
    return new LikeExpression(_alias, name, value, caseInsensitive, onlob);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#like(java.lang.String, java.lang.String, boolean, boolean, boolean)
   */
  @Override
  public Criterion like(String name, String value, boolean caseInsensitive, boolean onlob, boolean useUnicodeLike)
  {
    // Adds the useUnicodeLike flag on top of the onlob overload.
    return new LikeExpression(_alias, name, value, caseInsensitive, onlob, useUnicodeLike);
  }
  
  
  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#clobIsNotNull(java.lang.String)
   */
  public Criterion clobIsNotNull(String name)
  {
    // CLOB columns get a dedicated not-null expression rather than the isNotNull form.
    return new ClobIsNotNullExpression(_alias, name);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.query.CriterionBuilder#isQueryNull(blackboard.persist.impl.mapping.query.DbObjectMapSubquery)
   */
  @Override
  public Criterion isQueryNull(DbObjectMapSubquery query)
  {
    // This criterion takes only the subquery, so the builder's alias is not applied.
    return new IsQueryNullExpression(query);
  }

}
