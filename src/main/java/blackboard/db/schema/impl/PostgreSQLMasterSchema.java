package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.MasterSchema;

import com.google.common.base.Optional;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Connects to the "postgres" database as superuser "postgres" to create, grant on and drop
 * per-site databases, users and tablespaces.
 */
public final class PostgreSQLMasterSchema
    extends PostgreSQLSchema
    implements MasterSchema
{
    public static final String POSTGRES = "postgres";


    /**
     * Names and values are placed with String.format; names are double-quoted, but only the
     * password is escaped, so names and paths must not contain quote characters.
     */
    private static final String CREATE_TABLESPACE_FMT = "CREATE TABLESPACE \"%s\" LOCATION '%s'";
    /**
     * Appended after CREATE DATABASE; template0 is used because a different LC_COLLATE cannot be
     * set when copying template1.
     */
    private static final String TEMPLATE0_WITH_LOCALE_FMT = " TEMPLATE template0 LC_COLLATE '%s'";
    private static final String CREATE_USER_FMT = "CREATE USER \"%s\" WITH PASSWORD '%s'";
    private static final String CREATE_DATABASE_FMT = "CREATE DATABASE \"%s\"";
    private static final String TABLESPACE_CLAUSE = " TABLESPACE \"%s\"";
    private static final String ALTER_DATABASE_OWNER_FMT = "ALTER DATABASE \"%s\" OWNER TO \"%s\"";
    private static final String GRANT_ALL_PRIV_FMT = "GRANT ALL PRIVILEGES ON DATABASE \"%s\" TO \"%s\"";
    private static final String GRANT_CREATE_ON_TABLESPACE_FMT = "GRANT CREATE ON TABLESPACE \"%s\" TO \"%s\"";
    private static final String HAS_CREATE_ON_TABLESPACE_PRIV_FMT = "SELECT has_tablespace_privilege('%s', '%s', 'CREATE')";
    private static final String GRANT_SCHEMA_USAGE_FMT = "GRANT USAGE ON SCHEMA %s TO \"%s\"";
    private static final String GRANT_CONNECT_FMT = "GRANT CONNECT ON DATABASE \"%s\" TO \"%s\"";
    private static final String ALTER_DEFAULT_PRIVILEGES_SELECT_FMT =
        "ALTER DEFAULT PRIVILEGES IN SCHEMA %s GRANT SELECT ON TABLES TO \"%s\"";
    private static final String ALTER_DEFAULT_PRIVILEGES_EXECUTE_FMT =
        "ALTER DEFAULT PRIVILEGES IN SCHEMA %s GRANT EXECUTE ON FUNCTIONS TO \"%s\"";
    private static final String CREATE_DBLINK_EXT = "CREATE EXTENSION IF NOT EXISTS dblink";

    private final DbConnectionSettings _connectionSettings;
    private final String _dbPassword;
    private final String _dataFileDir;
    private final String _indxFileDir;

    // A list of users to drop when dropTablespace is called
    private static final List<String> USERS_TO_DROP = new ArrayList<>();

    public PostgreSQLMasterSchema(final DbType dbType,
        final DbConnectionSettings.PostgreSQLConnectionSettings connectionSettings,
        final String dbPassword,
        final String dataFileDir,
        final String indxFileDir,
        final String dbIdentifier)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        super(dbType,
            connectionSettings,
            POSTGRES,
            POSTGRES,
            dbPassword,
            POSTGRES,
            dbIdentifier);
        _connectionSettings = connectionSettings;
        _dbPassword = dbPassword;
        _dataFileDir = dataFileDir;
        _indxFileDir = indxFileDir;
    }

    @Override
    public void createDatabase(final String dbName,
        final String dbPassword)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException
    {
        // Without a collation the database takes the template1 default.
        this.createDatabase(dbName, dbPassword, Optional.absent());
    }


    /**
     * Create the dblink extension on the database,
     * using a superuser connection to that database.
     */
    public void createDBLinkExtension(String dbName) throws Exception {
    	PostgreSQLSchema schema = this.getSchemaAsSuperuser(dbName);
    	schema.executeSQL(CREATE_DBLINK_EXT);
    }

    /**
     * create a database.
     * note that Postgres tablespaces are shared across databases
     * so dataFileDir and indxFileDir must exist before this method
     * is called.
     */
    public void createDatabase(final String dbName,
        final String dbPassword,
        final Optional<String> collation)
        throws SQLException
    {
        // The database user has the same name as the database; the password is only set when the
        // user is new.
        if (!userExists(dbName))
        {
            executeSQL(String.format(CREATE_USER_FMT, dbName, escapeLiteral(dbPassword)));
        }
        //
        // Create the tablespaces before creating the database.
        //
        createTablespaces(dbName);

        // Skipped on rerun, so a later collation or tablespace change is not applied to an
        // existing database.
        if (!databaseExists(dbName))
        {
            String createDatabaseSql = String.format(CREATE_DATABASE_FMT, dbName);
            if (collation.isPresent())
            {
                createDatabaseSql = createDatabaseSql + String.format(TEMPLATE0_WITH_LOCALE_FMT, collation.get());
            }
            final String tablespace = getDataTablespaceName(_dataFileDir, _indxFileDir);
            // only specify the table space if not pg_default
            if (!isDefaultTablespace(tablespace))
            {
                createDatabaseSql = createDatabaseSql + String.format(TABLESPACE_CLAUSE, tablespace);
            }
            executeSQL(createDatabaseSql);
        }

        // Grant and owner change run every time, so calling again on an existing database
        // reapplies them.
        executeSQL(String.format(GRANT_ALL_PRIV_FMT, dbName, dbName));

        String alterDatabaseSql = String.format(ALTER_DATABASE_OWNER_FMT, dbName, dbName);
        executeSQL(alterDatabaseSql);
    }

    /**
     * Doubles single quotes so the value can be placed inside a SQL string literal.
     */
    private static String escapeLiteral(final String value)
    {
        // Doubling quotes keeps a password like o'k from ending the literal: o'k becomes o''k.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * create the data and index table spaces and grant dbName privilege on them
     */
    private void createTablespaces(final String dbName) throws SQLException
    {
        // Data and index tablespace names both come from the two directories; if they are equal
        // the second create is skipped by the existence check.
        final String dataTablespace = getDataTablespaceName(_dataFileDir, _indxFileDir);
        if (!entityExists(dataTablespace, PgEntityType.Tablespace))
        {
            createTablespace(dataTablespace, _dataFileDir);
        }
        grantTablespacePrivilege(dataTablespace, dbName);
        final String indexTablespace = getIndexTablespaceName(_dataFileDir, _indxFileDir);
        if (!entityExists(indexTablespace, PgEntityType.Tablespace))
        {
            createTablespace(indexTablespace, _indxFileDir);
        }
        grantTablespacePrivilege(indexTablespace, dbName);
    }

    /**
     * Execute the SQL to create a tablespace
     */
    private void createTablespace(final String tablespaceName,
        final String directory) throws SQLException
    {
        executeSQL(String.format(CREATE_TABLESPACE_FMT, tablespaceName, directory));
    }

    /**
     * returns true if tablespaceName is the default table space
     *
     * @return true if tablespaceName is the default table space
     */
    private boolean isDefaultTablespace(final String tablespaceName)
    {
        return tablespaceName.equals("pg_default");
    }

    /**
     * grant privilege to dbName for tablespaceName
     */
    private void grantTablespacePrivilege(final String tablespaceName, final String dbName) throws SQLException
    {
        // only grant privilege if the table space is not the default
        if (!isDefaultTablespace(tablespaceName))
        {
            // Checks first so the grant is not repeated; Postgres returns booleans as "t" or "f".
            final String result = executeSingleValueQuery(String.format(HAS_CREATE_ON_TABLESPACE_PRIV_FMT, dbName, tablespaceName),
                Collections.emptyList());
            if (!result.equals("t"))
            {
                executeSQL(String.format(GRANT_CREATE_ON_TABLESPACE_FMT, tablespaceName, dbName));
            }
        }
    }

    /**
     * Grant permissions on a schema to a user.  Note this must be done by
     * a user with appropriate privilege on a schema
     *
     * @param targetSchema {@code DbSchema} owning the schema to grant access to
     * @param grantedSchema {@code DbSchema} representing the user to grant access
     */
    @Override
    public void grantReadAccess(final DbSchema targetSchema,
        final DbSchema grantedSchema) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException
    {
        //
        // We must be connected to the database, otherwise the connect will fail.
        //

        // Grant connect privilege.
        targetSchema.executeSQL(String.format(GRANT_CONNECT_FMT, targetSchema.getSchemaName(), grantedSchema.getSchemaName()));

        // Default privileges cover only objects created after this point; existing tables and
        // functions get no grant here.
        grantSchemaReadAccess(targetSchema, grantedSchema, "public");

        // Also grant access on the code schema, if the db type has one.
        final String codeSchemaName = targetSchema.getDbType().getCodeSchemaName();
        if (codeSchemaName != null)
        {
            // A null code schema name means the DB type has none, so only public is granted.
            grantSchemaReadAccess(targetSchema, grantedSchema, codeSchemaName);
        }
    }

    public void grantSchemaReadAccess(final DbSchema targetSchema,
        final DbSchema grantedSchema,
        final String schemaName) throws SQLException
    {
        // Grant usage on the schema.
        targetSchema.executeSQL(String.format(GRANT_SCHEMA_USAGE_FMT, schemaName, grantedSchema.getSchemaName()));
        // Grant select permission on all new tables.
        targetSchema.executeSQL(String.format(ALTER_DEFAULT_PRIVILEGES_SELECT_FMT, schemaName, grantedSchema.getSchemaName()));

        // Same as above for functions, so the granted user can call later-created functions.
        targetSchema.executeSQL(String.format(ALTER_DEFAULT_PRIVILEGES_EXECUTE_FMT, schemaName, grantedSchema.getSchemaName()));
    }

    /**
     * Return an instance of {@code PostgreSQLSchema} with superuser privileges
     * this should be used sparingly.
     *
     * @param dbName Name of the database.
     * @return {@code PostgreSQLSchema} of database supplied.
     */
    public PostgreSQLSchema getSchemaAsSuperuser(final String dbName) throws SQLException
    {
        try
        {
            // Same host and port, but connects to dbName instead of the postgres database.
            final DbConnectionSettings.PostgreSQLConnectionSettings settings
                = new DbConnectionSettings.PostgreSQLConnectionSettings(_connectionSettings.getHostname(),
                    _connectionSettings.getPort(),
                    dbName);
            // Logs in as postgres with the master password while the schema name stays dbName.
            return new PostgreSQLSchema(getDbType(),
                settings,
                dbName,
                POSTGRES,
                _dbPassword,
                dbName,
                getIdentifier());
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
        {
            throw new SQLException(e);
        }
    }

    /*
     * Dropping a database does not drop its user right away.  The user name
     * is remembered in USERS_TO_DROP, and all remembered users are dropped
     * when the data tablespace is dropped by dropTablespace().
     */

    @Override
    public void dropUserAndTablespaces(final String dbName) throws SQLException
    {
        // Despite its name this drops only the database; the user and tablespaces go later in
        // dropTablespace().
        dropTablespace(dbName);
        USERS_TO_DROP.add(dbName);
    }

    @Override
    public void dropTablespace(final String dbName) throws SQLException
    {
        dropEntity(dbName, PgEntityType.Database);
    }

    public void dropTablespace() throws SQLException
    {
        final String dataTablespace = getDataTablespaceName(_dataFileDir, _indxFileDir);
        // pg_default is built in and is never dropped.
        if (!"pg_default".equals(dataTablespace))
        {
            dropEntity(dataTablespace, PgEntityType.Tablespace);
        }

        // Users are dropped after the tablespace; if a drop fails, that user and all after it stay
        // in the list.
        final Iterator<String> iter = USERS_TO_DROP.iterator();
        while (iter.hasNext())
        {
            dropUser(iter.next());
            // Removed right after the drop so a later call does not try to drop the same user
            // again.
            iter.remove(); // Can't remove same user later on since user is gone.
        }
    }

    @Override
    public void dropUser(final String dbUserName) throws SQLException
    {
        dropEntity(dbUserName, PgEntityType.User);
    }

    @Override
    public boolean userExists(final String dbUserName) throws SQLException
    {
        return entityExists(dbUserName, PgEntityType.User);
    }
}
