/*
 * Implements the schema layer for SQL Server. It reads the catalog through the legacy sysobjects,
 * syscolumns and syscomments views and the sys.* catalog views, turning the rows into
 * ColumnDefinition and IndexDefinition lists. It also emits T-SQL that alters columns, drops
 * indexes and constraints, renames constraints and adds delete triggers for set-null foreign keys.
 * Most methods build a SQL string and either pass it to the inherited executeSQL or run it as a
 * PreparedStatement on getConnection(); a failed query is logged with its SQL and bound parameter,
 * then rethrown. Comments are stored as MS_Description extended properties, and each stored value
 * is compared with the wanted one before it is dropped and re-added.
 */
package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IncludeColumnReference;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Individual queries mix the legacy compatibility views (sysobjects, syscolumns, sysindexkeys)
 * with the newer sys.* catalog views.
 */
@SuppressWarnings("deprecation")
public class MSSqlSchema extends AbstractDbSchema
{
  /**
   * The name used in sys.extended_properties to identify added comments.
   */
  private static final String COMMENT_NAME = "MS_Description";

  /**
   * The string used within index filters to apply a null filter.
   */
  private static final String ALLOW_NULLS_CLAUSE = " IS NOT NULL";

  /**
   * The format string to apply to the filter_definition within sys.indexes to find filtered null indexes.
   */
  private static final String ALLOW_NULLS_FILTER = "([%s]" + ALLOW_NULLS_CLAUSE + ")";

  /////////////////////////////////////////////////////////////////
  // CONSTRUCTORS

  public MSSqlSchema(DbType dbType,
                     DbConnectionSettings connectionSettings,
                     String dbName,
                     String dbUserName,
                     String dbPassword,
                     String dbKey,
                     String dbIdentifier) throws InstantiationException,
                                                 IllegalAccessException,
                                                 ClassNotFoundException
  {
    // Passes the connection details unchanged to the base class; the checked exceptions are the
    // ones the base constructor declares.
    super(dbType, connectionSettings, dbName, dbUserName, dbPassword, dbKey, dbIdentifier);
  }

  public MSSqlSchema(DbType dbType,
                     DataSource dataSource,
                     String dbName,
                     String dbKey,
                     String dbIdentifier)
  {
    // Variant for a caller-supplied DataSource, so no user name or password is handed on.
    super(dbType, dataSource, dbName, dbKey, dbIdentifier);
  }

  @Override
  public final List<String> getEntityNamesByType(DbSchema.EntityType entityType) throws SQLException
  {
    // The xtype code is bound as the only parameter; names are lower-cased both in the output and
    // in the sort, so the list comes back in case-insensitive order.
    String sql = "SELECT lower(name) FROM sysobjects WHERE xtype = ? AND name NOT LIKE 'dt_%'";
    sql = sql + " AND name <> 'dtproperties' AND name <> 'sysconstraints' AND name <> 'syssegments'";
    sql = sql + " ORDER BY lower(name)";

    List<String> results = Lists.newArrayList();
    
    // Try-with-resources closes the statement, and closing a JDBC statement also closes its
    // current ResultSet.
    try(PreparedStatement stmt = getConnection().prepareStatement(sql))
    {
      stmt.setString(1, getSQLServerType(entityType));

      ResultSet rst = stmt.executeQuery();
      
      while(rst.next())
        results.add(rst.getString(1));
    }
    catch(SQLException e)
    {
      // getSQLServerType is called again only to show the parameter in the log. An unmapped type
      // would already have thrown IllegalArgumentException at the setString call, which this
      // SQLException handler does not catch.
      getLog().logError(sql + " param: " + getSQLServerType(entityType), e);
      throw e;
    }

    return results;
  }

  @Override
  public final boolean entityExists(String entityName, DbSchema.EntityType entityType) throws SQLException
  {
    // Name and type code are formatted straight into the SQL text. The name is matched against
    // lower(name) exactly as given, because this method does not lower-case entityName itself.
    return executeSQL(String.format("SELECT name FROM sysobjects WHERE lower(name) = '%s' AND xtype = '%s'",
                                    entityName, getSQLServerType(entityType)),
                      true);
  }

  /**
   * Maps the enum to sysobjects xtype codes: FN for scalar functions, P for procedures, U for user
   * tables, TR for triggers and V for views. Every other value throws, so the initial empty string
   * is never returned.
   */
  private String getSQLServerType(DbSchema.EntityType entityType)
  {
    String sqlServerType = "";

    switch(entityType)
    {
      case Function:
        sqlServerType = "FN";
        break;

      case Procedure:
        sqlServerType = "P";
        break;

      case Table:
        sqlServerType = "U";
        break;

      case Trigger:
        sqlServerType = "TR";
        break;

      case View:
        sqlServerType = "V";
        break;

      default:
        throw new IllegalArgumentException("Unknown entity type: " + entityType);
    }

    return sqlServerType;
  }

  public final boolean databaseExists(String dbName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("USE master");
    // For dbName "bb" the batch reads "USE master; SELECT name FROM sysdatabases WHERE name =
    // 'bb'; USE <schema name>".
    sql.append("; SELECT name FROM sysdatabases WHERE name = '").append(dbName).append("'");

    // Switch back to our user's DB.
    sql.append("; USE ").append(getSchemaName());

    return executeSQL(sql.toString());
  }

