package blackboard.db.schema;

import java.sql.SQLException;

/**
 * Represents a schema in a master database. Unlike other schemas (e.g. system,
 * vc) a MasterSchema deals in other databases (which in oracle-land are
 * represented as "tablespaces"), as opposed to tables.
 */
public interface MasterSchema extends DbSchema
{
    /**
     * @param databaseName
     * @return true if database with the specified <code>databaseName</code> exists
     * @throws SQLException
     */
    public boolean databaseExists(String databaseName) throws SQLException;

    /**
     * Creates a new database with the specified <code>databaseName</code>.
     *
     * @param databaseName
     * @param password password for <code>databaseName</code>
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public void createDatabase(String databaseName, String password) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;

    /**
     * Grants read access on the specified <code>targetSchema</code> to the
     * specified <code>sourceSchema</code>.
     *
     * @param sourceSchema
     * @param targetSchema
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public void grantReadAccess(DbSchema sourceSchema, DbSchema targetSchema) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;

    /**
     * Removes the user with the specified <code>userName</code> along with all
     * the associated tablespaces, if any.
     *
     * @param userName
     * @throws SQLException
     */
    public void dropUserAndTablespaces(String userName) throws SQLException;

    /**
     * Removes the tablespace with the specified <code>tablespaceName</code>.
     *
     * @param tablespaceName
     * @throws SQLException
     */
    public void dropTablespace(String tablespaceName) throws SQLException;

    /**
     * @param userName
     * @return true if user with the specified <code>userName</code> exists
     * @throws SQLException
     */
    public boolean userExists(String userName) throws SQLException;

    /**
     * Removes the user with the specified <code>userName</code>.
     *
     * @param userName
     * @throws SQLException
     */
    public void dropUser(String userName) throws SQLException;
}
