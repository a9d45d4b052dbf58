/*
 * Looks up UniversallyIdentifiable objects by a UUID column. Each method builds a query over the
 * object map with table alias "a", adds an equality criterion on the configured column, and hands
 * it to a QueryExecutor. The two static factories choose that executor: one is backed by a
 * DAOSupport, the other by a NewBaseDbLoader run through QueryLoader, so both persistence styles
 * share the query-building code. All fields are final, so an instance never changes after
 * creation.
 */
package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.data.UniversallyIdentifiable;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.UniversallyIdentifiableDAO;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleExistsQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;

public final class UniversallyIdentifiableDAOImpl<T extends UniversallyIdentifiable> implements UniversallyIdentifiableDAO<T>
{
  /**
   * Name of the column compared against the UUID argument in both lookups.
   */
  private final String _uuidColumn;
  private final DbObjectMap _map;
  private final QueryExecutor<T> _exec;

  /**
   * Private so that instances come only from the factories, which always pair the map with a
   * matching executor.
   */
  private UniversallyIdentifiableDAOImpl(String uuidColumn, DbObjectMap map, QueryExecutor<T> exec)
  {
    _uuidColumn = uuidColumn;
    _map = map;
    _exec = exec;
  }

  public static <T extends UniversallyIdentifiable> UniversallyIdentifiableDAO<T> create(final String uuidColumn, final DAOSupport<T> daoSupport)
  {
    // Takes the map from the DAOSupport itself, so the query and the executor describe the same
    // object type.
    return new UniversallyIdentifiableDAOImpl<>(uuidColumn, daoSupport.getMap(), new DAOSupportQueryExecutor<>(daoSupport));
  }

  public static <T extends UniversallyIdentifiable> UniversallyIdentifiableDAO<T> create(final String uuidColumn, final DbObjectMap map, final NewBaseDbLoader<T> loader)
  {
    // Here the caller supplies the map and loader separately and must make sure they describe the
    // same type.
    return new UniversallyIdentifiableDAOImpl<>(uuidColumn, map, new NewBaseDbLoaderQueryExecutor<>(loader));
  }

  @Override
  public boolean existsWithUuid(final String uuid)
  {
    // An exists query only reports whether a matching row is there, without loading the object.
    final SelectQuery q = new SimpleExistsQuery(_map, "a");
    final Criteria c = q.getCriteria();
    c.add(c.equal(_uuidColumn, uuid));
    _exec.executeQuery(q);
    // The result is read only after the executor has run the query.
    return (boolean)q.getResult();
  }

  @Override
  public T loadByUuid(final String uuid) throws KeyNotFoundException
  {
    final SelectQuery q = new SimpleSelectQuery(_map, "a");
    final Criteria c = q.getCriteria();
    c.add(c.equal(_uuidColumn, uuid));
    // A missing UUID surfaces as the checked KeyNotFoundException from the executor; other
    // persistence failures arrive unchecked.
    return _exec.load(q);
  }


  /**
   * Hides which persistence mechanism runs a query: load returns one mapped object, and
   * executeQuery runs a query whose result the caller reads from the query itself.
   */
  private interface QueryExecutor<E>
  {
    public E load(SelectQuery query) throws KeyNotFoundException;
    public void executeQuery(SelectQuery query);
  }

  private static class NewBaseDbLoaderQueryExecutor<E> implements QueryExecutor<E>
  {

    private final NewBaseDbLoader<E> _loader;

    private NewBaseDbLoaderQueryExecutor(final NewBaseDbLoader<E> loader)
    {
      _loader = loader;
    }

    @Override
    public E load(final SelectQuery query) throws KeyNotFoundException
    {
      try
      {
        return (E)new QueryLoader<>().loadObject(_loader, query, null);
      }
      catch (final KeyNotFoundException ex)
      {
        // Caught ahead of the general PersistenceException so a missing key reaches the caller
        // unchanged and still checked.
        throw ex;
      }
      catch (final PersistenceException ex)
      {
        // Other checked persistence failures become unchecked, matching executeQuery and the
        // DAOSupport-backed executor.
        throw new PersistenceRuntimeException(ex);
      }
    }

    @Override
    public void executeQuery(final SelectQuery query)
    {
      try
      {
        query.run();
      }
      catch (final PersistenceException ex)
      {
        throw new PersistenceRuntimeException(ex);
      }
    }
  }

  private static class DAOSupportQueryExecutor<E extends Identifiable> implements QueryExecutor<E>
  {

    private final DAOSupport<E> _daoSupport;

    private DAOSupportQueryExecutor(final DAOSupport<E> daoSupport)
    {
      _daoSupport = daoSupport;
    }

    @Override
    public E load(final SelectQuery query) throws KeyNotFoundException
    {
      // Both methods forward to DAOSupport, which runs the query the same way as the DAO's other
      // loads.
      return _daoSupport.load(query);
    }

    @Override
    public void executeQuery(final SelectQuery query)
    {
      _daoSupport.execute(query);
    }
  }
}