  @Override
  public final String getCreationScriptByName(DbSchema.EntityType entityType, String name) throws SQLException
  {
    // Object source text can span several syscomments rows, so the rows are concatenated in colid
    // order. The match is by lower-cased name only; entityType does not enter the query, and an
    // unknown name yields an empty string.
    String sql = "SELECT sc.text FROM syscomments sc, sysobjects so WHERE sc.id = so.id AND (lower(so.name) = ?) " +
                 "ORDER BY sc.colid";

    StringBuilder sb = new StringBuilder();

    try(PreparedStatement stmt = getConnection().prepareStatement(sql))
    {
      stmt.setString(1, name.toLowerCase());

      ResultSet rst = stmt.executeQuery();

      while(rst.next())
        sb.append(rst.getString(1));
    }
    catch(SQLException e)
    {
      getLog().logError(sql + " param: " + name.toLowerCase(), e);
      throw e;
    }

    return sb.toString();
  }

  @Override
  protected final List<ColumnDefinition> getColumnDefinitions(Optional<String> byTableName) throws SQLException
  {
    // Builds one row per column, ordered by table and then column position. The two outer joins
    // leave default_const_name and default_value null for columns without a default.
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT tables.name AS table_name, columns.name AS column_name,types.name AS data_type, ");
    sql.append("  columns.length, columns.prec, columns.scale, columns.isnullable, ");
    sql.append("  def.name default_const_name, comments.text default_value ");
    sql.append("FROM syscolumns columns ");
    sql.append("INNER JOIN sysobjects tables ON columns.id = tables.id ");
    sql.append("INNER JOIN systypes types ON types.xusertype = columns.xusertype ");
    sql.append("LEFT OUTER JOIN sysobjects def ON columns.cdefault = def.id ");
    sql.append("LEFT OUTER JOIN syscomments comments ON columns.cdefault = comments.id ");
    // With an absent Optional there is no WHERE clause, so every row the joins produce is
    // returned.
    if(byTableName.isPresent())
      sql.append("WHERE lower(tables.name) = ? ");
    sql.append("ORDER BY table_name, columns.colid");

    // Collects the bound parameter only for the error log.
    StringBuilder params = new StringBuilder("params");
    List<ColumnDefinition> colDefsList = new ArrayList<ColumnDefinition>();
    
    try(PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if(byTableName.isPresent())
      {
        String param = byTableName.get().toLowerCase();
        stmt.setString(1, param);
        params.append(" : ").append(param);
      }

      ResultSet rst = stmt.executeQuery();

      while(rst.next())
      {
        String tableName = rst.getString("table_name").toLowerCase();
        String columnName = rst.getString("column_name").toLowerCase();

        String strDataType = rst.getString("data_type");
        // getInt returns 0 for SQL NULL, so wasNull is checked after each read to tell a real 0
        // from a missing value.
        Integer length = rst.getInt("length");

        if(rst.wasNull())
          length = null;

        Integer precision = rst.getInt("prec");

        if(rst.wasNull())
          precision = null;

        Integer decimalDigits = rst.getInt("scale");

        if(rst.wasNull())
          decimalDigits = null;

        // For character types the size comes from prec, not length, and prec -1 marks a max
        // column. For example, nvarchar(50) becomes "nvarchar(50)", and varchar(max) becomes
        // "varchar(max)".
        if( (strDataType.equalsIgnoreCase("VARCHAR") || strDataType.equalsIgnoreCase("CHAR") ||
             strDataType.equalsIgnoreCase("NVARCHAR") || strDataType.equalsIgnoreCase("NCHAR")) && length!=null)
        {
          strDataType += (precision == -1 ? "(max)" : ("(" + precision + ")"));
        }

        // decimal(10,2) becomes "numeric(10,2)", while numeric(18,0) collapses to plain "numeric".
        // That way the server's default precision and scale compare equal to an unsized generic
        // numeric.
        if(strDataType.equalsIgnoreCase("NUMERIC") || strDataType.equalsIgnoreCase("DECIMAL"))
        {
          // For our code purposes, everything is numeric.
          strDataType = "numeric";

          if(precision != null)
          {
            strDataType += "(" + precision;

            if(decimalDigits != null)
            {
              strDataType += "," + decimalDigits;
            }

            strDataType += ")";
          }

          if(strDataType.equalsIgnoreCase("numeric(18,0)"))
            strDataType = "numeric";
        }

        // If the data type is of type timestamp then its actually a rowversion.
        if("timestamp".equalsIgnoreCase(strDataType))
        {
          strDataType = "rowversion";
        }

        boolean isNullable = rst.getInt("isnullable") == 1;

        String defaultConstName = rst.getString("default_const_name");
        String defaultValue = rst.getString("default_value");

        // Chop off the starting and ending parenthesis from the default value.
        if(defaultValue != null)
          defaultValue = defaultValue.substring(1, defaultValue.length() - 1);

        if(defaultValue != null)
        {
          defaultValue = defaultValue.trim();

          // "(getdate())" ends as "getdate()" after trimming and is then reported as the generic
          // "NOW".
          if(defaultValue.equalsIgnoreCase("getdate()"))
            defaultValue = "NOW";
        }

        // Identity is not read from the catalog. ColumnDefinition.isIdentity decides it from the
        // table name, column name and nullability.
        boolean isIdentity = ColumnDefinition.isIdentity(columnName, tableName, isNullable);
        ColumnDefinition cd = new ColumnDefinition(tableName, columnName, null, strDataType, isNullable, defaultValue, isIdentity, null);
        // The stored constraint name is what alterColumn and
        // dropRestrictingIndexesAndConstraintsOnColumn later drop by name.
        cd.setDefaultConstraintName(defaultConstName);
        colDefsList.add(cd);
      }
    }
    catch(SQLException e)
    {
      getLog().logError(sql.toString() + params.toString(), e);
      throw e;
    }

    return colDefsList;
  }

