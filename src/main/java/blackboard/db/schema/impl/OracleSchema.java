/*
 * Reads and changes an Oracle schema through the data dictionary views and builds the
 * Oracle-specific DDL fragments that the inherited AbstractDbSchema code assembles into
 * statements. Reading methods run a prepared query, lower-case the names they return, turn rows
 * into ColumnDefinition, Constraint and IndexDefinition objects, and on SQLException log the SQL
 * with its bound values before rethrowing. Writing methods build SQL text and pass it to the
 * inherited executeSQL or executeUpdate. The only instance state is a lazily filled map of
 * function-based index expressions, which getIndexDefinitions reads through getColumnExpressions.
 * Some hooks return an empty string or do nothing because Oracle needs no extra step there.
 */
package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.TablespaceSchema;
import blackboard.db.schema.UniqueConstraint;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Oracle implementation of the schema operations; it also supplies data and index tablespace names
 * built from the schema name.
 */
public class OracleSchema extends AbstractDbSchema implements TablespaceSchema
{	
  /**
   * Matches a check condition that ends in an IN list and captures the text inside its final
   * parentheses, ignoring case: "status in ('A','B')" gives group 1 "'A','B'"; a condition such as
   * "qty > 0" does not match.
   */
  private static final Pattern VALID_SEARCH_CONDITION =  Pattern.compile(".*\\s*IN\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE);
  /**
   * Index expressions keyed "indexname:position" with the index name in lower case; null until the
   * first getColumnExpressions call, then filled once and kept for the life of this instance.
   */
  private Map<String, String> _columnExpressions;
  
  /**
   * Both constructors only pass their arguments to AbstractDbSchema; this one starts from
   * connection settings and credentials, the one below from an existing DataSource.
   */
  public OracleSchema(DbType dbType, DbConnectionSettings connectionSettings,
      String dbName, String dbUserName, String dbPW, String dbKey, String dbIdentifier)
          throws InstantiationException, IllegalAccessException,
          ClassNotFoundException
	{
	  super(dbType, connectionSettings, dbName, dbUserName, dbPW, dbKey, dbIdentifier);
	}
	
	public OracleSchema(DbType dbType, DataSource dataSource,
			String dbName, String dbKey, String dbIdentifier)
	{
		super(dbType, dataSource, dbName, dbKey, dbIdentifier);
	}
	
	/**
	 * Retrieves all entities of specified type.
	 * @param entityType The type of entity to retrieve
	 * @return A list containing names of entities of specified type
	 * @throws SQLException
	 */
	@Override
	public final List<String> getEntityNamesByType(EntityType entityType)
		throws SQLException
	{
		List<String> results = new ArrayList<String>();
		// Names are lower-cased in SQL, so the results come back in lower case and sorted; the
		// bound parameter is the type's getEntityName value, as stored in object_type.
		final String sql = "SELECT lower(object_name) FROM user_objects WHERE object_type = ? ORDER BY lower(object_name)";

		try (PreparedStatement stmt = this.getConnection().prepareStatement(sql)) {
		  stmt.setString(1, entityType.getEntityName());
		  ResultSet rst = stmt.executeQuery();
		  while (rst.next())
		  {
		  	// get rid of recycle bin objects
		  	final String objectName = rst.getString(1);
		  	// The query has already lower-cased the name, so the Oracle recycle-bin prefix BIN$ is
		  	// tested in lower case.
		  	if (!objectName.startsWith("bin$")) {
		  		results.add(rst.getString(1));
		  	}
		  }
		}
      catch (SQLException e)
      {
      	// The statement and its parameter are logged before rethrowing, so the caller still
      	// receives the original exception.
      	getLog().logError(sql + " param: " + entityType.getEntityName(), e);
      	throw e;
      }
		return results;
	}

    /**
     * 
     * @param entityName The name of the entity to check
     * @param entityType The type of entity to check
     * @return True if the named entity exists, false otherwise
     * @throws SQLException 
     */
	@Override
    public final boolean entityExists(String entityName, EntityType entityType) throws SQLException
    {
		// Shares the FROM/WHERE clause with dropEntity, so existence checks and conditional drops
		// agree on what counts as present; the boolean comes from the inherited executeSQL
		// overload.
		return executeSQL("SELECT object_name " + getEntityExistsFromSql(entityName, entityType), true);
    }

    /**
     * Returns 'FROM user_objects WHERE ...'
     * @param entityName
     * @param entityType
     * @return
     */
    private String getEntityExistsFromSql(String entityName, EntityType entityType) {
        // The name is lower-cased and its single quotes doubled so it can sit inside a SQL
        // literal, and lower(object_name) makes the match case-insensitive: "O'Brien" becomes
        // 'o''brien'.
        return String.format("FROM user_objects WHERE lower(object_name) = '%s' AND object_type = '%s'",
        		entityName.toLowerCase().replace("'", "''"), entityType.getEntityName());
	}

    /**
     * Builds one ALTER TABLE ... MODIFY statement that always restates the data type and adds a
     * DEFAULT or NULL/NOT NULL clause only when that part differs from the current column; for
     * example varchar(50) going from nullable to not null gives "ALTER TABLE t MODIFY c
     * varchar2(50) NOT NULL".
     */
    @Override
    public final void alterColumn(ColumnDefinition desiredColumn, ColumnDefinition currentColumn) throws SQLException
    {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ");
        sql.append(desiredColumn.getTableName());
        sql.append(" MODIFY ");
        sql.append(desiredColumn.getColumnName());
        sql.append(" ");
        // The generic type goes through getImplDataType, so "int" is written as "integer" and
        // "varchar(50)" as "varchar2(50)".
        sql.append(getImplDataType(desiredColumn.getDataType())  );

        boolean defaultChanged = false;
        /*
         * If the desired column has a default value then check if it is different from the current column
         *
		 * If the desired column has no default value then just check if current column has
		 * a default value, unless the desired column is the 'rowversion' data type.
         */
        if (desiredColumn.getDefaultValue() != null) {
        	// Plain string comparison: a desired "0" against a current "0.0" counts as a change
        	// and rewrites the default.
        	defaultChanged = !desiredColumn.getDefaultValue().equals(currentColumn.getDefaultValue());
		} else {
        	defaultChanged = (currentColumn.getDefaultValue() != null) && !("rowversion".equalsIgnoreCase(desiredColumn.getDataType()));
		}
		if (defaultChanged) {
            String defValue = getImplDefaultValue(desiredColumn.getDefaultValue());
            // When the desired default is null, which happens when only the current column has
            // one, or when getImplDefaultValue yields null, the clause becomes " DEFAULT null" and
            // clears the default.
            defValue = defValue != null? defValue : "null";
            sql.append(String.format(" DEFAULT %s", defValue));
        }
        
        // The clause is added only on a change, because Oracle raises an error when MODIFY
        // restates the nullability the column already has.
        if (desiredColumn.isNullable() != currentColumn.isNullable())
        {
        	final String nullStatement = desiredColumn.isNullable()? " NULL" : " NOT NULL";
        	sql.append(nullStatement);
        }
        
        executeSQL(sql.toString());
     }

	/**
	 * Gets the implementation-specific SQL that is needed after a FOREIGN KEY constraint's
	 * ON DELETE specification.  The ForeignKeyConstraint class does not know implementation
	 * specifics so this routine allows subclasses to add on additional SQL after the ON DELETE
	 * portion of the statement (i.e., after DELETE CASCADE or DELETE SET NULL).
	 * @param fkConst The FK constraint being created
	 * @return The SQL to append
	 */
	@Override
	protected final String getPostOnDeleteSQL(ForeignKeyConstraint fkConst)
	{
		String extra = "";
		// ENABLE NOVALIDATE turns the constraint on for new rows without checking existing ones;
		// the fragment follows the ON DELETE part, as in "... ON DELETE CASCADE ENABLE
		// NOVALIDATE".
		if (fkConst.isNoValidate()) {
			extra = " ENABLE NOVALIDATE";
		}

		return extra;
	}

	/**
	 * May be needed by subclasses
	 * @param fkConstraint The constraint being altered
	 * @return portion of the ALTER TABLE sql to append for this FK  
	 */
	@Override
  protected final String getPostAlterTableSQL(ForeignKeyConstraint fkConstraint) {
    // Oracle needs nothing after ALTER TABLE for a foreign key, so an empty fragment is returned.
    return "";
  }

  /**
   * Does the named database (user/schema) exist?
   * @param dbName The name of the db to check
   * @return true if db exists, false otherwise
   */
  public final boolean databaseExists(String dbName) throws SQLException
  {
	// Schemas are users in Oracle, so the name is looked up in dba_users, which the connected
	// account needs privileges to read; quotes are doubled as in getEntityExistsFromSql.
	final String sql = "SELECT username FROM dba_users WHERE " +
    	               "lower(username) = '" + dbName.toLowerCase().replace("'", "''") + "'";
	return executeSQL(sql);
  }
  
  /**
   * Returns the creation script for the named object
   * @param entityType The type of entity for which to get script
   * @param name The name of the objet for which we want to generate the script
   * @return A string containing the creation script
   * @throws SQLException 
   */
  @Override
public final String getCreationScriptByName(EntityType entityType, String name) throws SQLException
  {
  	// Views are rebuilt from their column list and stored query; functions, procedures and
  	// triggers come from user_source; any other type is rejected with a RuntimeException before a
  	// query runs.
  	if (EntityType.View.equals(entityType))
  	{
  	  return getViewSqlByName(name);
  	}
  	else if (!EntityType.Function.equals(entityType) &&
  			 !EntityType.Procedure.equals(entityType) &&
  			 !EntityType.Trigger.equals(entityType))
  	{
  	  throw new RuntimeException("Cannot get source for entities of type: " + entityType);
  	}
	
  	StringBuilder sql = new StringBuilder();
	// user_source holds one row per source line, so ordering by line puts the body back together;
	// the rows are appended with no separator added.
	sql.append("SELECT text FROM user_source WHERE (LOWER(name) = ?) ");
	sql.append("ORDER BY line");
	  
	StringBuilder sb = new StringBuilder();
	sb.append("CREATE OR REPLACE ");
	
	try (PreparedStatement stmt = this.getConnection().prepareStatement(sql.toString())) {
      // Both sides are lower-cased, so the match ignores case; if no rows come back, the result is
      // just "CREATE OR REPLACE ".
      stmt.setString(1, name.toLowerCase());
      ResultSet rst = stmt.executeQuery();
      while (rst.next()) {
        sb.append(rst.getString(1));
      }
    } catch (SQLException e) {
      getLog().logError(sql.toString() + " param: " + name.toLowerCase(), e);
      throw e;
    }
	return sb.toString();
  }
  
  /**
   * Gets the implementation-specific SQL that is needed for a FOREIGN KEY constraint's
   * ON DELETE SET NULL.  The ForeignKeyConstraint class does not know implementation
   * specifics so this routine allows subclasses to add on additional SQL after the ON DELETE
   * portion of the statement (i.e., after DELETE CASCADE or DELETE SET NULL).
   * @param fkConst The FK constraint being created
   * @return The SQL to append
   */
  @Override
  public final String getNullTriggerSql(ForeignKeyConstraint fkConst) 
  {
 	  // The set-null behaviour is written into the foreign key clause itself, which is why the
 	  // drop-trigger and post-trigger hooks in this class do nothing.
 	  return " on delete set null";
  }

  /* (non-Javadoc)
   * @see blackboard.db.schema.impl.AbstractDbSchema#dropSetNullTrigger(blackboard.db.schema.Constraint)
   */
  @Override
  public final void dropSetNullTrigger(Constraint constraint) {
  	// nothing to do for Oracle
  }

	/* (non-Javadoc)
	 * @see blackboard.db.schema.impl.AbstractDbSchema#getNoCheckSQL()
	 */
	@Override
	public final String getNoCheckSQL() {
		// Oracle needs no extra clause here, so nothing is appended.
		return "";
	}

	/* (non-Javadoc)
	 * @see blackboard.db.schema.impl.AbstractDbSchema#getNoValidateSQL()
	 */
	@Override
	public final String getNoValidateSQL() {
		// Starts with a space so it can be appended straight after the constraint text.
		return " NOVALIDATE";
	}

	@Override
	public final void performCreateSetNullTriggerPostSQL(ForeignKeyConstraint fkConst) throws SQLException {
		// nothing to do for Oracle
	}

  /**
   * Creates script for named view
   * @param name The name of the view 
   * @return A string containing the creation script
   * @throws SQLException 
   */
  public final String getViewSqlByName(String name) throws SQLException
  {
	// Writes a header listing the view's columns one per line, comma after all but the last, then
	// AS and the stored query: view v with columns a and b gives "CREATE OR REPLACE VIEW v ( a,"
	// then "b", ")", "AS" and the query text.
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	// user_tab_cols also describes view columns, so the same column reader supplies the view's
	// columns in column_id order.
	List<ColumnDefinition> colDefs = this.getColumnDefinitions(Optional.of(name));
	
	pw.print("CREATE OR REPLACE VIEW " + name + " ( ");
	for (int i = 0; i < colDefs.size(); i++)
	{
	  ColumnDefinition cd = colDefs.get(i);
	  pw.print(cd.getColumnName());
	  if (i < colDefs.size()-1)
	  {
	  	pw.print(",");
	  }
	  pw.println();
	}
	pw.println(")");
	pw.println("AS");
	
	// The stored query text of each matching row is appended as it comes, after the AS line.
	String sql = "SELECT text FROM user_views WHERE (LOWER(view_name) = ?) ";
	
	try (PreparedStatement stmt = this.getConnection().prepareStatement(sql)) {
      stmt.setString(1, name.toLowerCase());
      ResultSet rst = stmt.executeQuery();
      while (rst.next()) {
        pw.print(rst.getString(1));
      }
    } catch (SQLException e) {
      getLog().logError(sql + " param: " + name.toLowerCase(), e);
      throw e;
    }
	pw.flush();
	return sw.toString();
  }

	/* (non-Javadoc)
	 * @see blackboard.db.schema.impl.AbstractDbSchema#getColumnDefinitions(com.google.common.base.Optional)
	 */
	@Override
	protected final List<ColumnDefinition> getColumnDefinitions(Optional<String> byTableName) throws SQLException {

	    // Reads user_tab_cols for one table, or for all tables when no name is given, ordered by
	    // table and column_id, and translates Oracle types back into the schema's notation, so the
	    // results can be compared with desired column definitions.
	    StringBuilder sql = new StringBuilder();
	    sql.append("select table_name, column_name, data_type, data_length, char_length, ");
	    sql.append("data_precision, data_scale, data_default, nullable ");
	    sql.append("from user_tab_cols ");
	    if (byTableName.isPresent()) {
	    	sql.append("where table_name = ? ");
	    }
	    sql.append("order by table_name, column_id");


		// Collects the bound values only for the error log below.
		StringBuilder params = new StringBuilder("param");

		List<ColumnDefinition> colDefsList = new ArrayList<>();
	    try (PreparedStatement stmt = this.getConnection().prepareStatement(sql.toString())) {
	      if (byTableName.isPresent()) {
	    	  // The name is bound upper-cased because the dictionary stores unquoted names in
	    	  // upper case; the returned names are lower-cased for the rest of the code.
	    	  String param  = byTableName.get().toUpperCase();
	    	  stmt.setString(1, param);
	    	  params.append(" : ").append(param);
	      }
	      ResultSet rst = stmt.executeQuery();

	      while (rst.next())
	      {
	        String tableName = rst.getString("table_name").toLowerCase();
	        String columnName = rst.getString("column_name").toLowerCase();
	        String strDataType = rst.getString("data_type");
	        Integer length = rst.getInt("data_length");
	        Integer charLength = rst.getInt("char_length");
	        if (rst.wasNull()) {length = null;}
	        // getInt yields 0 for SQL NULL, so a wasNull check right after a read turns a missing
	        // precision or scale into null; that matters below, where a null precision with scale
	        // 0 means INTEGER.
	        Integer precision = rst.getInt("data_precision");
	        if (rst.wasNull()) {precision = null;}
	        Integer decimalDigits = rst.getInt("data_scale");
	        if (rst.wasNull()) {decimalDigits = null;}
	        // Defaults come back with surrounding whitespace, so they are trimmed; SYSDATE is
	        // rewritten to the generic NOW, and a literal NULL default counts as no default.
	        String defaultValue = rst.getString("data_default");
	        if (defaultValue != null) {
	          defaultValue = defaultValue.trim();
	          if (defaultValue.equalsIgnoreCase("SYSDATE")) {
	            defaultValue = "NOW";
	          }
	          if (defaultValue.equalsIgnoreCase("NULL")) {
	            defaultValue = null;
	          }
	        }
	        // Any value other than "N", including null, is treated as nullable.
	        boolean isNullable = (!"N".equalsIgnoreCase(rst.getString("nullable")));
	        String dataType = strDataType.toLowerCase();

	        // Check for char and varchar types
	        if (dataType.equalsIgnoreCase("varchar2") ||
	            dataType.equalsIgnoreCase("varchar") ||
	            dataType.equalsIgnoreCase("char") ||
	            dataType.equalsIgnoreCase("nvarchar2") ||
	            dataType.equalsIgnoreCase("nvarchar") ||
	            dataType.equalsIgnoreCase("nchar")) {
	          // Character types carry their character length: varchar2 with char_length 50 becomes
	          // "varchar2(50)".
	          if (charLength != null) {
	            dataType = dataType + "(" + charLength + ")";
	          }
	        } else if (strDataType.equalsIgnoreCase("number")) {
	          /*
	             Handle the different case possibilities:
	             1.  data_type = number
	             2.  data_type = number, data_precision = null, data_scale = null
	             3.  data_type = number, data_precision = 9, data_scale = 0 (and other integer combinations such as scale = -8)
	             4.  data_type = number, data_precision = 9, data_scale = 2 (or some other scale)
	          */
	          length = precision;
	          // Precision null with scale 0 is how Oracle stores INTEGER, so it reads back as
	          // "integer"; precision 9 and scale 2 give "number(9,2)", precision 9 and scale 0
	          // give "number(9,0)", and precision and scale both null leave plain "number".
	          if (length == null && decimalDigits != null && decimalDigits == 0) {
	            dataType = "integer";
	          }
	          // Check for precision value
	          else if (precision != null) {
	            dataType = dataType + "(" + precision;
	            if (decimalDigits != null)
	              dataType = dataType + "," + decimalDigits;
	            dataType = dataType + ")";
	          }
	        }

	        // Identity is decided by ColumnDefinition.isIdentity from the table name, column name
	        // and nullability alone, not from anything read from the dictionary.
	        boolean isIdentity = ColumnDefinition.isIdentity(columnName, tableName, isNullable);
	        ColumnDefinition cd =
	          new ColumnDefinition(tableName, columnName, null, dataType, isNullable, defaultValue,
	                               isIdentity, null);
	        colDefsList.add(cd);
	      }
	    } catch (SQLException e) {
	      getLog().logError(sql.toString() + params.toString(), e);
	      throw e;
	    }
	    return colDefsList;
	}

	/* (non-Javadoc)
	 * @see blackboard.db.schema.impl.AbstractDbSchema#getConstraints(com.google.common.base.Optional)
	 */
	@Override
	protected final List<Constraint> getConstraints(Optional<String> byTableName) throws SQLException {
		// Joins user_constraints with user_cons_columns, one row per constraint column ordered by
		// position, so the columns of a multi-column key arrive in key order; system-named check
		// constraints, such as the ones Oracle creates for NOT NULL columns, are left out by the
		// generated filter.
		StringBuilder sql = new StringBuilder();
        sql.append("select uc.table_name, uc.constraint_type, uc.constraint_name, ucc.column_name, uc.generated, ");
        sql.append("uc.r_constraint_name, uc.search_condition, uc.delete_rule ");
        sql.append("from USER_CONSTRAINTS uc ");
        sql.append("inner join user_cons_columns ucc on uc.constraint_name = ucc.constraint_name ");
        sql.append("  and ucc.TABLE_NAME = uc.TABLE_NAME");
        // The filter sits in the join condition: check constraints must be user-named, while other
        // types pass whatever their naming.
        sql.append("  and (uc.GENERATED = 'USER NAME' or uc.constraint_type != 'C') ");
        if (byTableName.isPresent()) {
        	sql.append("where uc.TABLE_NAME = ? ");
        }
        sql.append("order by uc.table_name, uc.constraint_name, ucc.position");

        // Keyed by lower-cased constraint name: the first row of a constraint builds the object
        // and later rows only add columns; the result follows HashMap order, not query order.
        final Map<String, Constraint> constraintsByName = new HashMap<>();
        StringBuilder params = new StringBuilder("param");
        try (PreparedStatement stmt = this.getConnection().prepareStatement(sql.toString())) {
          if (byTableName.isPresent()) {
        	  String param  = byTableName.get().toUpperCase();
        	  stmt.setString(1, param);
        	  params.append(" : ").append(param);
          }
          ResultSet rst = stmt.executeQuery();

          while (rst.next())
          {
            String tableName = rst.getString("table_name").toLowerCase();
            String constraintType = rst.getString("constraint_type");
            String constraintName = rst.getString("constraint_name").toLowerCase();
            String columnName = rst.getString("column_name").toLowerCase();
            // The dictionary marks explicitly named constraints with "USER NAME"; anything else
            // counts as a generated name.
            boolean isNameGenerated = !"USER NAME".equals(rst.getString("generated"));

            Constraint constraint = constraintsByName.get(constraintName);
            if (constraint == null) {  // we build only on the first column encountered of the constraint
              // Only check constraints whose condition ends in an IN list become
              // CheckValueConstraint objects; for any other check the constraint stays null, is
              // skipped below and does not appear in the result.
              if (constraintType.equals("C")) {
                // check if it is a list of values
                String searchCondition = rst.getString("search_condition");
                Matcher m = VALID_SEARCH_CONDITION.matcher(searchCondition.trim());
                if (m.matches()) {
                  CheckValueConstraint cvConstraint  = new CheckValueConstraint(constraintName, tableName, null, isNameGenerated);
                  constraint = cvConstraint;
                  List<CheckValueConstraint.AcceptedValue> acceptedValues = new ArrayList<>();
                  String comSepList = m.group(1);
                  String[] values = comSepList.split(",");

                  for (String value : values) {
                	  final String tmp = value.trim();
                	  // Each trimmed item loses its first and last character, the quotes: "'A'"
                	  // becomes "A".
                	  final CheckValueConstraint.AcceptedValue acceptedValue = new CheckValueConstraint.AcceptedValue(tmp.substring(1, tmp.length()-1));
                	  acceptedValues.add(acceptedValue);
                  }
                  cvConstraint.setAcceptedValues(acceptedValues);
                }
              } else if (constraintType.equals("P")) {
                constraint = new PrimaryKeyConstraint(constraintName, tableName, null, isNameGenerated);
                // Looks up an index with the constraint's name, which is how Oracle names the
                // index it creates for a key; when none exists the type is null and reverse is
                // false.
                String indexType = getIndexType(constraintName);

                // A reverse key index reports its type as "NORMAL/REV", hence the "/rev" test.
                final boolean isReverse = indexType != null && indexType.toLowerCase().contains("/rev");
                ((PrimaryKeyConstraint)constraint).setUseReverseIndex(isReverse);
              } else if (constraintType.equals("R")) {
                final String deleteRule = rst.getString("delete_rule");
                final ForeignKeyConstraint.OnDelete onDelete;
                // Oracle reports CASCADE, SET NULL or NO ACTION; anything other than the first two
                // maps to None.
                if ("cascade".equalsIgnoreCase(deleteRule)) {
                	onDelete = ForeignKeyConstraint.OnDelete.Cascade;
                } else if ("set null".equalsIgnoreCase(deleteRule)){
                	onDelete = ForeignKeyConstraint.OnDelete.SetNull;
                } else {
                	onDelete = ForeignKeyConstraint.OnDelete.None;
                }
                final ForeignKeyConstraint fkConstraint = new ForeignKeyConstraint(constraintName, tableName, null, isNameGenerated,
                    onDelete);
                String refConstraintName = rst.getString("r_constraint_name");
                // r_constraint_name names the referenced key constraint, and its table is the
                // referenced table; this costs one extra query per foreign key.
                fkConstraint.setReferencedTableName(getReferencedTableName(refConstraintName));
                constraint = fkConstraint;
              } else if (constraintType.equals("U")) {
                constraint = new UniqueConstraint(constraintName, tableName, null, isNameGenerated);
              } else {
                // Any type other than C, P, R or U aborts the whole read.
                throw new RuntimeException("Unrecognized constraint type: " + constraintType);
              }
            }
            if (constraint != null) {
              constraint.getColumnReferences().add(new ColumnReference(columnName));
              // Putting the same object under the same key on later rows leaves the map unchanged
              // apart from the added column.
              constraintsByName.put(constraint.getConstraintName(), constraint);
            }
          }
        } catch (SQLException e) {
          getLog().logError(sql.toString() + params.toString(), e);
          throw e;
        }
        // The caller gets an immutable copy, so it cannot change this method's results.
        return ImmutableList.copyOf(constraintsByName.values());
	}

  /**
   * Returns the index_type of the named index, or null when no such index exists; the name is
   * bound in upper case to match the dictionary.
   */
  @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE", justification = "FindBugs is broken and does not understand try-with statements")
  private String getIndexType(String indexName) throws SQLException
  {
    String sql = "select index_type from user_indexes where index_name = ?";
    String result = null;
    try (PreparedStatement stmt = this.getConnection().prepareStatement(sql)) {
      stmt.setString(1, indexName.toUpperCase());
      ResultSet rst = stmt.executeQuery();
      if (rst.next()) {
        result = rst.getString("index_type");
      }
    } catch (SQLException e) {
      getLog().logError(sql + " param: " + indexName.toUpperCase(), e);
      throw e;
    }
    return result;
  }

  @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE", justification = "FindBugs is broken and does not understand try-with statements")
  private String getReferencedTableName(String refConstraintName) throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("select table_name ");
    sql.append("from user_constraints ");
    sql.append("where constraint_name = ?");
    String nullResult = null;
    try (PreparedStatement stmt = this.getConnection().prepareStatement(sql.toString())){
      stmt.setString(1, refConstraintName);
      ResultSet rst = stmt.executeQuery();
      if (rst.next()) {
        String tableName = rst.getString(1);
        if (null!= tableName){
        	return tableName.toLowerCase();
        }        
      }
    } catch (SQLException e) {
      getLog().logError(sql.toString() + " param: " + refConstraintName, e);
      throw e;
    }
    return nullResult;
  }

