package blackboard.db.schema;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.DbUtil;
import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Caches the previous Blackboard version in one shared instance, so the first schema and
 * identifier queried decide the result for later calls.
 */
public class MiscUtil
{
    private static MiscUtil INSTANCE = new MiscUtil();
    private String _previousBbVersion = null;

    /**
     * Null means not yet read; the empty string means no earlier install was found.
     */
    protected final static String UNSET_PREV_BB_VERSION = null;
    protected final static String NO_PREV_BB_VERSION = "";

    /**
     * @param schema
     * @param dbIdentifier database identifier
     * @return true if Blackboard has never been installed on this database
     * @throws SQLException
     */
    public static boolean isFreshInstall(DbSchema schema, String dbIdentifier) throws SQLException
    {
        // True only when the version lookup found the marker for no earlier install; an
        // undetermined version gives false.
        return NO_PREV_BB_VERSION.equals(getUpgradeFromBbVersion(schema, dbIdentifier));
    }

    /**
     * @param fInputFile
     * @return String containing the contents of the file
     * @throws IOException
     */
    public static String readStringFromFile(File fInputFile) throws IOException
    {
        StringWriter sWriter;
        BufferedReader buffReader = new BufferedReader(new FileReader( fInputFile ));
        try
        {
            sWriter = new StringWriter();

            // Read entire file, write to string
            String strLine = "";
            while (strLine != null)
            {
                strLine = buffReader.readLine();
                if (strLine != null)
                {
                    sWriter.write(strLine);
                    sWriter.write("\n");
                }
            }

            sWriter.flush();
        }
        finally
        {
            if (buffReader != null)
                buffReader.close();
        }

        return sWriter.toString();
    }

    /**
     * This method reads a given SQL file, splitting out the commands which are
     * separated by a line containing only a slash (the oracle command separator).
     * <p>
     * If an updater is provided, dynamic schema properties declared in the migration script
     * will be substituted with the value of the property at runtime.
     *
     * @param updater optional updater used to substitute dynamic schema properties
     * @param fInputFile sql file to read
     * @param templateValues Properties containing values to substitute; can be null if
     *        the sql file is not a template.
     * @return list of SQL statements read from fInputFile.
     * @throws IOException
     */
    public static List<String> readSqlFromFile(DbSchemaUpdater updater, File fInputFile, Properties templateValues) throws IOException
    {
        List <String> sqlCommands = new ArrayList <String> ();
        StringWriter sWriter;
        BufferedReader buffReader = new BufferedReader(new FileReader( fInputFile ));
        try
        {
            sWriter = new StringWriter();

            // Read entire file, splitting out various SQL statements.  Lines
            // with "/" denote a SQL command break.  Full-line comments are
            // dropped; other lines pass through exactly as read.
            String strLine = "",
                    strLineTrimmed = "";
            while (strLine != null)
            {
                strLine = buffReader.readLine();
                if (strLine != null)
                {
                    strLineTrimmed = strLine.trim();
                    if (strLineTrimmed.equals("/"))
                    {
                        sWriter.flush();
                        String sql = sWriter.toString();
                        // OK, it could still be empty, but that's cool.

                        if (!(sql.trim().equals("")))
                            sqlCommands.add(sql);

                        // It's been added to the list, so get rid of it and
                        // prepare for the next command.
                        sWriter = new StringWriter();
                    }
                    else if (strLineTrimmed.startsWith("--"))
                    {
                        // This is a full-line comment. Skip it.
                        continue;
                    }
                    else
                    {
                        sWriter.write(strLine);
                        sWriter.write("\n");
                    }
                }
            }

            sWriter.flush();
        }
        finally
        {
            if (buffReader != null)
                buffReader.close();
        }
        String sql = sWriter.toString();
        // There's a chance that if the file ends at exactly a split point, we could end up
        // with an empty string. Don't include it in the created set.
        if (!(sql.trim().equals("")))
            sqlCommands.add(sql);

        // If the sql file is not meant to be a template, return.
        if(!DbSchemaUpdater.isSqlTemplate(fInputFile.getName()))
            return sqlCommands;

        // Otherwise, substitute the template properties with actual values.
        if (null == templateValues)
            throw new RuntimeException("Can not fill out template if no properties are provided.");

        List <String> parsedSqlCommands = new ArrayList<String>();
        for (String sqlCommand : sqlCommands)
        {
            // Each entry replaces its @@key@@ markers; the loop stops early once no "@@" remains,
            // and entries with a null value are skipped.
            for (Map.Entry<Object, Object> entry : templateValues.entrySet())
            {
                if(!sqlCommand.contains("@@"))
                    break;

                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                if(null != value)
                {
                    // Dynamic parameters are substituted before each key replacement, so they are
                    // resolved even if a key's own value adds new markers.
                    if (null != updater)
                        sqlCommand = updater.substituteDynamicParams(sqlCommand);
                    sqlCommand = sqlCommand.replace("@@"+key+"@@", value);
                }
            }
            parsedSqlCommands.add(sqlCommand);
        }
        return parsedSqlCommands;
    }

