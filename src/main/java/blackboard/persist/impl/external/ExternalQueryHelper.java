package blackboard.persist.impl.external;

import blackboard.db.DbType;
import blackboard.db.DbTypeLimit;
import blackboard.db.SQLFunctionHelper;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ChainedDbUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryParameter;
import blackboard.persist.impl.StatementPreparer;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.IncludeEventHandler;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.context.Context;
import org.apache.velocity.util.ContextAware;

/* shared between ExternalSelectQuery and ExternalSql */
public class ExternalQueryHelper implements ExternalQuery, LimitQuery
{
  // map prefix - used for addMap
  private static final String MAP_PREFIX = "map";
  // query object prefix
  private static final String QUERY_VAR = "query";
  // encoding of the sql template
  private static final String ENCODING = "iso-8859-1";
  //  Query Name
  private final String _queryName;
  // Owning query object
  private final Query _query;
  // Velocity Engine
  private final VelocityEngine _engine;
  // List of maps.
  private final List<MapContainer> _maps;
  // Map of values that can be sent directly
  private final Map<String, Object> _values;
  // Map of variables that can be sent directly
  private final Map<String, Object> _variables;
  // The list of calculated parameters
  private final List<QueryParameter> _params;
  // The position of the first result (0 based)
  private int _startPosition;
  // The maximum number of results in the result set
  private int _maxResult;
  // A StatementPreparer used to create a PreparedStatement object
  private StatementPreparer _statementPreparer;


  /**
   * Creates the ExternalQueryHelper with the provided engine.
   *
   * @param queryName
   * @param engine
   * @param query
   */
  public ExternalQueryHelper(String queryName,
                             VelocityEngine engine,
                             Query query)
  {
    // Maps are kept in insertion order because their position decides the context alias: index 0
    // becomes "map" and "map1", index 1 becomes "map2".
    _maps = new ArrayList<MapContainer>();
    _values = new HashMap<String, Object>();
    // Insertion order is kept so variables are put into the Velocity context in the order they
    // were set.
    _variables = new LinkedHashMap<String, Object>();
    _params = new ArrayList<QueryParameter>();
    // Integer.MAX_VALUE stands for "no limit"; hasLimits() compares against it, so any smaller
    // value switches to the limit-aware statement path.
    _maxResult = Integer.MAX_VALUE;
    _startPosition = 0;

    _queryName = queryName;
    _query = query;
    _engine = engine;
  }

  /**
   * Gets the query name. The query name is the name of the SQL template
   * merged by the velocity engine.
   *
   * @return the query name
   */
  public String getQueryName()
  {
    return _queryName;
  }

  /**
   * Gets the query this helper is augmenting.
   *
   * @return the query
   */
  public Query getQuery()
  {
    return _query;
  }

  /**
   * Adds the map to the velocity context.  Alias names will be assigned in
   * sequence, starting at "map".  The second map will be "map2", then "map3",
   * etc.
   */
  @Override
  public void addMap(DbObjectMap map)
  {
    addMap(map, null);
  }

  /**
   * Adds a map to the query and assigns an example object to use as a
   * source for properties not explicitly assigned.
   */
  @Override
  public void addMap(DbObjectMap map, Object obj)
  {
    // Duplicates are not rejected, so adding the same map twice gives it two aliases, for example
    // "map" and "map2".
    _maps.add(new MapContainer(map, obj));
  }

  /**
   * Adds a parameter, that sql template may reference, into the context.
   */
  @Override
  public void setValue(final String paramName,
                       final String value)
  {
    _values.put(paramName, value);
  }

  /**
   * Adds a parameter, that sql template may reference, into the context.
   */
  @Override
  public void setValue(String paramName,
                       Object value)
  {
    _values.put(paramName, value);
  }

  /**
   * Adds a normal variable into the velocity context.
   */
  @Override
  public void setVariable(String variableName,
                          Object value)
  {
    _variables.put(variableName, value);
  }

  /**
   * Establishes a maximum number of results for the select statement. The number of results
   * returned will be either <code>maxResults</code> or the legth of the result set, whichever
   * is smaller.
   *
   * @param maxResult the maximum number of results to return
   * @return the owning query for chaining
   */
  @Override
  public Query setMaxResults(int maxResult)
  {
    // Zero is accepted and still counts as a limit, because hasLimits() only treats
    // Integer.MAX_VALUE as unlimited.
    Preconditions.checkArgument(maxResult >= 0,
                                "The number of results cannot be negative");

    _maxResult = maxResult;

    return _query;
  }