  /**
   * Lists normal, reverse key and function-based normal indexes, one row per column, ordered by
   * table, index and column position; the left join with the "uc.constraint_name is null" test
   * keeps only indexes that do not back a unique or primary key constraint of the same name.
   */
  @Override
  protected final List<IndexDefinition> getIndexDefinitions(Optional<String> byTableName) throws SQLException {
	    StringBuilder sql = new StringBuilder();
        sql.append("select ui.table_name AS table_name, ui.index_name, ui.index_type, ui.uniqueness, uic.column_name, ui.generated, ui.funcidx_status, uic.column_position ");
        sql.append("from user_ind_columns uic, user_indexes ui ");
        sql.append("left outer join user_constraints uc ");
        sql.append("on ui.index_name = uc.constraint_name ");
        if (byTableName.isPresent()) {
	    	// With a table filter the same upper-cased name is bound twice: here, inside the join
	    	// condition, and again in the WHERE clause.
	    	sql.append("and uc.table_name = ? ");
	    }
        sql.append("and (uc.constraint_type = 'U' or uc.constraint_type = 'P') ");
        sql.append("where ui.index_name = uic.index_name ");
        sql.append("and ui.table_name = uic.table_name ");
        sql.append("and (ui.index_type = 'NORMAL' or ui.index_type = 'NORMAL/REV' or ui.index_type = 'FUNCTION-BASED NORMAL') ");
        sql.append("and uc.constraint_name is null ");
        if (byTableName.isPresent()) {
	    	sql.append("and ui.table_name = ? ");
	    }
        sql.append("order by ui.table_name, ui.index_name, uic.column_position ");

        // The map finds an index already started by its lower-case name, while the list keeps the
        // query's order for the result.
        Map<String, IndexDefinition> indexesByName = new HashMap<>();
        List<IndexDefinition> indexes = new ArrayList<>();
        StringBuilder params = new StringBuilder("params");

        try (PreparedStatement stmt = this.getConnection().prepareStatement(sql.toString())){
        	if (byTableName.isPresent()) {
      	  		String tableNameUpper = byTableName.get().toUpperCase();
      	  		stmt.setString(1, tableNameUpper);
      	  		stmt.setString(2, tableNameUpper);
      	  		params.append(" : ").append(tableNameUpper);
      	  		params.append(" : ").append(tableNameUpper);
      	  	}
          ResultSet rst = stmt.executeQuery();

          while (rst.next())
          {
            String tableName = rst.getString("table_name").toLowerCase();
            String indexName = rst.getString("index_name").toLowerCase();
            boolean isUnique = "UNIQUE".equalsIgnoreCase(rst.getString("uniqueness"));
            String columnName = rst.getString("column_name").toLowerCase();

            String indexType = rst.getString("index_type");
            final boolean isReverse = indexType != null && indexType.toLowerCase().contains("/rev");

            final boolean isNameGenerated = "Y".equals(rst.getString("generated"));
            // funcidx_status is ENABLED only for function-based indexes; these are read as
            // case-insensitive, matching getIndexedColumnSQL, which builds such indexes with
            // lower().
            final boolean isCaseInsensitive = "ENABLED".equalsIgnoreCase(rst.getString("funcidx_status"));
            IndexDefinition index = indexesByName.get(indexName);
            
            if (index == null) {
            	index = new IndexDefinition(indexName, tableName, null, null, isUnique, isNameGenerated, isCaseInsensitive, isReverse, true);
            	index.setIgnoreAllowNulls(true);
            	indexesByName.put(indexName, index);
            	indexes.add(index);
            }
            
            // handle function-based columns
            final String columnExpression = getColumnExpressions().get(indexName + ":" + rst.getInt("column_position"));
            if (columnExpression == null) {
              index.getColumnReferences().add(new ColumnReference(columnName));
            } else {
            	final String[] split = columnExpression.split("\"");
            	index.getColumnReferences().add(new ColumnReference(split[1].toLowerCase()));
            }
          }
        } catch (SQLException e) {
          getLog().logError(sql.toString() + params.toString(), e);
          throw e;
        }
        return indexes;
  }
  
