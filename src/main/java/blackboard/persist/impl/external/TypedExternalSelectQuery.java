package blackboard.persist.impl.external;

import blackboard.base.BbList;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbTypeLimit;
import blackboard.persist.NoResultException;
import blackboard.persist.NonUniqueResultException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.StatementPreparer;
import blackboard.persist.impl.TypedRowTransformer;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.velocity.app.VelocityEngine;

/**
 * An implementation of an external, select {@link blackboard.persist.impl.Query}.
 *
 * @param <T> The type that this query will return.
 */
public class TypedExternalSelectQuery<T> extends ExternalSelectQuery implements LimitQuery
{
  private final QueryLoader<T> _loader;

  TypedExternalSelectQuery(String queryName, VelocityEngine engine, QueryLoader<T> loader)
  {
    // Null checks run before the superclass constructor, so a bad argument fails before any state
    // is built.
    super(Preconditions.checkNotNull(queryName), Preconditions.checkNotNull(engine));
    _loader = Preconditions.checkNotNull(loader);
  }

  TypedExternalSelectQuery(ExternalQueryHelper helper, QueryLoader<T> loader)
  {
    super(Preconditions.checkNotNull(helper));
    _loader = Preconditions.checkNotNull(loader);
  }

  //Result methods

  /**
   * Returns the single result of this query.
   *
   * @return the single result
   * @throws blackboard.persist.NoResultException if no object was found by the query.
   * @throws blackboard.persist.NonUniqueResultException if the query returned more than one result.
   */
  public T getSingleResult()
  {
    // Passing null means a stored null result cannot be told apart from no result, and both raise
    // NoResultException.
    T value = getSingleResult(null);

    if(value == null)
    {
      throw new NoResultException("No result was returned by the query");
    }

    return value;
  }

  /**
   * Returns the single result of this query, or the given default if there is no result.
   *
   * @param defaultValue the value returned when the query has no result
   * @return the single result or the default value
   * @throws blackboard.persist.NonUniqueResultException if the query returned more than one result.
   */
  public T getSingleResult(@Nullable T defaultValue)
  {
    List<T> result = getListResult();

    if(result.isEmpty())
    {
      return defaultValue;
    }

    // Every row is loaded first, so this check costs a full fetch of however many rows match.
    if(result.size() > 1)
    {
      throw new NonUniqueResultException("More than one result was returned for a single " +
        "result query. Numer of results: %d", result.size());
    }

    return result.get(0);
  }

  /**
   * Executes the query through the loader.
   *
   * @return an immutable list of the results
   */
  public List<T> getListResult()
  {
    // A copy is returned so callers cannot alter the loader's list; ImmutableList.copyOf rejects
    // null elements.
    return ImmutableList.copyOf(_loader.executeListQuery(this));
  }

