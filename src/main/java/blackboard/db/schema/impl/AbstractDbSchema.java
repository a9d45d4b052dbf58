package blackboard.db.schema.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.AbstractTableObjectDefinition;
import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyColumnReference;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.SequenceDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.util.BbSystemWrapper;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;
import javax.sql.DataSource;

/**
 * Base implementation of {@link DbSchema}. It provides information about the
 * columns, types, foreign key constraints, primary keys, indexes and sequences
 * for various tables in the schema.
 */
public abstract class AbstractDbSchema implements DbSchema
{
  private static final String SCHEMA_LOG = "schema";

  // database name suffixes for various BB databases
  private static final String DATABASE_ADMIN = "_admin";
  private static final String DATABASE_INSTANCE = "";
  private static final String DATABASE_STATS = "_stats";
  
  protected static final String DATA_TABLESPACE_SUFFIX = "_data";
  protected static final String INDX_TABLESPACE_SUFFIX = "_indx";

  private boolean _cacheEnabled;
  private final Map<String, TableDefinition> _tableDefsByName = Maps.newHashMap();

  private final ListMultimap<String, ColumnDefinition> _columnsByTable = ArrayListMultimap.create();
  private final ListMultimap<String, Constraint> _constraintsByTable = ArrayListMultimap.create();
  private final ListMultimap<String, IndexDefinition> _indexesByTable = ArrayListMultimap.create();
  private Map<String, Optional<String>> _sequenceCacheSizes;
  private Set<String> _setNullTriggers;

  private final DbType _dbType;
  private final DataSource _dataSource;
  private final String _dbName;
  private final Optional<String> _dbPassword;
  private final String _dbKey;
  private final String _dbIdentifier;
  private final Log _log;
  private Connection _connection;
  private ConnectionManager _connectionManager;

