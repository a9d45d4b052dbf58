/*
 * Turns a cacheable SelectQuery into a QueryKey without a database: the query prepares itself
 * against this Connection, which records the SQL text and a capturing statement in which the query
 * binds its parameters. The static generateKey entry point first initializes the query with the
 * container's database. It then either looks the key up in a Guava LoadingCache, when the query
 * has a unique identity, or builds one fresh. Each build uses a new instance, because the
 * prepareStatement overloads store state in instance fields that generateKey(Query) reads right
 * afterwards. Only the prepareStatement overloads and getMetaData do work; every other Connection
 * method throws.
 */
package blackboard.persist.impl;

import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Internal class used to generate keys for caching SELECT queries
 * @see SelectQuery
 */
public final class QueryKeyGenerator extends AbstractPartialJDBCImplementation implements Connection
{
  
  /**
   * Runs only on a cache miss. The assert calls queryKeysNotDuplicated only when assertions are
   * enabled, and that method always returns true, so any failure comes from its own inner assert.
   * A new generator per load keeps _sql and _stmt from being shared between loads.
   */
  private static final CacheLoader<SelectQuery, QueryKey> QUERY_KEY_LOADER = new CacheLoader<SelectQuery, QueryKey>() {
    @Override
    public QueryKey load(SelectQuery query) throws Exception {
      assert queryKeysNotDuplicated(query);
      return new QueryKeyGenerator().generateKey(query); 
    }
  };
  
  /**
   * Lookups rely on SelectQuery equals and hashCode, so two queries that compare equal share one
   * cached key. Entries expire five minutes after their last access.
   */
  private static final LoadingCache< SelectQuery, QueryKey > QUERY_KEY_CACHE = CacheBuilder.newBuilder()
      .expireAfterAccess(5, TimeUnit.MINUTES)
      .build( QUERY_KEY_LOADER);
  
  
  /**
   * Fails with IllegalArgumentException unless query.isCacheable(). init runs before any key is
   * built because preparing the statement may rely on the database and container it sets. Queries
   * without a unique identity bypass the cache and are regenerated on every call.
   */
  public static QueryKey generateKey( SelectQuery query, DatabaseContainer container ) 
  {
    Preconditions.checkArgument( query.isCacheable(), "Keys can only be generated for cacheable queries" );
    query.init( container.getBbDatabase(), container );
    return query.hasUniqueIdentity() ? getUnchecked( query ) : generateKeyUnchecked( query );
  }
  
  /**
   * With assertions enabled, the key is regenerated and compared with any cached one before the
   * cached key is returned or loaded. getUnchecked does not throw checked exceptions, so loader
   * failures surface as unchecked exceptions.
   */
  private static QueryKey getUnchecked( SelectQuery query )
  {
    assert cachedKeyMatches(query);
    return QUERY_KEY_CACHE.getUnchecked(query);
  }
  
  /**
   * Never reads or writes the cache. Throwables.propagate rethrows runtime exceptions and errors
   * unchanged and wraps checked exceptions in a RuntimeException.
   */
  private static QueryKey generateKeyUnchecked( SelectQuery query )
  {
    try {
      return new QueryKeyGenerator().generateKey(query);
    }
    catch( Exception e ) {
      throw Throwables.propagate( e );
    }
  }
  
  // The below two methods exist to detect problems with query key equality contracts
  // as only equal queryKeys will result in cache hits.
  
  // The first method confirms that a newly cached SelectQuery does not generate a query key
  // that is already present in the cache under a different query.
  private static boolean queryKeysNotDuplicated(SelectQuery query) {
    QueryKey queryKey = generateKeyUnchecked(query);
    // Copies every cached key into a set so membership uses QueryKey equals; the cost grows with
    // cache size and is paid only under assertions.
    Set< QueryKey > queryKeys = Sets.newHashSet( QUERY_KEY_CACHE.asMap().values() );
    assert !queryKeys.contains( queryKey ) : 
      "Attempt to add duplicate QueryKey. Query " + query.getClass() + " [" + query + "] likely has an incorrect equals or hashCode implementation. "
      + "Generated key " + queryKey + " existing keys " + queryKeys;
    return true;
  }

