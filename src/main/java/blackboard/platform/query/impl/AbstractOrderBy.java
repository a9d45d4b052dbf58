/*
 * Holds the query context and a builder for the default alias, to which ascending and descending
 * delegate; subclasses supply createBuilder, add, generateSql and isEmpty.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.Order;
import blackboard.platform.query.OrderBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.QueryContext;

/**
 * An ORDER BY whose own sort keys refer to its default alias.
 */
public abstract class AbstractOrderBy implements OrderBy
{
  private final QueryContext _queryContext;
  private final OrderBuilder _defaultBuilder;

  public AbstractOrderBy( QueryContext context )
  {
    this( context, null );
  }

  public AbstractOrderBy( QueryContext context, String alias )
  {
    _queryContext = context;
    // createBuilder runs inside this constructor, before a subclass's own fields are assigned, so
    // it may rely only on its argument.
    _defaultBuilder = createBuilder( alias );
  }

  public QueryContext getQueryContext()
  {
    return _queryContext;
  }

  public Order ascending( String name )
  {
    return _defaultBuilder.ascending( name );
  }

  public Order descending( String name )
  {
    return _defaultBuilder.descending( name );
  }
}
