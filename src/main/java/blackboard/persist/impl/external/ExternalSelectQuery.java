package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.StatementPreparer;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import org.apache.velocity.app.VelocityEngine;

/**
 * A ExternalSelectQuery is building upon the SelectQuery and able to load SQL from an external SQL
 * template. SQL template processing is done with a
 * {@link org.apache.velocity.app.VelocityEngine VelocityEngine}. This engine together with a query
 * name held by the {@link ExternalQueryHelper} creates the base SQL being used in the Query.
 * From this SQL, the various methods, {@link #prepareStatement(Connection)} and
 * {@link #getUnmarshaller()}, are where intermediate processing of the SQL takes place.
 */
public class ExternalSelectQuery extends SelectQuery implements ExternalQuery
{
  private final ExternalQueryHelper _helper;

  private DbUnmarshaller _um;

  private RowTransformer _transformer;

  /**
   * Creates the External Query with a query name and a valid velocity engine.
   *
   * @param queryName
   * @param engine
   */
  public ExternalSelectQuery(String queryName, VelocityEngine engine)
  {
    super();

    // The helper is given this query as its owner, so limits and function rendering use this
    // query's database type.
    _helper = new ExternalQueryHelper(queryName, engine, this);
  }

  /**
   * Creates the query around an existing helper.
   */
  ExternalSelectQuery(ExternalQueryHelper helper)
  {
    super();
    _helper = helper;
  }

  /*
   * Unmarshalls the current row, applies the optional row transformer to list results and
   * adds any non-null result.
   */
  @Override
  public void processRow(ResultSet rst)
      throws SQLException, PersistenceException
  {
    // The row is read through the cached unmarshaller, which gets the result set at creation, so
    // the rst argument itself is not used.
    Object obj = getUnmarshaller().unmarshall();

    // The transformer is applied only when the unmarshaller returns a List; any other object is
    // passed through unchanged.
    if (obj instanceof List && _transformer != null)
    {
      obj = _transformer.transformRow((List) obj);
    }

    // A row that unmarshals or transforms to null is dropped instead of added.
    if (obj != null)
    {
      addResult(obj);
    }
  }

  @Override
  protected Statement prepareStatement(Connection con)
      throws SQLException, PersistenceException
  {
    return _helper.prepareStatement(con);
  }

  /**
   * Gets a default unmarshaller. The default unmarshaller is a set of unmarshallers
   * based on the query. Each map used in the query creates an unmarshaller appropriate for that map.
   *
   * @return a default unmarshaller
   */
  public DbUnmarshaller getUnmarshaller()
  {
    // The unmarshaller is created once and cached; it is initialised with the container and result
    // set that exist on first use.
    if (_um == null)
    {
      _um = _helper.getUnmarshaller();
      _um.init(getContainer(), getResultSet());
    }
    return _um;
  }

  /**
   * Gets an unmarshaller based on the provided DbObjectMap. If no unmarshaller has been
   * created yet, a DbBbObjectMapUnmarshaller is created for the map and used from then on.
   *
   * @return the unmarshaller
   */
  public DbUnmarshaller buildDbBbObjectMapUnmarshaller(DbObjectMap map)
  {
    // If an unmarshaller already exists, this returns it and ignores the map passed in.
    if (_um == null)
    {
      _um = new DbBbObjectMapUnmarshaller(map);
      _um.init(getContainer(), getResultSet());
    }
    return _um;
  }

  /**
   * Adds the map to the velocity context.  Alias names will be assigned in
   * sequence, starting at "map".  The second map will be "map2", then "map3",
   * etc.
   */
  @Override
  public void addMap(DbObjectMap map)
  {
    _helper.addMap(map);
  }

  /**
   * Adds a map to the query and assigns an example object to use as a
   * source for properties not explicitly assigned.
   */
  @Override
  public void addMap(DbObjectMap map, Object obj)
  {
    _helper.addMap(map, obj);
  }

  /**
   * Adds a parameter, that sql template may reference, into the context.
   */
  @Override
  @Deprecated
  public void setValue(final String paramName,
                       final String value)
  {
    _helper.setValue(paramName, value);
  }

  /**
   * Adds a parameter, that sql template may reference, into the context.
   */
  @Override
  public void setValue(String paramName,
                       Object value)
  {
    _helper.setValue(paramName, value);
  }

  /**
   * Adds a normal variable into the velocity context.
   */
  @Override
  public void setVariable(String variableName,
                          Object value)
  {
    _helper.setVariable(variableName, value);
  }

  /**
   * Sets optional data processor.
   */
  public void setRowTransformer(RowTransformer transformer)
  {
    _transformer = transformer;
  }

  /*
   * (non Javadoc)
   *
   * @see
   * blackboard.persist.impl.external.ExternalQuery#setStatementPreparer(blackboard.persist.impl.StatementPreparer)
   */
  @Override
  public void setStatementPreparer(StatementPreparer statementPreparer)
  {
    _helper.setStatementPreparer(statementPreparer);
  }

  /*
   * (non Javadoc)
   *
   * @see blackboard.persist.impl.external.ExternalQuery#getHelper()
   */
  @Override
  public ExternalQueryHelper getHelper()
  {
    return _helper;
  }

  protected RowTransformer getTransformer()
  {
    return _transformer;
  }

  @Override
  public boolean hasUniqueIdentity()
  {
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Hash code and equality rest only on the helper's state, not on the transformer or results.
    return _helper.hashCode();
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof ExternalSelectQuery)
    {
      ExternalSelectQuery that = (ExternalSelectQuery) obj;

      return Objects.equals(_helper, that._helper);
    }
    else
    {
      return false;
    }
  }

}