  @Override
  protected final List<IndexDefinition> getIndexDefinitions(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    // Returns one row per index column, ordered by keyno within each index so that column order
    // survives into the definitions.
    sql.append("SELECT so.name AS table_name, si.name index_name, sc.name column_name, ");
    sql.append("  indexproperty(so.object_id, si.name, 'IsUnique') uniqueness, ");
    sql.append("  sic.is_included_column, sic.is_descending_key, si.filter_definition ");
    sql.append("FROM sys.indexes si ");
    sql.append("INNER JOIN sys.objects so ON so.object_id = si.object_id ");
    sql.append("INNER JOIN sys.columns sc ON so.object_id = sc.object_id ");
    sql.append("INNER JOIN sysindexkeys sik ON so.object_id = sik.id AND sik.colid = sc.column_id "); // ANSI version of join.
    sql.append("  AND sik.indid = si.index_id ");
    sql.append("INNER JOIN sys.index_columns sic ON si.object_id = sic.object_id AND si.index_id = sic.index_id ");
    sql.append("  AND sik.colid = sic.column_id AND sik.indid = sic.index_id ");
    sql.append("WHERE so.type = 'U' ");
    if(byTableName.isPresent())
      sql.append("AND lower(so.name) = ? ");

    // Just to double check, here's a bunch of filters to hide system-managed indexes.
    sql.append("AND si.name not like '_WA_Sys%' ");
    sql.append("AND (indexproperty(so.object_id, si.name, 'IsStatistics') IS NULL ");
    sql.append("     OR indexproperty(so.object_id, si.name, 'IsStatistics') = 0) ");
    sql.append("AND (objectproperty(object_id(si.name), 'isPrimaryKey') IS NULL ");
    sql.append("     OR objectproperty(object_id(si.name), 'isPrimaryKey') = 0) ");
    sql.append("AND (objectproperty(object_id(si.name), 'IsUniqueCnst') IS NULL ");
    sql.append("     OR objectproperty(object_id(si.name), 'IsUniqueCnst') = 0) ");
    sql.append("ORDER BY so.name, si.index_id, sik.keyno");

    // The map merges the several rows of one index into a single definition keyed "table.index";
    // the list keeps the order in which indexes first appear.
    Map<String, IndexDefinition> indexesByName = new HashMap<String, IndexDefinition>();
    List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
    String tableName = null;
    String indexName = null;
    String columnName = null;
    boolean isUnique = false;
    boolean isReverse = false;
    boolean isIncludedColumn = false;
    boolean isNameGenerated = false;
    boolean allowNulls = false;
    String filterDefinition = null;
    StringBuilder params = new StringBuilder("params");

    try(PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if(byTableName.isPresent())
      {
        String param = byTableName.get().toLowerCase();
        stmt.setString(1, param);
        params.append(" : ").append(param);
      }

      ResultSet rst = stmt.executeQuery();

      while(rst.next())
      {
        tableName = rst.getString("table_name");
        indexName = rst.getString("index_name");
        columnName = rst.getString("column_name").toLowerCase();
        // Uniqueness, descending order and the null filter are taken only from the row that first
        // creates the index. Flags on that index's later rows are not applied.
        isUnique = 1 == rst.getInt("uniqueness");
        isIncludedColumn = 1 == rst.getInt("is_included_column");
        isReverse = 1 == rst.getInt("is_descending_key");
        isNameGenerated = false;
        allowNulls = false; // Will check later.
        filterDefinition = rst.getString("filter_definition");

        // allowNulls is set only when the filter is exactly "([col] IS NOT NULL)" for this row's
        // column. Any other filter leaves allowNulls false, and the filter text is not kept.
        if( (filterDefinition != null) &&
            filterDefinition.equalsIgnoreCase(String.format(ALLOW_NULLS_FILTER, columnName)) )
        {
          allowNulls = true;
        }

        IndexDefinition index = indexesByName.get(tableName + "." + indexName);

        if(index == null)
        {
          index = new IndexDefinition(indexName, tableName, null, null, isUnique, isNameGenerated, true, isReverse, allowNulls);
          index.setIgnoreCase(true);
          indexesByName.put(tableName + "." + indexName, index);
          indexes.add(index);
        }

        // Included columns go into their own list so that getIndexedColumnSQL can emit them in an
        // INCLUDE clause rather than as key columns.
        if(isIncludedColumn)
          index.getIncludeColumnReferences().add(new IncludeColumnReference(columnName));
        else
          index.getColumnReferences().add(new ColumnReference(columnName));
      }
    }
    catch(SQLException e)
    {
      getLog().logError(sql.toString() + params.toString(), e);
      throw e;
    }

    return indexes;
  }

