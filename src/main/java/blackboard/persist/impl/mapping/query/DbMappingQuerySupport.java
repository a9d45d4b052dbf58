package blackboard.persist.impl.mapping.query;

import blackboard.persist.impl.Query;
import blackboard.platform.query.QuerySupport;

/**
 * The criteria, order and grouping of a query whose attribute names are resolved through the maps registered with its
 * {@link DbMappingQueryContext}.
 */
public class DbMappingQuerySupport extends QuerySupport
{
  public DbMappingQuerySupport( Query query )
  {
    super( new DbMappingQueryContext( query ) );
  }

  public DbMappingQueryContext getDbMappingQueryContext()
  {
    // The constructor always supplies a DbMappingQueryContext, and this cast relies on that.
    return (DbMappingQueryContext) getQueryContext();
  }
}