  // The second method confirms that equal SelectQuery instances generate the same queryKey
  // as the one already cached for them.
  private static boolean cachedKeyMatches( SelectQuery query )
  {
    // getIfPresent does not trigger loading, so a query seen for the first time gets a null
    // existing key and passes the check.
    QueryKey existingKey = QUERY_KEY_CACHE.getIfPresent(query);
    QueryKey generatedKey = generateKeyUnchecked(query);
    boolean keyMatches = null == existingKey || existingKey.equals(generatedKey);
    assert keyMatches : 
      "Equal SelectQuery instances generated a different QueryKey. Query " + query.getClass() + " [" + query + "] likely has an incorrect equals or hashCode implementation. "
      + "Generated key " + generatedKey + " existing key " + existingKey;
    return true;
  }
  
  /**
   * Empties the whole key cache; package-private, so only code in this package can call it.
   */
  static void clearCache() {
    QUERY_KEY_CACHE.invalidateAll();
  }

  /**
   * Extracts the query parameters and generates a key that
   * encapsulates the SQL String and the parameters for a specific query.
   * @param query
   * @return the QueryKey that represents a SQL statment and it's parameters.
   */
  private QueryKey generateKey( Query query )
  {
    try {
      // The query calls back into one of the prepareStatement overloads below, which set _sql and
      // _stmt, and then binds its parameters on the returned capturing statement.
      query.prepareStatement( this );
    }
    catch( SQLException | PersistenceException e ) {
      throw Throwables.propagate( e );
    }
    // If the query never asked this connection for a prepared statement, _stmt is still null and
    // this throws NullPointerException.
    Preconditions.checkNotNull( _stmt, "The statement was not set" );
    
    // The key combines SQL text, captured parameters and max rows. The same SQL with different
    // bindings or a different row limit therefore yields a different key.
    return new QueryKey( _sql, _stmt.getParameters(), _stmt.getMaxRowsUnchecked() );
  }
  
  
  /**
   * Both fields are written by prepareStatement(String) and read by generateKey(Query) on the same
   * instance; a second prepareStatement call overwrites the first.
   */
  private String _sql;
  private OracleCompatibleCapturingStatement _stmt;

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    // A null SQL string throws NullPointerException. Every call replaces the capturing statement,
    // so only parameters bound on the last statement prepared reach the key.
    _sql = Preconditions.checkNotNull(sql, "The SQL statement may not be null");
    _stmt = new OracleCompatibleCapturingStatement();
    return _stmt;
  }

  /**
   * Result set type, concurrency, holdability and generated-key options are dropped here and in
   * the overloads below; they reach neither _sql nor the captured parameters.
   */
  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public Statement createStatement() throws SQLException {
    // Plain statements, callable statements and nativeSQL are rejected with the prepare-only
    // error, since only prepareStatement records anything for the key.
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    // Transaction, state and resource operations all throw, because this connection never reaches
    // a database.
    throw unsupportedOperation();
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void commit() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void rollback() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void close() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public boolean isClosed() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    // The one method outside prepareStatement that answers instead of throwing; it returns an
    // EmptyDatabaseMetaData.
    return new EmptyDatabaseMetaData();
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void setCatalog(String catalog) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public String getCatalog() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void clearWarnings() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public int getHoldability() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public Clob createClob() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public Blob createBlob() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public NClob createNClob() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public boolean isValid(int timeout) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    throw unsupportedOperation();
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    throw unsupportedOperation();
  }

  @Override
  public String getClientInfo(String name) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void setSchema(String schema) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public String getSchema() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void abort(Executor executor) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw unsupportedOperation();
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw unsupportedOperation();
  }
}
