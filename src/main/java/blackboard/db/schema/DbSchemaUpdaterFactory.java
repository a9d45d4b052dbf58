/*
 * Builds DbSchemaUpdater objects for the default virtual installation. Each getter looks up that
 * installation and the bb properties, then asks DbSchemaFactory for a schema. It hands the updater
 * the schema dirs, the schema, the properties, the installation's bb uid and a suffix made from
 * the database type name.
 */
package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * Creates DbSchemaUpdater for VI-based installations.
 */
public class DbSchemaUpdaterFactory
{
    /**
     * The single %s takes DbType.getTypeName(), so a type named "x" gives ".db-x".
     */
    public static final String FILE_SUFFIX_FORMAT = ".db-%s";

    /**
     * Updater for the installation's regular schema. It differs from getStatsInstance only in
     * calling DbSchemaFactory.getSchema instead of getStatsSchema.
     */
    public static DbSchemaUpdater getInstance(List<File> schemaDirs)
            throws SQLException
    {
        VirtualInstallation vi = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation();
        Properties props = ConfigurationServiceFactory.getInstance().getBbProperties();

        DbSchema schema = DbSchemaFactory.getSchema(vi);
        return new DbSchemaUpdater(schemaDirs, schema, props, vi.getBbUid(), getFileSuffix(vi));
    }

    public static DbSchemaUpdater getStatsInstance(List<File> schemaDirs)
            throws SQLException
    {
        VirtualInstallation vi = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation();
        Properties props = ConfigurationServiceFactory.getInstance().getBbProperties();

        DbSchema schema = DbSchemaFactory.getStatsSchema(vi);
        return new DbSchemaUpdater(schemaDirs, schema, props, vi.getBbUid(), getFileSuffix(vi));
    }

    /**
     * @param vi
     * @return file suffix, i.e. ".db-oracle"
     */
    public static String getFileSuffix(VirtualInstallation vi)
    {
        // The installation stores its database type as a name. That name is first resolved to a
        // DbType through DbTypeFactory, and the suffix is then formatted from that DbType's own
        // getTypeName.
        return getFileSuffix(DbTypeFactory.getInstanceByTypeName(vi.getDbType()));
    }

    public static String getFileSuffix(DbType dbType)
    {
        return String.format(FILE_SUFFIX_FORMAT, dbType.getTypeName());
    }
}