  /**
   * Returns the column expressions of function-based indexes, keyed by index name and column position
   * @return
   * @throws SQLException
   */
  private Map<String, String> getColumnExpressions() throws SQLException {
	  // Loaded on the first call only; later calls reuse the map, so function-based indexes
	  // created afterwards are not seen by this instance.
	  if (null == _columnExpressions) {
	      StringBuilder sql = new StringBuilder();
	      sql.append("select index_name, column_position, column_expression ");
	      sql.append("from user_ind_expressions ");

	      _columnExpressions = new HashMap<>();

	      try (PreparedStatement stmt = this.getConnection().prepareStatement(sql.toString())){
	          ResultSet rst = stmt.executeQuery();

	          while (rst.next())
	          {
	        	  final String indexName = rst.getString(1).toLowerCase();
	        	  final int columnPosition = rst.getInt(2);
	        	  final String columnExpression = rst.getString(3);
	        	  _columnExpressions.put(indexName + ":" + columnPosition, columnExpression);
	          }
	      } catch (SQLException e) {
	          getLog().logError(sql.toString(), e);
	          throw e;
	        }
	  }
	  return _columnExpressions;
  }
  
	/**
	 * Returns Map with key = sequence name, value = sequence cache size
	 * (absent when the sequence has no cache)
	 * 
	 * @return
	 * @throws SQLException
	 */

