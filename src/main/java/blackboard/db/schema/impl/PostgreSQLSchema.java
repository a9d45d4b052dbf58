/*
 * Keeps a PostgreSQL database's schema in line with desired definitions. It maps generic column
 * types to PostgreSQL types, reads the current columns and indexes from information_schema and the
 * pg_catalog tables into ColumnDefinition and IndexDefinition objects, and issues ALTER, DROP and
 * COMMENT statements. Lookups of catalog objects by name go through the nested PgEntityType enum,
 * which knows each object kind's catalog table, name column and identifying column, and builds the
 * SELECT text run by entityExists, getEntityComment and getEntityNamesByType. Reading indexes
 * needs the helper function safe_pg_get_indexdef, which getIndexDefinitions installs itself, at
 * most once per instance. The code-schema methods create a versioned schema, point the database's
 * search path at it, and drop older versioned schemas only when the versions found pass a set of
 * consistency checks.
 */
package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbPlatformUtil;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.AbstractTableObjectDefinition;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.TablespaceSchema;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class PostgreSQLSchema extends AbstractDbSchema implements TablespaceSchema
{
  /**
   * Prefix shared by the versioned code schemas. removeObsoleteCodeSchema searches for names
   * starting with it, and findObsoleteCodeSchemas strips exactly this many characters before
   * parsing the version.
   */
  public static final String CODE_SCHEMA_PREFIX = "code_";
  /**
   * Literal SQL NULL, used in COMMENT ON to clear a comment and as the compared form of an absent
   * comment in addEntityComment.
   */
  private static final String NULL = "NULL";
  private static final String DESC = "DESC";
  private static final String DESC_SUFFIX = " " + DESC;
  /**
   * Matches an index expression lower(...) with optional trailing text. The greedy column group
   * runs to the last closing parenthesis, so in lower((name)::text) the column group is
   * (name)::text and trailing is absent.
   */
  private static final Pattern LOWER_PATTERN = Pattern.compile("lower\\((?<column>.+)\\)(?<trailing>.+)?");
  /**
   * Matches a cast suffix up to, but not including, the next closing parenthesis, so
   * 'x'::character varying becomes 'x' and nextval('s'::regclass) becomes nextval('s').
   */
  private static final Pattern TYPE_PATTERN = Pattern.compile("::[^)]+");
  private static final String CLASS_CATALOG = "pg_class";
  private static final String RELNAME = "relname";
  /**
   * Tablespace name that getTablespaceName returns when no data directory is configured.
   */
  static final String DEFAULT_TABLESPACE = "pg_default";
  /**
   * Entity kinds that entityRequiresDropBeforeReplace reports as needing a DROP before they are
   * recreated.
   */
  private static final List<EntityType> ENTITIES_REQUIRING_DROP =
      Arrays.asList(EntityType.Procedure, EntityType.Function, EntityType.View);
  /**
   * Templates filled by PgEntityType.getEntitySql. The second one also filters pg_class by
   * relkind, giving for tables SELECT relname FROM pg_class WHERE relkind = 'r'.
   */
  private static final String CATALOG_SQL_FMT = "SELECT %s FROM %s";
  private static final String CLASS_CATALOG_SQL_FMT = "SELECT %s FROM %s WHERE relkind = '%s'";
  private static final String QUOTED_STR_FMT = "'%s'";
  private static final String DOUBLE_QUOTED_STR_FMT = "\"%s\"";
  /**
   * Ends every server backend connected to the named database. dropEntity runs it before DROP
   * DATABASE, which PostgreSQL refuses while other sessions are connected.
   */
  private static final String TERMINATE_DB_PIDS_SQL_FMT =
      "SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = '%s'";

  // The function is stored in the database rather than run in an anonymous block so that the index query can call it.
  // Since the function will stay around, CREATE OR REPLACE keeps its creation idempotent.

  private static final String CREATE_SAFE_INDEX_DEF_SQL =
      "CREATE OR REPLACE FUNCTION safe_pg_get_indexdef(i oid, n int, b bool) RETURNS varchar AS $$\n" +
      "BEGIN\n" +
      "    RETURN pg_catalog.pg_get_indexdef(i,n,b);\n" +
      "EXCEPTION WHEN others THEN RETURN '';\n" +
      "END;\n" +
      "$$ LANGUAGE plpgsql IMMUTABLE RETURNS NULL ON NULL INPUT"; //ON NULL INPUT to short circuit performance

  // This is based on the private method _pg_get_indexdef from the information_schema.  It returns the correct type for
  // the index type.  With these additions:
  // 1) When a custom function exists in the index, the column definition can not always be resolved.  The fix to this
  //    is to call out to the function we created above so that a failing column yields an empty name.
  // 2) Exclude constraints that are 'p'rimary keys or 'u'nique constraints as we process those in another setup query.
  //    Keep all constraints that are null as they are purely indexes.
  // 3) Exclude the aa_w_seq table.
  private static final String GET_INDEX_DEFINITION_SQL;
  /**
   * Appended last. Sorting by index oid keeps each index's rows together, and ORDINAL_POSITION
   * keeps its columns in key order, which getIndexDefinitions relies on when it appends each row's
   * column to the index built from the first row.
   */
  private static final String GET_INDEX_DEFINITION_ORDER_SQL =
      " ORDER BY i.indexrelid DESC, ORDINAL_POSITION";
  /**
   * Optional filter inserted between the base query and ORDER BY. Its single placeholder is bound
   * as parameter 1 in getIndexDefinitions.
   */
  private static final String GET_INDEX_DEFINITION_NAME_CLAUSE_SQL = " AND ct.relname = ?";

  /**
   * Lists each visible function of the given name with its schema and identity argument list, one
   * row per overload, so dropFunction can name the exact signature.
   */
  private static final String GET_FUNCTION_BY_NAME_SQL;

  /**
   * Builds both catalog queries once, at class load.
   */
  static
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ct.relname AS TABLE_NAME, ");
    sql.append("  i.indisunique, ");
    sql.append("  ci.relname AS INDEX_NAME, ");
    // _pg_expandarray turns the indkey array into one row per key position, so the query returns
    // one row per indexed column, with n as that column's 1-based position.
    sql.append("(i.keys).n AS ORDINAL_POSITION, ");
    // Calls the helper function rather than pg_get_indexdef directly, so a column that cannot be
    // rendered comes back as an empty string instead of failing the whole query.
    sql.append("safe_pg_get_indexdef(ci.oid, (i.keys).n, false) AS COLUMN_NAME, ");
    sql.append("CASE am.amname ");
    // Bit 1 of indoption marks a descending key. indoption is indexed from 0 while n starts at 1,
    // hence n - 1. Only btree indexes report a direction; other index types give NULL.
    sql.append("WHEN 'btree' THEN CASE i.indoption[(i.keys).n - 1] & 1 ");
    sql.append("WHEN 1 THEN 'DESC' ");
    sql.append("ELSE 'ASC' ");
    sql.append("END ");
    sql.append("ELSE NULL ");
    sql.append("END AS ASC_OR_DESC ");
    sql.append("FROM pg_catalog.pg_class ct ");
    sql.append("JOIN pg_catalog.pg_namespace n ON (ct.relnamespace = n.oid) ");
    sql.append("JOIN (SELECT i.indexrelid, i.indrelid, i.indoption, ");
    sql.append("      i.indisunique, i.indisclustered, i.indpred, ");
    sql.append("      i.indexprs, ");
    sql.append("      information_schema._pg_expandarray(i.indkey) AS keys ");
    sql.append("      FROM pg_catalog.pg_index i) i ");
    sql.append("ON (ct.oid = i.indrelid) ");
    sql.append("JOIN pg_catalog.pg_class ci ON (ci.oid = i.indexrelid) ");
    sql.append("JOIN pg_catalog.pg_am am ON (ci.relam = am.oid) ");
    sql.append("LEFT OUTER JOIN pg_constraint con ON i.indrelid = con.conrelid AND i.indexrelid = con.conindid ");
    sql.append("WHERE (con.contype NOT IN ('p', 'u') OR con.contype IS NULL)");
    sql.append("AND LOWER(ct.relname) <> 'aa_w_seq'");
    GET_INDEX_DEFINITION_SQL = sql.toString();

    sql = new StringBuilder();
    sql.append("SELECT n.nspname AS namespace, p.proname AS function, ");
    sql.append("pg_catalog.pg_get_function_identity_arguments(p.oid) AS arguments ");
    sql.append("FROM pg_catalog.pg_proc p ");
    sql.append("LEFT JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace ");
    sql.append("WHERE p.proname = ? ");
    // pg_function_is_visible limits matches to functions reachable on the current search path.
    sql.append("AND pg_catalog.pg_function_is_visible(p.oid)");
    GET_FUNCTION_BY_NAME_SQL = sql.toString();
  }
  
  /**
   * Source of the tablespace directories. It is filled lazily from ConfigurationServiceFactory on
   * first use, unless setConfigurationService has supplied one first.
   */
  private Optional<ConfigurationService> _configService = Optional.<ConfigurationService> absent();
  /**
   * Per-instance flag, so safe_pg_get_indexdef is created at most once for each schema object. A
   * new instance runs the CREATE OR REPLACE again, which that statement form allows.
   */
  private boolean SAFE_INDEX_DEF_CREATED = false;

  public PostgreSQLSchema(final DbType dbType, final DbConnectionSettings connectionSettings, final String dbName,
      final String dbUserName, final String dbPassword, final String dbKey, final String dbIdentifier)
          throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    // Both constructors pass every setting to AbstractDbSchema; this class adds no construction
    // logic of its own.
    super(dbType, connectionSettings, dbName, dbUserName, dbPassword, dbKey, dbIdentifier);
  }

  public PostgreSQLSchema(final DbType dbType, final DataSource dataSource, final String dbName, final String dbKey,
      final String dbIdentifier)
  {
    super(dbType, dataSource, dbName, dbKey, dbIdentifier);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public final boolean isSqlServer()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public final boolean isOracle()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final List<String> getEntityNamesByType(final EntityType entityType)
      throws SQLException
  {
    Preconditions.checkNotNull(entityType);
    // Throws IllegalArgumentException from fromEntityType when the kind has no PostgreSQL
    // counterpart.
    PgEntityType pgEntityType = PgEntityType.fromEntityType(entityType);
    // Selects only the kind's name column, for example SELECT relname FROM pg_class WHERE relkind
    // = 'v' for views, so each row holds one name.
    final String entitySql = pgEntityType.getEntitySql(pgEntityType.getNameColumn());
    final List<String> entityNames = Lists.newArrayList();
    try
    {
      // Closing the statement in the finally block also closes the result set it produced.
      final Statement stmt = getConnection().createStatement();
      try
      {
        final ResultSet rst = stmt.executeQuery(entitySql);
        while (rst.next())
        {
          entityNames.add(rst.getString(1));
        }
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
    }
    catch (SQLException e)
    {
      // The query text is logged with the failure, and the exception is rethrown to the caller.
      getLog().logError(entitySql, e);
      throw e;
    }
    // Names are returned in server order as an immutable list, which is empty when nothing
    // matches.
    return ImmutableList.copyOf(entityNames);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean entityExists(final String entityName, final EntityType entityType)
      throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);
    // Translates the generic kind, with Procedure becoming Function, and delegates.
    return entityExists(entityName, PgEntityType.fromEntityType(entityType));
  }

  protected final boolean entityExists(final String entityName, final PgEntityType entityType)
      throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);
    // Builds a lookup such as SELECT oid FROM pg_class WHERE relkind = 'r' AND relname = 'users',
    // with the name placed as a literal between single quotes, and returns executeSQL's boolean
    // result for it.
    final String entityQuery = entityType.getEntityByNameSql(entityName);
    return executeSQL(entityQuery, true);
  }

  private static List<String> splitColumnReference(final String entityName)
  {
    // Splits on every dot. Anything other than exactly two parts, such as a bare name or
    // schema.table.column, fails the argument check.
    List<String> list = Lists.newArrayList(Splitter.on(".").split(Preconditions.checkNotNull(entityName)));
    Preconditions.checkArgument(list.size() == 2, "The entity name for a column must be in the form tablename.columnname");
    return ImmutableList.copyOf(list);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getImplDataType(final String genericDataType)
  {
    // Lowercases first, so the cases match whatever the input case, and any unmapped type comes
    // back lowercased: VARCHAR(20) gives varchar(20).
    String dataType = genericDataType.toLowerCase();
    switch (dataType)
    {
      case "int":
        return "integer";
      case "biginteger":
      case "id":
      case "bigid":
        return "bigint";
      case "numeric":
      case "rowversion":
        return "numeric(38,0)";
      case "datetime":
        return "timestamp";
      case "ntext":
        return "text";
      case "image":
        return "bytea";
      case "guid":
        return "varchar(36)";
      default:
        if (dataType.startsWith("nvarchar"))
        {
          // Only the leading type word is rewritten, so nvarchar(255) becomes varchar(255) and
          // keeps its length.
          return dataType.replaceFirst("nvarchar", "varchar");
        }
    }
    return dataType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public final String getCreationScriptByName(final EntityType entityType, final String name)
      throws SQLException
  {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(name);
    // Not sure if there is a way to export all of the DDL for an object in postgres/information_schema.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void createJobs(final List<File> schemaDirs) throws SQLException
  {
    Preconditions.checkNotNull(schemaDirs);
    // We don't do jobs in postgresql.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void alterColumn(final ColumnDefinition desiredColumn, final ColumnDefinition currentColumn)
      throws SQLException
  {
    // Compares the mapped desired type with the current column's implementation type as text.
    // integer against integer changes nothing, while integer against bigint issues ALTER TABLE t
    // ALTER c TYPE integer.
    String dataType = getImplDataType(desiredColumn.getDataType());
    boolean typeChanged = !dataType.equals(currentColumn.getImplDataType());
    if (typeChanged)
    {
      final String typeSql = String.format(" TYPE %s", dataType);
      executeSQL(getAlterTableBuilder(desiredColumn).append(typeSql).toString());
    }

    // PostgreSQL will lob off single quotes around default values
    Optional<String> currentDefault = Optional.fromNullable(currentColumn.getDefaultValue());
    // getImplDefaultValue converts the desired default into PostgreSQL form before the comparison.
    Optional<String> desiredDefault = Optional.fromNullable(getImplDefaultValue(desiredColumn.getDefaultValue()));
    boolean defaultChanged;
    if (desiredDefault.isPresent() && currentDefault.isPresent())
    {
      String currentDefaultValue = currentDefault.get();
      String desiredDefaultValue = desiredDefault.get();
      defaultChanged = !currentDefaultValue.equals(desiredDefaultValue);
      if (defaultChanged)
      {
        // A second comparison treats a quoted desired value as equal to the unquoted stored one.
        // Current abc against desired 'abc' leaves defaultChanged false.
        defaultChanged = !String.format(QUOTED_STR_FMT, currentDefaultValue).equals(desiredDefaultValue);
      }
    }
    else
    {
      // With at most one side present, the default changed exactly when one side is present. Both
      // absent gives no change.
      defaultChanged = currentDefault.isPresent() || desiredDefault.isPresent();
    }
    if (defaultChanged)
    {
      final String defaultSql;
      if (desiredDefault.isPresent())
      {
        defaultSql = String.format(" SET DEFAULT %s", getImplDefaultValue(desiredDefault.get()));
      }
      else
      {
        // A desired column with no default removes the current one.
        defaultSql = " DROP DEFAULT";
      }
      executeSQL(getAlterTableBuilder(desiredColumn).append(defaultSql).toString());
    }

    // Nullability is handled last. Each of the three kinds of change runs as its own ALTER TABLE
    // statement.
    if (desiredColumn.isNullable() != currentColumn.isNullable())
    {
      final String nullStatement = desiredColumn.isNullable() ? " DROP NOT NULL" : " SET NOT NULL";
      executeSQL(getAlterTableBuilder(desiredColumn).append(nullStatement).toString());
    }
  }

  private StringBuilder getAlterTableBuilder(final ColumnDefinition desiredColumn)
  {
    // Builds the shared prefix ALTER TABLE <table> ALTER <column>, to which each caller appends
    // one action clause.
    StringBuilder alterTableSql = new StringBuilder();
    alterTableSql.append("ALTER TABLE ");
    alterTableSql.append(desiredColumn.getTableName());
    alterTableSql.append(" ALTER ");
    alterTableSql.append(desiredColumn.getColumnName());
    return alterTableSql;
  }

  /**
   * {@inheritDoc}
   *
   * CASCADE is used to drop any constraints, triggers, or views that depend on it.
   */
  @Override
  protected String getDropColumnSQL(ColumnDefinition column)
  {
    return String.format("ALTER TABLE %s DROP COLUMN %s CASCADE",
        column.getTableName(),
        column.getColumnName());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void dropIndex(final IndexDefinition currentIndexDef) throws SQLException
  {
    // Drops by the bare index name, so the index is resolved through the connection's search path.
    executeSQL(String.format("DROP INDEX %s", currentIndexDef.getIndexName()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getCCUViewName()
  {
    return "pg_constraint_column_usage";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getNullTriggerSql(final ForeignKeyConstraint fkConst)
      throws SQLException
  {
    Preconditions.checkNotNull(fkConst);
    // Returned as a clause to append to the foreign key definition, so the database itself sets
    // the referencing columns to NULL.
    return " ON DELETE SET NULL";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void dropSetNullTrigger(final Constraint constraint)
      throws SQLException
  {
    Preconditions.checkNotNull(constraint);
    // Nothing to do here for postgres since triggers are dropped along with the constraint they
    // enforce, so the trigger has already been removed at this point.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void performCreateSetNullTriggerPostSQL(final ForeignKeyConstraint fkConst)
      throws SQLException
  {
    Preconditions.checkNotNull(fkConst);
    // PostgreSQL does not use triggers for "on delete set null" setups, instead a trigger is
    // created to enforce the constraint.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getNoCheckSQL()
  {
    // This is not really supported in postgres without jumping through additional hoops, so if
    // we need to do something like this in the future, I will cross that bridge when I come
    // to it.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getNoValidateSQL()
  {
    // Appended to a constraint so that PostgreSQL adds it without checking existing rows.
    return " NOT VALID";
  }

  @Override
  public String getConcurrentSQL()
  {
    // The trailing space lets the keyword sit directly before the next token in the index
    // statement.
    return "CONCURRENTLY ";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void rebuildIndex(final String indexName, final boolean reverse)
      throws SQLException
  {
    Preconditions.checkNotNull(indexName);
    // Rebuild is not used in PostgreSQL.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void dropRestrictingIndexesAndConstraintsOnColumn(final TableDefinition currentTableDef,
      final ColumnDefinition currentColumn) throws SQLException
  {
    Preconditions.checkNotNull(currentTableDef);
    Preconditions.checkNotNull(currentColumn);
    // These are only used in SQL Server.
    // We do, however, need to drop indexes before altering the table in PostgreSQL but that happens
    // in alterTable for now since the indexes are not on a per column basis there as they are here.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void addTableComments(final TableDefinition tableDef)
  {
    // Writes comments for the table, then each column, index, primary key, foreign key and unique
    // constraint, in that order. Each call compares before writing, so an unchanged comment issues
    // no statement.
    addEntityComment(tableDef.getTableName(), EntityType.Table, tableDef);
    for (ColumnDefinition columnDef : tableDef.getColumnDefinitions())
    {
      addEntityComment(columnDef.getColumnName(), EntityType.Column, columnDef);
    }
    for (IndexDefinition indexDef : tableDef.getIndexDefinitions())
    {
      addEntityComment(indexDef.getIndexName(), EntityType.Index, indexDef);
    }
    List<Constraint> constraints = Lists.newArrayList();
    // The primary key is optional and is only included when present.
    if (null != tableDef.getPrimaryKeyConstraint())
    {
      constraints.add(tableDef.getPrimaryKeyConstraint());
    }
    constraints.addAll(tableDef.getForeignKeyConstraints());
    constraints.addAll(tableDef.getUniqueConstraints());
    for (Constraint constraint : constraints)
    {
      addEntityComment(constraint.getConstraintName(), EntityType.Constraint, constraint);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void addEntityComment(final String entityName, final EntityType entityType,
      final AbstractSchemaElement schemaElement)
  {
    try
    {
      PgEntityType pgEntityType = PgEntityType.fromEntityType(entityType);
      String pgEntityName = entityName;
      if (schemaElement instanceof ColumnDefinition)
      {
        ColumnDefinition colDef = (ColumnDefinition)schemaElement;
        // Columns are addressed as table.column, the form that COMMENT ON COLUMN and the column
        // lookup in getEntityComment both expect.
        pgEntityName = String.format("%s.%s", colDef.getTableName(), colDef.getColumnName());
      }
      String comment = getSafeComment(schemaElement).trim(); // Technically ' ' is a valid comment.
      // Blank or whitespace-only text becomes the literal NULL, which removes the comment. Other
      // text is wrapped in single quotes, so Stores users becomes 'Stores users'.
      comment = comment.isEmpty() ? NULL : String.format(QUOTED_STR_FMT, comment);
      String existingComment = getEntityComment(pgEntityName, pgEntityType);
      // The stored comment gets the same quoting, so both sides compare in one form; a missing
      // comment compares as NULL.
      existingComment = existingComment == null ? NULL : String.format(QUOTED_STR_FMT, existingComment);
      if (!comment.equals(existingComment))
      {
        // Constraint and trigger comments must name their owning table, giving COMMENT ON
        // CONSTRAINT fk_x ON orders IS '...'.
        boolean requiresTable = EntityType.Constraint == entityType || EntityType.Trigger == entityType;
        if (requiresTable)
        {
          String tableName = ((AbstractTableObjectDefinition)schemaElement).getTableName();
          // toString gives the lowercase constant name, which is uppercased here into the SQL
          // keyword.
          executeSQL(String.format("COMMENT ON %s %s ON %s IS %s", pgEntityType.toString().toUpperCase(),
              pgEntityName, tableName, comment));
        }
        else
        {
          executeSQL(String.format("COMMENT ON %s %s IS %s", pgEntityType.toString().toUpperCase(),
              pgEntityName, comment));
        }
      }
    }
    catch (SQLException e)
    {
      // Failures are logged and swallowed, so one failing comment does not stop addTableComments
      // from handling the rest.
      getLog().logError("Unable to add database comment for entity " + entityName, e);
    }
  }

  final String getEntityComment(final String entityName, final PgEntityType entityType)
      throws SQLException
  {
    // pg_description is keyed by object oid, and for columns also by attribute number in objsubid.
    // For orders.id the query becomes SELECT description FROM pg_description WHERE objoid = (the
    // pg_class lookup of orders) AND objsubid = (the pg_attribute lookup of id within orders).
    // Other kinds match on objoid alone.
    final StringBuilder sql = new StringBuilder("SELECT description FROM pg_description WHERE objoid = (");
    if (PgEntityType.Column == entityType)
    {
      final List<String> splitReference = splitColumnReference(entityName);
      String tableName = splitReference.get(0);
      sql.append(PgEntityType.Table.getEntityByNameSql(tableName));
      sql.append(")");
      sql.append(" AND objsubid = (");
      sql.append(entityType.getEntityByNameSql(entityName));
      sql.append(")");
    }
    else
    {
      sql.append(entityType.getEntityByNameSql(entityName));
      sql.append(")");
    }
    try
    {
      final Statement stmt = getConnection().createStatement();
      try
      {
        final ResultSet rst = stmt.executeQuery(sql.toString());
        // Only the first row is read. A null result means no comment is stored.
        return rst.next() ? rst.getString(1) : null;
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
    }
    catch (SQLException e)
    {
      getLog().logError(sql.toString(), e);
      throw e;
    }
  }

  @Override
  protected final Properties getDataSourceProperties(final String url, final String username, final String password)
  {
    // Returns an empty property set; none of the arguments is used.
    Properties props = new Properties();
    return props;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void bindParameters(final PreparedStatement stmt, final List<String> parameters)
      throws SQLException
  {
    // When there are no parameters nothing is bound and the statement is not checked.
    if (CollectionUtils.notEmpty(parameters))
    {
      Preconditions.checkNotNull(stmt);
      // Each placeholder's JDBC type comes from the driver's parameter metadata, so every string
      // value is converted to the type the SQL expects.
      final ParameterMetaData metadata = stmt.getParameterMetaData();
      int idx = 0;
      for (final String parameter : parameters)
      {
        // The JDBC driver uses a 1 based index.
        final int dataType = metadata.getParameterType(++idx);
        bindParameter(stmt, idx, dataType, parameter);
      }
    }
  }

  private void bindParameter(final PreparedStatement stmt, final int idx, final int dataType, final String value)
      throws SQLException
  {
    // An empty string is bound as SQL NULL of the placeholder's type, as is any value that
    // DbUtil.toObject turns into null.
    if (value == null || value.equals(""))
    {
      stmt.setNull(idx, dataType);
    }
    else
    {
      Object o = DbUtil.toObject(value, dataType);
      if (o == null)
      {
        stmt.setNull(idx, dataType);
      }
      else
      {
        stmt.setObject(idx, o, dataType);
      }
    }
  }

  public final boolean databaseExists(final String databaseName) throws SQLException
  {
    // Looks the name up in pg_database by datname.
    return entityExists(databaseName, PgEntityType.Database);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final String getIndexedColumnSQL(final IndexDefinition desiredIndexDef)
  {
    // Applies the same case and direction to every column. For columns a and b, case-insensitive
    // and reversed, the result is (lower(a) DESC, lower(b) DESC) TABLESPACE followed by the
    // configured index tablespace name.
    List<String> indexSql = Lists.newArrayList();
    for (ColumnReference column : desiredIndexDef.getColumnReferences())
    {
      String columnSql = desiredIndexDef.isCaseInsensitive() ? String.format("lower(%s)", column.getName()) :
                         column.getName();
      columnSql = desiredIndexDef.isReverse() ? columnSql + DESC_SUFFIX : columnSql;
      indexSql.add(columnSql);
    }
    return " (" + Joiner.on(", ").join(indexSql) + ") TABLESPACE " + getIndexTablespaceName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final Optional<String> getRowVersionDefaultValue()
  {
    // Row version columns default to 1.
    return Optional.of("1");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final List<ColumnDefinition> getColumnDefinitions(final Optional<String> byTableName)
      throws SQLException
  {
    final StringBuilder sql = new StringBuilder();
    // Reads only the public schema, ordered by table and then column position, so each table's
    // columns come back in declaration order.
    sql.append("SELECT table_name, column_name, data_type, is_nullable, column_default, ");
    sql.append("character_maximum_length, numeric_precision, numeric_scale ");
    sql.append("FROM information_schema.columns ");
    sql.append("WHERE table_schema = 'public' ");
    if (byTableName.isPresent())
    {
      sql.append("AND table_name = ? ");
    }
    sql.append("ORDER BY table_name, ordinal_position");
    // Collects the bound value only for the error log entry.
    final StringBuilder params = new StringBuilder("params");
    final List<ColumnDefinition> colDefsList = new ArrayList<ColumnDefinition>();
    try
    {
      final PreparedStatement stmt = getConnection().prepareStatement(sql.toString());
      try
      {
        if (byTableName.isPresent())
        {
          // Unquoted PostgreSQL identifiers are stored in lowercase, so the filter value is
          // lowercased to match them.
          String param = byTableName.get().toLowerCase();
          stmt.setString(1, param);
          params.append(" : ").append(param);
        }
        final ResultSet rst = stmt.executeQuery();
        while (rst.next())
        {
          String tableName = rst.getString("table_name");
          ColumnDefinition cd = buildColumnDefinition(tableName, rst);
          colDefsList.add(cd);
        }
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
    }
    catch (SQLException e)
    {
      getLog().logError(sql.toString() + params.toString(), e);
      throw e;
    }
    return ImmutableList.copyOf(colDefsList);
  }

  private ColumnDefinition buildColumnDefinition(final String tableName, final ResultSet rst)
      throws SQLException
  {
    String columnName = rst.getString("column_name");
    // getIntValue keeps SQL NULL apart from 0, so a column without a length, precision or scale
    // gets a bare type name.
    Optional<Integer> charLength = getIntValue("character_maximum_length", rst);
    Optional<Integer> precision = getIntValue("numeric_precision", rst);
    Optional<Integer> scale = getIntValue("numeric_scale", rst);
    String defaultValue = rst.getString("column_default");
    if (null != defaultValue)
    {
      // Cast suffixes are removed so that defaults compare as plain values: 'abc'::character
      // varying becomes 'abc'.
      defaultValue = stripTypeDelimiters(defaultValue);
    }
    // A default written as ('now'::text)::timestamp without time zone reduces to ('now') after
    // stripping. Both that form and (clock_timestamp()) are reported as NOW.
    if ("('now')".equals(defaultValue)||"(clock_timestamp())".equals(defaultValue))
    {
      // This is hurky because there are a few items that fit this pattern.  We will consider that the user might
      // have this value, and it will just pass through to the NOW value.  This is due to the fact that SQLServer
      // has the default value at the column level, and we will have to muck some terms around.
      defaultValue = "NOW";
    }
    String dataType = convertInformationSchemaToDataType(rst.getString("data_type"), charLength, precision, scale);
    // information_schema reports is_nullable as YES or NO.
    boolean isNullable = "YES".equals(rst.getString("is_nullable"));
    boolean identity = ColumnDefinition.isIdentity(columnName, tableName, isNullable);
    return new ColumnDefinition(tableName, columnName, null, dataType, isNullable, defaultValue, identity, null);
  }

  final String stripTypeDelimiters(final String value)
  {
    Preconditions.checkNotNull(value);
    // Removes every cast suffix in the value, so nextval('seq'::regclass) becomes nextval('seq').
    return TYPE_PATTERN.matcher(value).replaceAll("");
  }

  private Optional<Integer> getIntValue(final String columnLabel, final ResultSet resultSet)
      throws SQLException
  {
    int value = resultSet.getInt(columnLabel);
    // getInt returns 0 for SQL NULL, so wasNull must be checked right after the read to tell the
    // two apart.
    return resultSet.wasNull() ? Optional.<Integer> absent() : Optional.of(value);
  }

  final String convertInformationSchemaToDataType(final String pgDataType, final Optional<Integer> charLength,
      final Optional<Integer> precision, final Optional<Integer> scale)
  {
    // Maps information_schema names back to short names. character varying with length 50 gives
    // varchar(50), and numeric with precision 10 and scale 2 gives numeric(10,2). Numeric without
    // precision stays numeric, and unlisted names pass through unchanged.
    switch (pgDataType)
    {
      case "character":
      {
        return returnCharTypeWithLength("char", charLength);
      }
      case "character varying":
      {
        return returnCharTypeWithLength("varchar", charLength);
      }
      case "numeric":
      {
        String dataType = pgDataType;
        if (precision.isPresent())
        {
          dataType = dataType + "(" + precision.get();
          // The scale is only written together with a precision, so a scale on its own is dropped.
          if (scale.isPresent())
          {
            dataType = dataType + "," + scale.get();
          }
          dataType = dataType + ")";
        }
        return dataType;
      }
      case "double precision":
        return "float";
      case "timestamp without time zone":
        return "timestamp";
    }
    return pgDataType;
  }

  private String returnCharTypeWithLength(final String charType, final Optional<Integer> charLength)
  {
    // Without a length the bare name is returned, for example varchar.
    return charLength.isPresent() ? String.format("%s(%s)", charType, charLength.get()) : charType;
  }

  /**
   * {@inheritDoc}
   *
   * PostgreSQL has a known issue with the handling of indexes when a custom function is involved.
   */
  @Override
  protected final List<IndexDefinition> getIndexDefinitions(final Optional<String> byTableName)
      throws SQLException
  {
    // The query below calls safe_pg_get_indexdef, so the function must exist before the statement
    // runs.
    createSafeIndexDefFunction();

    final StringBuilder sql = new StringBuilder(GET_INDEX_DEFINITION_SQL);
    if (byTableName.isPresent())
    {
      sql.append(GET_INDEX_DEFINITION_NAME_CLAUSE_SQL);
    }
    sql.append(GET_INDEX_DEFINITION_ORDER_SQL);
    final StringBuilder params = new StringBuilder("params");
    List<IndexDefinition> indexes = Lists.newArrayList();
    try
    {
      final PreparedStatement stmt = getConnection().prepareStatement(sql.toString());
      try
      {
        if (byTableName.isPresent())
        {
          String param = byTableName.get();
          stmt.setString(1, param);
          params.append(" : ").append(param);
        }
        final ResultSet rst = stmt.executeQuery();
        while (rst.next())
        {
          final String tableName = rst.getString("table_name");
          final String indexName = rst.getString("index_name");
          final String columnName = rst.getString("column_name");
          final boolean isUnique = rst.getBoolean("indisunique");
          // ASC_OR_DESC is NULL for index types other than btree.
          final boolean isReverse = DESC.equalsIgnoreCase(rst.getString("asc_or_desc"));
          // Each row describes one key column. Rows that share an index name are gathered into one
          // IndexDefinition, found by a linear search of the list built so far.
          ColumnReference columnRef = getColumnReference(columnName);
          Optional<IndexDefinition> existingIndex = FluentIterable.from(indexes)
              .filter(input -> input.getIndexName().equals(indexName))
              .first();
          // An empty name is what safe_pg_get_indexdef returns for a column it could not render.
          final boolean badColumn = StringUtil.isEmpty(columnName);

          if (existingIndex.isPresent())
          {
            // Theres already the start of this index.  Add the column to the list.  We only add columns
            // if they have valid names.  There are sometimes empty columns names which appear to be extra info
            // about index ordering.  If the column names are empty, remove the index rather than adding columns.
            if (badColumn)
            {
              // Dropping the partly built index means an index with an unrenderable column is left
              // out of the result entirely.
              indexes.remove(existingIndex.get());
            }
            else
            {
              existingIndex.get().getColumnReferences().add(columnRef);
            }
          }
          else
          {
            // Create a new index for this set if it is valid (the first column is valid in this case).
            if (!badColumn)
            {
              // Uniqueness, direction and case-insensitivity are taken from the row that starts
              // the index.
              IndexDefinition index = getIndexDefinition(tableName, indexName, columnName, isUnique, isReverse);
              index.getColumnReferences().add(columnRef);
              indexes.add(index);
            }
          }
        }
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
    }
    catch (SQLException e)
    {
      getLog().logError(sql.toString() + params.toString(), e);
      throw e;
    }

    return indexes;
  }

  private void createSafeIndexDefFunction()
      throws SQLException
  {
    // If executeSQL throws, the flag stays false and the next call tries again.
    if (!SAFE_INDEX_DEF_CREATED)
    {
      executeSQL(CREATE_SAFE_INDEX_DEF_SQL);
      SAFE_INDEX_DEF_CREATED = true;
    }
  }

  private IndexDefinition getIndexDefinition(final String tableName, final String indexName,
      final String columnName, final boolean isUnique, final boolean isReverse)
  {
    // The index counts as case-insensitive when its first column's expression matches lower(...).
    final boolean isCaseInsensitive = isCaseInsensitive(columnName);
    IndexDefinition index = new IndexDefinition(indexName, tableName, null, null, isUnique, false,
        isCaseInsensitive, isReverse, true);
    index.setIgnoreAllowNulls(true);
    return index;
  }

  @VisibleForTesting
  ColumnReference getColumnReference(final String columnName)
  {
    // Removes quotes, then reduces a lower(...) expression to its column. For lower((name)::text)
    // the cast is stripped to give (name), the outer parentheses are dropped to give name, and any
    // trailing text is appended. Other expressions lose only their quotes.
    String column = CharMatcher.is('"').removeFrom(columnName);
    final Matcher matcher = LOWER_PATTERN.matcher(column);
    if (matcher.matches())
    {
      column = stripTypeDelimiters(matcher.group("column"));
      column = (column.startsWith("(") && column.endsWith(")")) ? column.substring(1, column.length() - 1): column;
      column = Joiner.on("").skipNulls().join(column, matcher.group("trailing"));
    }
    return new ColumnReference(column);
  }

  private boolean isCaseInsensitive(final String columnName)
  {
    // Tests the raw name with quotes still in it. A quoted identifier inside lower(...) still
    // matches, because the pattern's groups accept any characters.
    return LOWER_PATTERN.matcher(columnName).matches();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final String getPostOnDeleteSQL(final ForeignKeyConstraint fkConst)
  {
    // In PostgreSQL, this holdover from NOCHECK is instead a postfix on the trigger to avoid the
    // potential for outdated constraint definitions when the base table has been changed.
    return getNoValidateSQL();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final String getPostAlterTableSQL(final ForeignKeyConstraint fkConst)
  {
    // No suffix is added after ALTER TABLE; NOT VALID comes through getPostOnDeleteSQL instead.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final String getLoadTableCommentSQL()
  {
    // We actually load objects in PostgreSQL with comments, so we don't need
    // to do that here like in Oracle.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final String getLoadColumnCommentSQL()
  {
    // We actually load objects in PostgreSQL with comments, so we don't need
    // to do that here like in Oracle.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getDataTablespaceName(final String dataDir, final String indexDir)
  {
    // Data and index tablespaces differ only by suffix; getTablespaceName applies the rules.
    return getTablespaceName(dataDir, indexDir, "_data");
  }

  @Override
  public final String getIndexTablespaceName(final String dataDir, final String indexDir)
  {
    return getTablespaceName(dataDir, indexDir, "_indx");
  }
  
  private String getIndexTablespaceName()
  {
    // Resolved on first use and kept, so later calls reuse the same service.
    if (!_configService.isPresent())
    {
      _configService = Optional.of(ConfigurationServiceFactory.getInstance());
    }
    ConfigurationService config = _configService.get();
    String dataDir = config.getBbProperty("bbconfig.database.datadir");
    String indexDir = config.getBbProperty("bbconfig.database.indexdir.oracle"); // This one is named ok.
    return getIndexTablespaceName(dataDir, indexDir);
  }
  
  protected final void setConfigurationService(final ConfigurationService configService)
  {
    // Replaces whatever service is held, including one already fetched from the factory.
    _configService = Optional.of(configService);
  }

  protected final String getTablespaceName(final String dataDir, final String indexDir, final String suffix)
  {
    // A null dataDir fails this check. An empty one logs a warning and falls back to pg_default
    // without looking at indexDir.
    Preconditions.checkNotNull(dataDir);
    if (StringUtil.isEmpty(dataDir))
    {
      getLog().logWarning("No data directory defined.  Using default PostgreSQL tablespace.");
      return DEFAULT_TABLESPACE;
    }
    Preconditions.checkNotNull(indexDir);
    Preconditions.checkNotNull(suffix);
    String identifier = getIdentifier();
    // When both directories are equal, ignoring case, data and indexes share one tablespace named
    // after the identifier. Otherwise the suffix is added, so identifier Main with different
    // directories gives main_indx for indexes. The result is always lowercased.
    String tablespaceName = dataDir.equalsIgnoreCase(indexDir) ? identifier : identifier + suffix;
    return tablespaceName.toLowerCase();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final String getSequenceCacheStatement(final Optional<String> desiredCacheSize)
  {
    // CACHE is postfixed to CREATE SEQUENCE statements in Oracle but prefixed in PostgreSQL
    String cacheSize = desiredCacheSize.isPresent() ? desiredCacheSize.get() : "1";
    // With no size given, the cache size is 1, giving CACHE 1.
    return String.format(" CACHE %s", cacheSize);
  }

  @Override
  public boolean entityRequiresDropBeforeReplace(final EntityType entityType)
  {
    return ENTITIES_REQUIRING_DROP.contains(Preconditions.checkNotNull(entityType));
  }

  @Override
  public final void dropEntity(final String entityName, final EntityType entityType)
      throws SQLException
  {
    // Procedure maps to Function, so both go through dropFunction.
    dropEntity(Preconditions.checkNotNull(entityName), PgEntityType.fromEntityType(entityType));
  }

  protected final void dropEntity(final String entityName, final PgEntityType entityType)
      throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);
    if (PgEntityType.Function == entityType)
    {
      // Functions are dropped one overload at a time, because DROP FUNCTION needs the argument
      // list to pick one signature out of several that share a name.
      dropFunction(entityName);
    }
    else
    {
      if (PgEntityType.Database == entityType)
      {
        executeSQL(String.format(TERMINATE_DB_PIDS_SQL_FMT, entityName));
      }
      // Builds, for example, DROP TABLE IF EXISTS orders CASCADE. IF EXISTS makes dropping an
      // absent object a no-op.
      StringBuilder sql = new StringBuilder(" DROP ");
      sql.append(entityType.name().toUpperCase());
      sql.append(" IF EXISTS ");
      String name;
      switch(entityType)
      {
        case Database:
        case User:
          // Database and user names are double-quoted so that their exact case is kept.
          name = String.format(DOUBLE_QUOTED_STR_FMT, entityName);
          break;
        default:
          name = entityName;
          break;
      }
      sql.append(name);
      // CASCADE is added for every kind except Database, Tablespace and User, whose constants
      // override requiresCascadeDelete.
      if (entityType.requiresCascadeDelete())
      {
        sql.append(" CASCADE");
      }
      executeSQL(sql.toString());
    }
  }

  private void dropFunction(final String functionName)
      throws SQLException
  {
    try
    {
      PreparedStatement stmt = getConnection().prepareStatement(GET_FUNCTION_BY_NAME_SQL);
      try
      {
        stmt.setString(1, functionName);
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
          // Each row yields one statement such as DROP FUNCTION public.f(integer, text) CASCADE,
          // so every visible overload is dropped; no rows means nothing is dropped.
          final String dropSql = String.format("DROP FUNCTION %s.%s(%s) CASCADE", rs.getString("namespace"), rs.getString("function"), rs.getString("arguments"));
          executeSQL(dropSql);
        }
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
    }
    catch (SQLException e)
    {
      getLog().logError(GET_FUNCTION_BY_NAME_SQL + " param: " + functionName, e);
      throw e;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void createCodeSchema()
      throws SQLException
  {
    String baseSchemaName = getSchemaName();
    String codeSchemaName = getDbType().getCodeSchemaName();
    // A null code schema name from the DbType means code schemas are not in use, and the method
    // does nothing.
    if (codeSchemaName == null)
    {
      return;     // No schema optimization.
    }
    String findSchemaSql = String.format("select 1 from information_schema.schemata where schema_name='%s'", codeSchemaName);
    // Relies on executeSQL's boolean result to tell whether the lookup found the schema.
    boolean foundSchema = executeSQL(findSchemaSql);
    if (!foundSchema)
    {
      String createSchemaSql = String.format("CREATE SCHEMA %s", codeSchemaName);
      executeSQL(createSchemaSql);

      // Grant permissions to the first schema.
      String grantAllSchemaSql = String.format("GRANT ALL ON SCHEMA %s TO \"%s\"", codeSchemaName, baseSchemaName);
      executeSQL(grantAllSchemaSql);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeObsoleteCodeSchema(final Version previousVersion)
  {
    String codeSchemaName = getDbType().getCodeSchemaName();
    if (codeSchemaName == null)
    {
      getLog().logError("Error removing obsolete code schemas (no new schema?) - skipping that step");
      return;
    }

    // Find the schemas with the prefix (will have a version and a set of random chars after that).
    String findSchemas = "select schema_name from information_schema.schemata where schema_name like '" + CODE_SCHEMA_PREFIX + "%'";
    try
    {
      // Collects every schema name that starts with the code prefix, the current schema included.
      List<String> codeSchemas = executeSingleValuesQuery(findSchemas, new ArrayList<String>());

      // findObsoleteCodeSchemas decides which schemas may go. Each one is dropped with CASCADE,
      // which takes its objects with it.
      List<String> schemasToDelete = findObsoleteCodeSchemas(codeSchemas, codeSchemaName, previousVersion);
      for (String schema : schemasToDelete)
      {
        executeSQL("DROP SCHEMA " + schema + " CASCADE");
      }
    }
    catch (SQLException | VersionException  e)
    {
      // Failures are logged and not rethrown, so the surrounding process carries on without the
      // cleanup.
      getLog().logError("Error removing obsolete code schemas - skipping that step", e);
    }
  }

  @Override
  public void activateCodeSchema()
      throws SQLException
  {
    String searchPath = getDbType().getDML().getSchemaPathSql(false);
    // A null search-path clause from the DML means there is nothing to activate.
    if (searchPath == null)
    {
      return;
    }
    // The schema name isn't the same as the catalog name in this implementation.
    String setSearchPathSql = String.format("ALTER DATABASE \"%s\" %s", getSchemaName(), searchPath);
    // Applied with ALTER DATABASE on the quoted schema name, so the setting is stored with the
    // database rather than issued only on this connection.
    executeSQL(setSearchPathSql);
  }

  // Package access for unit test access.
  List<String> findObsoleteCodeSchemas(final List<String> codeSchemas, final String currentCodeSchemaName,
      final Version previousVersion)
          throws VersionException
  {
    // Deletes nothing unless every check passes. Versions are cut to major.minor.patch before
    // comparing. With current 3.2.0, previous 3.1.0 and schemas at 2.9.0, 3.0.0, 3.1.0 and 3.2.0,
    // the 3.2.0 schema is current and the others become candidates. The newest candidate, 3.1.0,
    // is not above the previous version, so the 3.0.0 and 2.9.0 schemas are returned and 3.1.0 is
    // kept.
    if (previousVersion == null)
    {
      getLog().logInfo("Skipping schema deletion as there is no previous version");
      return Collections.emptyList();
    }
    // Put together a list of all the version & schemas there are (skipping the current).
    int prefixLength = CODE_SCHEMA_PREFIX.length();
    Version previousVersionForComparison = new Version(previousVersion.getMajor(), previousVersion.getMinor(), previousVersion.getPatch());
    // Any VersionException raised here or in the loop propagates; removeObsoleteCodeSchema catches
    // and logs it.
    Version curVerRaw = DbPlatformUtil.parseVersionFromSchemaName(currentCodeSchemaName.substring(prefixLength));
    Version curVer = new Version(curVerRaw.getMajor(), curVerRaw.getMinor(), curVerRaw.getPatch());
    List<VerPlusSchema> deleteCandidates = new ArrayList<>();
    boolean foundCurrent = false;
    for (String codeSchema : codeSchemas)
    {
      Version aVerRaw = DbPlatformUtil.parseVersionFromSchemaName(codeSchema.substring(prefixLength));
      Version aVer = new Version(aVerRaw.getMajor(), aVerRaw.getMinor(), aVerRaw.getPatch());
      // A schema at the current version is never deleted, and finding one confirms that the
      // current schema exists.
      if (aVer.equals(curVer))
      {
        foundCurrent = true;
        continue;
      }
      // A single schema newer than the one being installed cancels the whole deletion.
      if (aVer.greaterThan(curVer))
      {
        getLog().logWarning("Skipping schema deletion because we found a schema with a version newer than the one we are installing");
        return Collections.emptyList();
      }
      deleteCandidates.add(new VerPlusSchema(codeSchema, aVer));
    }
    if (!foundCurrent)
    {
      // Something is wrong.
      getLog().logWarning("Skipping schema deletion as we did not find our current version (therefore something must be wrong)");
      return Collections.emptyList();
    }
    List<String> toDelete = new ArrayList<>();
    // With no candidates, the empty list is returned.
    if (deleteCandidates.size() > 0)
    {
      // Find the latest.
      deleteCandidates.sort((o1, o2) -> o2._version.compareTo(o1._version));
      Version latest = deleteCandidates.get(0)._version;

      // Check the latest is smaller than the expected previous.
      if (latest.greaterThan(previousVersionForComparison))
      {
        getLog().logWarning("Skipping schema deletion because the latest older schema (" + latest.getCompleteVersion() +
            ") is newer than the current running schema(" + previousVersion.getCompleteVersion() + ")");
        return Collections.emptyList();
      }

      // Everything checks out, now delete all but the latest.
      for (VerPlusSchema vs : deleteCandidates)
      {
        // Every candidate at the latest older version is kept, so that schema stays available.
        if (vs._version.equals(latest))
        {
          continue;
        }

        toDelete.add(vs._schema);
      }
    }
    return toDelete;
  }

  /**
   * Each constant records the SQL keyword, the catalog table holding that kind, the column holding
   * its name and, for pg_class entries, the relkind letter that selects it.
   */
  protected enum PgEntityType
  {
    /**
     * Columns are identified by attnum rather than an oid, the value that pg_description stores in
     * objsubid.
     */
    Column("COLUMN", "pg_attribute", "attname")
    {
      @Override
      public String getOidColumn()
      {
        return "attnum";
      }
    },
    Constraint("CONSTRAINT", "pg_constraint", "conname"),
    /**
     * Databases, tablespaces and users are dropped without CASCADE.
     */
    Database("DATABASE", "pg_database", "datname")
    {
      @Override
      public boolean requiresCascadeDelete()
      {
        return false;
      }
    },
    Function("FUNCTION", "pg_proc", "proname"),
    ForeignDataWrapper("FOREIGN DATA WRAPPER", "pg_foreign_data_wrapper", "fdwname"),
    ForeignServer("SERVER", "pg_foreign_server", "srvname"),
    /**
     * Rows in pg_user_mappings are identified by umid.
     */
    ForeignUserMapping("USER MAPPING", "pg_user_mappings", "srvname")
    {
      @Override
      public String getOidColumn()
      {
        return "umid";
      }
    },
    /**
     * pg_class holds indexes, sequences, tables and views together; the relkind letters i, S, r
     * and v each select one of these kinds.
     */
    Index("INDEX", CLASS_CATALOG, RELNAME, "i"),
    Sequence("SEQUENCE", CLASS_CATALOG, RELNAME, "S"),
    Table("TABLE", CLASS_CATALOG, RELNAME, "r"),
    Tablespace("TABLESPACE", "pg_tablespace", "spcname")
    {
      @Override
      public boolean requiresCascadeDelete()
      {
        return false;
      }
    },
    Trigger("TRIGGER", "pg_trigger", "tgname"),
    Type("TYPE", "pg_type", "typname"),
    /**
     * Users are identified by usesysid.
     */
    User("USER", "pg_user", "usename")
    {
      @Override
      public String getOidColumn()
      {
        return "usesysid";
      }

      @Override
      public boolean requiresCascadeDelete()
      {
        return false;
      }
    },
    View("VIEW", CLASS_CATALOG, RELNAME, "v");

    private final String _name;
    private final String _catalog;
    private final String _nameColumn;
    /**
     * Null for every kind outside pg_class.
     */
    private final String _relKind;

    private PgEntityType(final String name, final String catalog, final String nameColumn)
    {
      this(name, catalog, nameColumn, null);
    }

    /**
     * Column that identifies a row in nested lookups and pg_description queries. It is oid unless
     * a constant overrides it.
     */
    public String getOidColumn()
    {
      return "oid";
    }

    private PgEntityType(final String name, final String catalog, final String nameColumn, final String relKind)
    {
      _name = Preconditions.checkNotNull(name);
      _catalog = Preconditions.checkNotNull(catalog);
      _nameColumn = Preconditions.checkNotNull(nameColumn);
      _relKind = relKind;
      // Rejects a pg_class entry without a relkind when the enum loads, since its queries would
      // otherwise have no kind filter.
      Preconditions.checkArgument(!CLASS_CATALOG.equals(catalog) || relKind != null,
                                  "Entities in the %s catalog must have a relKind specified", CLASS_CATALOG);
    }

    @Override
    public String toString()
    {
      // Lowercase constant name, such as table; addEntityComment uppercases it into the COMMENT ON
      // keyword.
      return name().toLowerCase();
    }

    public static PgEntityType fromEntityType(final EntityType entityType)
    {
      Preconditions.checkNotNull(entityType);
      // Procedure has no constant of its own and maps to Function. Other kinds map by identical
      // name, and valueOf throws IllegalArgumentException when no constant has that name.
      return EntityType.Procedure == entityType ? Function : PgEntityType.valueOf(entityType.name());
    }

    public String getEntityByNameSql(final String entityName)
    {
      return getEntityByNameSql(entityName, this);
    }

    private String getEntityByNameSql(final String entityName, final PgEntityType entityType)
    {
      Preconditions.checkNotNull(entityName);
      Preconditions.checkNotNull(entityType);
      final String nameColumn = entityType.getNameColumn();
      final String oidColumn = entityType.getOidColumn();
      String entitySql = getEntitySql(entityType, oidColumn);
      // Uses AND when the base query already has a WHERE, as pg_class kinds do, and WHERE
      // otherwise.
      String sqlFormat = entitySql.contains(" WHERE ") ? "%s AND %s = '%s'" : "%s WHERE %s = '%s'";
      if (Column == entityType)
      {
        final List<String> splitReference = splitColumnReference(entityName);
        final String tableName = splitReference.get(0);
        final String columnName = splitReference.get(1);
        final String tableSql = getEntityByNameSql(tableName, Table);
        // For orders.id this gives SELECT attnum FROM pg_attribute WHERE attname = 'id' AND
        // attrelid = (SELECT oid FROM pg_class WHERE relkind = 'r' AND relname = 'orders').
        return String.format(sqlFormat + " AND attrelid = (%s)", entitySql, nameColumn, columnName, tableSql);
      }
      else
      {
        // For a function f this gives SELECT oid FROM pg_proc WHERE proname = 'f'.
        return String.format(sqlFormat, entitySql, nameColumn, entityName);
      }
    }

    public String getEntityName()
    {
      return _name;
    }

    public String getEntitySql(final String nameColumn)
    {
      return getEntitySql(this, nameColumn);
    }

    private String getEntitySql(final PgEntityType entityType, final String nameColumn)
    {
      String catalog = entityType.getEntityCatalog();
      // pg_class kinds get the relkind filter; all other catalogs are queried unfiltered.
      if (CLASS_CATALOG.equals(catalog))
      {
        final String relKind = entityType.getRelKind();
        return String.format(CLASS_CATALOG_SQL_FMT, nameColumn, catalog, relKind);
      }
      else
      {
        return String.format(CATALOG_SQL_FMT, nameColumn, catalog);
      }
    }

    public String getEntityCatalog()
    {
      return _catalog;
    }

    public String getNameColumn()
    {
      return _nameColumn;
    }

    public String getRelKind()
    {
      // Throws NullPointerException for kinds outside pg_class, which have no relkind.
      return Preconditions.checkNotNull(_relKind, "There is no relkind for entity %s", name());
    }

    public boolean requiresCascadeDelete()
    {
      // CASCADE by default; Database, Tablespace and User override this to return false.
      return true;
    }
  }

  /**
   * Pairs a schema name with its version cut to major.minor.patch, so candidates can be sorted and
   * compared by version while the name is kept for the drop.
   */
  private static class VerPlusSchema
  {
    public final String _schema;
    public final Version _version;
    VerPlusSchema(String schema, Version version)
    {
      _schema = schema;
      _version = version;
    }
  }
}