  @Override
  public final String getImplDataType(String genericDataType)
  {
    // genericDataType must be non-null. Unmapped names pass through lower-cased, for example
    // "VARCHAR(50)" becomes "varchar(50)".
    genericDataType = genericDataType.toLowerCase();

    if("id".equals(genericDataType))
      return "int";
    else if("bigid".equals(genericDataType))
      return "bigint";
    else if("image".equals(genericDataType))
      return "varbinary(max)";
    else if("ntext".equals(genericDataType))
      return "nvarchar(max)";
    else if("text".equals(genericDataType))
      return "varchar(max)";
    else if("timestamp".equals(genericDataType))
      return "datetime"; // Don't confuse this w/SQL Server's TIMESTAMP. The generic representation of this is "timestamp".
    else if("guid".equals(genericDataType))
      return "uniqueidentifier";

    return genericDataType;
  }

  @Override
  public String getNullTriggerSql(ForeignKeyConstraint fkConst) throws SQLException
  {
    // getTriggerName produces the same name that dropSetNullTrigger later drops.
    String trigName = getTriggerName(fkConst);

    // Drop the trigger if it exists.
    dropEntity(trigName, DbSchema.EntityType.Trigger);

    // Create the trigger.
    String query = createSetNullTrigger(fkConst, trigName);
    // The trigger is created here directly rather than returned, so the empty string adds nothing
    // to the caller's script.
    executeSQL(query);

    return "";
  }

  @Override
  public final void performCreateSetNullTriggerPostSQL(ForeignKeyConstraint fkConst) throws SQLException
  {
    // For SetNull keys this runs "alter table child nocheck  constraint fk_name". A FOR DELETE
    // trigger fires after the delete, so an enforced constraint would reject the parent delete
    // before the trigger could null the child rows.
    if(fkConst.getOnDelete() == ForeignKeyConstraint.OnDelete.SetNull)
    {
      StringBuilder sql = new StringBuilder();
      sql.append("alter table ").append(fkConst.getTableName());
      sql.append(" nocheck "); // MSSQL needs all the spaces on either side here.
      sql.append(" constraint ").append(fkConst.getConstraintName());
      executeSQL(sql.toString());
    }
  }

  private String createSetNullTrigger(ForeignKeyConstraint fk, String trigName) throws SQLException
  {
    List<ColumnReference> columnRefs = fk.getColumnReferences();

    Optional<PrimaryKeyConstraint> pkConstraint = getPrimaryKeyConstraint(fk.getReferencedTableName());
    // The referenced table must have a primary key; Guava's Optional.get throws
    // IllegalStateException when it is absent.
    List<ColumnReference> pkColumnRefs = pkConstraint.get().getColumnReferences();

    StringBuilder setNull = new StringBuilder();

    // Get the table name
    String table = fk.getTableName();

    // Create delete trigger
    setNull.append("create trigger "+trigName+" on [dbo].["+fk.getReferencedTableName()+"] ");
    setNull.append("for delete ");

    // As statement
    setNull.append("as ");

    // Update the child table 
    setNull.append("update "+table+" set ");

    // Loop through foreign keys and set the column references to null
    for(int i=0; i<columnRefs.size(); i++)
    {
      ColumnReference columnRef = columnRefs.get(i);
      setNull.append(table+"."+columnRef.getName()+" = null");

      // Add seperator
      if(i < columnRefs.size() - 1)
      {
        setNull.append(", ");
      }
    }

    // deleted is the trigger's pseudo-table holding the rows just removed from the referenced
    // table.
    setNull.append(" from "+table+", deleted where ");

    // Loop through foreign keys and primary keys to finish update statement
    for(int i=0; i<columnRefs.size(); i++)
    {
      ColumnReference columnRef = columnRefs.get(i);
      ColumnReference pkColumnRef = pkColumnRefs.get(i);

      // Create where clause 
      setNull.append(table+"."+columnRef.getName()+" = deleted."+pkColumnRef.getName());

      // Add seperator
      if(i < columnRefs.size() - 1)
      {
        setNull.append(" and ");
      }
    }

    return setNull.toString();
  }
  
  @Override
  public final void alterColumn(ColumnDefinition desiredColumn, ColumnDefinition currentColumn) throws SQLException
  {
    /* Remove the default constraint if there is one. */
    if(currentColumn.getDefaultValue() != null)
    {
      StringBuilder sql = new StringBuilder();
      sql.append("ALTER TABLE ").append(currentColumn.getTableName());
      sql.append(" DROP CONSTRAINT ").append(currentColumn.getDefaultConstraintName());

      executeSQL(sql.toString());
    }

    /* If the data type changed or the nullability changed, then rewrite the definition. */
    if( !getImplDataType(desiredColumn.getDataType()).equals(currentColumn.getImplDataType()) ||
        desiredColumn.isNullable() != currentColumn.isNullable() )
    {
      StringBuilder sql = new StringBuilder();
      sql.append("ALTER TABLE ").append(desiredColumn.getTableName());
      sql.append(" ALTER COLUMN ").append(desiredColumn.getColumnName());
      sql.append(" ").append(getImplDataType(desiredColumn.getDataType()));
      sql.append(" ");

      if(desiredColumn.isNullable())
        sql.append(" NULL ");
      else
        sql.append(" NOT NULL ");

      executeSQL(sql.toString());
    }

    /* If the default value is now desired, add it. */
    if(desiredColumn.getDefaultValue() != null)
    {
      StringBuilder sql = new StringBuilder();
      sql.append("ALTER TABLE ").append(desiredColumn.getTableName());
      sql.append(" ADD CONSTRAINT ").append(desiredColumn.generateDefaultConstraintName());
      sql.append(" DEFAULT ");

      // The default text comes from getImplDefaultValue in the base class rather than from the
      // generic value itself.
      String defValue = getImplDefaultValue(desiredColumn.getDefaultValue());
      sql.append(defValue);
      sql.append(" FOR ").append(desiredColumn.getColumnName());

      executeSQL(sql.toString());
    }
  }

