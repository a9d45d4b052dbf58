/*
 * Base for criteria implementations that offers every criterion factory method by forwarding it to
 * one CriterionBuilder chosen at construction. The builder comes from createBuilder, which
 * receives the alias, so each factory call produces criteria tied to that alias (null when the
 * one-argument constructor is used). The query context is kept alongside it and handed back to
 * criteria when they look up columns, binders and the database type.
 */
package blackboard.platform.query.impl;

import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Junction;
import blackboard.platform.query.ListCriterion;
import blackboard.platform.query.QueryContext;

public abstract class AbstractCriteria implements Criteria {

  private final CriterionBuilder _defaultBuilder;
  private final QueryContext _queryContext;

  public AbstractCriteria(QueryContext context) {
    this(context, null);
  }

  /**
   * _queryContext is assigned first so createBuilder can already reach it through getQueryContext;
   * the call runs before subclass field initializers, so an override must not rely on subclass
   * fields.
   */
  public AbstractCriteria(QueryContext context, String alias) {
    _queryContext = context;
    _defaultBuilder = createBuilder(alias);
  }

  @Override
  public QueryContext getQueryContext() {
    return _queryContext;
  }

  protected CriterionBuilder getDefaultBuilder() {
    return _defaultBuilder;
  }

  /**
   * Returns the generated SQL, so logging or debugging a criteria runs the subclass's SQL
   * generation.
   */
  @Override
  public String toString() {
    return generateSql();
  }

  /**
   * Each factory method from here on passes its arguments unchanged to the default builder, so
   * alias and column handling come entirely from that builder; none of them adds the result to
   * this criteria.
   */
  @Override
  public Criterion equal(String name, Object value) {
    return getDefaultBuilder().equal(name, value);
  }

  @Override
  public Criterion equal(String name, String value, boolean caseInsensitive) {
    return getDefaultBuilder().equal(name, value, caseInsensitive);
  }

  @Override
  public Criterion notEqual(String name, Object value) {
    return getDefaultBuilder().notEqual(name, value);
  }

  @Override
  public Criterion lessThan(String name, Object value) {
    return getDefaultBuilder().lessThan(name, value);
  }

  @Override
  public Criterion greaterThan(String name, Object value) {
    return getDefaultBuilder().greaterThan(name, value);
  }

  @Override
  public Criterion lessThanEqual(String name, Object value) {
    return getDefaultBuilder().lessThanEqual(name, value);
  }

  @Override
  public Criterion greaterThanEqual(String name, Object value) {
    return getDefaultBuilder().greaterThanEqual(name, value);
  }

  @Override
  public Criterion between(String name, Object low, Object high) {
    return getDefaultBuilder().between(name, low, high);
  }

  /**
   * The varargs array is passed through as is, so in(name) with no values reaches the builder as
   * an empty array.
   */
  @Override
  public ListCriterion in(String name, Object... values) {
    return getDefaultBuilder().in(name, values);
  }

  @Override
  public ListCriterion in(String name, boolean caseInsensitive, Object... values) {
    return getDefaultBuilder().in(name, caseInsensitive, values);
  }

  @Override
  public Criterion like(String name, String value, boolean caseInsensitive) {
    return getDefaultBuilder().like(name, value, caseInsensitive);
  }

  @Override
  public Criterion like(String name, String value, boolean caseInsensitive, boolean onlob) {
    return getDefaultBuilder().like(name, value, caseInsensitive, onlob);
  }

  @Override
  public Criterion like(String name, String value, boolean caseInsensitive, boolean onlob, boolean useUnicodeLike) {
    return getDefaultBuilder().like(name, value, caseInsensitive, onlob, useUnicodeLike);
  }

  @Override
  public Criterion isNull(String name) {
    return getDefaultBuilder().isNull(name);
  }

  @Override
  public Criterion isNotNull(String name) {
    return getDefaultBuilder().isNotNull(name);
  }

  @Override
  public Criterion not(Criterion c) {
    return getDefaultBuilder().not(c);
  }

  @Override
  public Junction or(Criterion... criteria) {
    return getDefaultBuilder().or(criteria);
  }

  @Override
  public Junction and(Criterion... criteria) {
    return getDefaultBuilder().and(criteria);
  }

  @Override
  public Criterion clobIsNotNull(String name) {
    return getDefaultBuilder().clobIsNotNull(name);
  }

  @Override
  public Criterion isQueryNull(DbObjectMapSubquery query) {
    return getDefaultBuilder().isQueryNull(query);
  }
}