	@Override
  protected final Map<String, Optional<String>> getSequenceCacheSizes() throws SQLException {
		// Reads ALL_SEQUENCES and lower-cases each name; a cache size of "0" means NOCACHE and is
		// stored as absent, while "20" becomes Optional.of("20"), the form
		// getSequenceCacheStatement turns back into " CACHE 20".
		final String sql = "select SEQUENCE_NAME, CACHE_SIZE from ALL_SEQUENCES";

	  final Map<String, Optional<String>> sequenceCacheSizes = Maps.newHashMap();
		try (PreparedStatement stmt = this.getConnection().prepareStatement(sql)){
	        ResultSet rst = stmt.executeQuery();

	        while (rst.next())
	        {
        	  final String sequenceName = rst.getString(1).toLowerCase();
        	  final String cacheSize = rst.getString(2);
        	  sequenceCacheSizes.put(sequenceName, "0".equals(cacheSize)? Optional.<String>absent() : Optional.of(cacheSize));
	        }
	    } catch (SQLException e) {
	        getLog().logError(sql, e);
	        throw e;
	    }
		return sequenceCacheSizes;
	}

	/**
	 * Builds the column part of CREATE INDEX: columns a and b on a reverse, case-insensitive index
	 * give " (lower(a), lower(b)) reverse tablespace <schema>_indx".
	 */
	@Override
    protected String getIndexedColumnSQL(IndexDefinition desiredIndexDef)
    {
        StringBuilder sql = new StringBuilder(" (");
        Iterator<ColumnReference> itr = desiredIndexDef.getColumnReferences().iterator();
        
        while (itr.hasNext()) {
        	if (desiredIndexDef.isCaseInsensitive()) {
        		sql.append("lower(").append(itr.next().getName()).append(")");
        	} else {
        		sql.append(itr.next().getName());
        	}
            if (itr.hasNext()) {
            	sql.append(", ");
            }
        }
        sql.append(")");
        
        if (desiredIndexDef.isReverse()) {
        	sql.append(" reverse");
        }
                
        // getIndexTablespaceName ignores its arguments, so nulls are passed.
        sql.append(" tablespace " + getIndexTablespaceName(null, null));
        
        return sql.toString();
    }

