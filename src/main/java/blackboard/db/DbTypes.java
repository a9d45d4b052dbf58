/*
 * Supplies the three supported database flavours as enum constants. Each constant provides
 * vendor-specific SQL fragments, JDBC URLs, LOB binding, exception classification and schema
 * search-path settings, and the shared enum body holds the defaults and the generic builders. The
 * enum implements every facet interface itself, so getProperties(), getDML() and the other facet
 * accessors all return the same constant. Builders such as insert, sequenceNextVal, timestampToday
 * and like assemble SQL from small protected format hooks that each constant may override, and
 * they fill those hooks with the local format method, which replaces only %s placeholders.
 * Function lookup and result limiting go through a per-constant HibernateContainer, which builds a
 * Hibernate session factory for the matching dialect on first use and then keeps it.
 */
package blackboard.db;

import blackboard.db.impl.HibernateSQLFunction;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.db.schema.impl.MSSqlSchema;
import blackboard.db.schema.impl.OracleSchema;
import blackboard.db.schema.impl.PostgreSQLSchema;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryParameter;
import blackboard.persist.impl.StatementPreparer;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.config.DefaultConfigurationServiceImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.util.StringUtil;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.commons.dbcp2.DelegatingStatement;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;

/**
 * Supported database types.
 */