  /**
   * Get the number of results to return.
   *
   * @return the number of results
   */
  @Override
  public int getMaxResults()
  {
    return _maxResult;
  }

  /**
   * This method is generally used chained with the {@link #setMaxResults(int)} to reduce the size
   * of the result set. This will set the position of the first row to be retrieved in the local
   * result set.
   *
   * @param startPosition the position of the first result. Starts at zero; if set to 0 will be the first result in the result set; if set to 5 will be the sixth result in the result set
   * @return the owning query for chaining
   */
  @Override
  public Query setFirstResult(int startPosition)
  {
    // Position 0 alone does not trigger limits; any value above 0 does, even when max results is
    // unlimited.
    Preconditions.checkArgument(startPosition >= 0,
                                "The first result position cannot be negative");

    _startPosition = startPosition;

    return _query;
  }

  /**
   * Get the position of the first row in the result set.
   */
  @Override
  public int getFirstResult()
  {
    return _startPosition;
  }

  /**
   * Parses and returns the SQL.
   *
   * @return the processed SQL
   */
  public String getSql()
      throws PersistenceException
  {
    boolean success;
    String sql;

    try
    {
      StringWriter writer = new StringWriter();

      // Each merge builds a fresh context, and that context clears _params, so parameters always
      // match the SQL produced by this call.
      success = _engine.mergeTemplate(_queryName,
                                      ENCODING,
                                      getVelocityContext(),
                                      writer);

      sql = writer.toString();
    }
    catch (Exception e)
    {
      throw new PersistenceException(e);
    }

    // A false return from mergeTemplate is reported as a RuntimeException, while an exception
    // thrown during the merge is wrapped in PersistenceException.
    if(success)
    {
      return sql;
    }

    throw new RuntimeException("Sql template processing failed.  Please check the logs.");
  }

  private VelocityContext getVelocityContext()
  {
    VelocityContext context = new VelocityContext();

    // First put in the variables
    for (Map.Entry<String, Object> entry : _variables.entrySet())
    {
      // Variables go in first, so a variable named "map", "mapN" or "query" is overwritten by the
      // entries added below.
      context.put(entry.getKey(), entry.getValue());
    }

    if (!_maps.isEmpty())
    {
      SqlMapWrapper primaryMap = _maps.get(0).getWrapper();
      // Next Put in the first map as map and map1
      context.put(MAP_PREFIX, primaryMap);
      context.put(MAP_PREFIX + "1", primaryMap);

      // Next Put in the rest of the maps as map2, map3, etc
      for (int i = 1; i < _maps.size(); i++)
      {
        context.put(MAP_PREFIX + (i + 1), _maps.get(i).getWrapper());
      }
    }

    // Put in the query object itself
    context.put(QUERY_VAR, new SqlQueryWrapper(_query));

    // Clear the parameters from previous context
    _params.clear();

    EventCartridge ec = new EventCartridge();

    ec.addEventHandler(new ParseEventHandler());
    // This handler shares _params, _maps and _values by reference, so it sees later changes and
    // fills the helper's own parameter list.
    ec.addEventHandler(new ParameterReferenceHandler(_query, _params, _maps, _values));
    ec.addEventHandler(new FunctionReferenceHandler(_query, _engine));

    // This binds everything together so it works properly
    ec.attachToContext(context);

    return context;
  }

  /**
   * Gets a default unmarshaller. The default unmarshaller is a set of unmarshallers
   * based on the query. Each map used in the query creates an unmarshaller appropriate for that map.
   *
   * @return a default unmarshaller
   */
  public DbUnmarshaller getUnmarshaller()
  {
    // The unmarshaller depends on the maps, so a query built without any maps must handle its own
    // results.
    if(_maps.isEmpty())
    {
      String msg = "Automated result set unmarshalling can not be performed " +
        "because no maps were added.  Add a map to the query " +
        "or override result set processing";
      throw new RuntimeException(msg);
    }

    List<DbUnmarshaller> ums = new ArrayList<DbUnmarshaller>();
    for (MapContainer container : _maps)
    {
      final SqlMapWrapper wrapper = container.getWrapper();
      // Only maps the template used to build its select list contribute; a map used only for
      // parameters is skipped.
      if(wrapper.wasIncludedInSelect())
      {
        ums.add(container.getMap().getUnmarshaller(
            wrapper.getTableAlias()));
      }
    }

    // Unmarshallers are chained in map order, which must match the order the column groups appear
    // in the select.
    if (ums.size() > 1)
    {
      return new ChainedDbUnmarshaller(ums.toArray(new DbUnmarshaller[ums.size()]));
    }
    else if (1 == ums.size())
    {
      return ums.get(0);
    }

    String msg = "An unmarshaller can not be created because no map was used " +
      "in the creation of the select clause. To correct this, use a map " +
      "to generate the select column list or override result set " +
      "processing. ";
    throw new RuntimeException(msg);
  }