    /**
     * Create scheduled jobs
     * @param schemaDirs The directories in which sql creation scripts are stored
     * @throws SQLException
     */
	@Override
    public final void createJobs(List<File> schemaDirs) throws SQLException  {
		// The first directory's name decides the mode, so an empty list fails here; for any
		// directory not named "common", a PL/SQL block submits a job running
		// cnv_drop_unused_columns at 01:00 of the current day and then once a day, only when that
		// procedure exists and no such job is queued, so repeated runs add no duplicate job.
		final boolean isSavSchema = !"common".equals(schemaDirs.get(0).getName());
		if (isSavSchema) {
			// Add DB Job that calls cnv_drop_unused_columns if it exists
			StringBuilder sb = new StringBuilder();
			sb.append("DECLARE ");
			sb.append("   v_job number; ");
			sb.append("   v_job_count integer; ");
			sb.append("   v_proc_count integer; ");
			sb.append("BEGIN ");
			sb.append("   select count(*) into v_job_count from user_jobs where what = 'cnv_drop_unused_columns;'; ");
			sb.append("   select count(*) into v_proc_count from user_procedures where object_name='CNV_DROP_UNUSED_COLUMNS'; ");
			sb.append("   if (v_job_count = 0 and v_proc_count=1) then ");
			sb.append("      DBMS_JOB.SUBMIT(v_job,'cnv_drop_unused_columns;',trunc(sysdate) + 1/24,'SYSDATE + 1'); ");
			sb.append("   end if; ");
			sb.append("END; ");
			executeUpdate(sb.toString(), new ArrayList<>());
		}
    }

