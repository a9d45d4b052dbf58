package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.platform.plugin.Version;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DbSchema extends ExtendableSchema
{
  /**
   * Enumeration of the types of entities that need to be tracked.
   */
  public static enum EntityType
  {
    /**
     * Each constant carries the upper-case entity name used when naming entity kinds in the
     * database, e.g. "PACKAGE BODY" with a space.
     */
    Column( "COLUMN" ),
    Constraint( "CONSTRAINT" ),
    Function( "FUNCTION" ),
    Index( "INDEX" ),
    Package( "PACKAGE" ),
    PackageBody( "PACKAGE BODY" ),
    Procedure( "PROCEDURE" ),
    Sequence( "SEQUENCE" ),
    Table( "TABLE" ),
    Trigger( "TRIGGER" ),
    Type( "TYPE" ),
    View( "VIEW" );

    private final String _entityName;

    EntityType( final String entityName )
    {
      _entityName = entityName;
    }

    /**
     * @return the entityName
     */
    public String getEntityName()
    {
      return _entityName;
    }

    /**
     * Returns the lowercase name of the enum.
     */
    @Override
    public String toString()
    {
      // Gives "packagebody" for PackageBody, which differs from the entity name "PACKAGE BODY".
      return name().toLowerCase();
    }

  }

  /**
   * The database dialect this schema works against; isSqlServer and isOracle are derived from it.
   */
  DbType getDbType();

  boolean isSqlServer();

  boolean isOracle();

  /**
   * Controls whether table definitions are cached; clearTableDefinitionByName drops one cached
   * entry.
   */
  void setCacheEnabled( boolean cacheEnabled );

  boolean isCacheEnabled();

  /**
   * Lists the names of all existing entities of the given type in this schema.
   */
  List<String> getEntityNamesByType( EntityType entityType )
      throws SQLException;

  /**
   * @return The unique identifier for an Oracle database (i.e., hostname/SID); blank otherwise
   */
  String getIdentifier();

  /**
   * @return The name of this database's schema
   */
  String getSchemaName();

  /**
   * Get the schema owner password.
   * @return
   */
  String getSchemaPassword();

  /**
   * @return The name of this database's statistics schema
   */
  String getStatsSchemaName();

  /**
   * @param tableName
   * @return
   */
  TableDefinition getTableDefinitionByName( String tableName )
      throws SQLException;

  /**
   * Remove the given table definition from the cache.
   * 
   * @param tableName
   *          The table to clear from the cache.
   */
  void clearTableDefinitionByName( String tableName );

  /**
   * Given a data type from the XML, this returns an Oracle or SQL Server compatible version.
   * 
   * @param xmlType
   * @return
   */
  String getImplDataType( String xmlType );

  /**
   * Converts the given XML default value to a dialect-specific expression (e.g. <code>sysdate</code>
   * to <code>getDate()</code>).
   * 
   * @param xmlDefaultValue
   * @return
   */
  String getImplDefaultValue( String xmlDefaultValue );

  /**
   * @param baseName
   * @param entityType
   * @return
   * @throws SQLException
   * 
   * @deprecated for removal
   */
  @Deprecated
  String getCreationScriptByName( EntityType entityType, String baseName )
      throws SQLException;

  /**
   * Alters the given sequence so that it has the properties of the other sequence definition. The
   * sequence name of the properties must be the same, otherwise the operation fails.
   * 
   * @param properties
   *          properties for the sequence.
   * @throws SQLException
   */
  void alterSequenceDefinition( SequenceDefinition properties )
      throws SQLException;

  /**
   * Change the properties of a column.
   * 
   * This only alters the column definition in dialect specific ways,
   * modifications to the ddl repositories are left to upgrade scripts and
   * the upgrade library.
   * 
   * @param oldColumn The old definition (used to resolve existing constraints)
   * @param newColumn The new column definition
   * @throws SQLException
   */
  void alterColumn( ColumnDefinition oldColumn, ColumnDefinition newColumn ) throws SQLException;

  /**
   * Drop a column from the database
   * 
   * @param columnDef Column to drop
   * @throws SQLException
   */
  void dropColumn( ColumnDefinition columnDef ) throws SQLException;

  /**
   * Creates sequences that were available for the given DbTypeFactory, as specified in the
   * SequenceDefinition, using the schema owner. Log messages are for the perspective of the
   * application which has called this method.
   * 
   * @param sequences
   *          list of sequence definitions.
   * @param logger
   *          the message logger.
   * @throws SQLException
   */
  void createSequences( List<SequenceDefinition> sequences,
      DbSchemaLogger logger ) throws SQLException;

  /**
   * Creates jobs for Oracle, using the given SQL job files.
   * 
   * @param jobFiles
   *          SQL job files. Last file is considered to be the control file, which defines a
   *          {@code <create-jobs>} element.
   *          
   * @throws SQLException
   */
  void createJobs( List<File> jobFiles ) throws SQLException;

  /**
   * Creates a table using the associated definition.
   * 
   * @param tableDef
   * @throws SQLException
   */
  void createTable( TableDefinition tableDef ) throws SQLException;

  /**
   * @param entityType
   * @return
   */
  boolean entityRequiresDropBeforeReplace( EntityType entityType );

  /**
   * @param name
   * @param entityType
   * @return
   * @throws SQLException
   */
  boolean entityExists( String name, EntityType entityType )
      throws SQLException;

  /**
   * Drops the specified entity by the give name and type from this schema. Since we can use the
   * on-delete null trigger instead of generating pairs of some entities (e.g. java streamed views)
   * for the application, this method handles this case as well.
   * 
   * @param name
   * @param entityType
   * @throws SQLException
   */
  void dropEntity( String name, EntityType entityType )
      throws SQLException;

  /**
   * @param indexDef
   * @throws SQLException
   */
  void dropIndex( IndexDefinition indexDef )
      throws SQLException;

  /**
   * 
   * @param fkey
   * @return
   * @throws SQLException
   */
  String getNullTriggerSql( ForeignKeyConstraint fkey )
      throws SQLException;

  /**
   * @param fkey
   * @throws SQLException
   */
  void dropSetNullTrigger( Constraint fkey )
      throws SQLException;

  /**
   * Gets Sql text equivalent to 'novalidate' in Oracle.
   * 
   * @return
   */
  String getNoCheckSQL();

  /**
   * 
   * @return
   */
  String getNoValidateSQL();

  /**
   * 
   * @return
   */
  String getConcurrentSQL();

  /**
   * Performs additional logic that may or may not be required for the given foreign key, after the
   * On-Delete-Null trigger has been created. The required logic and implementation will differ by
   * DbType. Oracle requires an insert statement whereas SQL requires an update. Additionally, we
   * stash the ODN trigger text somewhere so we can re-create the trigger later.
   * 
   * @param fkey
   *          The foreign key being created.
   * @throws SQLException
   */
  void performCreateSetNullTriggerPostSQL( final ForeignKeyConstraint fkey )
      throws SQLException;

  /**
   * Rebuilds the given index.
   * 
   * @param indexName
   * @param isUnique
   *          whether or not to rebuild as a unique index
   * @throws SQLException
   */
  void rebuildIndex( String indexName, boolean isUnique )
      throws SQLException;

  /**
   * Drops the given constraint from the table by the a specific method, depending on the
   * constraint.
   * 
   * @param constraint
   * @throws SQLException
   */
  void dropConstraint( Constraint constraint )
      throws SQLException;

  /**
   * Renames a check or default constraint, where the new name is generated but the old name is
   * not. For SQL Server, we need to rename these constraints with the new generated name because
   * the our system generates names that are smaller than or of the same size as SQL Server; where
   * the new name is generated and larger than the old name, we need to make sure that we realize
   * there is a gap between where the { bb_data } ends and the end of the string, where the
   * next field could be.
   * 
   * @param oldConstraint
   * @param newConstraint
   * @throws SQLException
   */
  void renameConstraint( Constraint oldConstraint, Constraint newConstraint )
      throws SQLException;

  /**
   * Executed before an alter column statement, a special set of operations.
   * If the columns in the specified table have some restricting index or constraint,
   * those are automatically dropped (mainly for default constraints). In AlterColumnStmt,
   * the calls to MetaUtil have made sure the corresponding index or constraint will be desynced.
   * 
   * @param tableDef
   * @param colDef
   * @throws SQLException
   */
  void dropRestrictingIndexesAndConstraintsOnColumn(
      TableDefinition tableDef, ColumnDefinition colDef )
      throws SQLException;

  /**
   * Gets a connection to the schema's database instance.
   * 
   * @return
   * @throws SQLException
   */
  java.sql.Connection getConnection()
      throws SQLException;

  /**
   * Gets a connection to the schema's database instance. Application connections should never use
   * this method; it should be used by installers only.
   * 
   * @param autoCommit
   *          whether or not the connection should have autoCommit
   * @return "the connection"
   * @throws SQLException
   */
  java.sql.Connection getConnection( boolean autoCommit )
      throws SQLException;

  /**
   * Closes a connection acquired from {@link #getConnection()}.
   * 
   * @param connection
   */
  void closeConnection( java.sql.Connection connection );

  /**
   * Executes a SQL statement using a PreparedStatement.
   * 
   * @param sql
   *          the statement to execute.
   * @return value returned from the {@link PreparedStatement#execute()} method.
   * @throws SQLException
   */
  boolean executeSQL( String sql )
      throws SQLException;

  /**
   * Executes a SQL statement using a PreparedStatement.
   * 
   * @param sql
   *          the statement to execute.
   * @param ignoreErrors
   *          whether or not to ignore SQL errors thrown by the statement.
   * @return value returned from the {@link PreparedStatement#execute()} method.
   * @throws SQLException
   */
  boolean executeSQL( String sql, boolean ignoreErrors )
      throws SQLException;

  /**
   * Executes the stored procedure using a {@link CallableStatement}.
   * 
   * @param procName
   *          name of the procedure.
   * @param argTypes
   *          list of types of the arguments
   * @param names
   *          list of argument namess. 
   * @param args
   *          the arguments
   * @return Values returned by the stored procedure's OUT parameters.
   * @throws SQLException
   */
  List<String> executeStoredProcedure( String procName, List<String> argTypes,
      List<String> names, List<String> args )
      throws SQLException;

  /**
   * Executes the stored procedure using a {@link CallableStatement}.
   * 
   * @param conn
   *          database connection to use
   * @param procName
   *          name of the procedure.
   * @param argTypes
   *          list of types of the arguments
   * @param names
   *          list of argument namess. 
   * @param args
   *          the arguments
   * @return Values returned by the stored procedure's OUT parameters.
   * @throws SQLException
   */
  List<String> executeStoredProcedure( java.sql.Connection conn, String procName,
      List<String> argTypes, List<String> names, List<String> args )
      throws SQLException;

  /**
   * Executes a SQL query that will return a single result, i.e., "select sysdate from dual".
   * 
   * @param sql
   *          The single-row query to execute.
   * @param args
   *          Arguments to pass to the query.
   * @return The String result of the query, "" if no results were returned.
   * @throws SQLException
   *           If any database errors occur, or the result is more than one.
   */
  String executeSingleValueQuery( String sql, List<String> args )
      throws SQLException;

  /**
   * Executes a SQL query that will return multiple matching results, i.e., "select user_id, time
   * from user_logins where user_name = user_x ".
   * 
   * @param sql
   *          The multi-row query to execute.
   * @param keys
   *          The keys to map. These are the column names to grab, unless an alias is used, then
   *          enter the column name here.
   * @param args
   *          Arguments to pass to the query.
   * @return Map of the keys, and results. This method categorically converts the data to Strings to
   *         avoid issues with type casting (Dates,BigDecimal, Double, etc. ), for some reason, some
   *         dates were converting back to Date.class even if to string was specified. Then if a
   *         "toString()" was attempted the Date.toString() was attempting to pase the Oracle info:
   *         670790400000 into a date, which in this case is Thu Jan 11 9510 23:12:10 GMT, however
   *         this value in Oracle pointing at 670790400000 is Jan 11, 1991 8:12:40 AM.
   * 
   * @throws SQLException
   *           If any database errors occur.
   */
  Map<String, String> executeMultipleValueQuery( String sql,
      List<String> keys, List<String> args )
      throws SQLException;

  /**
   * Executes a SQL query that will return a list of values, i.e. "select first_name from users".
   * 
   * @param sql
   *          The query to execute.
   * @param args
   *          Arguments to pass to the query.
   * @return The list of String results of the query, empty list if no results.
   * @throws SQLException
   *           If any database errors occur.
   */
  List<String> executeSingleValuesQuery( String sql, List<String> args )
      throws SQLException;

  /**
   * Executes a SQL update with the given arguments.
   * 
   * @param sql
   *          the SQL update statement to execute.
   * @param args
   *          arguments for the update statement.
   * @throws SQLException
   */
  void executeUpdate( String sql, List<String> args )
      throws SQLException;

  /**
   * Applies the set of table annotations to the DBMS instance.
   * 
   * @param tableDef
   */
  void addTableComments( TableDefinition tableDef );

  /**
   * Adds the comment associated with the given schema entity, by name and type, to the DBMS
   * instance.
   * 
   * @param name
   * @param type
   * @param schemaElement
   */
  void addEntityComment( String name, EntityType type,
      AbstractSchemaElement schemaElement );

  /**
   * Returns whether or not this database schema dialect needs entity data internationalized (i.e.,
   * Microsoft).
   * 
   * @return
   */
  boolean requiresI18NConversion();
  
  /**
   * Creates the database schema that will be the 'replacement' schema.
   * 
   * @throws SQLException
   *           If an error occurs creating this schema
   */
  void createCodeSchema() throws SQLException;
  
  /**
   * Cleans up any obsolete schemas for the given code version.
   * 
   * @param codeVersion
   */
  void removeObsoleteCodeSchema( final Version codeVersion );
  
  /**
   * Activates the "next" schema our dual-schema upgrade.
   * This includes renaming the active schema and granting the schema owner
   * permissions on the new schema name.
   * @throws SQLException
   */
  void activateCodeSchema() throws SQLException;
}
