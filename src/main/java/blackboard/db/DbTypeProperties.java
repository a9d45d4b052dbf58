package blackboard.db;

import blackboard.db.schema.DbSchema;

/**
 * Implementations of this interface provide constant properties for implementations of {@link DbType}.
 * 
 */
public interface DbTypeProperties
{

  /**
   * @return JDBC driver class name for this db type
   */
  String getDriverClassName();

  /**
   * This method is not a simple true or false regarding whether a table has an auto increment key.
   * The parameter value should depend on whether something requires the key before it has been inserted.
   * 
   * @return true if this database uses AUTO INCREMENT primary keys.
   */
  boolean usesAutoIncrementPrimaryKeys();

  /**
   * @return true if this database is case sensitive
   */
  boolean isCaseSensitive();

  /**
   * @return returns case sensitive database collation
   */
  String getCaseSensitiveCollation();

  /**
   * @return true if a zero length varchar is equivalent to a null
   */
  boolean zeroLengthVarcharEquivalentToNull();

  /**
   * Returns true if the DBType supports non blocking transactions otherwise false.
   * 
   */
  boolean supportsNonBlockingTransactionIsolation();

  /**
   * @return a statement for setting a db specific transaction as non lock blocking
   */
  String getNonBlockingTransactionSetStatement();

  /**
   * @return the class of DbSchema object for this type
   */
  Class<? extends DbSchema> getSchemaClass();

  /**
   * Returns the JDBC url string based on the input settings.
   * 
   * If the instanceNameType isn't defined, then the default will be "SID".
   * 
   * @param connectionSettings
   * @return The JDBC url string based on the provided parameters
   */
  String getJdbcUrl(DbConnectionSettings connectionSettings);

  /**
   * Returns true if the passed in name is a valid database column name otherwise false. If the database type doesn't require
   * a special method for checking column names, it will simply return true.
   * 
   * @param name
   *          String
   * @return boolean
   */
  boolean isValidColumnName(String name);

  /**
   * @return boolean
   */
  boolean allowNextSeqInReadOnlyTransaction();

  /**
   * True when a query on this database may refer to objects in another database.
   */
  boolean supportsCrossDatabaseAccess();

  /**
   *   Returns validation query for checking if connection is alive, based on JdbcTemplate and just after connection creation
   * 
   * @return String
   */
  String getValidationQuery();

  /**
   * False means callers should not release savepoints explicitly on this database.
   */
  boolean supportsReleaseSavepoint();


}
