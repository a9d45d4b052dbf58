package blackboard.persist.impl.mapping.query;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A binder which works with a mapping
 */
public class DbMappingBinder implements Binder
  {
  // Mapping
  private final Mapping _mapping;

  // Associated container
  private final Container _container;

  /**
   * Create the binder
   *
   * @param mapping
   *          the mapping
   * @param container
   *          the container used to obtain db types
   */
  public DbMappingBinder(Mapping mapping, Container container)
    {
    _mapping = mapping;
    _container = container;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public void bind(PreparedStatement stmt, BindIndex index, Object value) throws SQLException
    {
    // The mapping marshalls starting at the current index and returns how many parameters it used.
    // The index advances by that count, so the next binder starts after them; for example, a
    // two-column mapping at index 3 leaves the index at 5.
    try
      {
      // Marshall, then increment
      index.increment(_mapping.marshall(_container, stmt, index.getIndex(), value));
      }
    catch (PersistenceException pe)
      {
      // Bind's signature only allows SQLException, so the PersistenceException is wrapped with its
      // message and kept as the cause.
      throw (SQLException)(new SQLException(pe.getMessage()).initCause(pe));
      }
    }
  }