  @Override
  protected String getIndexedColumnSQL(IndexDefinition desiredIndexDef)
  {
    StringBuilder sql = new StringBuilder(" (");

    // isReverse applies DESC to every key column. For keys a and b with an include c this builds "
    // (a DESC, b DESC) INCLUDE (c)".
    for(Iterator<ColumnReference> it = desiredIndexDef.getColumnReferences().iterator(); it.hasNext();)
    {
      sql.append(it.next().getName());

      if(desiredIndexDef.isReverse())
        sql.append(" DESC");

      if(it.hasNext())
        sql.append(", ");
    }

    sql.append(")");

    Iterator<IncludeColumnReference> includes = desiredIndexDef.getIncludeColumnReferences().iterator();

    if(includes.hasNext())
    {
      sql.append(" INCLUDE (");

      while(includes.hasNext())
      {
        sql.append(includes.next().getName());

        if(includes.hasNext())
          sql.append(", ");
      }

      sql.append(")");
    }

    // The filter is only legal for a unique index on exactly one column; anything else throws
    // IllegalArgumentException before any SQL is produced. A unique index on email gives " (email)
    // WHERE email IS NOT NULL".
    if(desiredIndexDef.allowNulls())
    {
      if(!desiredIndexDef.isUnique() || (desiredIndexDef.getColumnReferences().size() != 1))
      {
        throw new IllegalArgumentException("Allow nulls is only valid on unique single column indexes");
      }

      sql.append(" WHERE " + desiredIndexDef.getColumnReferences().get(0).getName() + ALLOW_NULLS_CLAUSE);
    }

    return sql.toString();
  }

  @Override
  public final void createJobs(List<File> schemaDirs) throws SQLException
  {
    // Nothing to do.
  }

  @Override
  public final void dropSetNullTrigger(Constraint constraint) throws SQLException
  {
    // Only foreign keys with ON DELETE SET NULL have a trigger. Other constraints are ignored, and
    // dropEntity's OBJECT_ID guard makes a missing trigger harmless.
    if(constraint instanceof ForeignKeyConstraint)
    {
      ForeignKeyConstraint fkConst = (ForeignKeyConstraint)constraint;

      if(fkConst.getOnDelete() == ForeignKeyConstraint.OnDelete.SetNull)
      {
        dropEntity(getTriggerName(fkConst), DbSchema.EntityType.Trigger);
      }
    }
  }

  @Override
  public String getNoCheckSQL()
  {
    // Inserted when a constraint is added without checking the rows already in the table.
    return " with nocheck ";
  }

  @Override
  public String getNoValidateSQL()
  {
    return "";
  }

  @Override
  public final void dropIndex(IndexDefinition currentIndexDef) throws SQLException
  {
    // Uses the "table.index" form of DROP INDEX, for example "drop index users.users_email_ix".
    String sql = "drop index " + currentIndexDef.getTableName() + "." + currentIndexDef.getIndexName();
    executeSQL(sql);
  }

  @Override
  public final void rebuildIndex(String indexName, boolean reverse) throws SQLException
  {
    // Nothing to do.
  }

