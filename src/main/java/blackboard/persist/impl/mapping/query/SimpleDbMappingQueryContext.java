/*
 * Gives the inherited mapping query logic a database container, fetched once at construction from
 * the database persistence manager of the persistence service. Binders marshall against this
 * container, and function mappings render SQL for its database type.
 */
package blackboard.persist.impl.mapping.query;

import blackboard.db.DbType;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * A query context that provides a dbcontainer for binding definitions.
 */
public class SimpleDbMappingQueryContext extends AbstractMappingQueryContext
  {
  // Associated container
  private final DatabaseContainer _container;

  /**
   * Create the context
   */
  public SimpleDbMappingQueryContext()
    {
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    _container = (DatabaseContainer)pm.getContainer();
    }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Container getContainer()
    {
    return _container;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public DbType getDbType()
    {
    // Read from the stored container on each call rather than cached.
    return _container.getBbDatabase().getType();
    }
  }
