/*
 * Builds, and later shuts down, a Tomcat JDBC pool for one data store descriptor. initDataSource
 * takes the database type and Oracle-related settings, derives the JDBC URL, fills a Properties
 * set with credentials, driver, URL, driver properties, validation query and pool sizes, lets the
 * descriptor's pool properties override these, and hands the set to Tomcat's DataSourceFactory.
 * close and discardConnection then work on that data source and on the pooled connections it hands
 * out.
 */
package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DataStoreDescriptor;
import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;
import blackboard.db.DbTypeProperties;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.GeneralUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PooledConnection;

/**
 * Connection pool backed by a Tomcat JDBC data source.
 */
public class TomcatConnectionPool extends AbstractDataSourcePool
{

    public TomcatConnectionPool(DataStoreDescriptor config, ConnectionManager.Priority priority) {
        super(config, priority);
    }

    @Override
    public void close() {
        // The cast expects the data source built by initDataSource; a null means there is nothing
        // to shut down.
        DataSource ds = (DataSource) getDataSource();
        if ( ds != null )
             ds.close();
    }


    @Override
    protected javax.sql.DataSource initDataSource() throws InitializationException {

        DbType dbType = DbTypeFactory.getInstance(_config.getAppVersion().getType());
        DbTypeProperties dbTypeProperties = dbType.getProperties();

        /*
         *		----Oracle specific values----
         */

        ConfigurationService conf = ConfigurationServiceFactory.getInstance();

        // These Oracle settings only matter when the descriptor has no JDBC URL of its own, since
        // they feed DbConnectionSettings for the derived URL.
        String nameType = conf.getBbProperty("bbconfig.database.server.instancenametype.oracle","SID");

        String driverType = conf.getBbProperty("bbconfig.oracle.client.drivertype","thin");

        String tnsName = conf.getBbProperty("bbconfig.database.type.oracle.tns","");

        boolean failover = Boolean.valueOf(conf.getBbProperty("bbconfig.database.server.failover","false"));

        String failoverHost = conf.getBbProperty("bbconfig.database.server.failover.fullhostname","");

        // A missing or unparsable port yields -1 as the fallback value.
        int failoverPort = GeneralUtil.safeParseInt(conf.getBbProperty("bbconfig.database.server.failover.portnumber"), -1);

        // The descriptor's own JDBC URL, when it has one, names the database to connect to.
        String url = _config.getJdbcUrl() != null ? _config.getJdbcUrl() : dbTypeProperties.getJdbcUrl(DbConnectionSettings.createFor(dbType,_config.getDbHost(),_config.getDbPort(),_config.getDbInstance(),_config.getDbName(),nameType,driverType,tnsName,failover,failoverHost,failoverPort));

        // Keys here are Tomcat JDBC pool attribute names as read by DataSourceFactory.
        Properties prop = new Properties();
        prop.setProperty("username", _config.getDbUser());
        prop.setProperty("password", _config.getDbPass());
        prop.setProperty("name", _config.getDbName());

        prop.setProperty("driverClassName", _config.getDriver());

        prop.setProperty("url", url);

        Properties configProps = _config.getDriverProps();

        if (configProps != null) {
            // The pool setting takes a semicolon-separated list of key=value pairs.
            StringBuilder connectionProps = new StringBuilder();
            // For driver properties a=1 and b=2 this builds "a=1;b=2;" (the trailing semicolon is
            // kept), in whatever order stringPropertyNames iterates.
            for (String key : configProps.stringPropertyNames())
                connectionProps.append(key).append('=').append(configProps.getProperty(key)).append(';');
            prop.setProperty("connectionProperties", connectionProps.toString());
        }

        prop.setProperty("validationQuery", dbTypeProperties.getValidationQuery());
        prop.setProperty("maxActive", String.valueOf(getMaxPoolSize()));
        prop.setProperty("initialSize", String.valueOf(getInitialPoolSize()));
        prop.setProperty("minIdle", String.valueOf(getMinPoolSize()));
        // maxIdle equals maxActive, so idle connections are not trimmed below the pool maximum.
        prop.setProperty("maxIdle",String.valueOf(getMaxPoolSize()));
        // Runs after the defaults so the descriptor's pool properties win; a maxActive of 50 there
        // replaces the getMaxPoolSize value.
        prop.putAll(_config.getPoolProps());
        DataSourceFactory dsFactory = new DataSourceFactory();

        javax.sql.DataSource dataSource;
        try {
            dataSource = dsFactory.createDataSource( prop );
        } catch (Exception e) {
            // The failure is logged and rethrown with its cause, so pool initialization stops.
            LogServiceFactory.getInstance().logError("Error creating data source", e);
            throw new InitializationException(e);
        }

        return dataSource;
    }

    @Override
    public void discardConnection(Connection con) throws SQLException {
        // Without this call being made to the actual PooledConnection Tomcat does not destroy the connection.
        // We unwrap the connection to get the actual PooledConnection
        PooledConnection pooledConnection = con.unwrap(PooledConnection.class);
        // Must precede close: a discarded connection is destroyed on close instead of going back
        // to the pool for reuse.
        pooledConnection.setDiscarded(true);

        con.close();
    }

}
