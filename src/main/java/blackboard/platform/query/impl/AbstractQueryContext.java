package blackboard.platform.query.impl;

import blackboard.platform.query.Criteria;
import blackboard.platform.query.GroupBy;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.QueryContext;

/**
 * Creates the simple criteria, order and grouping of a context; the first alias given is their default.
 */
public abstract class AbstractQueryContext implements QueryContext
{
  private static String first( String... aliases )
  {
    // Null or empty varargs give a null default alias; aliases after the first are ignored here.
    return aliases == null || aliases.length == 0 ? null : aliases[ 0 ];
  }

  public Criteria createCriteria( String... aliases )
  {
    return new SimpleCriteria( this, first( aliases ) );
  }

  public OrderBy createOrderBy( String... aliases )
  {
    return new SimpleOrderBy( this, first( aliases ) );
  }

  public GroupBy createGroupBy( String... aliases )
  {
    return new SimpleGroupBy( this, first( aliases ) );
  }
}
