package blackboard.db;

/**
 * Describes one supported database; the accessors return helpers for that database's SQL dialect
 * and behaviour.
 */
public interface DbType
{
  /**
   * Returns the existing type identified in the dbtype property. Please use {@link #getProperties()} to get specific details
   * about the database type instead of this getTypeName().
   * 
   * @deprecated Retrieve the database's capabilities using {@link #getProperties()} instead.
   * @return The name string for this database type. E.g. "oracle" or "mssql".
   */
  @Deprecated
  String getTypeName();

  /**
   * Returns an instance of {@link DbTypeProperties} for the current database type.
   * 
   * @return The database type's properties
   */
  DbTypeProperties getProperties();

  /**
   * Returns an instance of {@link DbTypeDML} for the current database type.
   * 
   * @return The database type's DML handler
   */
  DbTypeDML getDML();

  /**
   * Returns an instance of {@link DbTypeStatements} for the current database type.
   * 
   * @return The database type's statements handler
   */
  DbTypeStatements getStatements();

  /**
   * Returns an instance of {@link DbTypeFunctions} for the current database type.
   * 
   * @return The database type's functions handler
   */
  DbTypeFunctions getFunctions();

  /**
   * Returns an instance of {@link DbTypeLimit} for the current database type.
   * 
   * @return The database type's limit handler
   */
  DbTypeLimit getLimit();

  /**
   * Returns an instance of {@link DbTypeSQLExceptions} for the current database type.
   * 
   * @return The database type's SQLExceptions handler
   */
  DbTypeSQLExceptions getSQLExceptions();

  /**
   * Returns the name of the code schema for this database type
   * 
   * @return String
   */
  String getCodeSchemaName();

  /**
   * Returns true if the table identified by tableName requires identity insert statements
   * 
   * @return boolean
   */
  boolean requiresIdentityInsert(final String tableName);
}
