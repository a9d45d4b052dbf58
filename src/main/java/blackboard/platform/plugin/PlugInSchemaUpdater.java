package blackboard.platform.plugin;

import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.schema.DbSchemaUpdater;
import blackboard.db.schema.DbSchemaUpdaterFactory;
import blackboard.db.schema.hook.B2DbInstallHookException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.impl.PlugInLoggerImpl;
import blackboard.platform.registry.SystemRegistryEntryManager;
import blackboard.platform.registry.SystemRegistryEntryManagerFactory;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class provides the logic necessary to update a plug-in's database schemas (both VI and
 * Statistics schemas) when the plug-in is updated and B2 is upgraded. It determines whether the
 * plugin schema update needs to be executed based on the last time the plugin's schema was
 * updated and when the most recent B2 update was performed.
 *
 */
public class PlugInSchemaUpdater
{

  /*
   * Query used to determine when the most recent B2 upgrade occurred. Note this does not execute
   * the query itself and must be prepared with a connection prior to use. The execution result
   * should be a single string containing the installation time.
   */
  private static final String LEARN_INSTALL_TIME_QUERY = "SELECT MAX(install_date) max_install_date FROM system_history";

  // Template for tracking a plugin's schema update entry. Format string arguments are:
  // 1. plugin vendor ID
  // 2. plugin handle
  private static final String B2_UPDATE_TIME_KEY = "b2.%s-%s.last_schema_update";

  private final String _vendorId;
  private final String _handle;
  private final String _viSchemaDir;
  private final String _statsSchemaDir;
  private final PlugIn _plugin;
  private final String _b2UpdateTimeKey;

  /**
   * SimpleDateFormat is not thread safe, so one updater instance should not run execute
   * concurrently. The HH pattern is hours 0 to 23, so midnight formats as 00.
   */
  private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private final PlugInManager _pluginManager = PlugInManagerFactory.getInstance();
  private final SystemRegistryEntryManager _registryManager = SystemRegistryEntryManagerFactory
      .getInstance();

  /**
   * Creates a new instance of the updater that can be used to update a plugin's schemas.
   *
   * @param vendorId
   *          the ID of the plug-in vendor whose schemas are to be updated.
   * @param handle
   *          the handle of the plug-in whose schemas are to be updated.
   * @param viSchemaDir
   *          the name of the sub-directory within the plug-in's working directory containing the
   *          transactional database schema, or <code>null</code> if this plug-in doesn't create any
   *          transactional database objects
   * @param statsSchemaDir
   *          the name of the sub-directory within the plug-in's working directory containing the
   *          analytics database schema (dm and rollup), or <code>null</code> if this plugin doesn't
   *          create any analytics database objects
   * @throws IllegalArgumentException
   *           if the specified vendor ID or handle are not valid, are associated with an unknown
   *           plugin, or if the plugin doesn't specify a vi and/or statistics schema transform
   */
  public PlugInSchemaUpdater(String vendorId, String handle, String viSchemaDir,
      String statsSchemaDir)
  {
    if (StringUtil.isEmpty(vendorId) || StringUtil.isEmpty(handle))
    {
      throw new IllegalArgumentException("Plugin vendor ID and handle not specified");
    }

    _vendorId = vendorId;
    _handle = handle;
    // Registry key built from vendor and handle, e.g. vendor "acme" and handle "tool" give
    // "b2.acme-tool.last_schema_update".
    _b2UpdateTimeKey = String.format(B2_UPDATE_TIME_KEY, _vendorId, _handle);

    _plugin = _pluginManager.getPlugIn(_vendorId, _handle);
    if (_plugin == null)
    {
      throw new IllegalArgumentException(String.format("Could not load plugin %s-%s", _vendorId,
          _handle));
    }

    // Empty directory names are normalised to null so later checks only test for null.
    _viSchemaDir = StringUtil.notEmpty(viSchemaDir) ? viSchemaDir : null;
    _statsSchemaDir = StringUtil.notEmpty(statsSchemaDir) ? statsSchemaDir : null;
    // At least one schema directory is required; otherwise there would be nothing to update.
    if (_viSchemaDir == null && _statsSchemaDir == null)
    {
      throw new IllegalArgumentException("Schema directory not specified or invalid");
    }
  }