  /**
   * Creates a PreparedStatement object based on the stored Sql string.
   *
   * @param con the connection used to create the PreparedStatement object
   * @return a PreparedStatement object
   */
  public PreparedStatement prepareStatement(Connection con)
      throws SQLException, PersistenceException
  {
    PreparedStatement stmt;

    // A statement preparer, when set, takes over completely: the template is not merged and
    // _params is not used.
    if (null != _statementPreparer)
    {
      if (hasLimits())
      {
        // The limit SQL depends on the database dialect, so it comes from the database type of the
        // owning query.
        final DbTypeLimit typeLimit = _query.getBbDatabase()
            .getType()
            .getLimit();

        stmt = typeLimit.prepareLimitStatement(_statementPreparer,
            con,
            _startPosition,
            _maxResult);

      } else
      {
        final String sql = _statementPreparer.getSql();
        stmt = _statementPreparer.prepare(con, sql);
        _statementPreparer.bind(stmt, 1);
      }
    }
    else
    {
      // last but certainly not least, make sure we
      // move through the replacements
      final String sql = getSql();

      if (hasLimits())
      {
        final DbTypeLimit typeLimit = _query.getBbDatabase()
            .getType()
            .getLimit();

        // bind query parameters
        stmt = typeLimit.prepareLimitStatement(sql,
            _params,
            con,
            _startPosition,
            _maxResult);
      } else
      {
        stmt = con.prepareStatement(sql);
        bind(stmt);
      }
    }

    return stmt;
  }

  /**
   * Given the PreparedStatement object provided and the index for the parameter
   * to start at, binds all parameters.
   *
   * @param stmt the PreparedStatement object binding to
   * @param idx  the index for the parameter to start at.
   * @return the index of the next parameter
   */
  public int bind(PreparedStatement stmt, int idx)
      throws SQLException, PersistenceException
  {
    for (QueryParameter param : _params)
    {
      // QueryParameter.bind returns how many slots it used, so one parameter may take several
      // placeholders and idx moves on by that count.
      idx += param.bind(stmt, idx);
    }

    return idx;
  }

  /**
   * Binds all parameters used in the query to the PreparedStatement object.
   *
   * @param stmt the PreparedStatement to bind to
   * @return the index of the next parameter
   */
  public int bind(PreparedStatement stmt)
      throws SQLException, PersistenceException
  {
    return bind(stmt, 1);
  }

  /**
   * Used to determine whether the query uses limits.
   *
   * @return true if the query uses limit, false otherwise
   */
  public boolean hasLimits()
  {
    // For example, first=0 and max=MAX_VALUE gives no limits, while first=5 or max=10 gives
    // limits.
    return _startPosition > 0 || _maxResult < Integer.MAX_VALUE;
  }

  /*
   * (non javadoc)
   *
   * @see blackboard.persist.impl.external.ExternalQuery#getHelper()
   */
  @Override
  public ExternalQueryHelper getHelper()
  {
    return this;
  }

  /*
   * (non javadoc)
   *
   * @see
   * blackboard.persist.impl.external.ExternalQuery#setStatementPreparer(blackboard.persist.impl.StatementPreparer)
   */
  @Override
  public void setStatementPreparer(StatementPreparer statementPreparer)
  {
    _statementPreparer = statementPreparer;
  }

  /**
   * A container for a DbObjectMap and it's Object example. This object is used
   * to support the use of example objects in velocity.
   */
  private static final class MapContainer
  {
    private final DbObjectMap _map;
    private final Object _obj;
    private final SqlMapWrapper _wrapper;

    public MapContainer(final DbObjectMap map, final Object obj)
    {
      _map = map;
      _obj = obj;
      _wrapper = new SqlMapWrapper(_map, _obj);
    }

    public DbObjectMap getMap()
    {
      return _map;
    }