	/**
	 * Converts a schema datatype to it's implementation's equivalent
	 * @param genericDataType the datatype as specified in the schema 
	 * @return the implementation equivalent
	 */
	@Override
	public final String getImplDataType(String genericDataType) {
		// Input is lower-cased first and any type not listed passes through unchanged:
		// "VARCHAR(50)" becomes "varchar2(50)", "nvarchar(20)" becomes "nvarchar2(20)" because
		// replaceFirst finds "varchar" inside it, and "numeric(10,2)" becomes "number(10,2)".
		genericDataType = genericDataType.toLowerCase();
		String result = genericDataType;
		if ("bigint".equals(genericDataType)) {
			result = "number";
		}
		else if ("datetime".equals(genericDataType)) {
			result = "date";
		}
		else if ("id".equals(genericDataType) || "bigid".equals(genericDataType)) {
			result = "integer";
		}
		else if ("image".equals(genericDataType)) {
			result = "blob";
		}
		else if ("int".equals(genericDataType)) {
			result = "integer";
		}
		else if ("ntext".equals(genericDataType)) {
			result = "nclob";
		}
		else if ("real".equals(genericDataType)) {
			result = "number";
		}
		else if ("rowversion".equals(genericDataType)) {
			result = "number(38)";
		}
		else if ("text".equals(genericDataType)) {
			result = "clob";
		}
		else if ("guid".equals(genericDataType)) {
			// Returned as is; the if-else chain keeps this from being rewritten to nvarchar2
			// below.
			result = "nvarchar(36)";
		}
		else if (genericDataType.startsWith("varchar") || genericDataType.startsWith("nvarchar")) {
			result = genericDataType.replaceFirst("varchar", "varchar2");
		}
		else if (genericDataType.startsWith("numeric")) {
			result = genericDataType.replaceFirst("numeric", "number");
		}
		
		return result;
	}
	
