package blackboard.persist.impl.mapping.query;

import blackboard.db.DbType;
import blackboard.persist.Container;
import blackboard.persist.impl.Query;

/**
 * A query context based on mappings that uses the query to provide the container and DB.
 */
public class DbMappingQueryContext extends AbstractMappingQueryContext
  {
  // Query
  private final Query _query;

  /**
   * Create the context
   *
   * @param query
   *          the query
   */
  public DbMappingQueryContext(Query query)
    {
    _query = query;
    }

  /**
   * Obtain the query
   *
   * @return the query
   */
  public Query getQuery()
    {
    return _query;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Container getContainer()
    {
    // The container is read from the query on every call rather than cached, so it always matches
    // the query's current container.
    return _query.getContainer();
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public DbType getDbType()
    {
    // The database type comes from the query's database, so function mappings render SQL for that
    // vendor.
    return _query.getBbDatabase().getType();
    }
  }