  /*
   * Constructor used to create the DbSchema with one-off connection.
   */
  public AbstractDbSchema(final DbType dbType, final DbConnectionSettings connectionSettings, final String dbName, final String dbUserName,
      final String dbPassword, final String dbKey, final String dbIdentifier)
    throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    _dbType = Preconditions.checkNotNull(dbType);
    _dataSource = createDataSource(getJdbcUrl(connectionSettings), dbUserName, dbPassword);
    _dbName = Preconditions.checkNotNull(dbName);
    _dbPassword = Optional.fromNullable(dbPassword);
    _dbKey = Preconditions.checkNotNull(dbKey);
    _dbIdentifier = Preconditions.checkNotNull(dbIdentifier);
    final LogService logService = LogServiceFactory.getInstance();
    final Log log = logService.getConfiguredLog(SCHEMA_LOG);
    // The "schema" log is used when it is configured, and the general log service otherwise.
    _log = log == null ? logService : log;
  }

 /**
   * Constructor used to create the DbSchema with a pooled DataSource
   * connection.
   */
  public AbstractDbSchema(final DbType dbType, final DataSource dataSource, final String dbName, final String dbKey, final String dbIdentifier)
  {
    _dbType = Preconditions.checkNotNull(dbType);
    _dataSource = Preconditions.checkNotNull(dataSource);
    _dbName = Preconditions.checkNotNull(dbName);
    _dbPassword = Optional.absent();
    _dbKey = Preconditions.checkNotNull(dbKey);
    _dbIdentifier = Preconditions.checkNotNull(dbIdentifier);
    final LogService logService = LogServiceFactory.getInstance();
    final Log log = logService.getConfiguredLog(SCHEMA_LOG);
    _log = log == null ? logService : log;
  }
  
  private DataSource createDataSource(final String url, final String username, final String password)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    final Properties props = new Properties();
    props.setProperty("user", username);
    props.setProperty("password", password);
    // Vendor properties are applied last, so they may override the user and password set above.
    props.putAll(getDataSourceProperties(url, username, password));

    // when not using the BbDatasource an in-house data source utility is used
    return new DirectDataSource(_dbType.getProperties().getDriverClassName(), url, props);
  }

  /**
   * Generates the appropriate jdbcUrl for a given set of connection settings
   * 
   * @param connectionSettings the connection settings to use when constructing the jdbc url
   * @return the jdbc url
   */
  private String getJdbcUrl(final DbConnectionSettings connectionSettings)
  {
    return _dbType.getProperties().getJdbcUrl(connectionSettings);
  }

  /**
   * Generates the Properties to be set onto the DataSource, and is dependent on the specific
   * vendor being dealt with.
   *
   * @param url the url to be connected to
   * @param username the username to use during connection
   * @param password the password to use during connection
   * @return the properties to be used
   */
  protected abstract Properties getDataSourceProperties(String url, String username, String password);


  @Override
  public final DbType getDbType()
  {
    return _dbType;
  }

  @Override
  public final String getIdentifier()
  {
    return _dbIdentifier;
  }

  protected final String getDbKey()
  {
    return _dbKey;
  }

  @Override
  public String getSchemaPassword()
  {
    // Only the constructor that takes connection settings stores a password. Schemas built from a
    // pooled DataSource throw here.
    Preconditions.checkState(_dbPassword.isPresent(), "The wrong constructor was used to initialise the schema, the password is not available");
    return _dbPassword.get();
  }

  protected final Log getLog()
  {
    return _log;
  }

  @Override
  public void setCacheEnabled(boolean cacheEnabled)
  {
    _cacheEnabled = cacheEnabled;
    // Turning caching off drops every cached definition. Turning it back on starts from empty, and
    // _setNullTriggers is kept either way.
    if (!_cacheEnabled)
    {
      _tableDefsByName.clear();
      _columnsByTable.clear();
      _constraintsByTable.clear();
      _indexesByTable.clear();
      _sequenceCacheSizes = null;
    }
  }

  @Override
  public boolean isCacheEnabled()
  {
    return _cacheEnabled;
  }

  /**
   * Returns the name of the schema.
   * 
   * @return the name of the schema pointed to by this object
   */
  @Override
  public final String getSchemaName()
  {
    return _dbName;
  }

  /**
   * Treats the schema name as if it were an instance identifier and returns the
   * name of the corresponding instance-stats database.
   * 
   * @return the name of the non-modifiable instance-stats database
   */
  @Override
  public final String getStatsSchemaName()
  {
    return getStatsNameForInstance(getSchemaName());
  }

  /**
   * Returns the database name for the stats cube associated with the instance
   * identified by the supplied string.
   * 
   * @param instance
   *          instance identifier
   * @return instance-stats DB name for the specified instance
   */
  public static String getStatsNameForInstance(String instance)
  {
    return getDbNameForInstance(instance, DATABASE_STATS);
  }

  /**
   * Returns the database name for the identified instance by appending the
   * specified suffix to the instance identifier, unless it already ends with it.
   * 
   * @param instance
   *          instance identifier
   * @param suffix
   *          suffix to append to the identifier
   * @return database name based on the instance and suffix
   */
  private static String getDbNameForInstance(String instance, String suffix)
  {
    // The suffix is added only once. For example, "x" gives "x_stats", and "x_stats" stays
    // "x_stats".
    return instance.endsWith(suffix) ? instance : instance.concat(suffix);
  }

  /**
   * Returns the admin database name for the identified database.
   * 
   * @return non-modifiable admin database name
   */
  public static String getAdminInstanceName(String identifier)
  {
    return getDatabaseNameInternal(identifier, DATABASE_ADMIN, "bbadmin");
  }

  /**
   * Returns the default instance (<em>i.e.</em>, data) database name for the
   * identified database.
   * 
   * @return non-modifiable instance database name
   */
  public static String getDefaultInstanceName(String identifier)
  {
    return getDatabaseNameInternal(identifier, DATABASE_INSTANCE, "bb_bb60");
  }

  /**
   * Returns the default stats cube database name for the identified database.
   * 
   * @return non-modifiable stats database name
   */
  public static String getDatabaseStatsName(String identifier)
  {
    return getDatabaseNameInternal(identifier, DATABASE_STATS, "bb_bb60_stats");
  }
  
  /**
   * Appends the supplied suffix to a non-empty identifier or simply returns its default
   * value if the identifier is empty or is the unresolved build property placeholder.
   * 
   * @param identifier
   *          identifier of data source used in conjunction with preferences
   * @param suffix
   *          string to append to the identifier if it is non-empty
   * @param defaultValue
   *          name to return if the identifier is empty or the property placeholder
   *          
   * @return the database name
   */
  private static String getDatabaseNameInternal(String identifier, String suffix, String defaultValue)
  {
    // The literal "@bbconfig.database.identifier@" is treated as empty and falls back to the
    // default name.
    return (StringUtil.isEmpty(identifier) || identifier.equals("@bbconfig.database.identifier@")) ? defaultValue : identifier.concat(suffix);
  }

  @Override
  public final boolean requiresI18NConversion()
  {
    return false;
  }

  @Override
    public final void createIndex(final IndexDefinition desiredIndexDef)
    throws SQLException
  {
    final StringBuilder sql = new StringBuilder();
    sql.append("CREATE ");
    if (desiredIndexDef.isUnique())
    {
      sql.append("UNIQUE ");
    }
    sql.append("INDEX ");
    sql.append(getConcurrentSQL());
    sql.append(desiredIndexDef.getIndexName());
    sql.append(" ON ");
    sql.append(desiredIndexDef.getTableName());
    sql.append(getIndexedColumnSQL(desiredIndexDef));
    executeSQL(sql.toString());
  }
  
  /**
   * Gets the SQL that defines the index. This may vary between implementations.
   * 
   * @return the SQL defining the index column
   */
  protected abstract String getIndexedColumnSQL(final IndexDefinition desiredIndexDef);
  
  @Override
  public final void createTable(final TableDefinition desiredTableDef)
    throws SQLException
  {
    final StringBuilder sql = new StringBuilder();
    sql.append("CREATE TABLE ");
    sql.append(desiredTableDef.getTableName());

    final List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();
    final List<String> desiredColumnsSQL = Lists.newArrayList();
    for (final ColumnDefinition colDef : desiredColumns)
    {          
      // Columns not available on this database type are left out of the statement altogether.
      if (!colDef.isAvailable(_dbType))
      {
        continue;
      }
       
      desiredColumnsSQL.add(getColumnDefinitionSQL(colDef) + getCheckValueConstraintDefinitionSQL(colDef.getCheckValueConstraint()));
      
      /*
       * For vendors that do not support auto-incrementing primary keys we
       * will need to create accompanying sequences.
       */
      if (colDef.isIdentity() && !_dbType.getProperties().usesAutoIncrementPrimaryKeys() && colDef.getSequence() != null)      
      {
        createSequence(colDef.getSequence());
      }  
    }
    sql.append(" ( ");
    sql.append(Joiner.on(", ").join(desiredColumnsSQL));
    sql.append(" )");
    executeSQL(sql.toString());
  }
  
  @Override
  public final void addColumn(final ColumnDefinition desiredColumn) throws SQLException
  {
    executeSQL("ALTER TABLE " + desiredColumn.getTableName() + " ADD " + getColumnDefinitionSQL(desiredColumn));
  }
  
  protected final String getColumnDefinitionSQL(final ColumnDefinition colDef)
  {
    final StringBuilder sql = new StringBuilder();
    // TODO: account for precision/scale/length
    final String dataType = colDef.getDataType();
    sql.append(colDef.getColumnName());
    sql.append(" ");
    sql.append(getImplDataType(dataType));

    if (colDef.isIdentity() && _dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      sql.append(" IDENTITY");
    }

    String defValue = colDef.getDefaultValue();

    final Optional<String> rowVersionDefault = getRowVersionDefaultValue();
    // A rowversion column takes the vendor's default only when no explicit default is set.
    if ("rowversion".equalsIgnoreCase(dataType) && rowVersionDefault.isPresent() && defValue == null)
    {
      defValue = rowVersionDefault.get();
    }

    if (defValue != null)
    {
      defValue = getImplDefaultValue(defValue);
      sql.append(String.format(" DEFAULT %s", defValue));
    }
    
    final String nullStatement = colDef.isNullable() ? " NULL" : " NOT NULL";
    sql.append(nullStatement);
    return sql.toString();
  }

  /**
   * If the database supports the rowversion (optimistic locking) column concept
   * return the default value we want used otherwise return absent.
   *
   * @return the default value for the rowversion column otherwise absent
   */
  protected abstract Optional<String> getRowVersionDefaultValue();

  @Override
  public final String getImplDefaultValue(@Nullable final String genericDefaultValue)
  {
    // "NOW" is the generic placeholder for the current time, in any case. It is replaced with the
    // vendor function, and any other value is passed through unchanged.
    return "NOW".equalsIgnoreCase(genericDefaultValue) ? getDbType().getFunctions().now() : genericDefaultValue;
  }

  @Override
  public final void dropColumn(final ColumnDefinition column) throws SQLException
  {
    executeSQL(getDropColumnSQL(column));
  }
  
  protected String getDropColumnSQL(final ColumnDefinition column)
  {
    return String.format("ALTER TABLE %s DROP COLUMN %s", column.getTableName(), column.getColumnName());
  }

  private String getCheckValueConstraintDefinitionSQL(final CheckValueConstraint cvConst)
  {
    final StringBuilder sql = new StringBuilder();
    if (cvConst != null)
    {
      if (!cvConst.isNameGenerated())
      {
        sql.append(" CONSTRAINT ");
        sql.append(cvConst.getConstraintName());
      }
      final List<String> acceptedValues = Lists.newArrayList();
      for (final CheckValueConstraint.AcceptedValue value : cvConst.getAcceptedValues())
      {
        // Accepted values are wrapped in single quotes without escaping, so a value containing a
        // quote produces invalid SQL.
        acceptedValues.add(String.format("'%s'", value.getValue()));
      }
      final String reference = cvConst.getColumnReference().getName();
      final String values = Joiner.on(",").join(acceptedValues);
      sql.append(String.format(" CHECK ( %s IN (%s) )", reference, values));
    }
    return sql.toString();
  }

  @Override
  public final void createSequences(final List<SequenceDefinition> sequenceDefinitions, final DbSchemaLogger logger)
    throws SQLException
  {
    Preconditions.checkNotNull(sequenceDefinitions);
    Preconditions.checkNotNull(logger);

    if (!_dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      for (final SequenceDefinition def : sequenceDefinitions)
      {
        createSequence(def);
      }
    }
  }

  private void createSequence(final SequenceDefinition sequence)
    throws SQLException
  {
    // Sequences that already exist are skipped, so calling createTable or createSequences again
    // does not fail on existing sequences.
    if (!entityExists(sequence.getSequenceName(), EntityType.Sequence))
    {
      final StringBuilder sql = new StringBuilder("CREATE SEQUENCE ");
      sql.append(sequence.getSequenceName());
      if (null != sequence.getSequenceCache())
      {
        sql.append(" CACHE ");
        sql.append(sequence.getSequenceCache());
      }
      _log.logDebug("creating sequence " + sequence.getSequenceName());
      executeSQL(sql.toString());
    }
    else
    {
      _log.logDebug("skipping existing sequence " + sequence.getSequenceName());
    }
  }

  @Override
  public final void alterSequenceDefinition(final SequenceDefinition sequence)
    throws SQLException
  {
    Preconditions.checkNotNull(sequence);
    final Optional<String> desiredSize = Optional.fromNullable(sequence.getSequenceCache());
    // _sequenceCacheSizes is loaded here when no table definition has filled it yet. A sequence
    // name missing from that map is treated as having no explicit cache size.
    if (null == _sequenceCacheSizes)
    {
      _sequenceCacheSizes = getSequenceCacheSizes();
    }
    final Optional<String> cachedSize = _sequenceCacheSizes.get(sequence.getSequenceName());
    final Optional<String> currentSize = null == cachedSize ? Optional.<String>absent() : cachedSize;

    final boolean cacheSizeChanged;
    if (currentSize.isPresent() && desiredSize.isPresent())
    {
      cacheSizeChanged = !currentSize.get().equals(desiredSize.get());
    }
    else
    {
      // if one is absent and the other isn't, they must differ
      cacheSizeChanged = currentSize.isPresent() || desiredSize.isPresent();
    }

    // Nothing is executed when the sequence does not exist yet. Creating it is left to
    // createSequence.
    if (cacheSizeChanged && entityExists(sequence.getSequenceName(), EntityType.Sequence))
    {
      executeSQL("ALTER SEQUENCE " + sequence.getSequenceName() + getSequenceCacheStatement(desiredSize));
    }
  }

  protected abstract String getSequenceCacheStatement(final Optional<String> cacheSize);

  /**
   * Returns a {@link java.sql.Connection Connection} for use accessing the schema
   * instance and remembers it for reuse.
   */
  @Override
  public final Connection getConnection() throws SQLException
  {
    // Whatever connection is returned, including a pooled one, is remembered in _connection and
    // reused by later calls until close().
    _connection = getConnection(false);
    return _connection;
  }

  @Override
  public final Connection getConnection(final boolean forceNew) throws SQLException
  {
    // When forceNew is true the result is not remembered, so the caller owns that connection and
    // must release it.
    if (!forceNew && null != _connection)
    {
      return _connection;
    }

    try
    {
      // The pooled ConnectionManager is used only once the platform services are running.
      // Otherwise, or if the pool cannot supply a connection, a direct connection from _dataSource
      // is opened.
      if (BbServiceManager.isServiceInitialized(ContextManager.class.getName()))
      {
        if (null == _connectionManager)
        {
          final BbDatabase db = BbDatabase.getInstance(_dbKey);
          if (null != db)
          {
            _connectionManager = db.getConnectionManager();
          }
        }
        if (null != _connectionManager)
        {
          return _connectionManager.getConnection();
        }
      }
    }
    catch (ConnectionNotAvailableException e)
    {
      // do nothing and fall back to stand-alone code path.
    }

    // ALWAYS set autocommit to true so that changes are persisted without an
    // explicit commit; the client is responsible for managing connection state
    // afterwards.
    final Connection con = _dataSource.getConnection();
    con.setAutoCommit(true);
    
    // set the schema search path, which is database impl specific
    DbUtil.setSchemaPath(con, _dbType, false);
    
    return con;
  }

  /**
   * Releases the supplied connection if it is not <tt>null</tt>.
   */
  @Override
  public final void closeConnection(Connection con)
  {
    if (null == con)
    {
      return;
    }
    // A connection is handed back to the pool whenever a ConnectionManager was ever obtained, even
    // if this particular one came from _dataSource.
    if (null != _connectionManager)
    {
      _connectionManager.releaseConnection(con);
    }
    else
    {
      try
      {
        con.close();
      }
      catch (SQLException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public final void close() throws SQLException
  {
    // _connection is reset even if closing fails, so the next getConnection() opens a fresh
    // connection.
    try { closeConnection(_connection); }
    finally { _connection = null; }
  }

  /**
   * Executes the supplied SQL string against the schema instance.
   * 
   * @param sql
   *          arbitrary SQL to execute against the Blackboard database instance
   * @return <code>true</code> if a <tt>ResultSet</tt> containing at least one
   *         row was returned; <code>false</code> if the statement returned no
   *         <tt>ResultSet</tt> or an empty one
   * @throws SQLException
   *           if the <em>sql</em> string cannot be executed or any other
   *           problem is encountered
   */
  @Override
  public final boolean executeSQL(final String sql) throws SQLException
  {
    return executeSQL(sql, false);
  }
  
  @Override
  public final boolean executeSQL(final String sql, final boolean noLog) throws SQLException
  {
    Preconditions.checkNotNull(sql);
    if (!noLog) { logSql(sql); }
    try (Statement stmt = getConnection().createStatement()) 
    { 
      // Escape processing is turned off so that JDBC escape syntax inside the DDL text is passed
      // to the database unchanged.
      stmt.setEscapeProcessing(false);
      ResultSet rst = null;
      if (stmt.execute(sql)) {
        rst = stmt.getResultSet();
      }
      // The statement is closed when this method returns, which also closes the result set, so
      // only the presence of a first row is reported.
      return null != rst && rst.next();
    }
    catch (final SQLException e)
    {
      _log.logError(sql, e);
      // add SQL statement to exception message and set original SQLException as cause
      final SQLException sqle = new SQLException(_dbName + "(" + _dbIdentifier + "): Failed while executing: " + sql, e);
      // The original exception is both the cause and the next exception in the chain, so code that
      // walks either one still finds it.
      sqle.setNextException(e);
      throw sqle;
    }
  }

  @Override
  public final TableDefinition getTableDefinitionByName(String tableName) throws SQLException
  {
    Preconditions.checkNotNull(tableName);
    // Names are lower-cased here and in addDefinitionsToCache so that cache keys match regardless
    // of how the caller or the catalog spells the case.
    tableName = tableName.toLowerCase();
    
    TableDefinition td = _tableDefsByName.get(tableName);
    // The cached entry is ignored whenever caching is off. Tables with no columns are never
    // cached, so a name that does not exist is queried again on every call.
    if (!_cacheEnabled || td == null)
    {
      td = new TableDefinition(tableName);
      fillInColumns(td);
      if (!td.getColumnDefinitions().isEmpty())
      {
        _tableDefsByName.put(tableName, td);
      }
    }

    return td;
  }

  @Override
  public final void clearTableDefinitionByName(String tableName)
  {
    Preconditions.checkNotNull(tableName);
    // Nothing is lower-cased here, unlike getTableDefinitionByName, so callers must pass the
    // lower-case name for the entries to be removed.
    _tableDefsByName.remove(tableName);
    _columnsByTable.removeAll(tableName);
    _indexesByTable.removeAll(tableName);
    _constraintsByTable.removeAll(tableName);
  }

  private void fillInColumns(final TableDefinition tableDef)
      throws SQLException
  {
    // Constraints, indexes and sequences are loaded only for tables that have columns, which means
    // tables that exist.
    final List<ColumnDefinition> columns = getDefinitions(tableDef, _columnsByTable, COLUMN_LOADER);
    if (!columns.isEmpty())
    {
      tableDef.setColumnDefinitions(columns);
      fillInConstraints(tableDef);
      fillInIndexes(tableDef);
      fillInSequences(tableDef);
    }
  }

  private abstract static class DefinitionLoader<T extends AbstractTableObjectDefinition>
  {
    /**
     * The "get absent" value will return all data, a "get tableName" value will return
     * everything for it.
     */
    public abstract List<T> load(Optional<String> byTableName) throws SQLException;
  }

  private DefinitionLoader<ColumnDefinition> COLUMN_LOADER = new DefinitionLoader<ColumnDefinition>() {
    @Override
    public List<ColumnDefinition> load(Optional<String> byTableName) throws SQLException {
      return getColumnDefinitions(byTableName);
    }
  };

  private DefinitionLoader<IndexDefinition> INDEX_LOADER = new DefinitionLoader<IndexDefinition>() {
    @Override
    public List<IndexDefinition> load(Optional<String> byTableName) throws SQLException {
      return getIndexDefinitions(byTableName);
    }
  };

  private DefinitionLoader<Constraint> CONSTRAINT_LOADER = new DefinitionLoader<Constraint>() {
    @Override
    public List<Constraint> load(Optional<String> byTableName) throws SQLException {
      return getConstraints(byTableName);
    }
  };

  /**
   * Generic method to efficiently retrieve definitions which may be cached
   *
   * @param cache The multimap cache
   */
  private <T extends AbstractTableObjectDefinition> List<T> getDefinitions(final TableDefinition tableDef, final ListMultimap<String, T> cache,
      final DefinitionLoader<T> loader) throws SQLException
  {
    final String tableName = tableDef.getTableName();
    if (_cacheEnabled)
    {
      // An empty cache triggers one load of every table's definitions, so later lookups are served
      // from memory. A table with no rows in the cache costs one more targeted query each time it
      // is asked for, because containsKey stays false for it.
      if (cache.isEmpty())
      {
        addDefinitionsToCache(loader.load(Optional.<String>absent()), cache);
      }
      else if (!cache.containsKey(tableName))
      {
        addDefinitionsToCache(loader.load(Optional.of(tableName)), cache);
      }
      // For a table with no definitions this returns an empty live view of the multimap. It is not
      // null.
      return cache.get(tableName);
    }
    else
    {
      return loader.load(Optional.of(tableName));
    }
  }

  private <T extends AbstractTableObjectDefinition> void addDefinitionsToCache(List<T> definitions, ListMultimap<String, T> cache)
  {
    for(T definition : definitions)
    {
      cache.put(definition.getTableName().toLowerCase(), definition);
    }
  }

  /**
   * @param byTableName if a tableName is provided then return the columns for only
   * that table otherwise return all columns for the database
   */
  protected abstract List<ColumnDefinition> getColumnDefinitions(final Optional<String> byTableName) throws SQLException;

  private void fillInIndexes(final TableDefinition tableDef) throws SQLException
  {
    tableDef.setIndexDefinitions(getDefinitions(tableDef, _indexesByTable, INDEX_LOADER));
  }

  /**
   * @param byTableName if a tableName is provided then return the index definitions for only
   * that table otherwise return all index definitions for the database
   */
  protected abstract List<IndexDefinition> getIndexDefinitions(final Optional<String> byTableName) throws SQLException;

  private void fillInSequences(final TableDefinition tableDef) throws SQLException
  {
    if (!_dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      // load set of current sequences if not already fetched
      if (null == _sequenceCacheSizes || !_cacheEnabled)
      {
        _sequenceCacheSizes = getSequenceCacheSizes();
      }

      final String tableName = tableDef.getTableName();
      for (final ColumnDefinition columnDef : tableDef.getColumnDefinitions())
      {
        // The sequence name is derived from the table name and whether the column is an identity.
        // A column is linked to a sequence only if a sequence with that name already exists.
        final String sequenceName = SequenceDefinition.getSequenceNameFor(null, tableName, columnDef.isIdentity());
        if (null != sequenceName && _sequenceCacheSizes.containsKey(sequenceName))
        {
          final SequenceDefinition sequence = new SequenceDefinition(sequenceName, _sequenceCacheSizes.get(sequenceName).orNull());
          columnDef.setSequence(sequence);
        }
      }
    }
  }

  /**
   * Return a mapping of sequence names to cache sizes.
   * 
   * @return a mapping of sequence names to cache sizes
   * @throws SQLException
   *           if an error occurs executing the query
   */
  protected Map<String, Optional<String>> getSequenceCacheSizes() throws SQLException
  {
    final Map<String, Optional<String>> sequenceCacheSizes = Maps.newHashMap();
    try (Statement stmt = getConnection().createStatement()) {
      final ResultSet rst = stmt.executeQuery("SELECT sequence_name, increment FROM information_schema.sequences");
      while (rst.next())
      {
        final String increment = rst.getString("increment");
        final String sequenceName = rst.getString("sequence_name");
        // An increment of "1" is stored as absent, meaning no explicit cache size. This keeps it
        // equal to a SequenceDefinition whose cache is null when alterSequenceDefinition compares
        // the two.
        sequenceCacheSizes.put(sequenceName, "1".equals(increment) ? Optional.<String>absent() : Optional.of(increment));
      }
    }
    // The map is immutable, so nothing can change the cached sizes except reloading them.
    return ImmutableMap.copyOf(sequenceCacheSizes);
  }

  private void fillInConstraints(final TableDefinition tableDef) throws SQLException
  {
    // Keys are reset first so that constraints attached below replace any from an earlier load
    // instead of adding to them.
    tableDef.setPrimaryKeyConstraint(null);
    tableDef.setForeignKeyConstraints(new ArrayList<ForeignKeyConstraint>());
    tableDef.setUniqueConstraints(new ArrayList<UniqueConstraint>());

    final List<Constraint> constraints = getDefinitions(tableDef, _constraintsByTable, CONSTRAINT_LOADER);
    for(final Constraint constraint : constraints)
    {
      constraint.attachToTableDefinition(tableDef);
    }
  }

  /**
   * @param byTableName if a tableName is provided then return the constraints for only
   * that table otherwise return all constraints for the database
   */
  protected List<Constraint> getConstraints(final Optional<String> byTableName) throws SQLException
  {
    // Check constraints come before key constraints in the returned list.
    return Lists.newArrayList(Iterables.concat(getCheckConstraints(byTableName), getKeyConstraints(byTableName)));
  }

  /**
   * @param byTableName if a tableName is provided then return the check constraints for only
   * that table otherwise return all check constraints for the database
   */
  private Collection<Constraint> getCheckConstraints(Optional<String> byTableName) throws SQLException
  {
    final StringBuilder sql = new StringBuilder();
    sql.append("SELECT ccu.table_name, cc.constraint_name, ccu.column_name, cc.check_clause ");
    sql.append("FROM information_schema.check_constraints cc ");
    sql.append("INNER JOIN ");
    sql.append(getCCUViewName());
    sql.append(" ccu ON cc.constraint_name = ccu.constraint_name");

    if (byTableName.isPresent())
    {
      // Table names are matched in lower case, so callers must pass the name in lower case.
      sql.append(" WHERE lower(ccu.table_name) = ?");
    }

    final Map<String, Constraint> constraintsByName = new HashMap<>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString())) {
      if (byTableName.isPresent())
      {
        stmt.setString(1, byTableName.get());
      }
      final ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        final String tableName = rst.getString("table_name").toLowerCase();
        final String constraintName = rst.getString("constraint_name").toLowerCase();
        final String columnName = rst.getString("column_name").toLowerCase();
        final String checkClause = rst.getString("check_clause");

        // check if this constraint is new
        Constraint constraint = constraintsByName.get(constraintName);
        if (constraint == null)
        {
          // new constraint
          final CheckValueConstraint cvConstraint = new CheckValueConstraint(constraintName, tableName, null, false);
          constraint = cvConstraint;

          // Check constraint strings look like the following:
          // ([activity_status] = 'active' or [activity_status] = 'pending' or [activity_status] = 'concluded')
          // First make a list of values separated by single quotes
          // and just pick out the odd-numbered entries, i.e. entries 1, 3, 5 etc.
          // Surrounding spaces are trimmed off each value.
          final List<CheckValueConstraint.AcceptedValue> acceptedValues = new ArrayList<>();
          // Splitting on single quotes leaves the quoted literals at the odd indexes. For example,
          // "(x = 'a' or x = 'b')" splits into ["(x = ", "a", " or x = ", "b", ")"], so indexes 1
          // and 3 give a and b. A value that itself contains a quote would be split apart.
          final String[] values = checkClause.split("'");
          for (int i = 1; i < values.length; i += 2)
          {
            final CheckValueConstraint.AcceptedValue acceptedValue = new CheckValueConstraint.AcceptedValue(values[i].trim());
            acceptedValues.add(acceptedValue);
          }
          cvConstraint.setAcceptedValues(acceptedValues);
          // define column references later
          constraintsByName.put(constraint.getConstraintName(), constraint);
        }

        // build column references
        constraint.getColumnReferences().add(new ColumnReference(columnName));
      }
    }
    return constraintsByName.values();
  }

  protected String getCCUViewName()
  {
    return "information_schema.constraint_column_usage";
  }

  /**
   * Returns all the primary, unique and foreign key constraints, optionally
   * restricted to the specified table.
   * 
   * @param byTableName
   *          if present, name of the table to inspect
   * @return  a collection containing (zero or) one or more <code>PrimaryKeyConstraint</code>, 
   *          <code>ForeignKeyConstraint</code>, or <code>UniqueConstraint</code> objects
   *          describing the keys
   */
  private Collection<Constraint> getKeyConstraints(Optional<String> byTableName) throws SQLException
  {
    final StringBuilder sql = new StringBuilder();
    sql.append(" with ref_cons as (select * from information_schema.referential_constraints), tab_cons as (select * from information_schema.table_constraints) SELECT cnst.table_name, cnst.constraint_type, cnst_col.constraint_name, cnst_col.column_name,");
    sql.append("  fk_cnst.table_name r_table_name, fk.delete_rule ");
    sql.append("FROM information_schema.key_column_usage cnst_col ");
    sql.append("INNER JOIN information_schema.table_constraints cnst ");
    sql.append("  ON cnst.constraint_name = cnst_col.constraint_name and cnst.table_name = cnst_col.table_name ");
    sql.append("LEFT OUTER JOIN ref_cons fk ");
    sql.append("  ON fk.constraint_name = cnst_col.constraint_name ");
    sql.append("LEFT OUTER JOIN tab_cons fk_cnst ");
    sql.append("  ON fk.unique_constraint_name = fk_cnst.constraint_name ");
    if (byTableName.isPresent())
    {
      sql.append("WHERE lower(cnst.table_name) = ? ");
    }
    // The ordering by ordinal position keeps each constraint's column references in key order.
    sql.append("ORDER BY cnst_col.table_name, cnst_col.constraint_name, cnst_col.ordinal_position ");

    final Map<String, Constraint> constraintsByName = new HashMap<>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString())) {
      if (byTableName.isPresent()) {
        stmt.setString(1, byTableName.get());
      }
      final ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        final String tableName = rst.getString("table_name");
        final String constraintType = rst.getString("constraint_type");
        final String constraintName = rst.getString("constraint_name").toLowerCase();
        final String columnName = rst.getString("column_name").toLowerCase();
        Constraint constraint = constraintsByName.get(constraintName);
        if (constraint == null)
        {
          if (constraintType.equalsIgnoreCase("PRIMARY KEY"))
          {
            // generated names start with "pk__" or end with "_pkey"
            final boolean isNameGenerated = constraintName.startsWith("pk__") || constraintName.endsWith("_pkey");
            constraint = new PrimaryKeyConstraint(constraintName, tableName, null, isNameGenerated);
          }
          else if (constraintType.equalsIgnoreCase("FOREIGN KEY"))
          {
            final String deleteRule = rst.getString("delete_rule");
            final ForeignKeyConstraint.OnDelete onDelete;
            if ("cascade".equalsIgnoreCase(deleteRule))
            {
              onDelete = ForeignKeyConstraint.OnDelete.Cascade;
            }
            else if ("set null".equalsIgnoreCase(deleteRule))
            {
              onDelete = ForeignKeyConstraint.OnDelete.SetNull;
            }
            else
            {
              final boolean triggerExists = doesSetNullTriggerExist(constraintName);
              onDelete = triggerExists ? ForeignKeyConstraint.OnDelete.SetNull : ForeignKeyConstraint.OnDelete.None;
            }

            // generated names start with "fk__" or end with "_fkey"
            final boolean isNameGenerated = constraintName.startsWith("fk__") || constraintName.endsWith("_fkey");
            ForeignKeyConstraint fkConstraint = new ForeignKeyConstraint(constraintName, tableName, null, isNameGenerated, onDelete);

            // The referenced table is found through the unique constraint that the foreign key
            // points at. It is null when the outer joins find no match.
            String relationalTableName = rst.getString("r_table_name");
            if (relationalTableName != null) { relationalTableName = relationalTableName.toLowerCase(); }
            fkConstraint.setReferencedTableName(relationalTableName);

            constraint = fkConstraint;
          }
          else if (constraintType.equalsIgnoreCase("UNIQUE"))
          {
            // generated names start with "uq__" or end with "_key"
            final boolean isNameGenerated = constraintName.startsWith("uq__") || constraintName.endsWith("_key");
            constraint = new UniqueConstraint(constraintName, tableName, null, isNameGenerated);
          }
          else
          {
            // Constraint types other than primary key, foreign key and unique, such as CHECK rows
            // from table_constraints, abort the whole load.
            throw new RuntimeException("Unrecognized constraint type: " + constraintType);
          }
          constraintsByName.put(constraint.getConstraintName(), constraint);
        }
        constraint.getColumnReferences().add(new ColumnReference(columnName));
      }
    }
    return constraintsByName.values();
  }

  private boolean doesSetNullTriggerExist(final String constraintName)
    throws SQLException
  {
    // The trigger names are loaded once and then never refreshed, so a trigger created later in
    // the life of this object is not seen.
    if (null == _setNullTriggers)
    {
      _setNullTriggers = Sets.newHashSet();
      _setNullTriggers.addAll(getEntityNamesByType(EntityType.Trigger));
    }
    final String trgName = getTriggerName(constraintName);
    return _setNullTriggers.contains(trgName);
  }

  protected final String getTriggerName(final ForeignKeyConstraint fkConst)
  {
    return getTriggerName(fkConst.getConstraintName());
  }

  private String getTriggerName(final String constraintName)
  {
    return constraintName + "_trg";
  }

  private boolean isLogged()
  {
    return _log.getVerbosityLevel().implies(LogService.Verbosity.INFORMATION);
  }

  private void logSql(final String sql)
  {
    if (isLogged())
    {
      _log.logInfo(sql);
    }
  }

  private void addPrimaryKeyConstraint(final PrimaryKeyConstraint pkConst) throws SQLException
  {
    if (!pkConst.isAvailable(_dbType))
    {
      return;
    }

    final StringBuilder sql = new StringBuilder();
    sql.append("alter table ");
    sql.append(pkConst.getTableName());
    sql.append(" add ");
    if (!pkConst.isNameGenerated())
    {
      sql.append(" constraint ");
      sql.append(pkConst.getConstraintName());
    }
    sql.append(" primary key (");
    final Iterator<ColumnReference> itr = pkConst.getColumnReferences().iterator();
    while (itr.hasNext())
    {
      sql.append(itr.next().getName());
      if (itr.hasNext())
      {
        sql.append(",");
      }
    }
    sql.append(")");
    executeSQL(sql.toString());
    // The index is rebuilt only for explicitly named keys, because the rebuild looks the index up
    // by the constraint's name.
    if (!pkConst.isNameGenerated()
        && pkConst.getUseReverseIndex())
    {
      rebuildIndex(pkConst.getConstraintName(), pkConst.getUseReverseIndex());
    }
  }

  private void prepareForeignKey(final ForeignKeyConstraint fkConst)
      throws SQLException
  {
    final Optional<PrimaryKeyConstraint> pkConst = getPrimaryKeyConstraint(fkConst
        .getReferencedTableName());

    if (!pkConst.isPresent())
    {
      // TODO Should we indicate an error here?
      return;
    }

    final List<ColumnReference> colRefs = fkConst.getColumnReferences();
    // Only the first column of the foreign key and the first column of the primary key are
    // compared, so orphan clean-up covers single-column keys only.
    updateNullableForeignKeys(fkConst, colRefs.get(0), pkConst.get().getColumnReferences().get(0));
  }

  protected final Optional<PrimaryKeyConstraint> getPrimaryKeyConstraint(final String tableName) throws SQLException
  {
    final Collection<Constraint> constraints = getConstraints(Optional.of(tableName));
    return FluentIterable.from(constraints).filter(PrimaryKeyConstraint.class).first();
  }

  private void updateNullableForeignKeys(final ForeignKeyConstraint fkConst,
      final ColumnReference colRef, final ColumnReference fkColRef) throws SQLException
  {
    // Constraints marked no-validate keep their existing orphan rows untouched.
    if (fkConst.isNoValidate())
    {
      return;
    }
    final StringBuilder sql = new StringBuilder();
    switch (fkConst.getOnDelete())
    {
      case Cascade:
        sql.append("DELETE FROM ");
        sql.append(fkConst.getTableName());
        sql.append(" WHERE ");
        sql.append(colRef.getName());
        sql.append(" IS NOT NULL AND NOT EXISTS ( SELECT 1 FROM ");
        sql.append(fkConst.getReferencedTableName());
        sql.append(" WHERE ");
        sql.append(fkConst.getReferencedTableName()).append(".")
           .append(fkColRef.getName());
        sql.append(" = ");
        sql.append(fkConst.getTableName()).append(".").append(colRef.getName());
        sql.append(")");

        // For cascade, the orphan delete is only logged and never executed. Only set-null clears
        // orphans before the constraint is added.
        _log.logInfo("TODO: Execute this: " + sql.toString());
        break;
      case SetNull:
        sql.append("UPDATE ");
        sql.append(fkConst.getTableName());
        sql.append(" SET ");
        sql.append(colRef.getName());
        sql.append(" = NULL WHERE ");
        sql.append(colRef.getName());
        sql.append(" IS NOT NULL AND NOT EXISTS ( SELECT 1 FROM ");
        sql.append(fkConst.getReferencedTableName());
        sql.append(" WHERE ");
        sql.append(fkConst.getReferencedTableName()).append(".")
           .append(fkColRef.getName());
        sql.append(" = ");
        sql.append(fkConst.getTableName()).append(".").append(colRef.getName());
        sql.append(")");
        executeSQL(sql.toString());
        break;
      default:
        break;
    }
  }

  /**
   * Internal routine for adding foreign key constraints. Derived classes have
   * the opportunity for combining the foreign key creation with a call to
   * {@link #performCreateSetNullTriggerPostSQL}.
   * 
   * @param fkConst
   *          the foreign key definition to add
   * @throws SQLException
   *           if some problems occur executing the SQL
   */
  protected final void addForeignKeyConstraint(final ForeignKeyConstraint fkConst) throws SQLException
  {
    // Orphan rows are cleared first so that adding the constraint does not fail on rows whose key
    // points at nothing.
    prepareForeignKey(fkConst);

    final StringBuilder sql = new StringBuilder();
    sql.append("alter table ");
    sql.append(fkConst.getTableName());
    sql.append(getPostAlterTableSQL(fkConst));
    sql.append(" add");

    if (!fkConst.isNameGenerated())
    {
      sql.append(" constraint ");
      sql.append(fkConst.getConstraintName());
    }

    sql.append(" foreign key (");
    final Iterator<ColumnReference> itr = fkConst.getColumnReferences().iterator();
    while (itr.hasNext())
    {
      sql.append(itr.next().getName());
      if (itr.hasNext())
      {
        sql.append(",");
      }
    }
    sql.append(")");
    sql.append(" references ");
    sql.append(fkConst.getReferencedTableName());

    if (!fkConst.getFKColumnReferences().isEmpty())
    {
      sql.append(" (");
      final Iterator<ForeignKeyColumnReference> fkIter = fkConst.getFKColumnReferences().iterator();
      while (fkIter.hasNext())
      {
        sql.append(fkIter.next().getName());
        if (fkIter.hasNext())
        {
          sql.append(",");
        }
      }
      sql.append(")");
    }

    switch (fkConst.getOnDelete())
    {
      case SetNull:
        sql.append(getNullTriggerSql(fkConst));
        break;
      case Cascade:
        sql.append(" on delete cascade");
        break;
      default:
        break;
    }

    sql.append(getPostOnDeleteSQL(fkConst));
    executeSQL(sql.toString());
    // The set-null trigger is created after the constraint exists, because the trigger is named
    // after the constraint.
    if (fkConst.getOnDelete() == ForeignKeyConstraint.OnDelete.SetNull)
    {
      performCreateSetNullTriggerPostSQL(fkConst);
    }
  }

  @Override
  public String getConcurrentSQL()
  {
    return "";
  }

  protected abstract String getPostOnDeleteSQL(final ForeignKeyConstraint fkConstraint);

  protected abstract String getPostAlterTableSQL(final ForeignKeyConstraint fkConstraint);

  protected final void addUniqueConstraint(final UniqueConstraint uqConst) throws SQLException
  {
    final StringBuilder sql = new StringBuilder();
    sql.append("alter table ");
    sql.append(uqConst.getTableName());
    sql.append(" add");

    if (!uqConst.isNameGenerated())
    {
      sql.append(" constraint ");
      sql.append(uqConst.getConstraintName());
    }

    sql.append(" unique (");
    final Iterator<ColumnReference> itr = uqConst.getColumnReferences().iterator();
    while (itr.hasNext())
    {
      sql.append(itr.next().getName());
      if (itr.hasNext())
      {
        sql.append(",");
      }
    }
    sql.append(")");
    executeSQL(sql.toString());
  }

  @Override
  public final void executeUpdate(final String sql, final List<String> params) throws SQLException
  {
    Preconditions.checkNotNull(sql);
    Preconditions.checkNotNull(params);

    try (PreparedStatement stmt = getConnection().prepareStatement(sql)) {
      bindParameters(stmt, params);
      stmt.executeUpdate();
    }
    catch(final SQLException e)
    {
      BbSystemWrapper.println(sql);
      if(!params.isEmpty())
      {
        BbSystemWrapper.println("    with parameters: " + params);
      }
      throw e;
    }
  }

  @Override
  public final String executeSingleValueQuery(String sql, List<String> params)
      throws SQLException
  {
    Preconditions.checkNotNull(sql);
    Preconditions.checkNotNull(params);

    final List<String> values = executeSingleValuesQuery(sql, params);
    if (values.isEmpty())
    {
      // Null when there are no rows. Any rows after the first are ignored.
      return null;
    }
    return values.get(0);
  }

  @Override
  public final List<String> executeSingleValuesQuery(String sql, List<String> params)
      throws SQLException
  {
    Preconditions.checkNotNull(sql);
    Preconditions.checkNotNull(params);

    final List<String> result = new ArrayList<>();

    try (PreparedStatement stmt = getConnection().prepareStatement(sql)) {
      bindParameters(stmt, params);
      final ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        result.add(rst.getString(1));
      }
    }
    return result;
  }

  @Override
  public final Map<String, String> executeMultipleValueQuery(String sql, List<String> params,
      List<String> columnNames) throws SQLException
  {
    Preconditions.checkNotNull(sql);
    Preconditions.checkNotNull(params);
    Preconditions.checkNotNull(columnNames);

    Map<String, String> result = null;
    try (PreparedStatement stmt = getConnection().prepareStatement(sql)) {
      bindParameters(stmt, params);
      final ResultSet rst = stmt.executeQuery();
      // Only the first row is read. The result is null when there are no rows, and a column list
      // longer than the result throws.
      if (rst.next())
      {
        result = new HashMap<>();
        for (int i = 0; i < columnNames.size(); i++)
        {
          final String columnVal = rst.getString(i +1);
          result.put(columnNames.get(i), columnVal);
        }
      }
    }
    return result;
  }

  @Override
  public final List<String> executeStoredProcedure(String procName, List<String> inParamNames,
      List<String> inParamValues, List<String> outParamNames) throws SQLException
  {
    return executeStoredProcedure(getConnection(), procName, inParamNames, inParamValues, outParamNames);
  }

  @Override
  public List<String> executeStoredProcedure(Connection con, String procName,
           List<String> inParamNames, List<String> inParamValues, List<String> outParamNames)
      throws SQLException
  {
    Preconditions.checkNotNull(con);
    Preconditions.checkNotNull(procName);
    Preconditions.checkNotNull(inParamNames);
    Preconditions.checkNotNull(inParamValues);
    Preconditions.checkNotNull(outParamNames);
    Preconditions.checkArgument(inParamNames.size() == inParamValues.size(),
        "The number of input parameter names must match number of input parameter values.");

    final DbTypeFunctions functions = _dbType.getFunctions();
    final String sql = functions.executeProcedure(procName, inParamNames, outParamNames, true);

    final List<String> outValues = new ArrayList<>();

    try (CallableStatement stmt = con.prepareCall(sql)) {
      // Out parameters follow the in parameters. For example, with 2 in and 1 out, the out
      // parameter is registered at index 3 and read from index 3.
      int parameterIndex = inParamNames.size() + 1;
      for (int i = 1; i <= outParamNames.size(); i++)
      {
        stmt.registerOutParameter(parameterIndex, Types.BIGINT);
        parameterIndex++;
      }
      // The in values bind to indexes 1 to n, before the out indexes.
      bindParameters(stmt, inParamValues);
      stmt.execute();
      parameterIndex = inParamNames.size() + 1;
      for (int i = 1; i <= outParamNames.size(); i++)
      {
        outValues.add(String.valueOf((stmt.getLong(parameterIndex))));
        parameterIndex++;
      }
    }
    return outValues;
  }

  /**
   * Sets the parameter values onto the PreparedStatement before we execute it.
   * 
   * @param stmt the statement to have paramters bound to it
   * @param parameters the parameter values to bind
   * @throws SQLException if an error occurs binding the parameters
   */
  protected void bindParameters(final PreparedStatement stmt, final List<String> parameters) throws SQLException
  {
    if (CollectionUtils.notEmpty(parameters))
    {
      Preconditions.checkNotNull(stmt);
      int idx = 1;
      for (final String paramValue : parameters)
      {
        // replace empty strings with nulls
        if (paramValue == null || paramValue.equals(""))
        {
          stmt.setNull(idx++, Types.VARCHAR);
        }
        else
        {
          stmt.setString(idx++, paramValue);
        }
      }
    }
  }

  @Override
  public final void dropConstraint(final Constraint constraint) throws SQLException
  {
    Preconditions.checkNotNull(constraint);
    // The set-null trigger is dropped before the constraint whose name it is derived from.
    dropSetNullTrigger(constraint);
    dropConstraint(constraint.getTableName(), constraint.getConstraintName());
  }

  protected final void dropConstraint(final String tableName, final String constraintName) throws SQLException
  {
    executeSQL("alter table " + tableName + " drop constraint " + constraintName);
  }

  @Override
  public final void renameConstraint(final Constraint oldConstraint, final Constraint newConstraint) throws SQLException
  {
    Preconditions.checkNotNull(oldConstraint);
    Preconditions.checkNotNull(newConstraint);
    renameConstraint(oldConstraint.getTableName(), oldConstraint.getConstraintName(), newConstraint.getConstraintName());
  }

  protected void renameConstraint(final String tableName, final String oldConstraintName, final String newConstraintName)
    throws SQLException
  {
    executeSQL("ALTER TABLE " + tableName + " RENAME CONSTRAINT " + oldConstraintName + " TO " + newConstraintName);
  }

  protected final void addCheckValueConstraint(final CheckValueConstraint checkValueConstraint) throws SQLException
  {
    final StringBuilder sql = new StringBuilder();
    sql.append("alter table ");
    sql.append(checkValueConstraint.getTableName());
    sql.append(getNoCheckSQL());
    sql.append(" add ");
    if (!checkValueConstraint.isNameGenerated())
    {
      sql.append("constraint ");
      sql.append(checkValueConstraint.getConstraintName());
    }
    sql.append(" check (");
    sql.append(checkValueConstraint.getColumnReference().getName());
    sql.append(" in (");
    final Iterator<CheckValueConstraint.AcceptedValue> itr = checkValueConstraint.getAcceptedValues().iterator();
    while (itr.hasNext())
    {
      sql.append("'");
      sql.append(itr.next().getValue());
      sql.append("'");
      if (itr.hasNext())
      {
        sql.append(",");
      }
    }
    sql.append(" ) ) ");
    sql.append(getNoValidateSQL());
    executeSQL(sql.toString());
  }

  @Override
  public final void addConstraint(final Constraint constraint) throws SQLException
  {
    addConstraint(constraint, false);
  }

  @Override
  public final void addConstraint(final Constraint constraint, boolean removeFirst) throws SQLException
  {
    Preconditions.checkNotNull(constraint);
    if (removeFirst)
    {
      // The existing constraint is dropped first, which lets it be replaced. This fails if the
      // constraint does not exist.
      dropConstraint(constraint);
    }

    if (constraint instanceof ForeignKeyConstraint)
    {
      addForeignKeyConstraint((ForeignKeyConstraint) constraint);
    }
    else if (constraint instanceof PrimaryKeyConstraint)
    {
      addPrimaryKeyConstraint((PrimaryKeyConstraint) constraint);
    }
    else if (constraint instanceof UniqueConstraint)
    {
      addUniqueConstraint((UniqueConstraint) constraint);
    }
    else if (constraint instanceof CheckValueConstraint)
    {
      addCheckValueConstraint((CheckValueConstraint) constraint);
    }
    else
    {
      throw new IllegalArgumentException("Constraint " + constraint
          + " is not a supported constraint type.");
    }
  }

  /**
   * Return a safe comment which protects against embedded apostrophes.
   * 
   * @param element element to derive description of
   * @return the description containing no apostrophes.
   */
  protected final String getSafeComment(final AbstractSchemaElement element)
  {
    String comment = element.getComment();
    if (null != comment)
    {
      // Apostrophes become backquotes so the comment can sit inside a quoted SQL literal. A null
      // comment becomes "".
      comment = comment.replace('\'', '`');
    }
    else
    {
      comment = "";
    }
    return comment;
  }

  /**
   * Returns the comment of the specified table, or <tt>null</tt> if no comment
   * exists.
   * 
   * @param tableName
   *          name of the table to interrogate for its associated comment.
   * @return the comment, or <tt>null</tt> if none exists
   * @throws java.sql.SQLException
   *           on database error
   */
  public final String loadTableComment(String tableName) throws SQLException
  {
    Preconditions.checkNotNull(tableName);
    try (PreparedStatement stmt = getConnection().prepareStatement(getLoadTableCommentSQL())) {
      stmt.setString(1, tableName.toLowerCase());
      final ResultSet rst = stmt.executeQuery();
      if (rst.next()) {
        // Only the first row is used. The result is null when the table has no comment row.
        return rst.getString(1);
      }
    }
    return null;
  }
  
  protected abstract String getLoadTableCommentSQL();

  /**
   * Returns a map containing comments of all columns in the specified table
   * that have one, with the map keyed by column name. If no columns have
   * comments, then an empty map should be returned. This method should not
   * throw any exceptions; any errors should instead be logged and the empty map
   * returned to be used by the caller.
   * 
   * @param tableName
   *          name of the table to inspect for column comments
   * @return a map of column-name to column-comment
   */
  public final Map<String, String> loadColumnComments(String tableName)
  {
    Preconditions.checkNotNull(tableName);

    final Map<String, String> result = new HashMap<>();

    try (PreparedStatement stmt = getConnection().prepareStatement(getLoadColumnCommentSQL())) {
      stmt.setString(1, tableName.toLowerCase());
      final ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        final String columnName = rst.getString(1).toLowerCase();
        final String comment = rst.getString(2);
        result.put(columnName, comment);
      }
    }
    catch (final SQLException e)
    {
      // Errors are logged rather than thrown, so callers receive whatever was read before the
      // failure, possibly an empty map.
      _log.logError("Unable to load database column comments for table " + tableName, e);
    }

    return result;
  }

  protected abstract String getLoadColumnCommentSQL();

  @Override
  public boolean entityRequiresDropBeforeReplace(final EntityType entityType)
  {
    Preconditions.checkNotNull(entityType);
    return false;
  }

  @Override
  public void createCodeSchema() throws SQLException
  {
  }

  @Override
  public void removeObsoleteCodeSchema(final Version previousVersion) {
  }

  @Override
  public void activateCodeSchema() throws SQLException
  {
  }
}