	/**
	 * @see blackboard.db.schema.DbSchema#dropIndex(blackboard.db.schema.IndexDefinition)
	 */
	@Override
public final void dropIndex(IndexDefinition currentIndexDef) throws SQLException {
		final String sql = "drop index " + currentIndexDef.getIndexName();
		executeSQL(sql);
	}

	/**
	 * @see blackboard.db.schema.DbSchema#rebuildIndex(String, boolean)
	 */
	@Override
public final void rebuildIndex(String indexName, boolean reverse) throws SQLException {
		// Produces "alter index idx rebuild reverse" or "alter index idx rebuild noreverse", so
		// the index ends up in the requested form either way.
		StringBuilder rebuild = new StringBuilder();
		rebuild.append("alter index ");
		rebuild.append(indexName);
		rebuild.append(" rebuild");
		// explicitly ask for noreverse when the index is not to be reversed
		if (reverse) {
			rebuild.append(" reverse");
		} else {
			rebuild.append(" noreverse");
		}
		executeSQL(rebuild.toString());
	}

	/**
	 * @throws SQLException 
	 * @see blackboard.db.schema.DbSchema#dropRestrictingIndexesAndConstraintsOnColumn(blackboard.db.schema.TableDefinition,blackboard.db.schema.ColumnDefinition)
	 */
	@Override
public final void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition currentTableDef,
			ColumnDefinition currentColumn) throws SQLException 
	{
		// nothing to do for Oracle
	}

	/* (non-Javadoc)
	 * @see blackboard.db.schema.impl.AbstractDbSchema#addTableComments(blackboard.db.schema.TableDefinition)
	 */
	@Override
    public final void addTableComments(TableDefinition tableDef) {

    	// Writes the table comment and then each column's comment; the table's existing column
    	// comments are loaded once and reused for every column.
    	addDatabaseComment(tableDef);

    	final Map<String, String> columnComments = loadColumnComments(tableDef.getTableName());

    	for (ColumnDefinition columnDef : tableDef.getColumnDefinitions()) {
    		addDatabaseComment(columnDef, columnComments);
    	}

	}

	/**
	 * Add table comment
	 * @param tableDef
	 */
	private void addDatabaseComment(TableDefinition tableDef) {
		final String tableName = tableDef.getTableName();
		try {
			// No SQL is run when the comment is empty or the same as the one already stored.
			final String safeComment = getSafeComment(tableDef);
			if (StringUtil.isEmpty(safeComment)) {
				return;
			}
			String currentComment = loadTableComment(tableName);
			if (safeComment.equals(currentComment)) {
				return;
			}
			final StringBuilder sql = new StringBuilder();
			sql.append("comment on table ");
			sql.append(tableName); 
			sql.append(" is '");
			sql.append(safeComment);
			sql.append("'");
			executeSQL(sql.toString()); 
		} catch (SQLException e) {
			// Failures are logged and swallowed, so a table comment that cannot be written does
			// not stop the column comments.
			getLog().logError("Unable to add database comment for table " + tableName, e);
		}
	}

	private void addDatabaseComment(ColumnDefinition columnDef, Map<String, String> existingComments) {
		final String tableName = columnDef.getTableName();
		final String columnName = columnDef.getColumnName();
		try {
			final String safeComment = getSafeComment(columnDef);
			if (StringUtil.isEmpty(safeComment)) {
				return;
			}
			// Existing comments are looked up by lower-cased column name; an unchanged comment is
			// not written again.
			if (safeComment.equals(existingComments.get(columnDef.getColumnName().toLowerCase()))) {
				return;
			}

			final StringBuilder sql = new StringBuilder();
			sql.append("comment on column ");
			sql.append(tableName);
			sql.append(".");
			sql.append(columnName); 
			sql.append(" is '");
			sql.append(safeComment);
			sql.append("'");
			executeSQL(sql.toString());

		} catch (SQLException e) {
			// Logged and swallowed, so one failing column does not stop the rest.
			getLog().logError("Unable to add database comment for column " + tableName + "." + columnName, e);
		}
	}
	

	@Override
    protected final String getLoadTableCommentSQL() {
		// The name is compared lower-cased, so the bound value must be lower case to match.
		return "select comments from user_tab_comments where lower(table_name) = ?";
	}

	@Override
    protected final String getLoadColumnCommentSQL() {
		// Rows with no comment are left out, so a column without one is simply missing from the
		// loaded map.
		return "select column_name, comments from user_col_comments where comments is not null " 
				+ "and lower(table_name) = ?";
	}

	/**
	 * Overriding default implementation to allow connection to the database using 'sys'
	 */
	@Override
	protected Properties getDataSourceProperties(String url, String username, String password) {
	  // A "sys" login gets internal_logon=sysdba, the Oracle JDBC property for privileged logons;
	  // other users get empty properties, and url and password are not used.
	  Properties props = new Properties();
	  if (username.equalsIgnoreCase("sys"))
	    props.setProperty("internal_logon", "sysdba");
	  
	  return props;
	}
	
	/* (non-Javadoc)
	 * @see blackboard.db.schema.impl.AbstractDbSchema#isSqlServer()
	 */
	@Override
	public final boolean isSqlServer() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see blackboard.db.schema.impl.AbstractDbSchema#isOracle()
	 */
	@Override
	public final boolean isOracle() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see blackboard.db.schema.impl.AbstractDbSchema#getRowVersionDefaultValue()
	 */
	@Override
	protected Optional<String> getRowVersionDefaultValue() {
		// Oracle rowversion columns, mapped to number(38), default to 1.
		return Optional.<String>of("1");
	}
	
	/**
	 * Does nothing for Oracle
	 * @param entityName Table name whose comment to add
	 * @param entityType entity type (e.g., table, sequence, etc.)
	 * @param schemaElement The element containing the descriptive comment
	 */
	@Override
	public void addEntityComment(String entityName, EntityType entityType, AbstractSchemaElement schemaElement) {
		
	}

	/* (non-Javadoc)
	 * @see blackboard.db.schema.impl.AbstractDbSchema#getSequenceCacheStatement(com.google.common.base.Optional)
	 */
	@Override
	protected final String getSequenceCacheStatement(Optional<String> desiredCacheSize) {
		// The returned clause starts with a space
		return desiredCacheSize.isPresent() ? String.format(" CACHE %s", desiredCacheSize.get()) : " NOCACHE";
	}

	/**
	 * Wraps the DROP in an anonymous PL/SQL block that counts the matching object and runs the
	 * statement only when exactly one is found, so dropping a missing object raises no error; for
	 * a Table named foo the block runs EXECUTE IMMEDIATE 'DROP TABLE foo'.
	 */
	@Override
	public final void dropEntity(String entityName, DbSchema.EntityType entityType) throws SQLException
	{
	    Preconditions.checkNotNull(entityName);
	    Preconditions.checkNotNull(entityType);
	    
	    // Create a DROP statement
	    final StringBuilder dropSql = new StringBuilder("DROP ");
	    // The enum constant's name, upper-cased, gives the keyword: Table becomes TABLE, View
	    // becomes VIEW.
	    dropSql.append(entityType.name().toUpperCase());
	    dropSql.append(" ");
	    dropSql.append(entityName);
	  
	    // Wrap in a conditional that executes so only if the object exists
	    final StringBuilder sql = new StringBuilder("DECLARE ");
	    sql.append("v_count number; ");
	    sql.append("BEGIN ");
	    sql.append("SELECT count(1) INTO v_count ");
	    sql.append(getEntityExistsFromSql(entityName, entityType));
	    sql.append("; IF v_count = 1 THEN ");
	    // DDL cannot appear directly in a PL/SQL block, so the DROP runs through EXECUTE
	    // IMMEDIATE.
	    sql.append(String.format("EXECUTE IMMEDIATE '%s'; ", dropSql));
	    sql.append("END IF; END;");
	    
	    executeSQL(sql.toString());
	}

  @Override
  public String getDataTablespaceName(String dataDir, String indexDir) {
    // The directory arguments are not used: schema "bb" gets data tablespace "bb_data".
    return getSchemaName() + "_data";
  }

  @Override
  public String getIndexTablespaceName(String dataDir, String indexDir) {
    // As above, schema "bb" gets index tablespace "bb_indx", which getIndexedColumnSQL writes into
    // every index it creates.
    return getSchemaName() + "_indx";
  }
 }