  /**
   * {@inheritDoc}
   *
   * @return this query
   */
  @Override
  public TypedExternalSelectQuery<T> setMaxResults(int maxResult)
  {
    getHelper().setMaxResults(maxResult);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxResults()
  {
    return getHelper().getMaxResults();
  }

  /**
   * {@inheritDoc}
   *
   * @return this query
   */
  @Override
  public TypedExternalSelectQuery<T> setFirstResult(int startPosition)
  {
    getHelper().setFirstResult(startPosition);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFirstResult()
  {
    return getHelper().getFirstResult();
  }

  //Query variants

  /**
   * Adds the given maps to this query.
   *
   * @param maps the maps of the entities to include in the query.
   * @return this query
   * @throws IllegalArgumentException if no map is provided.
   * @throws NullPointerException if any of the maps is {@code null}.
   */
  public TypedExternalSelectQuery<T> addMaps(DbObjectMap... maps)
  {
    Preconditions.checkArgument(maps.length > 0, "You must provide at least one map");

    // All maps are checked before any is added, so a null in the middle does not leave the query
    // with only some maps added.
    for(DbObjectMap map : maps) { Preconditions.checkNotNull(map); } //Must pre-check all elements

    for(DbObjectMap map : maps)
    {
      addMap(map);
    }

    return this;
  }

  /**
   * Adds a filtered map whose primary keys will be included in the marshalled objects.
   *
   * <p>This method is really just a convenient way to do the following in a single method
   * call:</p>
   *
   * <pre>{@code query.addMap(new FilteredDbObjectMap(foo, true, "name", "description", "segment")); }</pre>
   *
   * @param map the map of the entity that'll constructed based on the query results.
   * @param selectFields a list of pertinent fields to be marshalled by the query.
   * @return this query
   */
  public TypedExternalSelectQuery<T> addFilteredMap(DbObjectMap map, String... selectFields)
  {
    addFilteredMap(map, true, selectFields);
    return this;
  }

  /**
   * Adds a filtered map whose primary keys will be included, populating the given object.
   *
   * <p>This method is really just a convenient way to do the following in a single method
   * call:</p>
   *
   * <pre>{@code
   *   FilteredDbObjectMap map = new FilteredDbObjectMap(foo, true, "name", "description", "segment");
   *   query.addMap(map, obj);
   * }</pre>
   *
   * @param map the map of the entity that'll constructed based on the query results.
   * @param obj the object that'll be populated by the query results.
   * @param selectFields a list of fields to be marshalled by the query.
   * @return this query
   */
  public TypedExternalSelectQuery<T> addFilteredMap(DbObjectMap map, Object obj,
      String... selectFields)
  {
    addFilteredMap(map, obj, true, selectFields);
    return this;
  }

  /**
   * Adds a filtered map to be synthesized by the query.
   *
   * @param map the map of the entity that will be marshalled.
   * @param marshallPks whether primary keys will be marshalled.
   * @param selectFields the object's fields that should be marshalled.
   * @return this query
   * @throws IllegalArgumentException if {@code marshallPks} is {@code false} and no select field
   * is provided.
   */
  public TypedExternalSelectQuery<T> addFilteredMap(DbObjectMap map, boolean marshallPks,
      String... selectFields)
  {
    Preconditions.checkNotNull(map);
    // The flag is inverted because fields are required only when primary keys are not marshalled,
    // so that at least some column is selected.
    checkSelectFields(!marshallPks, selectFields);
    addMap(new FilteredDbObjectMap(map, marshallPks, selectFields));
    return this;
  }

  /**
   * Adds a filtered map to the query, populating the given object.
   *
   * @param map the map of the entity that will be marshalled.
   * @param obj the object the data will be injected into.
   * @param marshallPks whether primary keys will be marshalled.
   * @param selectFields the object's fields that should be marshalled.
   * @return this query
   * @throws IllegalArgumentException if {@code marshallPks} is {@code false} and no select field
   * is provided.
   */
  public TypedExternalSelectQuery<T> addFilteredMap(DbObjectMap map, Object obj,
      boolean marshallPks, String... selectFields)
  {
    Preconditions.checkNotNull(map);
    Preconditions.checkNotNull(obj);
    checkSelectFields(!marshallPks, selectFields);
    addMap(new FilteredDbObjectMap(map, marshallPks, selectFields), obj);
    return this;
  }

  private void checkSelectFields(boolean requireFields, String... selectFields)
  {
    Preconditions.checkNotNull(selectFields);

    // Each field name must be non-null before the map is built.
    for(String field : selectFields) { Preconditions.checkNotNull(field); }

    // An empty field list is allowed only when requireFields is false, that is, when primary keys
    // are marshalled.
    Preconditions.checkArgument(!requireFields || selectFields.length > 0, "You must provide at least one field");
  }

  //Package methods

  @Override
  protected void processResults() throws SQLException, PersistenceException
  {
    // Paging is applied to the raw result set before the rows are processed, so the row handlers
    // see only the requested window.
    if(getHelper().hasLimits())
    {
      DbTypeLimit typeLimit = _bbDatabase.getType().getLimit();
      typeLimit.limitResultSet(getResultSet(), getFirstResult(), getMaxResults());
    }

    super.processResults();
  }

  @Override
  public void setRowTransformer(RowTransformer transformer)
  {
    Preconditions.checkNotNull(transformer);
    // The typed loader path depends on TypedRowTransformer, so other transformers are refused here
    // rather than failing later.
    Preconditions.checkArgument(transformer instanceof TypedRowTransformer,
        "Row transformers must be an instance of TypedRowTransformer");

    super.setRowTransformer(transformer);
  }

  //Discouraged overrides

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public void executeQuery(Connection con) throws SQLException, ConnectionNotAvailableException,
      PersistenceException
  {
    super.executeQuery(con);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public void executeQuery(Connection con, boolean shouldHideErrors) throws SQLException,
      ConnectionNotAvailableException, PersistenceException
  {
    super.executeQuery(con, shouldHideErrors);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public T getResult()
  {
    // Unchecked cast; its correctness depends on the loader's type matching T.
    return (T) super.getResult();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public BbList<T> getResults()
  {
    return super.getResults();
  }

  /**
   * {@inheritDoc}
   *
   * @throws NullPointerException if the provided map parameter is {@code null}
   */
  @Override
  public void addMap(DbObjectMap map)
  {
    super.addMap(Preconditions.checkNotNull(map));
  }

  /**
   * {@inheritDoc}
   *
   * @throws NullPointerException if the provided map or object parameter is {@code null}
   */
  @Override
  public void addMap(DbObjectMap map, Object obj)
  {
    super.addMap(Preconditions.checkNotNull(map), Preconditions.checkNotNull(obj));
  }

  /**
   * {@inheritDoc}
   *
   * @throws NullPointerException if the provided name or value parameter is {@code null}
   */
  @Override
  public void setValue(String paramName, Object value)
  {
    // Null values are refused here, so a null parameter must be expressed some other way.
    super.setValue(Preconditions.checkNotNull(paramName), Preconditions.checkNotNull(value));
  }

  /**
   * {@inheritDoc}
   *
   * @throws NullPointerException if the provided name or value parameter is {@code null}
   */
  @Override
  public void setVariable(String variableName, Object value)
  {
    super.setVariable(Preconditions.checkNotNull(variableName), Preconditions.checkNotNull(value));
  }

  /**
   * {@inheritDoc}
   *
   * @throws NullPointerException if the provided statement preparer parameter is {@code null}
   */
  @Override
  public void setStatementPreparer(StatementPreparer statementPreparer)
  {
    super.setStatementPreparer(Preconditions.checkNotNull(statementPreparer));
  }

  /**
   * {@inheritDoc}
   *
   * @throws NullPointerException if the provided result handler parameter is {@code null}
   */
  @Override
  public void setResultHandler(ResultHandler handler)
  {
    super.setResultHandler(Preconditions.checkNotNull(handler));
  }

  /**
   * {@inheritDoc}
   *
   * @throws NullPointerException if the provided row handler parameter is {@code null}
   */
  @Override
  public void setRowHandler(RowHandler handler)
  {
    super.setRowHandler(Preconditions.checkNotNull(handler));
  }

  /**
   * {@inheritDoc}
   *
   * @throws NullPointerException if the provided map parameter is {@code null}
   */
  @Override
  public DbUnmarshaller buildDbBbObjectMapUnmarshaller(DbObjectMap map)
  {
    return super.buildDbBbObjectMapUnmarshaller(Preconditions.checkNotNull(map));
  }
}
