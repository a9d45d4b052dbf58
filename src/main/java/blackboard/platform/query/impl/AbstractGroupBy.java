/*
 * Holds the query context and default alias shared by GROUP BY clauses; subclasses supply add,
 * generateSql and isEmpty. The default alias is null when AbstractQueryContext is given no alias.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.GroupBy;
import blackboard.platform.query.QueryContext;

/**
 * A GROUP BY whose attributes default to one alias.
 */
public abstract class AbstractGroupBy implements GroupBy
{
  private final QueryContext _queryContext;
  private final String _defaultAlias;

  public AbstractGroupBy( QueryContext context, String defaultAlias )
  {
    _queryContext = context;
    _defaultAlias = defaultAlias;
  }

  public QueryContext getQueryContext()
  {
    return _queryContext;
  }

  public String getDefaultAlias()
  {
    return _defaultAlias;
  }
}