    public Object getObject()
    {
      return _obj;
    }

    public SqlMapWrapper getWrapper()
    {
      return _wrapper;
    }

    @Override
    public int hashCode()
    {
      // Equality covers the map and the example object only, because the wrapper is built from
      // those two.
      return Objects.hash(_map, _obj);
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof MapContainer)
      {
        MapContainer tmp = (MapContainer) obj;
        return Objects.equals(tmp.getObject(), getObject()) &&
            Objects.equals(tmp.getMap(), getMap());
      }
      return false;
    }
  }

  /**
   * An event handler used when Velocity parses an include statement.
   */
  private static final class ParseEventHandler
      implements IncludeEventHandler
  {
    /**
     * Makes include directives without a file component relative to the file of the
     * current resource path.
     *
     * @see org.apache.velocity.app.event.IncludeEventHandler#includeEvent(java.lang.String, java.lang.String, java.lang.String)
     */
    public String includeEvent(String includeResourcePath,
                               String currentResourcePath,
                               String directiveName)
    {
      String resourcePath = includeResourcePath;

      // An include given without a file component is resolved against the file of the template
      // that includes it.
      if(null == ExternalSqlLoader.getFileComponent(includeResourcePath))
      {
        String fileComp = ExternalSqlLoader.getFileComponent(currentResourcePath);
        resourcePath =
            ExternalSqlLoader.createResourceName(fileComp, includeResourcePath);
      }

      return resourcePath;
    }
  }

  /**
   * A ReferenceInsertionEventHandler used to support the directive <code>&#036;{param.*}</code>
   */
  private static final class ParameterReferenceHandler
      implements ReferenceInsertionEventHandler
  {
    private static final Pattern PARAM_PATTERN =
        Pattern.compile("\\$\\{?(param)\\.(?<mapName>map\\d*)?\\.?(?<paramName>\\w+)\\}?");
    private final Query _query;
    private final List<QueryParameter> _params;
    private final List<MapContainer> _maps;
    private final Map<String, Object> _values;

    public ParameterReferenceHandler(final Query query,
                              final List<QueryParameter> params,
                              final List<MapContainer> maps,
                              final Map<String, Object> values)
    {
      _query = query;
      _params = params;
      _maps = maps;
      _values = values;
    }

    public Object referenceInsert(String reference,
                                  Object value)
    {
      Object returnValue = value;
      Matcher paramMatcher = PARAM_PATTERN.matcher(reference);
      if (paramMatcher.matches())
      {
        String paramName = paramMatcher.group("paramName");
        String mapName = paramMatcher.group("mapName");

        // Every matched reference adds one parameter and is rendered as "?", so parameter order
        // follows the order of placeholders in the text.
        _params.add(getQueryParameter(paramName, mapName));
        returnValue = "?";
      }

      return returnValue;
    }

    /**
     * Finds the mapping, value, and type to create a QueryParameter object.
     *
     * @param paramName the name of the parameter
     * @param mapName   the name map
     * @return the query parameter
     */
    private QueryParameter getQueryParameter(final String paramName,
                                             final String mapName)
    {
      Mapping mapping = null;
      MapContainer container = null;
      // With no map named, the first map that has the mapping is used; if none has it, container
      // is left at the last map and mapping stays null.
      if (!StringUtil.notEmpty(mapName))
      {
        for (MapContainer _map : _maps)
        {
          container = _map;
          mapping = container.getMap().getMapping(paramName);
          if (null != mapping)
          {
            break;
          }
        }
      } else
      {
        int index = 0;
        // For example, "map" gives index 0, "map1" gives 0, and "map3" gives 2; a number past the
        // map count makes _maps.get throw.
        String mapIndexStr = mapName.substring(MAP_PREFIX.length());
        if (mapIndexStr.length() > 0)
        {
          index = Integer.parseInt(mapIndexStr) - 1;
        }

        container = _maps.get(index);
        mapping = container.getMap().getMapping(paramName);
        if (null == mapping)
        {
          String msg = String.format(
              "Unable to locate a mapping named \"%s\" in \"%s\".",
              paramName,
              mapName);
          throw new RuntimeException(msg);
        }
      }

      // An explicit value set with setValue takes priority over the example object's value.
      Object obj = _values.get(paramName);
      if (null == obj &&
          null != mapping &&
          null != container)
      {
        try
        {
          Object exampleObj = container.getObject();
          if (null != exampleObj)
          {
            // The example object is asked for a value only when a mapping was found; a parameter
            // with no mapping needs setValue.
            obj = container.getMap().getTargetValue(exampleObj, paramName);
          }
        }
        catch (PersistenceException pe)
        {
          String msg = String.format(
              "Failed to retrieve a value by example for \"%s\".",
              paramName);
          throw new RuntimeException(msg, pe);
        }
      }

      // Null values are never bound; an unresolved parameter stops rendering with an exception.
      if (null == obj)
      {
        String msg = String.format(
            "Unable to locate a value for parameter \"%s\".",
            paramName);
        throw new RuntimeException(msg);
      }

      return new QueryParameter(_query, obj, Optional.fromNullable(mapping));
    }
  }

  /**
   * A ReferenceInsertionEventHandler used to support Velocity function references in the form
   * <code>&#036;{func.name(args)}</code> or <code>&#036;{f.name}</code>. The arguments are
   * evaluated as velocity before the function is rendered.
   * <p>
   * Any function defined by the database type is rendered as a system function; all other
   * functions are rendered as user functions.
   * </p>
   */
  private static final class FunctionReferenceHandler
      implements ReferenceInsertionEventHandler, ContextAware
  {
    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
        "\\$\\{?(func|f)\\.(?<name>\\w+)(?<args>\\(.*\\))?\\}?");
    private final Query _query;
    private final VelocityEngine _engine;
    private Context _context;

    public FunctionReferenceHandler(final Query query,
                                    final VelocityEngine engine)
    {
      _query = Preconditions.checkNotNull(query);
      _engine = Preconditions.checkNotNull(engine);
    }

    public Object referenceInsert(String reference,
                                  Object value)
    {
      Object returnValue = value;

      if (isFunctionReference(reference))
      {
        returnValue = renderFunction(reference);
      }

      return returnValue;
    }

    public void setContext(Context context)
    {
      _context = context;
    }

    /**
     * Used to determine if a reference is a velocity function.
     *
     * @param reference the reference to check
     * @return true if is function, false otherwise
     */
    private boolean isFunctionReference(String reference)
    {
      return FUNCTION_PATTERN.matcher(reference)
          .matches();
    }

    private String renderFunction(final String reference)
    {
      final Matcher matcher = FUNCTION_PATTERN.matcher(reference);
      Preconditions.checkState(matcher.matches());

      String name = matcher.group("name");
      String args = null == matcher.group("args") ? "" : matcher.group("args");

      final boolean hasArgs = !args.isEmpty();
      if (hasArgs)
      {
        // Evaluate the arguments as velocity so that references in them are resolved
        try
        {
          final StringWriter writer = new StringWriter();
          // The arguments are rendered with the active template context so that references inside
          // them, including $param ones, are resolved.
          _engine.evaluate(_context, writer, "", args);
          args = writer.toString();
        }
        catch (Exception e)
        {
          Throwables.propagate(e);
        }
        // Strip off the parens.
        args = args.substring(1, args.length() - 1);
      }

      final DbType dbType = _query.getBbDatabase().getType();
      final SQLFunctionHelper functionHelper = new SQLFunctionHelper(dbType);

      String renderedFunction;

      // A name the database type defines as a function is rendered in that database's dialect; any
      // other name is rendered as a user function.
      if (dbType.getFunctions().hasFunction(name))
      {
        // System function - in the dialect of the database type
        renderedFunction = functionHelper.renderSystem(name, args);
      }
      else
      {
        // User function
        renderedFunction = functionHelper.renderUser(name, !hasArgs, args);
      }

      return renderedFunction;
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Equality includes _params, which changes every time the template is merged, so the hash code
    // can change after getSql().
    return Objects.hash(_queryName,
                        _maps,
                        _values,
                        _variables,
                        _params,
                        _maxResult,
                        _startPosition);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof ExternalQueryHelper)
    {
      ExternalQueryHelper tmp = (ExternalQueryHelper) obj;
      return Objects.equals(_queryName, tmp._queryName) &&
             Objects.equals(_maps, tmp._maps) &&
             Objects.equals(_values, tmp._values) &&
             Objects.equals(_variables, tmp._variables) &&
             Objects.equals(_params, tmp._params) &&
             Objects.equals(_maxResult, tmp._maxResult) &&
             Objects.equals(_startPosition, tmp._startPosition);
    }
    return false;
  }
}