    /**
     * @param schema
     * @param dbIdentifier database identifier
     * @return the previous Blackboard version, or {@link #UNSET_PREV_BB_VERSION}
     * if could not determine the previous version.
     * @throws SQLException
     */
    public static String getUpgradeFromBbVersion(DbSchema schema, String dbIdentifier) throws SQLException
    {
        return INSTANCE.getPreviousBbVersion(schema, dbIdentifier);
    }

    /**
     * Reads the database only while the cached value is still null, so a read that gives null is
     * retried on the next call.
     */
    protected String getPreviousBbVersion(DbSchema schema, String dbIdentifier) throws SQLException
    {
        if (UNSET_PREV_BB_VERSION == _previousBbVersion)
            _previousBbVersion = readPreviousBbVersion(schema, dbIdentifier);

        return _previousBbVersion;
    }

    /**
     * @param schema
     * @param dbIdentifier database identifier
     * @return the currently installed Blackboard version or NO_PREV_BB_VERSION
     * if never installed.
     * @throws SQLException
     */
    private String readPreviousBbVersion(DbSchema schema, String dbIdentifier) throws SQLException
    {
        String prevBbVersion = UNSET_PREV_BB_VERSION;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String schemaName = schema.getSchemaName();
            String dataColumnName = null;

            if(StringUtil.isEqual(schemaName, AbstractDbSchema.getAdminInstanceName(dbIdentifier)))
            {
                dataColumnName = "install_version";
                String sql = String.format("select %s from system_history where pk1 = ( select max( pk1 ) from system_history )", dataColumnName);
                stmt = schema.getConnection().prepareStatement(sql);
            }
            else if(StringUtil.isEqual(schemaName, AbstractDbSchema.getDefaultInstanceName(dbIdentifier)))
            {
                dataColumnName = "registry_value";
                String sql = String.format("select %s from system_registry where registry_key = ?", dataColumnName);
                stmt = schema.getConnection().prepareStatement(sql);
                stmt.setString(1, SystemRegistryUtil.SystemInfoRegistryKey.release_number.name());
            }

            if(null != stmt)
            {
                rs = stmt.executeQuery();
                if(rs.next())
                    prevBbVersion = DbUtil.getString(rs, dataColumnName, NO_PREV_BB_VERSION);
            }
        }
        catch(SQLException se)
        {
          // A missing table (Oracle 942, SQL Server 208, PostgreSQL 42P01) means
          // Blackboard was never installed on this database.
          if(se.getErrorCode()==942 ||
             se.getErrorCode()==208 ||
             "42P01".equals(se.getSQLState()) ||
             se.getMessage().matches("^.*relation \".+\" does not exist.*$"))
          {
              prevBbVersion = NO_PREV_BB_VERSION;
          }
          else
              throw se;
        }
        finally
        {
            DbUtil.close(rs);
            DbUtil.close(stmt);
        }

        return prevBbVersion;
    }
}
