/*
 * Answers every metadata call with a fixed constant, so code that inspects a connection's metadata
 * can run without a live database behind it. No method reads its arguments or touches any field,
 * so every answer is the same regardless of input or call order. The methods that would have to
 * hand out an object (result sets, the connection, a RowIdLifetime, an unwrapped instance) throw
 * instead. They throw the exception built by the inherited unsupportedOperation(), so those calls
 * never return normally.
 */
package blackboard.persist.impl;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Database metadata that knows nothing: flags are false, numbers 0 and names empty; result sets and the connection
 * are not available. Used by connections that only capture statements.
 */
public class EmptyDatabaseMetaData extends AbstractPartialJDBCImplementation implements DatabaseMetaData
{
  public boolean allProceduresAreCallable() throws SQLException { return false; }
  public boolean allTablesAreSelectable() throws SQLException { return false; }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
  /**
   * The result set type argument is ignored, so the answer is false for TYPE_FORWARD_ONLY,
   * TYPE_SCROLL_INSENSITIVE and TYPE_SCROLL_SENSITIVE alike.
   */
  public boolean deletesAreDetected( int p0 ) throws SQLException { return false; }
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
  /**
   * Agrees with supportsGetGeneratedKeys further down, which is also false, so the metadata never
   * advertises generated keys by either route.
   */
  public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
  /**
   * Like every ResultSet lookup in this class, the catalog, schema and pattern arguments are never
   * examined. The call always ends in the thrown exception, so a caller has to catch it rather
   * than test the result for null.
   */
  public java.sql.ResultSet getAttributes( String p0, String p1, String p2, String p3 ) throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getBestRowIdentifier( String p0, String p1, String p2, int p3, boolean p4 ) throws SQLException { throw unsupportedOperation(); }
  /**
   * String answers are empty strings, never null, so callers can call String methods on them
   * without a null check.
   */
  public String getCatalogSeparator() throws SQLException { return ""; }
  public String getCatalogTerm() throws SQLException { return ""; }
  public java.sql.ResultSet getCatalogs() throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getClientInfoProperties() throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getColumnPrivileges( String p0, String p1, String p2, String p3 ) throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getColumns( String p0, String p1, String p2, String p3 ) throws SQLException { throw unsupportedOperation(); }
  /**
   * Throws rather than returning a connection, so a caller holding only this metadata cannot get
   * back to the connection it came from.
   */
  public java.sql.Connection getConnection() throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getCrossReference( String p0, String p1, String p2, String p3, String p4, String p5 ) throws SQLException { throw unsupportedOperation(); }
  /**
   * Both database version numbers are 0. A check such as major version >= 9 is false for every
   * threshold above zero.
   */
  public int getDatabaseMajorVersion() throws SQLException { return 0; }
  public int getDatabaseMinorVersion() throws SQLException { return 0; }
  public String getDatabaseProductName() throws SQLException { return ""; }
  public String getDatabaseProductVersion() throws SQLException { return ""; }
  /**
   * 0 is the value of Connection.TRANSACTION_NONE, which fits supportsTransactions returning false
   * further down.
   */
  public int getDefaultTransactionIsolation() throws SQLException { return 0; }
  /**
   * Declared without throws SQLException, matching the DatabaseMetaData method it implements; the
   * same holds for the minor version below.
   */
  public int getDriverMajorVersion() { return 0; }
  public int getDriverMinorVersion() { return 0; }
  public String getDriverName() throws SQLException { return ""; }
  public String getDriverVersion() throws SQLException { return ""; }
  public java.sql.ResultSet getExportedKeys( String p0, String p1, String p2 ) throws SQLException { throw unsupportedOperation(); }
  public String getExtraNameCharacters() throws SQLException { return ""; }
  public java.sql.ResultSet getFunctionColumns( String p0, String p1, String p2, String p3 ) throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getFunctions( String p0, String p1, String p2 ) throws SQLException { throw unsupportedOperation(); }
  public String getIdentifierQuoteString() throws SQLException { return ""; }
  public java.sql.ResultSet getImportedKeys( String p0, String p1, String p2 ) throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getIndexInfo( String p0, String p1, String p2, boolean p3, boolean p4 ) throws SQLException { throw unsupportedOperation(); }
  /**
   * Reports JDBC version 0.0, so any feature check keyed on a minimum JDBC level comes out
   * negative.
   */
  public int getJDBCMajorVersion() throws SQLException { return 0; }
  public int getJDBCMinorVersion() throws SQLException { return 0; }
  /**
   * Under JDBC a 0 from a getMax* method means no limit or an unknown limit. A caller therefore
   * gets no usable size or count bound from any of the limits that follow.
   */
  public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
  public int getMaxCatalogNameLength() throws SQLException { return 0; }
  public int getMaxCharLiteralLength() throws SQLException { return 0; }
  public int getMaxColumnNameLength() throws SQLException { return 0; }
  public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
  public int getMaxColumnsInIndex() throws SQLException { return 0; }
  public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
  public int getMaxColumnsInSelect() throws SQLException { return 0; }
  public int getMaxColumnsInTable() throws SQLException { return 0; }
  /**
   * 0 here is read as no known cap on concurrent connections, not as zero connections allowed.
   */
  public int getMaxConnections() throws SQLException { return 0; }
  public int getMaxCursorNameLength() throws SQLException { return 0; }
  public int getMaxIndexLength() throws SQLException { return 0; }
  public int getMaxProcedureNameLength() throws SQLException { return 0; }
  public int getMaxRowSize() throws SQLException { return 0; }
  public int getMaxSchemaNameLength() throws SQLException { return 0; }
  public int getMaxStatementLength() throws SQLException { return 0; }
  public int getMaxStatements() throws SQLException { return 0; }
  public int getMaxTableNameLength() throws SQLException { return 0; }
  public int getMaxTablesInSelect() throws SQLException { return 0; }
  public int getMaxUserNameLength() throws SQLException { return 0; }
  public String getNumericFunctions() throws SQLException { return ""; }
  /**
   * Primary key, procedure and procedure column lookups all throw, so key discovery through
   * metadata is unavailable here.
   */
  public java.sql.ResultSet getPrimaryKeys( String p0, String p1, String p2 ) throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getProcedureColumns( String p0, String p1, String p2, String p3 ) throws SQLException { throw unsupportedOperation(); }
  public String getProcedureTerm() throws SQLException { return ""; }
  public java.sql.ResultSet getProcedures( String p0, String p1, String p2 ) throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getPseudoColumns( String p0, String p1, String p2, String p3 ) throws SQLException { throw unsupportedOperation(); }
  /**
   * 0 matches neither ResultSet.HOLD_CURSORS_OVER_COMMIT (1) nor ResultSet.CLOSE_CURSORS_AT_COMMIT
   * (2), so a caller comparing against either constant finds no match.
   */
  public int getResultSetHoldability() throws SQLException { return 0; }
  /**
   * No RowIdLifetime constant is chosen; the call throws like the ResultSet lookups.
   */
  public java.sql.RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupportedOperation(); }
  public String getSQLKeywords() throws SQLException { return ""; }
  /**
   * 0 matches neither sqlStateXOpen (1) nor sqlStateSQL (2), so callers cannot tell which SQLSTATE
   * convention an exception's state follows.
   */
  public int getSQLStateType() throws SQLException { return 0; }
  public String getSchemaTerm() throws SQLException { return ""; }
  /**
   * Both getSchemas overloads throw, whether or not catalog and schema patterns are given.
   */
  public java.sql.ResultSet getSchemas() throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getSchemas( String p0, String p1 ) throws SQLException { throw unsupportedOperation(); }
  public String getSearchStringEscape() throws SQLException { return ""; }
  public String getStringFunctions() throws SQLException { return ""; }
  public java.sql.ResultSet getSuperTables( String p0, String p1, String p2 ) throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getSuperTypes( String p0, String p1, String p2 ) throws SQLException { throw unsupportedOperation(); }
  public String getSystemFunctions() throws SQLException { return ""; }
  public java.sql.ResultSet getTablePrivileges( String p0, String p1, String p2 ) throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getTableTypes() throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getTables( String p0, String p1, String p2, String[] p3 ) throws SQLException { throw unsupportedOperation(); }
  public String getTimeDateFunctions() throws SQLException { return ""; }
  public java.sql.ResultSet getTypeInfo() throws SQLException { throw unsupportedOperation(); }
  public java.sql.ResultSet getUDTs( String p0, String p1, String p2, int[] p3 ) throws SQLException { throw unsupportedOperation(); }
  /**
   * The URL and user name are empty but non-null, so logging them works without naming any
   * database or account.
   */
  public String getURL() throws SQLException { return ""; }
  public String getUserName() throws SQLException { return ""; }
  public java.sql.ResultSet getVersionColumns( String p0, String p1, String p2 ) throws SQLException { throw unsupportedOperation(); }
  public boolean insertsAreDetected( int p0 ) throws SQLException { return false; }
  public boolean isCatalogAtStart() throws SQLException { return false; }
  /**
   * false means the database is not reported as read-only, so callers that refuse writes on
   * read-only metadata do not refuse here.
   */
  public boolean isReadOnly() throws SQLException { return false; }
  /**
   * False for every class, consistent with unwrap below throwing for every class. A caller that
   * checks isWrapperFor first therefore never reaches unwrap.
   */
  public boolean isWrapperFor( Class<?> p0 ) throws SQLException { return false; }
  public boolean locatorsUpdateCopy() throws SQLException { return false; }
  public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
  /**
   * All four null-sorting flags are false, so no position for nulls (end, start, high or low) is
   * reported.
   */
  public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
  public boolean nullsAreSortedAtStart() throws SQLException { return false; }
  public boolean nullsAreSortedHigh() throws SQLException { return false; }
  public boolean nullsAreSortedLow() throws SQLException { return false; }
  /**
   * The six visibility flags ignore their result set type argument and report false for others'
   * and own deletes, inserts and updates alike.
   */
  public boolean othersDeletesAreVisible( int p0 ) throws SQLException { return false; }
  public boolean othersInsertsAreVisible( int p0 ) throws SQLException { return false; }
  public boolean othersUpdatesAreVisible( int p0 ) throws SQLException { return false; }
  public boolean ownDeletesAreVisible( int p0 ) throws SQLException { return false; }
  public boolean ownInsertsAreVisible( int p0 ) throws SQLException { return false; }
  public boolean ownUpdatesAreVisible( int p0 ) throws SQLException { return false; }
  /**
   * All six identifier-case flags are false, so callers that fold identifier case before metadata
   * lookups find no case rule to apply.
   */
  public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
  /**
   * No SQL grammar level is claimed, not even ANSI-92 entry level or the ODBC minimum grammar
   * further down.
   */
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
  public boolean supportsANSI92FullSQL() throws SQLException { return false; }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
  public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
  /**
   * Batch support is reported absent, so callers that check this before using addBatch are told
   * batching is unavailable.
   */
  public boolean supportsBatchUpdates() throws SQLException { return false; }
  public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
  public boolean supportsColumnAliasing() throws SQLException { return false; }
  public boolean supportsConvert() throws SQLException { return false; }
  /**
   * Both supportsConvert overloads return false, so no conversion between any pair of
   * java.sql.Types codes is reported.
   */
  public boolean supportsConvert( int p0, int p1 ) throws SQLException { return false; }
  public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
  public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
  public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
  public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
  public boolean supportsFullOuterJoins() throws SQLException { return false; }
  public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
  public boolean supportsGroupBy() throws SQLException { return false; }
  public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
  public boolean supportsGroupByUnrelated() throws SQLException { return false; }
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
  public boolean supportsLikeEscapeClause() throws SQLException { return false; }
  public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
  public boolean supportsMinimumSQLGrammar() throws SQLException { return false; }
  public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean supportsMultipleOpenResults() throws SQLException { return false; }
  public boolean supportsMultipleResultSets() throws SQLException { return false; }
  public boolean supportsMultipleTransactions() throws SQLException { return false; }
  public boolean supportsNamedParameters() throws SQLException { return false; }
  public boolean supportsNonNullableColumns() throws SQLException { return false; }
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
  public boolean supportsOrderByUnrelated() throws SQLException { return false; }
  public boolean supportsOuterJoins() throws SQLException { return false; }
  public boolean supportsPositionedDelete() throws SQLException { return false; }
  public boolean supportsPositionedUpdate() throws SQLException { return false; }
  /**
   * False for every type and concurrency pair, including TYPE_FORWARD_ONLY with CONCUR_READ_ONLY.
   */
  public boolean supportsResultSetConcurrency( int p0, int p1 ) throws SQLException { return false; }
  public boolean supportsResultSetHoldability( int p0 ) throws SQLException { return false; }
  public boolean supportsResultSetType( int p0 ) throws SQLException { return false; }
  public boolean supportsSavepoints() throws SQLException { return false; }
  public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
  public boolean supportsSelectForUpdate() throws SQLException { return false; }
  public boolean supportsStatementPooling() throws SQLException { return false; }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
  /**
   * Stored procedures and call-syntax functions are both reported unsupported, regardless of what
   * the statements later run through the connection contain.
   */
  public boolean supportsStoredProcedures() throws SQLException { return false; }
  public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
  public boolean supportsSubqueriesInExists() throws SQLException { return false; }
  public boolean supportsSubqueriesInIns() throws SQLException { return false; }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
  public boolean supportsTableCorrelationNames() throws SQLException { return false; }
  /**
   * False for every level passed, including TRANSACTION_NONE, the value
   * getDefaultTransactionIsolation returns.
   */
  public boolean supportsTransactionIsolationLevel( int p0 ) throws SQLException { return false; }
  /**
   * With false here, JDBC treats commit as a no-op and the isolation level as TRANSACTION_NONE,
   * which is what getDefaultTransactionIsolation gives.
   */
  public boolean supportsTransactions() throws SQLException { return false; }
  public boolean supportsUnion() throws SQLException { return false; }
  public boolean supportsUnionAll() throws SQLException { return false; }
  /**
   * Throws for every requested class, which keeps it in line with isWrapperFor answering false.
   */
  public <T> T unwrap( Class<T> p0 ) throws SQLException { throw unsupportedOperation(); }
  /**
   * Like the other detection flags, the type argument is ignored and the answer is always false.
   */
  public boolean updatesAreDetected( int p0 ) throws SQLException { return false; }
  public boolean usesLocalFilePerTable() throws SQLException { return false; }
  /**
   * Neither local-file flag is set, so callers see no storage of tables in local files, per table
   * or otherwise.
   */
  public boolean usesLocalFiles() throws SQLException { return false; }
}