enum DbTypes implements DbType, DbTypeDML, DbTypeProperties, DbTypeStatements, DbTypeFunctions, DbTypeLimit,
                        DbTypeSQLExceptions {
  /*
   * Enum constants
   *
   * Each constant specifies the database type name and the schema helper class.
   */
  Oracle("oracle", OracleSchema.class) {
    @Override
    public String getDriverClassName() {
      return "oracle.jdbc.OracleDriver";
    }

    // Oracle keys come from sequences, so the three-argument insert overload sees false here and
    // prepends pk1 bound to a nextval expression, as in INSERT INTO users ( pk1, name ) VALUES (
    // users_seq.nextval, ? ).
    @Override
    public boolean usesAutoIncrementPrimaryKeys() {
      return false;
    }

    @Override
    public boolean isCaseSensitive() {
      return true;
    }

    // Because isCaseSensitive() reports true, no collation suffix is needed to force
    // case-sensitive comparison.
    @Override
    public String getCaseSensitiveCollation() {
      return "";
    }

    @Override
    public String getCurrentTimestampFunctionName() {
      return "sysdate";
    }

    // Together with getPseudocolumnSelectTable this makes selectSequenceNextVal append a FROM
    // clause, for example SELECT users_seq.nextval FROM DUAL.
    @Override
    public boolean requiresTableNameForPseudocolumnSelect() {
      return true;
    }

    @Override
    public String getPseudocolumnSelectTable() {
      return "DUAL";
    }

    @Override
    public String executeProcedure(String procedureName, List<String> inputParameters, List<String> outputParameters,
        boolean forceOutput) {
      Preconditions.checkNotNull(procedureName);
      Preconditions.checkNotNull(inputParameters);
      Preconditions.checkNotNull(outputParameters);
      // Uses named notation and ignores forceOutput: output names always follow the inputs. For
      // procedure p, inputs [a] and outputs [b] the result is "BEGIN p ( a => ?, b => ? ); END; ".
      // With no parameters it is "BEGIN p (  ); END; ".
      StringBuilder sql = new StringBuilder("BEGIN ");
      sql.append(procedureName);
      sql.append(" ( ");

      List<String> parameters = Lists.newArrayList(inputParameters);
      parameters.addAll(outputParameters);
      for (Iterator<String> it = parameters.iterator(); it.hasNext();) {
        String parameter = it.next();
        sql.append(parameter);
        sql.append(" => ?");
        if (it.hasNext()) {
          sql.append(FIELD_SEPARATOR);
        }
      }

      sql.append(" ); END; ");

      return sql.toString();
    }

    @Override
    public void setClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
      Preconditions.checkNotNull(stmt);
      if (null == value) {
        DbUtil.setString(stmt, pos, null);
      } else {
        OraclePreparedStatement oraStmt;
        try {
          // The Oracle-specific CLOB binding calls exist only on the driver's own statement, so
          // any DBCP wrapper is peeled off first. A non-Oracle statement surfaces as a
          // ClassCastException, which is rethrown unchecked with a message about the driver.
          oraStmt = (OraclePreparedStatement) getNativeStatement(stmt);
        } catch (ClassCastException e) {
          String msg = "Error: application is running on an unsupported version of Oracle or with an unsupported JDBC driver.";
          throw new RuntimeException(msg, e);
        }

        // An empty value is bound as an empty CLOB locator
        if (value.length() == 0) {
          oraStmt.setCLOB(pos, CLOB.getEmptyCLOB());

          // A non-empty value is bound with setStringForClob()
        } else {
          oraStmt.setStringForClob(pos, value);
        }
      }
    }

    @Override
    public void setNClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
      Preconditions.checkNotNull(stmt);
      if (null == value) {
        // A null value is bound as a plain null string, so the national character set form of use
        // is only applied when there is content to bind.
        DbUtil.setString(stmt, pos, null);
      } else {
        OraclePreparedStatement oraStmt;
        try {
          oraStmt = (OraclePreparedStatement) getNativeStatement(stmt);
        } catch (ClassCastException e) {
          String msg = "Error: application is running on an unsupported version of Oracle or with an unsupported JDBC driver.";
          throw new RuntimeException(msg, e);
        }
        // Form of use 2 binds the value in the national character set
        oraStmt.setFormOfUse(pos, (short) 2);

        if (value.length() == 0) {
          oraStmt.setCLOB(pos, CLOB.getEmptyCLOB());
        } else {
          oraStmt.setStringForClob(pos, value);
        }
      }
    }

    @Override
    public void setNString(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
      Preconditions.checkNotNull(stmt);
      // If unwrapping succeeds but the statement is not an Oracle one, the cast failure is only
      // logged at debug level and binding carries on with the default behaviour.
      try {
        ((OraclePreparedStatement) getNativeStatement(stmt)).setFormOfUse(pos, (short) 2);
      } catch (ClassCastException e) {
        // Not a native Oracle statement; bind without the national character set form of use
        LogServiceFactory.getInstance().logDebug("setNString", e);
      }

      // super here is the enum's default implementation, which binds with setString or, for null,
      // setNull with VARCHAR.
      super.setNString(stmt, pos, value);
    }

    @Override
    public void setBlob(PreparedStatement stmt, int pos, @Nullable byte[] value) throws SQLException {
      Preconditions.checkNotNull(stmt);
      if (null == value) {
        DbUtil.setBytes(stmt, pos, null);
      } else {
        OraclePreparedStatement oraStmt;
        try {
          // Same unwrapping rule as setClob: a statement that is not native Oracle stops the bind
          // with an unchecked exception instead of falling back.
          oraStmt = (OraclePreparedStatement) getNativeStatement(stmt);
        } catch (ClassCastException e) {
          String msg = "Error: application is running on an unsupported version of Oracle or with an unsupported JDBC driver.";
          throw new RuntimeException(msg, e);
        }
        // An empty value is bound as an empty BLOB locator, otherwise the bytes are bound with setBytesForBlob()
        if (value.length == 0) {
          oraStmt.setBLOB(pos, BLOB.getEmptyBLOB());
        } else {
          oraStmt.setBytesForBlob(pos, value);
        }
      }
    }

    @Override
    public String getUnicodeLikeStatement() {
      // Returned by like() in place of LIKE when the caller asks for a Unicode-aware comparison.
      return "LIKEC";
    }

    @Override
    public boolean requiresNonStandardLikeForLobColumns() {
      // Tells callers to use getLikeStatementForLobColumn rather than a plain LIKE when the column
      // is a LOB.
      return true;
    }

    /**
     * Gets like statement for lob column. This will parse the value and return a contains, starts-with or equality
     * check based on whether the value contains a wildcard and its position
     */
    @Override
    public String getLikeStatementForLobColumn(String value, String columnName, boolean requiresLowerCase) {
      Preconditions.checkNotNull(value);
      Preconditions.checkNotNull(columnName);
      // The value only decides the shape of the condition; the placeholder in the result is bound
      // by the caller. For "%abc%" the result is DBMS_LOB.INSTR(NVL(col, ''), ?, 1, 1) > 0, for
      // "abc%" it ends with = 1, and for "abc" it is DBMS_LOB.COMPARE(NVL(col, ''), ?,
      // length(col), 1, 1) = 0.
      String lobFunctionPrefix = "DBMS_LOB.INSTR(NVL(";
      // if the wildcard is in the beginning start at position one and it has to be found (> 0)
      String lobFunctionSuffix;
      // Only one leading % is removed here; a value of "%" becomes empty after both strips, so the
      // method returns an empty string.
      if (value.startsWith("%")) {
        lobFunctionSuffix = ", 1, 1) > 0";
        // strip the leading wildcard
        value = value.substring(1);
      }
      // start at beginning and the value must be found at position one
      else if (value.endsWith("%")) {
        lobFunctionSuffix = ", 1, 1) = 1";
      }
      // there is no wildcard, compare the whole value
      else {
        lobFunctionPrefix = "DBMS_LOB.COMPARE(NVL(";
        // compare no further than the length of the column
        lobFunctionSuffix = ", length(" + columnName + "), 1, 1) = 0";
      }

      // remove the wildcard off of the end if it exists
      if (value.endsWith("%")) {
        // Runs for both the leading-wildcard and trailing-wildcard cases, so "%abc%" ends up as
        // "abc" before the emptiness check.
        value = value.substring(0, value.length() - 1);
      }

      // an empty value produces no condition
      StringBuilder sb = new StringBuilder();
      if (StringUtil.notEmpty(value)) {
        sb.append(lobFunctionPrefix);
        if (requiresLowerCase) {
          // Lower-casing wraps the column inside NVL, giving DBMS_LOB.INSTR(NVL(LOWER(col), ''),
          // ...).
          sb.append(getColumnInLowerCase(columnName));
        } else {
          sb.append(columnName);
        }
        // a null column is treated as the empty string
        sb.append(", '')");
        sb.append(", ?").append(lobFunctionSuffix);
      }
      return sb.toString();
    }

    @Override
    protected String getFunctionAsTableFormat() {
      // Used by functionAsTable, so functionAsTable("f", Optional.of("t"), 1, 2) yields TABLE(
      // f(?, ?) ) t.
      return "TABLE( %s(%s) )";
    }

    @Override
    protected String getTimestampTodayFormat() {
      // timestampToday fills this with the column and now(), giving ( TRUNC( col ) = TRUNC(
      // sysdate ) ).
      return "TRUNC( %s ) = TRUNC( %s )";
    }

    @Override
    protected String getTimestampNMinutesOldFormat() {
      // timestampOlderThanNMinutes yields ( col < sysdate - NUMTODSINTERVAL(?, 'minute') ), with
      // the minute count bound to the placeholder.
      return "%s < %s - NUMTODSINTERVAL(?, 'minute')";
    }

    @Override
    protected String getBitAndFormat() {
      // bitAnd("a", "b") becomes ( BITAND( a, b ) + 0 ) after wrapping.
      return "BITAND( %s, %s ) + 0";
    }

    @Override
    protected String getSequenceNextValFormat() {
      // sequenceNextVal("users") appends the _seq suffix first, giving users_seq.nextval.
      return "%s.nextval";
    }

    @Override
    public boolean zeroLengthVarcharEquivalentToNull() {
      // Reports that Oracle treats an empty VARCHAR the same as NULL.
      return true;
    }

    @Override
    protected String getTimestampBetweenFormat() {
      // The bound timestamp is converted through TO_CHAR/TO_DATE, which drops fractional seconds before comparing
      String bindedTimestamp = "TO_DATE(TO_CHAR( ? , 'YYYY-DD-MM HH24:MI:SS'), 'YYYY-DD-MM HH24:MI:SS')";
      // Both placeholders stay bind parameters, so timestampBetween needs the same timestamp bound
      // twice, once for the start bound and once for the end bound.
      return "%s <= " + bindedTimestamp + " AND %s >= " + bindedTimestamp;
    }

    @Override
    public String random() {
      return "DBMS_RANDOM.RANDOM()";
    }

    @Override
    public String getCTEWithStatementMaterializeHint() {
      // Returned for use in WITH clauses; the other two types return an empty hint.
      return "/*+materialize */";
    }

    @Override
    public String getJdbcUrl(DbConnectionSettings connectionSettings) {
      Preconditions.checkNotNull(connectionSettings);
      // Only the Oracle settings subtype carries instance name type, driver type and TNS name, so
      // any other settings object is rejected with IllegalArgumentException before the cast.
      Preconditions.checkArgument(connectionSettings instanceof DbConnectionSettings.OracleConnectionSettings);
      DbConnectionSettings.OracleConnectionSettings settings = (DbConnectionSettings.OracleConnectionSettings) connectionSettings;
      String instanceNameType = settings.getInstanceNameType();
      String driverType = settings.getDriverType();

      final StringBuilder url = new StringBuilder();
      url.append("jdbc:oracle:");
      url.append(driverType);
      url.append(":");
      // Credentials are added to the URL only when both user name and password are set
      if (StringUtil.notEmpty(settings.getUsername()) && StringUtil.notEmpty(settings.getPassword())) {
        url.append(settings.getUsername() + "/" + settings.getPassword());
      }
      url.append("@");

      if ("thin".equalsIgnoreCase(driverType)) {
        // The SID syntax is used only when requested; otherwise the service name syntax is used
        if ("SID".equals(instanceNameType)) {
          url.append(settings.getHostname());
          url.append(':');
          url.append(settings.getPort());
          url.append(':');
          url.append(settings.getInstanceName());
        } else {
          /*
           * Service name syntax: jdbc:oracle:drivertype:[user/password]@//host_name:portnumber/service_name
           */
          url.append("//");
          url.append(settings.getHostname());
          url.append(':');
          url.append(settings.getPort());
          url.append('/');
          url.append(settings.getInstanceName());
        }
      } else {
        // If a TNS connection string is explicitly provided use that
        if (StringUtil.notEmpty(settings.getTnsName())) {
          url.append(settings.getTnsName());
        } else {
          // Else build the alternative OCI connection string
          url.append("(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=");
          url.append(settings.getPort());
          url.append(")(HOST=");
          url.append(settings.getHostname());
          url.append("))(CONNECT_DATA=(");
          url.append(instanceNameType);
          url.append("=");
          url.append(settings.getInstanceName());
          url.append(")))");
        }
      }

      return url.toString();
    }

    @Override
    public boolean supportsCursorReturnType() {
      return true;
    }

    @Override
    public int getCursorSqlType() {
      return -10;
    }

    /**
     * {@inheritDoc}
     * 
     * <h3>Oracle Overrides</h3>
     * <p>
     * A nonblocking transactions can be set by {@code SET TRANSACTION READ ONLY}.
     * 
     * @return the {@code SET TRANSACTION READ ONLY} statement
     */
    @Override
    public String getNonBlockingTransactionSetStatement() {
      // Returned only because supportsNonBlockingTransactionIsolation keeps its default of true
      // for Oracle.
      return "SET TRANSACTION READ ONLY";
    }

    @Override
    public boolean allowNextSeqInReadOnlyTransaction() {
      // Reports that sequence nextval may be used inside the read-only transaction opened by the
      // statement above.
      return true;
    }

    /**
     * {@inheritDoc}
     * 
     * <h3>Oracle Overrides</h3>
     * {@code ORA-60=ORA-00060: deadlock detected while waiting for resource}
     */
    @Override
    public boolean isDeadlock(SQLException e) {
      return 60 == e.getErrorCode();
    }

    /**
     * Oracle error codes that indicate the connection can no longer be used.
     */
    private final Set<Integer> INVALID_CONNECTION_CODES = Sets.newHashSet(600, 3113, 3114, 7445, 17401, 27102);

    /**
     * {@inheritDoc}
     * 
     * <h3>Oracle Overrides</h3>
     * <p>
     * The error codes in {@code INVALID_CONNECTION_CODES} also mark the connection as invalid.
     */
    @Override
    public boolean connectionInvalidForException(SQLException e) {
      // The default already treats SQLRecoverableException and SQLNonTransientConnectionException
      // as fatal; this adds a match on the vendor error code from the set above.
      return super.connectionInvalidForException(e) || INVALID_CONNECTION_CODES.contains(e.getErrorCode());
    }

    @Override
    public String getValidationQuery() {
      // Oracle needs a FROM clause, so the default SELECT 1 is replaced with a query against DUAL.
      return "SELECT 1 FROM DUAL";
    }

    @Override
    public boolean supportsReleaseSavepoint() {
      // Reports that savepoints cannot be released explicitly on this database.
      return false;
    }

    /**
     * Extracts the native statement from a DBCP wrapped statement.
     * 
     * @param stmt a wrapped statement
     * @return the native statement
     * @throws SQLException a database error occurred
     */
    @SuppressWarnings("unchecked")
    public <T extends Statement> T getNativeStatement(T stmt) throws SQLException {
      Preconditions.checkNotNull(stmt);
      // Recurses because the innermost delegate may itself be another DelegatingStatement. The
      // final unwrap lets the driver hand back its own Statement implementation. A statement that
      // is not a DBCP wrapper is returned unchanged.
      if (stmt instanceof DelegatingStatement) {
        return (T) getNativeStatement(((DelegatingStatement) stmt).getInnermostDelegate()).unwrap(Statement.class);
      }
      return stmt;
    }

    @Override
    protected String getCurrentRecursiveName() {
      // The recursive function in the function map renders this, so on Oracle it contributes
      // nothing after WITH.
      return "";
    }

    @Override
    public int getMaximumParametersAllowed() {
      // Upper bound on bind parameters per statement, exposed for callers that need to split large
      // parameter lists.
      return 20000;
    }

    @Override
    public String getSchemaPathSql(boolean codeFirst) {
      // no schema search path in Oracle
      return null;
    }

    @Override
    public String getCodeSchemaName() {
      return null;
    }

    @Override
    public String getSchemaPathOption(boolean codeFirst) {
      // no schema search path in Oracle
      return null;
    }

    @Override
    public boolean requiresIdentityInsert(String columnName) {
      // The null check still runs even though the answer is always false, so a null column name
      // fails fast here as it does on SQL Server.
      Preconditions.checkNotNull(columnName);
      return false;
    }
  },
  // ---------------------------------------------------------------------------------------------------------------
  PostgreSQL("pgsql", PostgreSQLSchema.class) {

    // Parameter names are compared upper-cased against this list, and matches are double-quoted in
    // executeProcedure, so "position" is emitted as "position".
    private final List<String> FUNCTION_RESERVED_WORDS = Arrays.asList("POSITION", "TIMESTAMP");
    // JDBC escape syntax; the parameter list built in executeProcedure goes into the second
    // placeholder of the local format method.
    private static final String CALL_FMT = "{ call %s(%s) }";
    private static final String BIND_PARAM = "?";

    private final Joiner PARAM_JOINER = Joiner.on(FIELD_SEPARATOR);
    // Joins input names to their placeholders in PostgreSQL named-argument form, for example a :=
    // ?, b := ?.
    private final Joiner.MapJoiner NAMED_PARAM_JOINER = Joiner.on(FIELD_SEPARATOR).withKeyValueSeparator(" := ");

    @Override
    public String getDriverClassName() {
      return "org.postgresql.Driver";
    }

    @Override
    public String getJdbcUrl(DbConnectionSettings connectionSettings) {
      Preconditions.checkNotNull(connectionSettings);
      // Rejects any settings object that is not the PostgreSQL subtype before the cast, so a wrong
      // subtype gives IllegalArgumentException instead of ClassCastException.
      Preconditions.checkArgument(connectionSettings instanceof DbConnectionSettings.PostgreSQLConnectionSettings);
      DbConnectionSettings.PostgreSQLConnectionSettings settings = (DbConnectionSettings.PostgreSQLConnectionSettings) connectionSettings;

      String jdbcUrl = format("jdbc:postgresql://%s:%s/%s", settings.getHostname(), settings.getPort(),
          settings.getDatabaseName());

      if (StringUtil.notEmpty(settings.getUsername()) && StringUtil.notEmpty(settings.getPassword())) {
        jdbcUrl += "?user=" + settings.getUsername() + "&password=" + settings.getPassword();
      }

      return jdbcUrl;
    }

    @Override
    public boolean usesAutoIncrementPrimaryKeys() {
      return false;
    }

    @Override
    public boolean isCaseSensitive() {
      return true;
    }

    @Override
    public String getCaseSensitiveCollation() {
      return "";
    }

    @Override
    public String getCurrentTimestampFunctionName() {
      // clock_timestamp() is the actual current time, not the transaction start time
      return "clock_timestamp()::timestamp";
    }

    @Override
    public String executeProcedure(String procedureName, List<String> inputParameters, List<String> outputParameters,
        boolean forceOutput) {
      Preconditions.checkNotNull(procedureName);
      Preconditions.checkNotNull(inputParameters);
      Preconditions.checkNotNull(outputParameters);
      // A LinkedHashMap keeps inputs in caller order; a duplicate parameter name collapses into
      // one entry because both map to the same key.
      Map<String, String> inputs = Maps.newLinkedHashMap();
      for (final String parameter : inputParameters) {
        if (FUNCTION_RESERVED_WORDS.contains(parameter.toUpperCase())) {
          inputs.put(format(QUOTED_STRING_FMT, parameter), BIND_PARAM);
        } else {
          inputs.put(parameter, BIND_PARAM);
        }
      }
      // Outputs are positional only, so just their count matters. forceOutput is ignored and every
      // output is always included.
      final List<String> outputs = Collections.nCopies(outputParameters.size(), BIND_PARAM);

      String joinedInputs = NAMED_PARAM_JOINER.join(inputs);
      String joinedOutputs = PARAM_JOINER.join(outputs);
      // Empty parameter lists become null so that skipNulls() leaves them out
      joinedInputs = joinedInputs.isEmpty() ? null : joinedInputs;
      joinedOutputs = joinedOutputs.isEmpty() ? null : joinedOutputs;

      // For p with inputs [position, x] and one output this yields { call p("position" := ?, x :=
      // ?, ?) }. With no parameters at all, both parts are null and the call is { call p() }.
      String parameters = PARAM_JOINER.skipNulls().join(joinedInputs, joinedOutputs);
      return format(CALL_FMT, procedureName, parameters);
    }

    @Override
    protected String getSequenceNextValFormat() {
      // sequenceNextVal("users") yields nextval('users_seq').
      return "nextval('%s')";
    }

    @Override
    protected String getTimestampTodayFormat() {
      // timestampToday produces ( DATE_TRUNC( 'day', col ) = DATE_TRUNC( 'day',
      // clock_timestamp()::timestamp ) ).
      return "DATE_TRUNC( 'day', %s ) = DATE_TRUNC( 'day', %s )";
    }

    @Override
    protected String getTimestampNMinutesOldFormat() {
      // The bound value counts minutes because it multiplies a one-minute interval; the whole
      // expression is wrapped in parentheses by timestampOlderThanNMinutes.
      return "%s < ( %s - ( ( INTERVAL '1 minute' ) * ? ) )";
    }

    @Override
    public String timestampInLastNDays(String timestampValue) {
      Preconditions.checkNotNull(timestampValue);
      // Unlike the default, which subtracts the bound value directly, the bound value here is a
      // day count multiplied by a one-day interval, and now() appears twice.
      return String.format("( %s BETWEEN ( %s - ( ( INTERVAL '1 day' ) * ? ) ) AND %s )", timestampValue, now(), now());
    }

    @Override
    public String random() {
      return "RANDOM()";
    }

    @Override
    public String getRecursiveCTEWithStatement() {
      // Overrides the default WITH so recursive common table expressions get the required keyword.
      return "WITH RECURSIVE";
    }

    @Override
    public String getCTEWithStatementMaterializeHint() {
      return "";
    }

    @Override
    public boolean supportsCursorReturnType() {
      return true;
    }

    @Override
    public int getCursorSqlType() {
      // Cursors returned by procedures are registered with the generic OTHER JDBC type.
      return Types.OTHER;
    }

    @Override
    protected String getTimestampNotOlderThanNDaysFormat() {
      // timestampNotOlderThanNDays("ts", "n", "base") yields ts <= n * INTERVAL '1 day' + base, so
      // the day expression is scaled to an interval.
      return "%s <= %s * INTERVAL '1 day' + %s";
    }

    @Override
    protected CharMatcher getIdentifierMatcher() {
      // Unlike the default identifier set, '#' is not accepted anywhere in a PostgreSQL column
      // name.
      return CharMatcher
          .is('_').or(CharMatcher.is('$')).or(CharMatcher.inRange('A', 'Z')).or(CharMatcher.inRange('a', 'z'))
          .or(CharMatcher.inRange('0', '9'));
    }

    @Override
    protected CharMatcher getBeginIdentifierMatcher() {
      // Allows a leading underscore, which the default begin matcher rejects, so "_col" is valid
      // here but not on Oracle.
      return CharMatcher.is('_').or(CharMatcher.inRange('A', 'Z')).or(CharMatcher.inRange('a', 'z'));
    }

    @Override
    public String getNonBlockingTransactionSetStatement() {
      // Used when opening a transaction that should not block writers.
      return "SET TRANSACTION ISOLATION LEVEL SERIALIZABLE READ ONLY DEFERRABLE";
    }

    @Override
    public boolean allowNextSeqInReadOnlyTransaction() {
      // Reports that nextval may not be called inside the read-only transaction opened above.
      return false;
    }

    @Override
    public boolean supportsCrossDatabaseAccess() {
      return false;
    }

    @Override
    public boolean supportsReleaseSavepoint() {
      return true;
    }

    @Override
    public boolean isDeadlock(SQLException e) {
      // Deadlocks are recognised by SQLState rather than the vendor error code used by the other
      // two types.
      return "40P01".equals(e.getSQLState());
    }

    // Matched against getSQLState() in addition to the exception-type checks of the default
    // implementation.
    private final Set<String> INVALID_CONNECTION_SQLSTATES =
        Sets.newHashSet("08000", "08003", "08006", "08001", "08004", "08007", "08P01");

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean connectionInvalidForException(SQLException e) {
      return super.connectionInvalidForException(e) || INVALID_CONNECTION_SQLSTATES.contains(e.getSQLState());
    }

    // Extends the default exception-type check with SQLState matching, so an integrity error
    // reported as a plain SQLException is still classified.
    private final Set<String> INTEGRITY_CONSTRAINT_SQLSTATES =
        Sets.newHashSet("23000", "23001", "23502", "23503", "23505", "23514");

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isIntegrityConstraintViolation(SQLException e) {
      return super.isIntegrityConstraintViolation(e) || INTEGRITY_CONSTRAINT_SQLSTATES.contains(e.getSQLState());
    }

    @Override
    protected String getCurrentRecursiveName() {
      return "recursive";
    }

    @Override
    public int getMaximumParametersAllowed() {
      return Integer.MAX_VALUE;
    }

    @Override
    public String getSchemaPathSql(boolean codeFirst) {
      // With code-first ordering this produces "set search_path=<code schema>,public"; if the code
      // schema name cannot be resolved no statement is returned.
      String searchPath = getSearchPath(codeFirst);
      if (searchPath != null) {
        return "set " + searchPath;
      }
      return null;
    }

    private String getSearchPath(boolean codeFirst) {
      String codeSchemaName = getCodeSchemaName();
      // Resolving the code schema name can fail (see getCodeSchemaName), and then no search path
      // is produced at all.
      if (codeSchemaName == null) {
        return null;
      }

      final String path;
      if (codeFirst) {
        path = codeSchemaName + ",public";
      } else {
        path = "public," + codeSchemaName;
      }
      return "search_path=" + path;
    }

    // Cached code schema name on this constant, shared by every caller; it stays null until a
    // version has been read and parsed successfully.
    private String _codeSchemaName = null;

    @Override
    public String getCodeSchemaName() {
      if (_codeSchemaName == null) {
        String version;
        try {
          // Any exception from the configuration lookup switches to the installation-time fallback
          // value. Only when that is also null does the method log and return null, and nothing is
          // cached, so the lookup is tried again on the next call.
          version = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.version.number");
        } catch (Exception e) {
          version = DefaultConfigurationServiceImpl.HACK_VERSION_DURING_INSTALLATION;
          if (version == null) {
            LogServiceFactory.getInstance().logError("Failed to lookup version number (will not change schema search path)", e);
            return null;
          }
        }
        try {
          Version ver = new Version(version);
          // Cached only after the version parses; a parse failure is logged, the field stays null,
          // and the method returns null.
          _codeSchemaName = "code_" + DbPlatformUtil.getVersionAsSchemaName(ver);
        } catch (VersionException ve) {
          LogServiceFactory.getInstance().logError("Failed to parse version " + version, ve);
        }
      }
      return _codeSchemaName;
    }

    @Override
    public String getSchemaPathOption(boolean codeFirst) {
      String searchPath = getSearchPath(codeFirst);
      if (searchPath == null) {
        return null;
      }
      // Produces a connection option string such as options=--search_path=public,<code schema>;
      // null when no code schema name is available.
      return "options=--" + searchPath;
    }

    @Override
    public boolean requiresIdentityInsert(String columnName) {
      // Always false for PostgreSQL, but a null column name still fails the precondition.
      Preconditions.checkNotNull(columnName);
      return false;
    }
  },
  // ---------------------------------------------------------------------------------------------------------------
  SQLServer("mssql", MSSqlSchema.class) {
    @Override
    public String getDriverClassName() {
      return "com.inet.tds.TdsDriver";
    }

    @Override
    public boolean usesAutoIncrementPrimaryKeys() {
      // Keys are generated by the database here, so the three-argument insert overload omits pk1
      // and its sequence expression.
      return true;
    }

    @Override
    public boolean isCaseSensitive() {
      return false;
    }

    @Override
    public String getCaseSensitiveCollation() {
      // Appended by callers when a case-sensitive comparison is needed, because isCaseSensitive()
      // reports false for SQL Server.
      return "COLLATE SQL_Latin1_General_CP1_CS_AS";
    }

    @Override
    protected String getCurrentTimestampFunctionName() {
      return "getdate";
    }

    @Override
    protected String getCurrentTimestampFunctionCall() {
      // Adds the parentheses the bare name lacks, so now() and the now function render getdate()
      // while the function's name stays getdate.
      return format("%s()", getCurrentTimestampFunctionName());
    }

    @Override
    public boolean requiresResultSetForProcedureOutput() {
      // Reports that output values are read from a result set rather than from output parameters.
      return true;
    }

    @Override
    public boolean requiresSchemaNameForUserFunctions() {
      // Makes getFunctionCall prefix user functions with the schema below, so
      // functionAsColumn("f", absent, x) yields dbo.f(?).
      return true;
    }

    @Override
    public String getSchemaNameForUserFunctions() {
      return "dbo";
    }

    @Override
    public String getClobDataLengthFunction() {
      // Replaces the default LENGTH for measuring CLOB data.
      return "DATALENGTH";
    }

    @Override
    public String executeProcedure(String procedureName, List<String> inputParameters, List<String> outputParameters,
        boolean forceOutput) {
      Preconditions.checkNotNull(procedureName);
      Preconditions.checkNotNull(inputParameters);
      Preconditions.checkNotNull(outputParameters);
      StringBuilder sql = new StringBuilder("EXEC ");
      sql.append(procedureName);
      sql.append(" ");

      // Output parameters are only named when forceOutput is set. For p with inputs [a] and output
      // [b] this yields EXEC p @a = ?, @b = ? when forced, and EXEC p @a = ? otherwise.
      List<String> parameters = Lists.newArrayList(inputParameters);
      if (forceOutput) {
        parameters.addAll(outputParameters);
      }
      for (Iterator<String> it = parameters.iterator(); it.hasNext();) {
        String parameter = it.next();
        sql.append("@");
        sql.append(parameter);
        sql.append(" = ?");
        if (it.hasNext()) {
          sql.append(FIELD_SEPARATOR);
        }
      }

      return sql.toString();
    }

    @Override
    protected String getLikeWildcardCharacters() {
      // Widens the default "_%" set, so escapeLikeWildcards also escapes brackets and caret here,
      // and none of these may be chosen as the escape character.
      return "_%[]^";
    }

    @Override
    protected String getTimestampTodayFormat() {
      // timestampToday yields ( DATEDIFF( dd, col, getdate() ) = 0 ).
      return "DATEDIFF( dd, %s, %s ) = 0";
    }

    @Override
    protected String getTimestampNMinutesOldFormat() {
      // The bound value is the minute threshold compared against the difference between the column
      // and getdate().
      return "DATEDIFF( minute, %s, %s ) > ?";
    }

    @Override
    protected String getSequenceNextValFormat() {
      // sequenceNextVal("users") yields NEXT VALUE FOR users_seq.
      return "NEXT VALUE FOR %s";
    }

    @Override
    protected String getTimestampNotOlderThanNDaysFormat() {
      // timestampNotOlderThanNDays("ts", "n", "base") yields ts <= DATEADD( DAY, n, base ).
      return "%s <= DATEADD( DAY, %s, %s )";
    }

    /**
     * {@inheritDoc}
     * 
     * <h3>Microsoft SQL Server</h3>
     * 
     * @return <code>false</code> SQL Server does not have a non-blocking isolation level.
     */
    @Override
    public boolean supportsNonBlockingTransactionIsolation() {
      return false;
    }

    @Override
    public String getNonBlockingTransactionSetStatement() {
      // Callers must check supportsNonBlockingTransactionIsolation() first, because this always
      // throws.
      throw new IllegalArgumentException("SQL Server does not provide a non-blocking transaction isolation level");
    }

    @Override
    public boolean sortsNullsLast() {
      // Tells callers that nulls do not sort last by default here, which is why
      // getOrderByForColumnStatement adds an explicit null flag.
      return false;
    }

    @Override
    public String getNullsFirstStatement() {
      // Always throws; null ordering for SQL Server is only available through
      // getOrderByForColumnStatement.
      throw new IllegalStateException(
          "This database does not support the NULLS FIRST syntax; please use getOrderByForColumnStatement() instead.");
    }

    @Override
    public String getOrderByForColumnStatement(String column, boolean isAscending, @Nullable Boolean nullsLast) {
      Preconditions.checkNotNull(column);
      StringBuilder str = new StringBuilder();
      // Emulates NULLS FIRST/LAST by sorting on a null flag before the column. Ascending with
      // nullsLast true gives CASE WHEN c IS NULL THEN 1 ELSE 0 END ASC, c ASC. Descending with
      // nullsLast true flips the flag to 0 for nulls, so they still come last. A null nullsLast
      // gives just c ASC or c DESC.
      if (nullsLast != null) {
        // since there is no "NULLS FIRST|LAST", order first by a flag telling whether the value is null
        str.append("CASE WHEN ");
        str.append(column);
        if (isAscending) {
          if (nullsLast) {
            str.append(" IS NULL THEN 1 ELSE 0 ");
          } else {
            str.append(" IS NULL THEN 0 ELSE 1 ");
          }
        } else {
          if (nullsLast) {
            str.append(" IS NULL THEN 0 ELSE 1 ");
          } else {
            str.append(" IS NULL THEN 1 ELSE 0 ");
          }
        }
        str.append("END");
        str.append(isAscending ? " ASC" : " DESC");
        str.append(FIELD_SEPARATOR);
      }
      str.append(column);
      str.append(isAscending ? " ASC" : " DESC");
      return str.toString();
    }

    @Override
    public String random() {
      // A new identifier per row, used as a random sort key.
      return "NEWID()";
    }

    @Override
    public String getJdbcUrl(DbConnectionSettings connectionSettings) {
      Preconditions.checkNotNull(connectionSettings);
      Preconditions.checkArgument(connectionSettings instanceof DbConnectionSettings.SQLServerConnectionSettings);
      DbConnectionSettings.SQLServerConnectionSettings settings = (DbConnectionSettings.SQLServerConnectionSettings) connectionSettings;

      final StringBuilder url = new StringBuilder();
      // With host "host", instance "inst", port 1433 and database "db" this builds
      // jdbc:inetdae7:host\inst:1433?database=db.
      url.append("jdbc:inetdae7:");
      url.append(settings.getHostname());
      if (StringUtil.notEmpty(settings.getInstanceName())) {
        url.append("\\");
        url.append(settings.getInstanceName());
      }
      url.append(":");
      url.append(settings.getPort());
      url.append("?database=");
      url.append(settings.getDatabaseName());

      if (StringUtil.notEmpty(settings.getUsername()) && StringUtil.notEmpty(settings.getPassword())) {
        url.append("&user=" + settings.getUsername() + "&password=" + settings.getPassword());
      }

      // Failover parameters are added only when failover is on and a failover host is set. A
      // failover port of zero or less falls back to the main port, and the failover instance
      // reuses the main instance name.
      if (settings.getFailover() && StringUtil.notEmpty(settings.getFailoverHost())) {
        url.append("&failover=");
        url.append(settings.getFailover());
        url.append("&failoverhost=");
        url.append(settings.getFailoverHost());
        url.append("&failoverport=");
        if (settings.getFailoverPort() > 0) {
          url.append(settings.getFailoverPort());
        } else {
          url.append(settings.getPort());
        }
        if (StringUtil.notEmpty(settings.getInstanceName())) {
          url.append("&failoverinstance=");
          url.append(settings.getInstanceName());
        }
      }

      return url.toString();
    }

    /**
     * Always throws an {@link IllegalStateException}.
     */
    @Override
    public boolean allowNextSeqInReadOnlyTransaction() {
      // SQL Server still reports supportsSequences() as true, so sequenceNextVal works; only this
      // capability query throws.
      throw new IllegalStateException("This database does not support sequence");
    }

    @Override
    public boolean supportsReleaseSavepoint() {
      // Reports that savepoints cannot be released explicitly on this database.
      return false;
    }

    @Override
    protected CharMatcher getBeginIdentifierMatcher() {
      // Allows '#' and '_' as the first character in addition to letters; the default identifier
      // matcher already accepts '#' and '$' inside the name.
      return CharMatcher.is('_').or(CharMatcher.is('#')).or(CharMatcher.inRange('A', 'Z'))
          .or(CharMatcher.inRange('a', 'z'));
    }

    @Override
    public String getGeneratedKeyManually() {
      // Run after an insert because requiresGetGeneratedKeyManually() reports true for this type.
      return "SELECT SCOPE_IDENTITY()";
    }

    @Override
    public boolean requiresGetGeneratedKeyManually() {
      return true;
    }

    @Override
    public boolean isDeadlock(SQLException e) {
      // Deadlocks are recognised by vendor error code 1205.
      return 1205 == e.getErrorCode();
    }

    @Override
    protected String getCurrentRecursiveName() {
      return "";
    }

    @Override
    public int getMaximumParametersAllowed() {
      // Upper bound on bind parameters per statement for this database.
      return 2000;
    }

    @Override
    public String getSchemaPathSql(boolean codeFirst) {
      // SQL Server gets no search-path statement, no code schema and no connection option, so all
      // three return null.
      return null;
    }

    @Override
    public String getCodeSchemaName() {
      return null;
    }

    @Override
    public String getSchemaPathOption(boolean codeFirst) {
      return null;
    }

    @Override
    public boolean requiresIdentityInsert(String columnName) {
      Preconditions.checkNotNull(columnName);
      // Only the primary key column requires identity insert
      return PRIMARYKEY_FIELD.equals(columnName);
    }

  };

  /*
   * Constants
   */
  private static final String QUOTED_STRING_FMT = "\"%s\"";
  /**
   * Primary key column that insert prepends when sequences supply keys, and the only column for
   * which SQL Server requires identity insert.
   */
  private static final String PRIMARYKEY_FIELD = "pk1";
  /**
   * Key under which the current-timestamp function is stored in the function map, replacing any
   * dialect entry of the same name.
   */
  private static final String TIMESTAMP_FUNCTION = "now";
  /**
   * Key for the null-replacement function returned by isNull(); it is always added to the function
   * map.
   */
  private static final String ISNULL_FUNCTION = "isnull";
  /**
   * Dialect function used for isnull when the dialect has no function under that name.
   */
  private static final String COALESCE = "coalesce";
  /**
   * Separator for every generated list: fields, values, parameters and ORDER BY parts.
   */
  private static final String FIELD_SEPARATOR = ", ";
  /**
   * Filled by the local format method with table name, field list and value list.
   */
  private static final String INSERT_FORMAT = "INSERT INTO %s ( %s ) VALUES ( %s )";

  /**
   * Per-constant holder of Hibernate-derived state. It is a non-static inner class, so its
   * suppliers call back into the owning constant for the dialect class and timestamp function
   * names.
   */
  private class HibernateContainer {
    /**
     * Memoized, so the session factory is built once, on the first call that needs functions,
     * limits or the dialect, not during enum initialisation.
     */
    private final Supplier<SessionFactoryImplementor> _sessionFactory;
    private final Supplier<Map<String, SQLFunction>> _functions;
    /**
     * Not memoized: each call builds a new HibernateDbTypeLimit around the cached dialect.
     */
    private final Supplier<DbTypeLimit> _limit;

    HibernateContainer() {
      _sessionFactory = Suppliers.memoize(new Supplier<SessionFactoryImplementor>() {
        @Override
        public SessionFactoryImplementor get() {
          Configuration configuration = new Configuration();
          // Only the dialect is configured; the session factory is used for its dialect and
          // function rendering.
          configuration.setProperty(Environment.DIALECT, getDialectClass().getName());

          ServiceRegistry serviceRegistry = new ServiceRegistryBuilder()
              .applySettings(configuration.getProperties())
              .buildServiceRegistry();

          return (SessionFactoryImplementor) configuration.buildSessionFactory(serviceRegistry);
        }

        private Class<? extends Dialect> getDialectClass() {
          final DbTypes type = DbTypes.this;
          // Any constant added to the enum needs a case here, otherwise its first function or
          // limit call fails with IllegalStateException.
          switch (type) {
            case Oracle:
              return Oracle10gDialect.class;
            case SQLServer:
              return SQLServer2005Dialect.class;
            case PostgreSQL:
              return PostgreSQL82Dialect.class;
            default:
              throw new IllegalStateException("A dialect class has not been defined for " + type);
          }
        }
      });

      _functions = Suppliers.memoize(new Supplier<Map<String, SQLFunction>>() {
        @Override
        public Map<String, SQLFunction> get() {
          // Asking for functions forces the session factory to be built first.
          SessionFactoryImplementor sessionFactory = _sessionFactory.get();
          Dialect dialect = sessionFactory.getDialect();

          // Get, transform, and filter the functions
          Map<String, org.hibernate.dialect.function.SQLFunction> dialectFunctions = dialect.getFunctions();
          // transformEntries and filterKeys return lazy views, and the filtered view rejects put
          // for keys outside its predicate, so the entries are copied into a plain HashMap before
          // the extra functions are added.
          Map<String, SQLFunction> functions = Maps.transformEntries(dialectFunctions,
              HibernateSQLFunction.entryTransformer(sessionFactory));

          functions = Maps.filterKeys(functions, HibernateSQLFunction.supportedFunctions());

          // Ensure functions produces a hash map
          functions = Maps.newHashMap(functions);

          SQLFunction timestampFunction = new SQLFunction() {
            @Override
            public String getName() {
              // getName gives the bare function name while render gives the full call, so on SQL
              // Server the name is getdate and the rendered SQL is getdate(); any render arguments
              // are ignored.
              return getCurrentTimestampFunctionName();
            }

            @Override
            public String render(Object... args) throws IllegalArgumentException {
              return getCurrentTimestampFunctionCall();
            }
          };

          functions.put(TIMESTAMP_FUNCTION, timestampFunction);

          org.hibernate.dialect.function.SQLFunction isNullFunction =
              dialectFunctions.get(ISNULL_FUNCTION);
          // If the dialect defines neither isnull nor coalesce, a null dialect function is passed
          // to the wrapper.
          if (null == isNullFunction) {
            // Fallback if the dialect function was not found
            isNullFunction = dialectFunctions.get(COALESCE);
          }

          functions.put(ISNULL_FUNCTION, new HibernateSQLFunction(ISNULL_FUNCTION,
              isNullFunction, sessionFactory));

          SQLFunction wrapRecursiveName = new SQLFunction() {
            @Override
            public String getName() {
              // Both name and rendering come from getCurrentRecursiveName: an empty string on
              // Oracle and SQL Server, and "recursive" on PostgreSQL.
              return getCurrentRecursiveName();
            }

            @Override
            public String render(Object... args) throws IllegalArgumentException {
              return getCurrentRecursiveName();
            }
          };
          functions.put("recursive", wrapRecursiveName);

          // The copy is immutable, so maps handed out by getFunctionMap cannot be changed by
          // callers.
          return ImmutableMap.copyOf(functions);
        }
      });


      _limit = new Supplier<DbTypeLimit>() {
        @Override
        public DbTypeLimit get() {
          // Each call creates a new limit helper; the dialect behind it comes from the memoized
          // session factory.
          return new HibernateDbTypeLimit(HibernateContainer.this.getDialect());
        }
      };
    }

    public SessionFactoryImplementor getSessionFactory() {
      return _sessionFactory.get();
    }

    public Map<String, SQLFunction> getFunctions() {
      return _functions.get();
    }

    public DbTypeLimit getLimit() {
      return _limit.get();
    }

    /**
     * Any dialect access also builds the session factory if it does not exist yet.
     */
    private Dialect getDialect() {
      return getSessionFactory().getDialect();
    }

  }

  /*
   * Instance fields
   */
  private final String _typeName;
  private final Class<? extends AbstractDbSchema> _schemaClass;
  private final HibernateContainer _hibernate;

  /**
   * - specify the database type name - specify the DbSchema class
   *
   * @throws NullPointerException typeName is {@code null} OR schemaClass is {@code null}
   */
  private DbTypes(String typeName, Class<? extends AbstractDbSchema> schemaClass) {
    // Both constructor arguments must be non-null; the container is created here but builds
    // nothing until first used.
    _typeName = Preconditions.checkNotNull(typeName);
    _schemaClass = Preconditions.checkNotNull(schemaClass);
    _hibernate = new HibernateContainer();
  }

  @Override
  public String getTypeName() {
    return _typeName;
  }

  /**
   * Get the enum constant which has the name represented by the specified {@code String},
   * case-insensitive.
   *
   * <p>
   * For example,
   *
   * <pre>
   * <code>
   * <b>assert</b> DbTypes.Oracle == DbTypes.valueOfCaseInsensitive( "Oracle" );
   * </code>
   * </pre>
   *
   * @throws NullPointerException {@code name} parameter is {@code null}
   * @throws IllegalArgumentException {@code name} parameter does not contain a valid name
   */
  public static DbTypes valueOfCaseInsensitive(String name) {
    // Matches the enum constant name, not the type name: "sqlserver" or "SQLSERVER" resolves to
    // SQLServer, but "mssql" does not. A null name throws NullPointerException on the first
    // comparison.
    DbTypes resolvedType = null;
    for (DbTypes dbType : DbTypes.values()) {
      String typeName = dbType.name().toLowerCase();
      if (typeName.equals(name.toLowerCase())) {
        resolvedType = dbType;
        break;
      }
    }
    // An unmatched name becomes IllegalArgumentException rather than a null result.
    Preconditions.checkArgument(null != resolvedType,
        "There is no enum constant with the name '%s'", name);
    return resolvedType;
  }

  /**
   * Gets the database type enum for a database type name.
   *
   * @param typeName the name of the database type
   * @return the database type enum
   * @throws NullPointerException type name is {@code null}
   * @throws IllegalArgumentException when the database type does not exist
   */
  public static DbType valueOfFromTypeName(String typeName) {
    // Exact, case-sensitive match on the type name: "pgsql" resolves to PostgreSQL, "PGSQL" throws
    // IllegalArgumentException.
    Preconditions.checkNotNull(typeName);
    for (DbTypes type : DbTypes.values()) {
      if (type.getTypeName().equals(typeName)) {
        return type;
      }
    }
    throw new IllegalArgumentException(format("Database type %s does not exist", typeName));
  }

  @Override
  public String toString() {
    // getDeclaringClass is used because constants with bodies are anonymous subclasses whose own
    // simple name is empty; the result reads DbTypes.Oracle{typeName=oracle}.
    String enumName = Joiner.on('.').join(getDeclaringClass().getSimpleName(), name());
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(enumName);
    helper.add("typeName", _typeName);
    return helper.toString();
  }

  /*
   * Subinterface object graph
   */

  @Override
  public DbTypeProperties getProperties() {
    // Every facet accessor returns this same constant, since the enum implements all the facet
    // interfaces itself.
    return this;
  }

  @Override
  public DbTypeDML getDML() {
    return this;
  }

  @Override
  public DbTypeStatements getStatements() {
    return this;
  }

  @Override
  public DbTypeFunctions getFunctions() {
    return this;
  }

  @Override
  public DbTypeLimit getLimit() {
    return this;
  }

  @Override
  public DbTypeSQLExceptions getSQLExceptions() {
    return this;
  }

  @Override
  public Class<? extends DbSchema> getSchemaClass() {
    return _schemaClass;
  }


  /*
   * DbTypeFunctions
   */

  @Override
  public Map<String, SQLFunction> getFunctionMap() {
    // Calling this forces the lazy Hibernate setup on first use and returns an immutable map.
    return _hibernate.getFunctions();
  }

  @Override
  public SQLFunction getFunction(String functionName) {
    Preconditions.checkNotNull(functionName);
    // Checks membership first, so an unknown name fails with IllegalArgumentException instead of
    // returning null.
    Preconditions.checkArgument(hasFunction(functionName),
        "Function '%s' does not exist", functionName);
    return _hibernate.getFunctions().get(functionName);
  }

  @Override
  public boolean hasFunction(String functionName) {
    Preconditions.checkNotNull(functionName);
    return _hibernate.getFunctions().containsKey(functionName);
  }

  @Override
  public String now() {
    // Always returns the rendered call, so on SQL Server now() is getdate() while Oracle uses
    // sysdate as it is.
    return getCurrentTimestampFunctionCall();
  }

  /**
   * Returns the text rendered by the {@code recursive} function, used after {@code WITH} in recursive common table
   * expressions.
   *
   * @return the recursive keyword, or an empty string if none is needed
   */
  protected abstract String getCurrentRecursiveName();

  /**
   * Returns the name of the current timestamp function.
   *
   * @return the current database function used to retrieve the time stamp
   */
  protected abstract String getCurrentTimestampFunctionName();

  /**
   * Returns the function call for the current timestamp function, including parentheses if the database needs them.
   * <br>
   * By default this just returns the name returned by {@link #getCurrentTimestampFunctionName()}
   *
   * @return the current timestamp function to call
   */
  protected String getCurrentTimestampFunctionCall() {
    // Constants whose function needs parentheses override this, as SQL Server does.
    return getCurrentTimestampFunctionName();
  }

  @Override
  public SQLFunction isNull() {
    // The isnull entry is always put into the function map, so this lookup does not fail the
    // existence check.
    return getFunction(ISNULL_FUNCTION);
  }

  @Override
  public int getInExpressionParameterLimit() {
    // Comes from the Hibernate dialect, which forces the session factory to be built.
    return _hibernate.getDialect().getInExpressionCountLimit();
  }

  @Override
  public int getDefaultInExpressionParameterLimit() {
    // A fixed fallback, independent of the dialect limit above.
    return 1000;
  }

  @Override
  public boolean requiresSchemaNameForUserFunctions() {
    return false;
  }

  @Override
  public String getSchemaNameForUserFunctions() {
    // Callers check requiresSchemaNameForUserFunctions() first, as getFunctionCall does; only SQL
    // Server overrides both methods.
    throw new IllegalStateException(
        "This database type does not require schema prefixes for function calls");
  }

  /*
   * DbTypeLimit
   */

  @Override
  public MaxResultLimitedSql limitMaximumResults(String sql, int maxResult) {
    // All result-limiting methods below delegate to a limit helper that wraps the cached Hibernate
    // dialect.
    return _hibernate.getLimit().limitMaximumResults(sql, maxResult);
  }

  @Override
  public PreparedStatement prepareLimitStatement(String sql, List<QueryParameter> parameters,
      Connection connection, int startPosition, int maxResult) throws PersistenceException,
      SQLException {
    return _hibernate.getLimit().prepareLimitStatement(sql, parameters, connection, startPosition,
        maxResult);
  }

  @Override
  public PreparedStatement prepareLimitStatement(StatementPreparer statementPreparer,
      Connection con, int startPosition, int maxResult) throws PersistenceException, SQLException {
    return _hibernate.getLimit().prepareLimitStatement(statementPreparer, con, startPosition,
        maxResult);
  }

  @Override
  public ResultSet limitResultSet(ResultSet resultSet, int startPosition, int maxResult)
      throws SQLException {
    return _hibernate.getLimit().limitResultSet(resultSet, startPosition, maxResult);
  }

  /*
   * DbTypeStatements
   */

  @Override
  public boolean requiresTableNameForPseudocolumnSelect() {
    return false;
  }

  @Override
  public String getPseudocolumnSelectTable() {
    // Only reached when requiresTableNameForPseudocolumnSelect() is false; Oracle overrides both
    // methods.
    throw new IllegalStateException(
        "This database does not require a table name for psudo-column selects");
  }

  @Override
  public String getClobDataLengthFunction() {
    return "LENGTH";
  }

  @Override
  public void setClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
    Preconditions.checkNotNull(stmt);
    // Outside Oracle, CLOB and NCLOB values are bound as ordinary strings through DbUtil.
    DbUtil.setString(stmt, pos, value);
  }

  @Override
  public void setNClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
    Preconditions.checkNotNull(stmt);
    DbUtil.setString(stmt, pos, value);
  }

  @Override
  public void setNString(PreparedStatement stmt, int pos, @Nullable String value)
      throws SQLException {
    Preconditions.checkNotNull(stmt);
    // A null value is bound as SQL NULL typed VARCHAR rather than passed to setString.
    if (null != value) {
      stmt.setString(pos, value);
    } else {
      stmt.setNull(pos, Types.VARCHAR);
    }
  }

  @Override
  public void setBlob(PreparedStatement stmt, int pos, @Nullable byte[] value) throws SQLException {
    Preconditions.checkNotNull(stmt);
    DbUtil.setBytes(stmt, pos, value);
  }

  @Override
  public String getUnicodeLikeStatement() {
    return "LIKE";
  }

  @Override
  public boolean requiresNonStandardLikeForLobColumns() {
    return false;
  }

  @Override
  public String getLikeStatementForLobColumn(String value, String columnName,
      boolean requiresLowerCase) {
    Preconditions.checkNotNull(value);
    Preconditions.checkNotNull(columnName);
    // Only Oracle reports requiresNonStandardLikeForLobColumns() as true; everywhere else this
    // throws after checking its arguments.
    throw new IllegalStateException(
        "This database does not require non-standard LIKE statements for LOB columns");
  }

  @Override
  public String getColumnInLowerCase(String columnName) {
    Preconditions.checkNotNull(columnName);
    // getColumnInLowerCase("name") yields LOWER(name), which like() uses when lower-casing is
    // requested.
    return format("LOWER(%s)", columnName);
  }

  @Override
  public String escapeLikeWildcards(String value) {
    // '!' is the default escape character
    return escapeLikeWildcards(value, '!');
  }

  @Override
  public String escapeLikeWildcards(String value, char escapeCharacter) {
    Preconditions.checkNotNull(value);
    // The escape character is checked first, so passing one of the wildcard characters fails with
    // IllegalArgumentException before any replacement.
    checkEscapeCharacter(escapeCharacter);
    String wildcardChars = getLikeWildcardCharacters();

    // Prefix the escape character itself and every wildcard character with the escape character
    String wildcardPattern = format("([%s%s])", Pattern.quote(Character.toString(escapeCharacter)),
        Pattern.quote(wildcardChars));
    // The escape character and each wildcard get the escape character put in front of them: with
    // the default '!', "50%_a!" becomes "50!%!_a!!". On SQL Server '[' is escaped as well.
    return value.replaceAll(wildcardPattern, escapeCharacter + "$1");
  }

  /**
   * Checks that the escape character is not one of the wildcard characters.
   */
  private void checkEscapeCharacter(char escapeCharacter) {
    Preconditions.checkNotNull(escapeCharacter);
    // Compares against the wildcard set of the current constant, so '^' is allowed as an escape
    // character on Oracle and PostgreSQL but rejected on SQL Server.
    String wildcardChars = getLikeWildcardCharacters();

    // use character matching in order to check multiple characters
    Preconditions.checkArgument(
        !CharMatcher.anyOf(wildcardChars).matches(escapeCharacter),
        "The escape character may not be a wildcard character: '%s'", wildcardChars);
  }

  @Override
  public boolean isValidColumnName(String columnName) {
    CharMatcher matcher = getIdentifierMatcher();
    CharMatcher beginMatcher = getBeginIdentifierMatcher();
    // indexIn returns the position of the first character the begin matcher accepts, so requiring
    // 0 means the first character must be a valid start. An empty name fails because indexIn
    // returns -1; "1abc" fails because the first match is at index 1.
    return matcher.matchesAllOf(columnName) && beginMatcher.indexIn(columnName) == 0;
  }

  /**
   * Default identifier characters. Database specific implementations may override this.
   *
   * @return the character matcher for matching identifiers
   */
  protected CharMatcher getIdentifierMatcher() {
    // Default set used by Oracle and SQL Server; PostgreSQL overrides it to drop '#'.
    return CharMatcher
        .is('_').or(CharMatcher.is('$')).or(CharMatcher.is('#')).or(CharMatcher.inRange('A', 'Z'))
        .or(CharMatcher.inRange('a', 'z')).or(CharMatcher.inRange('0', '9'));
  }

  protected CharMatcher getBeginIdentifierMatcher() {
    // Default start characters are letters only, so a leading underscore is rejected unless a
    // constant overrides this.
    return CharMatcher.inRange('A', 'Z').or(CharMatcher.inRange('a', 'z'));
  }

  /**
   * Returns the characters that act as wildcards in a {@code LIKE} pattern.
   */
  protected String getLikeWildcardCharacters() {
    // Default LIKE wildcards; SQL Server widens the set.
    return "_%";
  }

  /*
   * Like statement generation
   */
  /**
   * {@inheritDoc}
   * 
   * @see #like(String, boolean, boolean, boolean, Optional)
   */
  @Override
  public String like(String columnName) {
    // The plain form gives col LIKE ? with no lower-casing, Unicode operator or ESCAPE clause.
    return like(columnName, false, false, false);
  }

  /**
   * {@inheritDoc}
   * 
   * @see #like(String, boolean, boolean, boolean, Optional)
   */
  @Override
  public String like(String columnName, boolean requiresLowerCase, boolean useUnicodeLike, boolean includeEscape) {
    return like(columnName, requiresLowerCase, useUnicodeLike, includeEscape, Optional.<Character> absent());
  }

  @Override
  public String like(String columnName, boolean requiresLowerCase,
      boolean useUnicodeLike, boolean includeEscape,
      Optional<Character> escapeCharacter) {
    Preconditions.checkNotNull(columnName);
    Preconditions.checkNotNull(escapeCharacter);
    // On Oracle with all options set and no escape character given this yields LOWER(col) LIKEC ?
    // ESCAPE '!'. The escape character is not checked against the wildcard set here, unlike
    // escapeLikeWildcards.
    String column = requiresLowerCase ? getColumnInLowerCase(columnName) : columnName;
    String like = useUnicodeLike ? getUnicodeLikeStatement() : "LIKE";
    String likeStatement = format("%s %s ?", column, like);

    // Add the escape keyword and character, if requested
    if (includeEscape) {
      // Falls back to '!' so the default matches the one escapeLikeWildcards uses for the bound
      // value.
      char escapeChar = escapeCharacter.or('!');
      String escapeStatement = format(" ESCAPE '%s'", escapeChar);

      likeStatement += escapeStatement;
    }

    return likeStatement;
  }

  @Override
  public String functionAsTable(String functionName, Optional<String> tableAlias, Object... parameters) {
    // ImmutableList.copyOf rejects null elements, so a null parameter fails here; the values
    // themselves are only counted.
    return functionAsTable(functionName, tableAlias, ImmutableList.copyOf(parameters));
  }

  @Override
  public <E> String functionAsTable(String functionName, Optional<String> tableAlias, Collection<E> parameters) {
    // Table use goes through the overridable format, so Oracle wraps the call in TABLE( ... ) and
    // the other types use f(?, ?).
    return formatFunctionAsEntity(functionName, tableAlias, parameters, getFunctionAsTableFormat());
  }

  @Override
  public String functionAsColumn(String functionName, Optional<String> columnAlias, Object... parameters) {
    return functionAsColumn(functionName, columnAlias, ImmutableList.copyOf(parameters));
  }

  @Override
  public <E> String functionAsColumn(String functionName, Optional<String> columnAlias, Collection<E> parameters) {
    // Column use always applies the plain f(...) format; only the schema prefix differs by type.
    return formatFunctionAsEntity(functionName, columnAlias, parameters, getFunctionAsColumnFormat());
  }

  private <E> String formatFunctionAsEntity(String functionName, Optional<String> entityAlias, Collection<E> parameters,
      String format) {
    Preconditions.checkNotNull(functionName);
    Preconditions.checkNotNull(entityAlias);
    Preconditions.checkNotNull(parameters);
    Preconditions.checkNotNull(format);
    // Parameter values never reach the SQL; each one becomes a ?, so three parameters give "?, ?,
    // ?" and none gives an empty list, as in f().
    String bindArguments = joinBindParameters(parameters);
    String functionCall = format(format, getFunctionCall(functionName), bindArguments);
    if (entityAlias.isPresent()) {
      // The alias is appended with a single space, giving f(?) alias or, on Oracle, TABLE( f(?) )
      // alias.
      functionCall += format(" %s", entityAlias.get());
    }
    return functionCall;
  }

  private <E> String joinBindParameters(Collection<E> parameters) {
    return Joiner.on(FIELD_SEPARATOR).join(Collections.nCopies(parameters.size(), '?'));
  }

  private String getFunctionCall(String functionName) {
    // SQL Server prefixes the function with dbo, giving dbo.f; the other types use the bare name.
    return requiresSchemaNameForUserFunctions() ? String.format("%s.%s", getSchemaNameForUserFunctions(), functionName)
        : functionName;
  }

  protected String getFunctionAsTableFormat() {
    return "%s(%s)";
  }

  private String getFunctionAsColumnFormat() {
    return "%s(%s)";
  }

  /*
   * Sequence statement generation
   */
  @Override
  public boolean supportsSequences() {
    // True on every constant here, so the state check in sequenceNextVal always passes.
    return true;
  }

  /**
   * {@inheritDoc}
   * 
   * @see #sequenceNextVal(String, boolean)
   */
  @Override
  public String sequenceNextVal(String sequenceName) {
    return sequenceNextVal(sequenceName, true);
  }

  @Override
  public String sequenceNextVal(String sequenceName, boolean includeSuffix) {
    Preconditions.checkNotNull(sequenceName);
    Preconditions.checkState(supportsSequences(),
        "This database does not support sequences");

    // The suffix is appended before formatting: "users" becomes users_seq unless includeSuffix is
    // false.
    String selectSequence = includeSuffix ? sequenceName + "_seq" : sequenceName;
    return format(getSequenceNextValFormat(), selectSequence);
  }

  /**
   * Returns the sequence statement format. Use {@code %s} for the placeholder for the sequence name. Note that the
   * sequence name already includes the {@code _seq} suffix when one is requested.
   *
   * @return the sequence statement format
   */
  protected abstract String getSequenceNextValFormat();

  // SELECT STATEMENTS
  /**
   * {@inheritDoc}
   * 
   * @see #selectSequenceNextVal(String, boolean)
   */
  @Override
  public String selectSequenceNextVal(String sequenceName) {
    return selectSequenceNextVal(sequenceName, true);
  }

  /**
   * {@inheritDoc}
   * 
   * @see #selectSequenceNextVal(String, boolean, Optional)
   */
  @Override
  public String selectSequenceNextVal(String sequenceName, boolean includeSuffix) {
    return selectSequenceNextVal(sequenceName, includeSuffix, Optional.<String> absent());
  }

  @Override
  public String selectSequenceNextVal(String sequenceName, boolean includeSuffix, Optional<String> alias) {
    Preconditions.checkNotNull(alias);
    String sequenceNextVal = sequenceNextVal(sequenceName, includeSuffix);
    if (alias.isPresent()) {
      // With an alias, Oracle yields SELECT users_seq.nextval AS id FROM DUAL and PostgreSQL
      // yields SELECT nextval('users_seq') AS id.
      sequenceNextVal = format("%s AS %s", sequenceNextVal, alias.get());
    }

    if (requiresTableNameForPseudocolumnSelect()) {
      return format("SELECT %s FROM %s", sequenceNextVal, getPseudocolumnSelectTable());
    }

    return format("SELECT %s", sequenceNextVal);
  }

  @Override
  public String timestampInPast(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);
    // Compares against now(), for example col < sysdate on Oracle; timestampInFuture uses the same
    // shape with >.
    return format("%s < %s", timestampValue, now());
  }

  @Override
  public String timestampInFuture(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);
    return format("%s > %s", timestampValue, now());
  }

  @Override
  public String timestampToday(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);
    // Each constant supplies the two-placeholder format: the column goes first and the current
    // timestamp call second, and the result is parenthesised.
    String functionSql = format(getTimestampTodayFormat(), timestampValue, now());
    return wrapInParentheses(functionSql);
  }

  /**
   * Returns the format String used by the {@link #timestampToday(String)} function.
   * 
   * @return the format string for {@code timestampToday}
   */
  protected abstract String getTimestampTodayFormat();

  @Override
  public String timestampInLastNDays(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);
    // Used by Oracle and SQL Server; the bound value is subtracted directly from now(), giving (
    // col BETWEEN ( sysdate - ? ) AND sysdate ) on Oracle.
    return format("( %s BETWEEN ( %s - ? ) AND %s )", timestampValue, now(), now());
  }

  @Override
  public String timestampOlderThanNMinutes(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);
    // Same ordering as timestampToday: the column first, now() second, with one bound parameter
    // left in the format.
    String functionSql = format(getTimestampNMinutesOldFormat(), timestampValue, now());
    return wrapInParentheses(functionSql);
  }

  private String wrapInParentheses(String value) {
    Preconditions.checkNotNull(value);
    // Parentheses keep the generated condition intact when callers combine it with AND or OR.
    return format("( %s )", value);
  }

  /**
   * Returns the format String used by the {@link #timestampOlderThanNMinutes(String)} function.
   * 
   * @return the format string for {@code timestampOlderThanNMinutes}
   */
  protected abstract String getTimestampNMinutesOldFormat();

  // ---------------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public String bitAnd(String arg1, String arg2) {
    Preconditions.checkNotNull(arg1);
    Preconditions.checkNotNull(arg2);
    // With the default format, bitAnd("a", "b") yields ( a & b ) on PostgreSQL and SQL Server.
    return wrapInParentheses(format(getBitAndFormat(), arg1, arg2));
  }

  protected String getBitAndFormat() {
    return "%s & %s";
  }

  // ---------------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public String timestampBetween(String startTimestampExpr, String endTimestampExpr) {
    Preconditions.checkNotNull(startTimestampExpr);
    Preconditions.checkNotNull(endTimestampExpr);
    // The first placeholder takes the start expression and the second the end expression; by
    // default this yields ( s <= ? AND e >= ? ), testing that the bound value lies in the range.
    String sql = format(getTimestampBetweenFormat(), startTimestampExpr, endTimestampExpr);
    return wrapInParentheses(sql);
  }

  /**
   * Returns the format String used by the {@link #timestampBetween(String, String)} function. The bound timestamp is
   * compared inclusively with {@code <=} and {@code >=}.
   */
  protected String getTimestampBetweenFormat() {
    return "%s <= ? AND %s >= ?";
  }

  @Override
  public String timestampNotOlderThanNDays(String timestampExpr, String daysExpr, String baseTimestampExpr) {
    Preconditions.checkNotNull(timestampExpr);
    Preconditions.checkNotNull(daysExpr);
    Preconditions.checkNotNull(baseTimestampExpr);
    // Three placeholders in order: timestamp, day count, base. The default yields ts <= n + base,
    // which Oracle uses as it is.
    return format(getTimestampNotOlderThanNDaysFormat(), timestampExpr, daysExpr, baseTimestampExpr);
  }

  /**
   * Returns the format String used by the {@link #timestampNotOlderThanNDays(String, String, String)} function.
   *
   * @return the format string for {@code timestampNotOlderThanNDays}
   */
  protected String getTimestampNotOlderThanNDaysFormat() {
    return "%s <= %s + %s";
  }

  /*
   * DbTypeDML
   */
  @Override
  public boolean zeroLengthVarcharEquivalentToNull() {
    // Only Oracle reports empty strings as equivalent to NULL.
    return false;
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames, String selectStatement) {
    // Fields are joined with ", " and the statement is placed in the VALUES parentheses as given,
    // yielding INSERT INTO t ( a, b ) VALUES ( <selectStatement> ).
    return insert(tableName, Joiner.on(FIELD_SEPARATOR).join(fieldNames), selectStatement);
  }

  @Override
  @SuppressWarnings("unchecked")
  public String insert(String tableName, Collection<String> fieldNames) {
    // Builds one ? per field; the raw ArrayList lets a list of strings pass as Collection<Object>.
    return insert(tableName, fieldNames,
        new ArrayList(Collections.nCopies(fieldNames.size(), "?")));
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames, Collection<Object> values) {
    // The primary key is included only when keys are not auto-incremented. For users with [name,
    // email], Oracle yields INSERT INTO users ( pk1, name, email ) VALUES ( users_seq.nextval, ?,
    // ? ), while SQL Server yields INSERT INTO users ( name, email ) VALUES ( ?, ? ).
    return insert(tableName, fieldNames, values, !getProperties().usesAutoIncrementPrimaryKeys(), true);
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames, Collection<Object> values,
      boolean includePrimaryKey, boolean includeSequenceSuffix) {
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(fieldNames);
    Preconditions.checkNotNull(values);
    // Sizes are compared before pk1 is added, so the counts refer to the caller's fields and
    // values only.
    Preconditions.checkArgument(!fieldNames.isEmpty(), "The collection of fields may not be empty");
    Preconditions.checkArgument(!values.isEmpty(), "The collection of values may not be empty");
    Preconditions.checkArgument(fieldNames.size() == values.size(),
        "The number of fields and values must be equal");

    StringBuilder fieldList = new StringBuilder();
    if (includePrimaryKey) {
      fieldList.append(PRIMARYKEY_FIELD);
      fieldList.append(FIELD_SEPARATOR);
    }
    fieldList.append(Joiner.on(FIELD_SEPARATOR).join(fieldNames));

    StringBuilder valueList = new StringBuilder();
    if (includePrimaryKey) {
      // The sequence name comes from the table name, so this assumes a sequence named after the
      // table, with the _seq suffix when requested.
      valueList.append(sequenceNextVal(tableName, includeSequenceSuffix));
      valueList.append(FIELD_SEPARATOR);
    }
    // Values are joined through their string forms, so they enter the SQL as written; ?
    // placeholders are the usual content.
    valueList.append(Joiner.on(FIELD_SEPARATOR).join(values));

    return insert(tableName, fieldList.toString(), valueList.toString());
  }

  /**
   * Create an insert statement of the given table with the supplied field list, with the supplied values
   *
   * @param tableName the name of the table to insert the data
   * @param fieldList the field list
   * @param valueList the value list
   * @return the string representing the insert statement
   * @throws NullPointerException tableName, fieldList, or valueList are {@code null}
   * @throws IllegalArgumentException fieldList or valueList are empty
   */
  private String insert(String tableName, String fieldList, String valueList) {
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(fieldList);
    Preconditions.checkNotNull(valueList);
    Preconditions.checkArgument(!fieldList.isEmpty(), "The fields list may not be empty");
    Preconditions.checkArgument(!valueList.isEmpty(), "The value list may not be empty");
    // Field and value lists are checked for emptiness here too, since the select-statement
    // overload reaches this method without the collection checks.
    return format(INSERT_FORMAT, tableName, fieldList, valueList);
  }

  // Dialect declared features.

  /**
   * {@inheritDoc}
   *
   * @return {@code true}
   */
  @Override
  public boolean supportsNonBlockingTransactionIsolation() {
    // Only SQL Server overrides this to false, and its statement getter throws.
    return true;
  }

  /**
   * {@inheritDoc}
   * 
   * @return {@code true} recursive common table expressions are supported
   */
  @Override
  public boolean supportsRecursiveCTE() {
    // PostgreSQL overrides the WITH keyword below to WITH RECURSIVE.
    return true;
  }

  /**
   * Returns the recursive CTE.
   *
   * @return {@inheritDoc}
   * @see #supportsRecursiveCTE()
   */
  @Override
  public String getRecursiveCTEWithStatement() {
    return "WITH";
  }

  /**
   * Some databases require the materialize hint to prevent the optimizer from pushing anything that filters the results
   * into the common table expression.
   * 
   * By default the result is empty, but Oracle requires this hint in order to get the best query performance when using
   * the <code>WITH</code> clause.
   * 
   * @return the materialize hint, or an empty string if no hint is available.
   */
  @Override
  public String getCTEWithStatementMaterializeHint() {
    return "";
  }

  /**
   * {@inheritDoc}
   *
   * @return <code>true</code>
   */
  @Override
  public boolean sortsNullsLast() {
    // SQL Server overrides this to false and emulates null ordering instead.
    return true;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Null handing is performed by the {@code ORDER BY} clause in
   * {@link #getOrderByForColumnStatement(String, boolean, Boolean)} using {@code NULLS FIRST|LAST}.
   * </p>
   *
   * @return "NULLS FIRST"
   */
  @Override
  public String getNullsFirstStatement() {
    // SQL Server throws here instead of returning the clause.
    return "NULLS FIRST";
  }

  @Override
  public String getOrderByForColumnStatement(String column, boolean isAscending, @Nullable Boolean nullsLast) {
    Preconditions.checkNotNull(column);
    StringBuilder str = new StringBuilder();
    // The default form puts the null ordering after the direction, for example c DESC NULLS LAST;
    // without a nullsLast value the clause is omitted.
    str.append(column);
    str.append(isAscending ? " ASC" : " DESC");
    if (nullsLast != null) {
      str.append(nullsLast ? " NULLS LAST" : " NULLS FIRST");
    }
    return str.toString();
  }

  @Override
  public boolean requiresResultSetForProcedureOutput() {
    return false;
  }

  @Override
  public boolean supportsCursorReturnType() {
    // Oracle and PostgreSQL override this and supply a cursor SQL type; everywhere else
    // getCursorSqlType throws.
    return false;
  }

  @Override
  public int getCursorSqlType() {
    throw new IllegalStateException("This database does not support cursors as a return type");
  }

  @Override
  public String getGeneratedKeyManually() {
    // Only SQL Server reports that the generated key must be fetched with a separate query.
    throw new IllegalStateException("This database does not require get generate key manually");
  }

  @Override
  public boolean requiresGetGeneratedKeyManually() {
    return false;
  }

  @Override
  public boolean supportsCrossDatabaseAccess() {
    // PostgreSQL overrides this to false.
    return true;
  }

  @Override
  public boolean connectionInvalidForException(SQLException e) {
    Preconditions.checkNotNull(e);
    // Exception-type check shared by all constants; Oracle adds error codes and PostgreSQL adds
    // SQLStates on top of it.
    return e instanceof SQLRecoverableException || e instanceof SQLNonTransientConnectionException;
  }

  @Override
  public boolean isIntegrityConstraintViolation(SQLException e) {
    Preconditions.checkNotNull(e);
    // PostgreSQL widens this with SQLState matching; Oracle and SQL Server rely on the exception
    // type alone.
    return e instanceof SQLIntegrityConstraintViolationException;
  }

  @Override
  public String getValidationQuery() {
    // Used by PostgreSQL and SQL Server; Oracle replaces it with a query against DUAL.
    return "SELECT 1";
  }

  /** Placeholder in format strings. */
  private static final String format_holder = "%s";

  /**
   * Simple replacement for String.format that substitutes each {@code %s} placeholder with the next argument.
   *
   * @param template the template to format
   * @param args optional arguments
   * @return the formatted template
   * @throws NullPointerException {@code template} is {@code null}
   * @throws IllegalArgumentException if the number of arguments is larger than the number of holders
   */
  static String format(String template, @Nullable Object... args) {
    // Replaces only the literal %s, so other % characters, such as the wildcard in LIKE patterns,
    // pass through untouched. For example format("%s <= %s + %s", "a", "b", "c") yields "a <= b +
    // c", and a null argument is written as "null".
    Preconditions.checkNotNull(template);
    // The capacity is only an estimate of 16 characters per argument; the builder grows as needed.
    StringBuilder builder = new StringBuilder(template.length() + (16 * args.length));
    int templateStart = 0;
    int i = 0;
    while (i < args.length) {
      final int placeholderStart = template.indexOf(format_holder, templateStart);
      // With fewer arguments than placeholders the loop ends early and the leftover %s stay in the
      // text, so format("%s(%s)", "f") yields "f(%s)".
      if (placeholderStart == -1) {
        // no more placeholders: there are more arguments than placeholders
        break;
      }
      builder.append(template.substring(templateStart, placeholderStart));
      builder.append(args[i++]);
      // Skips the two characters of the placeholder just consumed.
      templateStart = placeholderStart + 2;
    }
    builder.append(template.substring(templateStart));

    // Reached with i below the argument count only after the break above, so surplus arguments
    // fail with IllegalArgumentException.
    Preconditions.checkArgument(i >= args.length, "Too many arguments");
    return builder.toString();
  }
}