  @Override
  public final void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition currentTableDef, ColumnDefinition currentColumn) throws SQLException
  {
    // Drop default values.
    if( currentColumn.getDefaultConstraintName() != null &&
        !currentColumn.getDefaultConstraintName().equals("") )
    {
      dropConstraint(currentColumn.getTableName(), currentColumn.getDefaultConstraintName());
    }

    // Drop unique constraints.
    List<UniqueConstraint> uqConstsOnTable = currentTableDef.getUniqueConstraints();

    // A matching constraint is dropped from inside the column loop, once for each matching
    // reference.
    for(UniqueConstraint uqConstToDrop : uqConstsOnTable)
    {
      for(ColumnReference columnReference : uqConstToDrop.getColumnReferences())
      {
        if(columnReference.getName().equalsIgnoreCase(currentColumn.getColumnName()))
        {
          dropConstraint(uqConstToDrop);
        }
      }
    }

    PrimaryKeyConstraint pkConst = currentTableDef.getPrimaryKeyConstraint();

    if(pkConst != null)
    {
      for(ColumnReference columnRef : pkConst.getColumnReferences())
      {
        if(columnRef.getName().equalsIgnoreCase(currentColumn.getColumnName()))
        {
          dropConstraint(pkConst);
        }
      }
    }

    // Drop indexes.
    currentTableDef.setIndexDefinitions(getIndexDefinitions(Optional.of(currentTableDef.getTableName())));

    List<IndexDefinition> indexesOnTable = currentTableDef.getIndexDefinitions();

    for(IndexDefinition indexToDrop : indexesOnTable)
    {
      for(ColumnReference columnRef : indexToDrop.getColumnReferences())
      {
        if(columnRef.getName().equalsIgnoreCase(currentColumn.getColumnName()))
        {
          dropIndex(indexToDrop);
        }
      }

      for(ColumnReference includeColumnRef : indexToDrop.getIncludeColumnReferences())
      {
        if(includeColumnRef.getName().equalsIgnoreCase(currentColumn.getColumnName()))
        {
          dropIndex(indexToDrop);
        }
      }
    }
  }

  public static final void enableSnapshotIsolation(Connection con, String dbName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    // The subquery yields NULL when read-committed snapshot is off for dbName. dbName is bound
    // only in that WHERE clause, because ALTER DATABASE takes an identifier, which cannot be a
    // bind parameter.
    sql.append(" IF (SELECT is_read_committed_snapshot_on ");
    sql.append("     FROM sys.databases");
    sql.append("     WHERE is_read_committed_snapshot_on = 1 and name = ?) ");
    sql.append("   IS NULL ");
    // SINGLE_USER WITH ROLLBACK IMMEDIATE rolls back other sessions' open transactions and
    // disconnects them; MULTI_USER then reopens the database.
    sql.append(" ALTER DATABASE " + dbName + " SET SINGLE_USER WITH ROLLBACK IMMEDIATE ");
    sql.append(" ALTER DATABASE " + dbName + " SET READ_COMMITTED_SNAPSHOT ON ");
    sql.append(" ALTER DATABASE " + dbName + " SET MULTI_USER ");

    PreparedStatement stmt = null;

    try
    {
      stmt = con.prepareStatement(sql.toString());
      stmt.setString(1, dbName);
      stmt.execute();
    }
    catch(SQLException e)
    {
      throw e;
    }
    finally
    {
      DbUtil.close(stmt);
    }
  }

  public static final void enableIndexedViews(Connection con, String dbName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    // Sets, as database defaults, the options indexed views depend on: ANSI_NULLS, ANSI_PADDING,
    // CONCAT_NULL_YIELDS_NULL, ANSI_WARNINGS, QUOTED_IDENTIFIER and ARITHABORT on, and
    // NUMERIC_ROUNDABORT off.
    sql.append(" ALTER DATABASE ").append(dbName).append(" SET ANSI_NULLS ON ");
    sql.append(" ALTER DATABASE ").append(dbName).append(" SET ANSI_PADDING ON ");
    sql.append(" ALTER DATABASE ").append(dbName).append(" SET CONCAT_NULL_YIELDS_NULL ON ");
    sql.append(" ALTER DATABASE ").append(dbName).append(" SET ANSI_WARNINGS ON ");
    sql.append(" ALTER DATABASE ").append(dbName).append(" SET QUOTED_IDENTIFIER ON ");
    sql.append(" ALTER DATABASE ").append(dbName).append(" SET ARITHABORT ON ");
    sql.append(" ALTER DATABASE ").append(dbName).append(" SET NUMERIC_ROUNDABORT OFF ");

    PreparedStatement stmt = null;

    try
    {
      stmt = con.prepareStatement(sql.toString());
      stmt.execute();
    }
    catch(SQLException e)
    {
      throw e;
    }
    finally
    {
      DbUtil.close(stmt);
    }
  }

  // Builds SQL that drops the given user from every online database and kills its processes.
  public static final String getKillUserProcessesSQL(String dbUserName)
  {
    // Only returns the script without running it. The cursor adb walks the online databases and
    // runs sp_dropuser in each one that has the user; the cursor ap then kills each sysprocesses
    // spid logged in under that name.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pw.println("DECLARE ");
    pw.println("   @name varchar(50), ");
    pw.println("   @spid NUMERIC, ");
    pw.println("   @cmd VARCHAR(300); ");
    pw.println("   DECLARE adb CURSOR LOCAL FOR ");
    pw.println("      SELECT name ");
    pw.println("      FROM sysdatabases where databasepropertyex( name, 'Status' ) = 'ONLINE'; ");
    pw.println("   DECLARE ap CURSOR LOCAL FOR ");
    pw.println("      SELECT spid ");
    pw.println("      FROM sysprocesses ");
    pw.println("      WHERE loginame = '" + dbUserName + "'; ");
    pw.println("BEGIN ");
    pw.println("   OPEN adb; ");
    pw.println("   FETCH NEXT FROM adb INTO @name; ");
    pw.println("   WHILE @@FETCH_STATUS = 0 ");
    pw.println("   BEGIN ");
    // The inner command is itself a T-SQL string literal, so the quotes around dbUserName are
    // doubled inside it.
    pw.println("      SET @cmd='use \"' + @name + '\"; if ((select count(*) from sysusers where name=''" + dbUserName + "'')>0) exec sp_dropuser ''" + dbUserName + "'';'; ");
    pw.println("      EXEC(@cmd); ");
    pw.println("      FETCH NEXT FROM adb INTO @name; ");
    pw.println("   END ");
    pw.println("   CLOSE adb; ");
    pw.println("   OPEN ap; ");
    pw.println("   FETCH NEXT FROM ap INTO @spid; ");
    pw.println("   WHILE @@FETCH_STATUS = 0 ");
    pw.println("   BEGIN ");
    pw.println("      SET @cmd='KILL '+ str(@spid); ");
    pw.println("      EXEC(@cmd); ");
    pw.println("      FETCH NEXT FROM ap INTO @spid; ");
    pw.println("   END ");
    pw.println("   CLOSE ap; ");
    pw.println("END ");
    pw.flush();
    return sw.toString();
  }

  @Override
  public final void addTableComments(TableDefinition tableDef)
  {
    // Each helper logs its own SQLException, so one failed comment does not stop the rest from
    // being applied.
    addDatabaseComment(tableDef);

    // Add the column comments now.
    Map<String, String> columnComments = loadColumnComments(tableDef.getTableName());

    for(ColumnDefinition columnDef : tableDef.getColumnDefinitions())
    {
      addDatabaseComment(columnDef, columnComments);
    }

    // Add the constraint comments now.
    if(null != tableDef.getPrimaryKeyConstraint())
    {
      addDatabaseComment(tableDef.getPrimaryKeyConstraint());
    }

    for(ForeignKeyConstraint fkConst : tableDef.getForeignKeyConstraints())
    {
      addDatabaseComment(fkConst);
    }
  }

  private void addDatabaseComment(TableDefinition tableDef)
  {
    String tableName = tableDef.getTableName();
    String propertyDescr = getExtendedPropertyDescription(tableName);

    try
    {
      addDatabaseCommentForObject(tableDef, tableName, propertyDescr);
    }
    catch(SQLException e)
    {
      getLog().logError("Unable to add database comment for table " + tableName, e);
    }
  }

  private void addDatabaseComment(PrimaryKeyConstraint pkConst)
  {
    String constraintName = pkConst.getConstraintName();
    // The property is addressed at level 2 as a constraint under its table, for example
    // "@level2type=N'constraint', @level2name='pk_users'".
    String propertyDescr = getExtendedPropertyDescription(pkConst.getTableName(), "constraint", pkConst.getConstraintName());

    try
    {
      addDatabaseCommentForObject(pkConst, constraintName, propertyDescr);
    }
    catch(SQLException e)
    {
      getLog().logError("Unable to add database comment for primary key constraint " + constraintName, e);
    }
  }

  private void addDatabaseComment(ForeignKeyConstraint fkConst)
  {
    String constraintName = fkConst.getConstraintName();
    String propertyDescr = getExtendedPropertyDescription(fkConst.getTableName(), "constraint", fkConst.getConstraintName());

    try
    {
      addDatabaseCommentForObject(fkConst, constraintName, propertyDescr);
    }
    catch(SQLException e)
    {
      getLog().logError("Unable to add database comment for foreign key constraint " + constraintName, e);
    }
  }

  private void addDatabaseCommentForObject(AbstractSchemaElement element, String objectName, String propertyDescr) throws SQLException
  {
    String safeComment = getSafeComment(element);

    // An empty comment leaves any stored comment unchanged rather than removing it.
    if(StringUtil.isEmpty(safeComment))
      return;

    // Both tables and constraints are looked up by their object name through loadTableComment.
    String currentComment = loadTableComment(objectName);

    // If the comments aren't different, don't update them.
    if(safeComment.equals(currentComment))
      return;

    // Remove the old comment if there is one.
    if(null != currentComment)
      executeDropCommentSQL(propertyDescr);

    // Add the new comment.
    executeAddCommentSQL(propertyDescr, element);
  }

  private void addDatabaseComment(ColumnDefinition columnDef, Map<String, String> existingComments)
  {
    String tableName = columnDef.getTableName();
    String columnName = columnDef.getColumnName();
    String propertyDescr = getExtendedPropertyDescription(columnDef.getTableName(), "column", columnDef.getColumnName());

    try
    {
      String safeComment = getSafeComment(columnDef);

      if(StringUtil.isEmpty(safeComment))
        return;

      // The lookup key is the lower-cased column name; a missing entry means no comment is stored,
      // so only an add runs.
      String currentComment = existingComments.get(columnDef.getColumnName().toLowerCase());

      // If the comments aren't different, don't update them.
      if(safeComment.equals(currentComment))
        return;

      // Remove the old comment if there is one.
      if(null != currentComment)
        executeDropCommentSQL(propertyDescr);

      // Add the new comment.
      executeAddCommentSQL(propertyDescr, columnDef);
    }
    catch(SQLException e)
    {
      getLog().logError("Unable to add database comment for column " + tableName + "." + columnName, e);
    }
  }

  private String getExtendedPropertyDescription(String tableName)
  {
    StringBuilder descr = new StringBuilder();
    // For table "users" this yields "@name=N'MS_Description', @level0type=N'schema',
    // @level0name=N'dbo', @level1type=N'table', @level1name='users'". The schema is always dbo.
    descr.append("@name=N'").append(COMMENT_NAME).append("', ");
    descr.append("@level0type=N'schema', @level0name=N'dbo', ");
    descr.append("@level1type=N'table', @level1name='").append(tableName).append("'");

    return descr.toString();
  }

  private String getExtendedPropertyDescription(String tableName, String propertyType, String propertyName)
  {
    StringBuilder descr = new StringBuilder();
    descr.append(getExtendedPropertyDescription(tableName));
    // For column "id" this appends ", @level2type=N'column', @level2name='id'" to the table
    // description.
    descr.append(", @level2type=N'").append(propertyType).append("', @level2name='").append(propertyName).append("'");

    return descr.toString();
  }

  @Override
  protected final String getPostOnDeleteSQL(ForeignKeyConstraint fkConst)
  {
    // Nothing to do.
    return "";
  }

  @Override
  protected final String getPostAlterTableSQL(ForeignKeyConstraint fkConst)
  {
    // No-validate foreign keys get WITH NOCHECK, so rows already in the table are not checked when
    // the key is added.
    if(fkConst.isNoValidate())
      return " with nocheck";
    else
      return "";
  }

  private void executeAddCommentSQL(String propertyDescr, AbstractSchemaElement element) throws SQLException
  {
    // Presence is tested on the raw comment, but the value written is getSafeComment's form of it.
    if(StringUtil.notEmpty(element.getComment()))
    {
      StringBuilder sql = new StringBuilder();
      sql.append("exec sys.sp_addextendedproperty ");
      sql.append(propertyDescr);
      // Produces, for example, "exec sys.sp_addextendedproperty @name=N'MS_Description', ...,
      // @value='text'".
      sql.append(", @value='").append(getSafeComment(element)).append("'");

      executeSQL(sql.toString());
    }
  }

  private void executeDropCommentSQL(String propertyDescr) throws SQLException
  {
    String sql = "exec sys.sp_dropextendedproperty " + propertyDescr;
    executeSQL(sql);
  }

  @Override
  protected final String getLoadTableCommentSQL()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT sys.extended_properties.value as comment ");
    sb.append("FROM sys.extended_properties ");
    sb.append("INNER JOIN sys.objects ON sys.extended_properties.major_id = sys.objects.object_id ");
    // minor_id 0 selects properties attached to the object itself rather than to one of its
    // columns.
    sb.append("WHERE sys.extended_properties.minor_id = 0 ");
    sb.append("  AND sys.objects.name = ?");
    sb.append("  AND sys.extended_properties.name = '").append(COMMENT_NAME).append("'");

    return sb.toString();
  }

  @Override
  protected final String getLoadColumnCommentSQL()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT sys.columns.name as column_name, sys.extended_properties.value as comment ");
    sb.append("FROM sys.extended_properties ");
    sb.append("INNER JOIN sys.objects ON sys.extended_properties.major_id = sys.objects.object_id ");
    sb.append("INNER JOIN sys.columns ON sys.extended_properties.major_id = sys.columns.object_id ");
    // For column properties minor_id holds the column_id, which ties each comment to its column.
    sb.append("  AND sys.extended_properties.minor_id = sys.columns.column_id ");
    sb.append("WHERE sys.objects.name = ?");
    sb.append("  AND sys.extended_properties.name = '").append(COMMENT_NAME).append("'");

    return sb.toString();
  }

  @Override
  protected final Properties getDataSourceProperties(String url, String username, String password)
  {
    // Returns an empty Properties; url, username and password are not used here.
    return new Properties();
  }

  @Override
  public final boolean isSqlServer()
  {
    return true;
  }

  @Override
  public final boolean isOracle()
  {
    return false;
  }

  @Override
  protected final Optional<String> getRowVersionDefaultValue()
  {
    // No default is supplied for rowversion columns, because SQL Server fills those values itself.
    return Optional.absent();
  }

  @Override
  public void addEntityComment(String entityName, DbSchema.EntityType entityType, AbstractSchemaElement schemaElement)
  {
  }

  @Override
  protected String getSequenceCacheStatement(Optional<String> desiredCacheSize)
  {
    // Callers must not ask this schema for a sequence cache clause; every call throws.
    throw new IllegalStateException("This database does not use sequences");
  }

  /** In MSSQL, everything, including the trigger, must be dropped before replacement. */
  @Override
  public final boolean entityRequiresDropBeforeReplace(DbSchema.EntityType entityType)
  {
    // Holds for every entity type, so callers drop an entity before creating its replacement.
    return true;
  }

  @Override
  public final void dropEntity(String entityName, DbSchema.EntityType entityType) throws SQLException
  {
    // A null name or type fails at once with NullPointerException, before any SQL is built.
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);

    // The keyword comes from the enum name upper-cased; Trigger "t1" gives "IF OBJECT_ID('t1') IS
    // NOT NULL DROP TRIGGER t1". A missing object therefore produces no error.
    StringBuilder sql = new StringBuilder(String.format("IF OBJECT_ID('%s') IS NOT NULL", entityName));
    sql.append(" DROP ");
    sql.append(entityType.name().toUpperCase());
    sql.append(" ");
    sql.append(entityName);

    executeSQL(sql.toString());
  }

  /**
   * @param tableName unused but interface expects it
   */
  @Override
  protected void renameConstraint(String tableName, String oldConstraintName, String newConstraintName) throws SQLException
  {
    // sp_rename finds the constraint by its old name alone, for example "SP_RENAME 'fk_old',
    // 'fk_new'".
    executeSQL("SP_RENAME '" + oldConstraintName + "', '" + newConstraintName + "'");
  }
}