  /**
   * Executes the schema update.
   */
  public void execute()
  {
    // Ensure the updater has sufficient privileges to run.
    PrivilegedAction<Object> action = new PrivilegedAction<Object>()
    {
      public Object run()
      {
        try
        {
          SystemRegistryEntry entry = getB2UpdateEntry();
          // A missing registry entry means no prior run is recorded.
          String b2UpdateTime = entry == null ? null : entry.getValue();

          String learnUpdateTime = getLearnUpdateTime();

          // If no B2 update was recorded before, or B2 has been upgraded since,
          // we need to update the plugin's schema.
          if (b2UpdateTime == null || learnUpdateTime.compareTo(b2UpdateTime) >= 0)
          {
            updateSchema();
          }

          // The timestamp is written even when no update ran, so the next run only updates after a
          // newer install; if updateSchema throws, this is skipped and the update is retried next
          // time.
          setB2UpdateEntry(entry);
        }catch (Exception e)
        {
          LogServiceFactory.getInstance().logError(
              String.format("Error updating schema for B2 %s-%s", _vendorId, _handle), e);
        }
        return null;
      }
    };

    // Runs the work with this code's own privileges rather than those of its callers.
    AccessController.doPrivileged(action);
  }

  /**
   * Updates the transactional database, 'dm' and 'rollup' schemas.
   */
  private void updateSchema() throws SQLException, InitializationException,
      ParserConfigurationException, SAXException, IOException, B2DbInstallHookException
  {
    // The transactional schema is updated before the statistics schema.
    File workDir = _pluginManager.getWorkingDir(_plugin);

    if (_viSchemaDir != null)
    {
      updateSchema(workDir, _viSchemaDir, false);
    }

    if (_statsSchemaDir != null)
    {
      updateSchema(workDir, _statsSchemaDir, true);
    }
  }

  /**
   * This is the method that actually executes the schema transform.
   *
   * @param workDir
   *          - Plugin's working directory based on vendor Id and handle, contains sub directories
   *          that have plugin's schemas.
   * @param schemaDir
   *          - the name of the sub-directory within the plug-in's working directory containing the
   *          plugin's database or statistics schema.
   * @throws SQLException
   *           - SQL exception
   */
  private void updateSchema(File workDir, String schemaDir, boolean isStats)
      throws SQLException, InitializationException, ParserConfigurationException, SAXException,
      IOException, B2DbInstallHookException
  {
    // The updater takes a list, here holding the single schema directory under the working dir.
    List<File> schemaDirs = Arrays.asList(new File[] {new File(workDir, schemaDir)});
    DbSchemaUpdater updater = isStats ? DbSchemaUpdaterFactory.getStatsInstance(schemaDirs)
        : DbSchemaUpdaterFactory.getInstance(schemaDirs);
    updater.setLogger(new PlugInLoggerImpl());
    updater.update();
  }

  /*
   * Retrieves the time of the last B2 upgrade
   */
  private String getLearnUpdateTime()
      throws ConnectionNotAvailableException, InitializationException
  {
    String result;

    Connection con = ConnectionManager.getAdministrationConnection();
    try
    {
      JdbcQueryHelper helper = new JdbcQueryHelper(con, LEARN_INSTALL_TIME_QUERY);
      try
      {
        helper.executeQuery();

        // MAX over an empty system_history gives null, which is rejected below.
        result = helper.getFirstString(null);
      } finally
      {
        helper.close();
      }
    } finally
    {
      // The administration connection is released even if the query fails.
      ConnectionManager.releaseAdministrationConnection(con);
    }

    if (result == null)
    {
      throw new InitializationException("Could not determine last installation date");
    }

    return result;
  }

  /*
   * Retrieves a system registry entry representing the last time the B2 schema was updated. Null
   * may be returned for entries that were not previously set
   */
  private SystemRegistryEntry getB2UpdateEntry()
  {
    SystemRegistryEntry result;

    try
    {
      // A missing key is reported by exception and converted to null, marking a first run.
      result = _registryManager.getByKey(_b2UpdateTimeKey);
    }catch (KeyNotFoundException e)
    {
      result = null;
    }

    return result;
  }

  /*
   * Sets the last time that the B2 schema was updated
   */
  private void setB2UpdateEntry(SystemRegistryEntry entry)
      throws PersistenceException, ValidationException
  {
    // The time recorded is when this method runs, after any schema update, not when the update
    // began.
    String time = _dateFormat.format(Calendar.getInstance().getTime());
    if (entry == null)
    {
      entry = new SystemRegistryEntry(_b2UpdateTimeKey, time);
      _registryManager.saveSystemRegistryEntry(entry);
    } else
    {
      entry.setValue(time);
      _registryManager.update(entry);
    }
  }
}
