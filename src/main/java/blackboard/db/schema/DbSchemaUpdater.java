/*
 * Brings a database schema up to the state described by schema definition files: it creates or
 * alters tables, columns, indexes and constraints, then replaces SQL entities, runs custom SQL
 * scripts and install hooks, and loads data templates. update() drives one fixed sequence. A
 * sibling "common" directory is updated first. Then come pre-update SQL and hooks, optional
 * internationalization conversions on worker threads, per-table structure changes, foreign keys,
 * sequences and jobs, the entities, post-schema SQL, data templates, post-update SQL and hooks,
 * and finally table comments. The configuration Properties are shared with every helper and
 * receive derived values in the constructor. The DbSchema is closed when update() or remove()
 * ends, so an instance serves one such call.
 */
package blackboard.db.schema;

import blackboard.base.InitializationException;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.db.datatemplate.DataTemplateUpdater;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.schema.DbSchema.EntityType;
import blackboard.db.schema.hook.B2DbInstallHook;
import blackboard.db.schema.hook.B2DbInstallHookException;
import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.platform.extension.util.ExtensionClassLoader;
import blackboard.util.IOUtil;
import blackboard.util.ReflectionUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.xml.sax.SAXException;

public class DbSchemaUpdater extends DbSchemaLogger
{
  /**
   * Key under which the constructor stores the version being upgraded from, or an empty string if
   * it is unknown; getPreviousVersion reads it back.
   */
  protected static final String PREVIOUS_BB_VERSION_NUMBER = "previous.bbconfig.version.number";
  /**
   * Key under which the constructor publishes the lower-cased implementation type of "id", so
   * templates and later steps can read it from the shared properties.
   */
  private static final String DATABASE_ID_TYPE = "database.id.type";

  /**
   * Only the value "true", in any case, makes update() skip adding table and column comments.
   */
  private static final String INSTALLER_SKIP_DB_COMMENTS = "bbinstaller.skip.db.comments";

  /** Property name which reflects the name for the default virtual installation */
  private static final String TEMPLATE_DEFAULT_VI = "runtime.db.default_vi";

  /**
   * Four characters long; getEntityName strips exactly this many from a name ending in it.
   */
  private static final String SQL_EXT = ".sql";

  /**
   * Thirteen characters long; getEntityName strips exactly this many from a name ending in it.
   */
  private static final String SQL_TEMPLATE_EXT = ".sql.template";

  /**
   * Keeps only elements that are available for the current database type and applicable to the
   * configured "bbconfig.version.number". It reads _dbSchema and _bbConfigProps when apply runs,
   * not at construction, so it works even though those fields are assigned later in the
   * constructor.
   */
  private final Predicate<SchemaElementDefinition> _schemaElementPredicate = new Predicate<SchemaElementDefinition>()
  {

    public boolean apply(SchemaElementDefinition element)
    {
      return element.isAvailable(_dbSchema.getDbType()) && element.isApplicableForVersion(_bbConfigProps.getProperty("bbconfig.version.number"));
    }

  };

  /**
   * Resolves an element to its SQL file through getCustomSqlFile, so the file-name suffix lookup
   * order applies to listed entities as well.
   */
  private final Function<SchemaElementDefinition, File> _toSqlFile = new Function<SchemaElementDefinition, File>()
  {

    public File apply(SchemaElementDefinition element)
    {
      return getCustomSqlFile(element.getDir(), element.getName());
    }

  };

  /**
   * Set through setWebappDir; while null, executeJVMRunnable runs no hooks. It is also the root
   * handed to the extension class loader and to each hook.
   */
  private File _webappDir;

  /**
   * Only when true are install hooks executed; otherwise each hook is logged as an error and
   * skipped.
   */
  private boolean _signed;

  /**
   * Passed to the ExtensionClassLoader created for each hook.
   */
  private String _uniqueHandle;

  /**
   * Stores the inputs and writes three derived properties into the caller's Properties object: the
   * default virtual installation name, the previous version ("" when unknown) and the id type. It
   * also caches lower-cased implementation type names for the prefix tests in
   * doInternationalizationConversion. The suffix is appended to entity directory names and tried
   * on custom SQL file names.
   */
  public DbSchemaUpdater(List<File> schemaDirs, DbSchema dbSchema, Properties bbConfigProps, String bbuid, String fileNameSuffix)
      throws SQLException
  {
    _schemaDirs = schemaDirs;
    _dbSchema = dbSchema;
    _bbConfigProps = bbConfigProps;

    // calculate the default virtual installation name from the bbconfig.database.identifier property
    String identifier = _bbConfigProps.getProperty("bbconfig.database.identifier");
    _bbConfigProps.setProperty(TEMPLATE_DEFAULT_VI, AbstractDbSchema.getDefaultInstanceName(identifier));

    String previousVersion = MiscUtil.getUpgradeFromBbVersion(dbSchema, identifier);
    _bbConfigProps.setProperty(PREVIOUS_BB_VERSION_NUMBER, ((null != previousVersion) ? previousVersion : ""));

    _bbuid = bbuid;
    _fileNameSuffix = fileNameSuffix;

    ID = dbSchema.getImplDataType("id").toLowerCase(); //$NON-NLS-1$
    IMAGE = dbSchema.getImplDataType("image").toLowerCase(); //$NON-NLS-1$
    VARCHAR = dbSchema.getImplDataType("varchar").toLowerCase(); //$NON-NLS-1$
    NVARCHAR = dbSchema.getImplDataType("nvarchar").toLowerCase(); //$NON-NLS-1$
    TEXT = dbSchema.getImplDataType("text").toLowerCase(); //$NON-NLS-1$
    NTEXT = dbSchema.getImplDataType("ntext").toLowerCase(); //$NON-NLS-1$
    NUMBER = dbSchema.getImplDataType("number").toLowerCase(); //$NON-NLS-1$
    FLOAT = dbSchema.getImplDataType("float").toLowerCase(); //$NON-NLS-1$
    INTEGER = dbSchema.getImplDataType("int").toLowerCase(); //$NON-NLS-1$

    _bbConfigProps.setProperty(DATABASE_ID_TYPE, ID);

  }

  /**
   * Uses an empty file-name suffix. With "" every name "ends with" the suffix, and
   * getEntityFilename strips nothing.
   */
  public DbSchemaUpdater(List<File> schemaDirs, DbSchema dbSchema, Properties bbConfigProps, String bbuid) throws SQLException
  {
    this(schemaDirs, dbSchema, bbConfigProps, bbuid, "");
  }

  /**
   * Delegates with a new mutable list and then adds the single directory to it. The field is
   * final, but the list it holds can still be changed.
   */
  public DbSchemaUpdater(File schemaDir, DbSchema dbSchema, Properties bbConfigProps, String bbuid) throws SQLException
  {
    this(new ArrayList<File>(), dbSchema, bbConfigProps, bbuid);
    _schemaDirs.add(schemaDir);
  }

  /**
   * Find out the version that the database content was *upgraded* from.
   *
   * @return The version that the database content was upgraded from, an empty string if it is not known.
   */
  public String getPreviousVersion()
  {
    // Returns the value written by the constructor, so it is "" rather than null when no earlier
    // version was found.
    return _bbConfigProps.getProperty(PREVIOUS_BB_VERSION_NUMBER);
  }

  public void update() throws SQLException, IOException, B2DbInstallHookException, ParserConfigurationException, SAXException,
      InitializationException
  {
    try
    {
      // The timing label names only the first schema directory, so update() needs at least one
      // directory in the list.
      startTiming("overall update of schema in " + _dbSchema.getSchemaName() + " (" + _schemaDirs.get(0).getName() + ")");

      // make sure that the common updates are performed first
      for (File schemaDir : _schemaDirs)
      {
        // A separate updater on the sibling "common" directory runs to completion before this one
        // parses its own definitions. It runs once for each non-common directory whose parent has
        // a "common" child.
        if (!schemaDir.getName().equals("common"))
        {
          File commonSchemaDir = new File(schemaDir.getParentFile(), "common");
          if (commonSchemaDir.exists())
          {
            DbSchemaUpdater commonSchemaUpdater = new DbSchemaUpdater(commonSchemaDir, _dbSchema, _bbConfigProps, _bbuid);
            commonSchemaUpdater.setLogger(getLogger());
            commonSchemaUpdater.update();
          }
        }
      }

      // Disable column caching
      _dbSchema.setCacheEnabled(false);

      // The parser receives this updater, and the returned definition carries the table list
      // together with the optional element lists for scripts, hooks and entities.
      SchemaXmlParser schemaXmlParser = new SchemaXmlParser(this);
      SchemaDefinition schemaDef = schemaXmlParser.parse(_schemaDirs);
      executeCustomSql("pre_update_sql", schemaDef.getPreUpdateSQL());
      executeJVMRunnable(schemaDef.getPreUpdateJVMApps());

      List<TableDefinition> tableDefs = schemaDef.getTableDefinitions();

      // convert columns to internationalized data types where the schema requires it
      if (_dbSchema.requiresI18NConversion())
      {
        convertColumns(tableDefs);
      }

      // Enable column caching
      _dbSchema.setCacheEnabled(true);

      DbType dbType = _dbSchema.getDbType();

      // update tables and columns
      for (TableDefinition desiredTableDef : tableDefs)
      {
        if (desiredTableDef.isAvailable(dbType))
        {
          updateTableAndColumns(_dbSchema, desiredTableDef);
          updateIndexes(_dbSchema, desiredTableDef);
          updatePrimaryKey(_dbSchema, desiredTableDef);
          updateUniqueConstraints(_dbSchema, desiredTableDef);
        }
      }

      // update foreign key constraints
      for (TableDefinition desiredTableDef : tableDefs)
      {
        if (desiredTableDef.isAvailable(dbType))
        {
          updateForeignKeys(_dbSchema, desiredTableDef);
        }
      }

      _dbSchema.createSequences(schemaDef.getSequenceDefinitions(), this);

      _dbSchema.createJobs(_schemaDirs);

      // Entity order matters: packages and their bodies come first, then types, functions, views
      // and procedures under the schema path set by setSchemaPath(..., true), and triggers after
      // the path is switched back with false.
      updateEntities(EntityType.Package, schemaDef.getPackages());
      updateEntities(EntityType.PackageBody, schemaDef.getPackagesBodies());

      DbUtil.setSchemaPath(_dbSchema.getConnection(), dbType, true);

      updateEntities(EntityType.Type, schemaDef.getTypes());

      updateEntities(EntityType.Function, schemaDef.getFunctions());

      updateEntities(EntityType.View, schemaDef.getViews());

      updateEntities(EntityType.Procedure, schemaDef.getStoredProcedures());

      DbUtil.setSchemaPath(_dbSchema.getConnection(), dbType, false);

      updateEntities(EntityType.Trigger, schemaDef.getTriggers());

      // Post-schema SQL runs after all structural objects exist but before data templates load.
      // Post-update SQL and hooks run after the data.
      executeCustomSql("post_schema_update_sql", schemaDef.getPostSchemaUpdateSQL());

      DataTemplateUpdater dataTemplateUpdater = new DataTemplateUpdater(_schemaDirs, _dbSchema, _bbConfigProps, this);
      dataTemplateUpdater.update();

      executeCustomSql("post_update_sql", schemaDef.getPostUpdateSQL());
      executeJVMRunnable(schemaDef.getPostUpdateJVMApps());

      // add table and column comments unless skipped by configuration
      String skipComments = _bbConfigProps.getProperty(INSTALLER_SKIP_DB_COMMENTS, "false");
      // Any value other than "true", ignoring case, including the default "false", means comments
      // are added.
      if (!"true".equalsIgnoreCase(skipComments))
      {
        startTiming("updating schema comments");

        for (TableDefinition desiredTableDef : tableDefs)
        {
          // The same availability filter as the structure passes, so comments are only added for
          // tables that were created or updated.
          if (desiredTableDef.isAvailable(_dbSchema.getDbType()))
          {
            _dbSchema.addTableComments(desiredTableDef);
          }
        }

        stopTiming();
      }
      else
      {
        logDebug(String.format("Skipping adding database comments (%s was set)", INSTALLER_SKIP_DB_COMMENTS));
      }

      stopTiming();
    }
    finally
    {
      // Closing the schema here, even on failure, ends this updater's use of it.
      _dbSchema.close();
    }
  }

  /**
   * Runs in two phases. First, internationalizeTable on every table queues stored-procedure calls
   * into _conversionsByTable, one list per table. Then between one and eight ConversionProcessor
   * threads drain that map. The thread count comes from the environment variable
   * conversion_thread_count and defaults to 2. An unset variable makes parseInt receive null and
   * throw NumberFormatException, which leaves the default. The values "0" and "-3" become 1, and
   * "20" becomes 8.
   */
  private void convertColumns(List<TableDefinition> tableDefs) throws SQLException
  {
    for (TableDefinition desiredTableDef : tableDefs)
    {
      internationalizeTable(_dbSchema, desiredTableDef);
    }

    int threadCount = 2;
    String strThreadCount = System.getenv("conversion_thread_count");
    try
    {
      threadCount = Integer.parseInt(strThreadCount);
    }
    catch (NumberFormatException e)
    {
      // keep the default thread count
    }

    if (threadCount < 1)
    {
      threadCount = 1;
    }
    if (threadCount > 8)
    {
      threadCount = 8;
    }

    logDebug("Conversion Processing Threads: " + threadCount);

    List<Thread> processingThreads = new ArrayList<Thread>();
    try
    {
      for (int i = 0; i < threadCount; i++)
      {
        // Thread number 0 works on the schema's existing connection, and higher numbers open their
        // own. The number decides which connection is used.
        Thread t = new Thread(new ConversionProcessor(this, i), "ConversionProcessor");
        t.start();
        processingThreads.add(t);
      }

      for (Thread t : processingThreads)
      {
        // All threads are joined before any error is checked, so every started conversion has
        // finished or stopped when this method returns.
        t.join();
      }
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }

    // Only the last SQLException a worker stored is rethrown. Once one is set, every worker stops
    // taking new tables.
    if (_conversionException != null)
    {
      throw _conversionException;
    }
  }

  public void remove() throws SQLException, IOException
  {
    try
    {
      // Clears the data the data templates would load. It changes no schema structure and closes
      // the schema afterwards.
      DataTemplateUpdater dataTemplateUpdater = new DataTemplateUpdater(_schemaDirs, _dbSchema, _bbConfigProps, this);
      dataTemplateUpdater.removeAllData();
    }
    finally
    {
      _dbSchema.close();
    }
  }

  /**
   * Returns the given string, or an empty string for null.
   */
  protected static String safeString(String str)
  {
    if (str == null)
    {
      return "";
    }
    return str;
  }

  /**
   * Orders table names so that qti_asi_data and qti_result_data come first; all other tables are ordered
   * alphabetically.
   */
  private static class TableNameComparator implements Comparator<String>, Serializable
  {
    private static final long serialVersionUID = 0L;

    private final static Map<String, Integer> ORDINAL_VALUE = new HashMap<String, Integer>();

    static
    {
      // Negative ordinals sort these two tables ahead of all others, because unlisted names get 0.
      // For example, compare("qti_asi_data", "users") returns -100 - 0 = -100, and
      // compare("qti_asi_data", "qti_result_data") returns -100 - (-99) = -1.
      ORDINAL_VALUE.put("qti_asi_data", -100);
      ORDINAL_VALUE.put("qti_result_data", -99);
    }

    public int compare(String comp1, String comp2)
    {
      Integer i1 = ORDINAL_VALUE.get(comp1);
      Integer i2 = ORDINAL_VALUE.get(comp2);
      if (i1 == null)
        i1 = 0;
      if (i2 == null)
        i2 = 0;
      // When neither name has an ordinal, the names are compared alphabetically. Subtracting
      // ordinals is safe here because all values lie between -100 and 0.
      if (i1 == 0 && i2 == 0)
        return comp1.compareTo(comp2); // equal ordinals alphabetically
      return i1 - i2;
    }
  };

  /**
   * Queued conversions keyed by lower-cased table name, in TableNameComparator order. The workers
   * therefore take qti_asi_data, then qti_result_data, then the remaining tables alphabetically.
   */
  protected Map<String, List<ConversionProcedureInvocation>> _conversionsByTable = new TreeMap<String, List<ConversionProcedureInvocation>>(
      new TableNameComparator());

  protected Iterator<List<ConversionProcedureInvocation>> _conversionsByTableItr = null;

  /**
   * Written by whichever worker hits an SQLException, and read by the other workers and by
   * convertColumns after the join.
   */
  protected SQLException _conversionException = null;

  // hands out the conversions of the next table to be processed
  protected synchronized List<ConversionProcedureInvocation> nextTablesConversions()
  {
    // The iterator is created lazily on the first call, after convertColumns has finished filling
    // the map. Because the method is synchronized, each table's list goes to exactly one thread.
    if (_conversionsByTableItr == null)
    {
      _conversionsByTableItr = _conversionsByTable.values().iterator();
    }

    if (_conversionsByTableItr.hasNext())
    {
      return _conversionsByTableItr.next();
    }
    else
    {
      // A null result tells a worker that no table is left, which ends its loop.
      return null;
    }
  }

  /**
   * If the schema definition lists elements of this type, only those are replaced, after filtering
   * by database type and version. For types that must be dropped before replacement, every listed
   * entity is dropped before any is created. A missing file is only found in the create loop,
   * after the drops have run. With no listed elements, the directory-driven overload below is
   * used.
   */
  protected void updateEntities(EntityType entityType, List<SchemaElementDefinition> schemaElements) throws IOException, SQLException
  {
    if (null == schemaElements || schemaElements.isEmpty())
    {
      updateEntities(entityType);
    }
    else
    {
      // only drop the entities listed in the schema definition
      List<File> sqlFiles = FluentIterable.from(schemaElements).filter(_schemaElementPredicate).transform(_toSqlFile).toList();

      if (_dbSchema.entityRequiresDropBeforeReplace(entityType))
      {
        for (File sqlFile : sqlFiles)
        {
          String entityName = getEntityName(sqlFile);
          _dbSchema.dropEntity(entityName, entityType);
        }
      }

      for (File sqlFile : sqlFiles)
      {
        if (sqlFile.exists())
        {
          executeEntitySql(entityType, sqlFile, false);
        }
        else
        {
          throw new IOException("Unable to find SQL file " + sqlFile);
        }
      }
    }
  }

  /**
   * Replaces every entity file found in the type's directory, with the file-name suffix appended
   * to the directory name, under each schema directory. Files named in creation-order.txt run
   * first, in the order listed, and the rest follow in listFiles order. Each file is dropped
   * before creation when the entity type requires it.
   */
  private void updateEntities(EntityType entityType) throws IOException, SQLException
  {
    Map<EntityType, String> dirMapping = Maps.newHashMap();
    dirMapping.put(EntityType.Type, "types");
    dirMapping.put(EntityType.Function, "functions");
    dirMapping.put(EntityType.Package, "packages");
    dirMapping.put(EntityType.PackageBody, "package_bodies");
    dirMapping.put(EntityType.Procedure, "stored_procedures");
    dirMapping.put(EntityType.Trigger, "triggers");
    dirMapping.put(EntityType.View, "views");

    String dirName = dirMapping.get(entityType) + _fileNameSuffix;
    if (dirName != null)
    {
      // handle creation order file, used to manage dependencies
      List<File> preCreateList = new ArrayList<File>();
      List<File> entityFiles = new ArrayList<File>();

      for (File schemaDir : _schemaDirs)
      {
        File entitiesDir = new File(schemaDir, dirName);
        if (entitiesDir.exists())
        {

          File creationOrderFile = new File(entitiesDir, "creation-order.txt");
          if (creationOrderFile.exists())
          {
            BufferedReader buffReader = new BufferedReader(new FileReader(creationOrderFile));
            try
            {
              String sTmp = "";
              while (sTmp != null)
              {
                sTmp = buffReader.readLine();
                if (sTmp != null)
                {
                  // Each line is trimmed and resolved inside the entity directory. Names that do
                  // not exist are skipped without error.
                  File tempFile = new File(entitiesDir, sTmp.trim());
                  if (tempFile.exists())
                  {
                    preCreateList.add(tempFile);
                  }
                }
              }
            }
            finally
            {
              if (buffReader != null)
                buffReader.close();
            }
          }

          // This listing also includes creation-order.txt itself, which executeEntitySql skips
          // because its name ends in neither SQL extension.
          entityFiles.addAll(Arrays.asList(entitiesDir.listFiles()));
        }
      }

      // pre-create entities listed in the creation order file
      Set<File> preCreatedFileSet = new HashSet<File>();
      for (File entityFile : preCreateList)
      {
        executeEntitySql(entityType, entityFile, true);
        preCreatedFileSet.add(entityFile);
      }

      // create the remaining entities
      for (File entityFile : entityFiles)
      {
        // Files already run from the creation-order list are not run a second time. The check
        // relies on File equality between the two ways the same path is built.
        if (!preCreatedFileSet.contains(entityFile))
        {
          executeEntitySql(entityType, entityFile, true);
        }
      }
    }
  }

  protected Properties getProperties()
  {
    return _bbConfigProps;
  }

  protected void executeEntitySql(EntityType entityType, File entityFile, boolean dropBeforeCreate) throws IOException, SQLException
  {
    String fileName = getEntityFilename(entityFile);
    if (fileName.endsWith(SQL_EXT) || isSqlTemplate(fileName))
    {
      String entityName = getEntityName(entityFile);
      String entityBody = MiscUtil.readStringFromFile(entityFile);

      if (isSqlTemplate(fileName))
      {
        entityBody = substituteDynamicParams(entityBody);
      }

      // The drop is decided both by the caller and by the entity type. updateEntities(list) passes
      // false because it has already dropped the listed entities.
      if (dropBeforeCreate && _dbSchema.entityRequiresDropBeforeReplace(entityType))
      {
        _dbSchema.dropEntity(entityName, entityType);
      }

      logDebug("creating/replacing " + entityType + " " + entityName);

      _dbSchema.executeSQL(entityBody);
    }
  }

  /**
   * Derives the entity name from the file name. For example, "my_view.sql" loses its last 4
   * characters to give "my_view", and "my_view.sql.template" loses its last 13 to give the same
   * name. Any other name returns null.
   */
  private String getEntityName(File entityFile)
  {
    String entityName = null;
    String fileName = getEntityFilename(entityFile);
    if (fileName.endsWith(SQL_EXT))
    {
      entityName = fileName.substring(0, fileName.length() - 4);
    }
    else if (fileName.endsWith(SQL_TEMPLATE_EXT))
    {
      entityName = fileName.substring(0, fileName.length() - 13);
    }
    return entityName;
  }

  /**
   * Lower-cases the file name and removes a trailing file-name suffix, so "Foo.SQL" with suffix
   * "_x" appended becomes "foo.sql".
   */
  private String getEntityFilename(File entityFile)
  {
    String fileName = entityFile.getName().toLowerCase();
    if (fileName.endsWith(_fileNameSuffix))
    {
      fileName = fileName.substring(0, fileName.length() - _fileNameSuffix.length());
    }
    return fileName;
  }

  protected String substituteDynamicParams(String sql)
  {
    if (_bbuid != null)
    {
      sql = sql.replaceAll("@@runtime.bbuid@@", _bbuid);
    }

    sql = sql.replaceAll("@@runtime.db.name@@", _dbSchema.getSchemaName());
    sql = sql.replaceAll("@@runtime.db.password@@", Matcher.quoteReplacement(_dbSchema.getSchemaPassword()));
    sql = sql.replaceAll("@@runtime.db.port@@", _bbConfigProps.getProperty("bbconfig.database.server.portnumber"));
    sql = sql.replaceAll("@@runtime.db.stats.name@@", _dbSchema.getStatsSchemaName());
    sql = sql.replaceAll("@@runtime.db.default_vi@@", _bbConfigProps.getProperty(TEMPLATE_DEFAULT_VI));

    String codeSchemaName = _dbSchema.getDbType().getCodeSchemaName();
    if (codeSchemaName == null)
    {
      codeSchemaName = "";
    }
    sql = sql.replaceAll("@@runtime.db.code_schema_name@@", codeSchemaName);

    String schemaPathOption = _dbSchema.getDbType().getDML().getSchemaPathOption(false);
    if (schemaPathOption == null)
    {
      schemaPathOption = "";
    }
    else
    {
      // A leading space is added only when an option exists, so a template can place the
      // placeholder right after a keyword with no space.
      schemaPathOption = " " + schemaPathOption;
    }
    sql = sql.replaceAll("@@runtime.db.schema_path_option@@", schemaPathOption);

    String codeFirstSchemaPath = _dbSchema.getDbType().getDML().getSchemaPathSql(true);
    String dataFirstSchemaPath;
    if (codeFirstSchemaPath == null)
    {
      codeFirstSchemaPath = "";
      dataFirstSchemaPath = "";
    }
    else
    {
      // Both search-path statements end with ";" when the database type supplies them. When it
      // supplies none, both placeholders become empty, which lets a template include them
      // unconditionally.
      codeFirstSchemaPath += ";";
      dataFirstSchemaPath = _dbSchema.getDbType().getDML().getSchemaPathSql(false) + ";";
    }
    sql = sql.replaceAll("@@runtime.db.set_search_path_code_first@@", codeFirstSchemaPath);
    sql = sql.replaceAll("@@runtime.db.set_search_path_data_first@@", dataFirstSchemaPath);

    String dataTablespaceName = "";
    String indexTablespaceName = "";
    // Tablespace names are only filled in for schemas that implement TablespaceSchema. They are
    // derived from the data and index directory properties; other schemas get empty strings.
    if (_dbSchema instanceof TablespaceSchema)
    {
      TablespaceSchema tablespaceSchema = (TablespaceSchema) _dbSchema;

      String dataDir = _bbConfigProps.getProperty("bbconfig.database.datadir");
      String indexDir = _bbConfigProps.getProperty("bbconfig.database.indexdir.oracle");

      dataTablespaceName = tablespaceSchema.getDataTablespaceName(dataDir, indexDir);
      indexTablespaceName = tablespaceSchema.getIndexTablespaceName(dataDir, indexDir);
    }
    sql = sql.replaceAll("@@runtime.db.data_tablespace@@", dataTablespaceName);
    sql = sql.replaceAll("@@runtime.db.index_tablespace@@", indexTablespaceName);

    return sql;
  }

  /**
   * Creates the table if it does not exist yet, otherwise adds and alters columns, check constraints and sequences as
   * necessary.
   *
   * @param dbSchema
   * @param desiredTableDef
   * @throws SQLException
   */
  protected void updateTableAndColumns(DbSchema dbSchema, TableDefinition desiredTableDef) throws SQLException
  {
    // retrieve table information
    TableDefinition currentTableDef = dbSchema.getTableDefinitionByName(desiredTableDef.getTableName());

    // A table with no columns is treated as not yet created and is built from the desired
    // definition. Existing columns that are absent from the desired definition are never dropped.
    List<ColumnDefinition> currentColumns = currentTableDef.getColumnDefinitions();

    if (currentColumns.isEmpty()) // if table not yet created
    {
      logDebug("creating table " + desiredTableDef.getTableName());

      dbSchema.createTable(desiredTableDef);
    }
    else
    {
      List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();

      // the table has already been created, so perform any necessary table changes
      logDebug("updating table " + desiredTableDef.getTableName() + ", " + desiredColumns.size() + " column(s)");

      for (ColumnDefinition desiredColumn : desiredColumns)
      {
        // Columns not available for this database type are neither added nor altered.
        if (!desiredColumn.isAvailable(_dbSchema.getDbType()))
        {
          continue;
        }
        // check if the column already exists and create if necessary
        ColumnDefinition currentColumn = currentTableDef.getColumnDefinition(desiredColumn.getColumnName());
        if (currentColumn == null)
        {
          StringBuilder logMessage = new StringBuilder();
          logMessage.append("altering table ");
          logMessage.append(desiredTableDef.getTableName());
          logMessage.append(" adding column ");
          logMessage.append(desiredColumn.getColumnName());
          logMessage.append(" as ");
          logMessage.append(dbSchema.getImplDataType(desiredColumn.getDataType()));
          logMessage.append(desiredColumn.isNullable() ? " NULL" : " NOT NULL");
          logMessage.append(" DEFAULT ");
          logMessage.append(desiredColumn.getDefaultValue());

          logDebug(logMessage.toString());

          dbSchema.addColumn(desiredColumn);
        }
        else
        {
          // only alter the column when the default value, the data type or the nullability differ
          boolean defaultChanged = false;
          // A desired default is compared to the current one with equals. When no default is
          // desired, an existing default counts as a change unless the desired type is rowversion.
          if (desiredColumn.getDefaultValue() != null)
          {
            defaultChanged = !desiredColumn.getDefaultValue().equals(currentColumn.getDefaultValue());
          }
          else
          {
            // a current default on a rowversion column is not treated as a change
            defaultChanged = (currentColumn.getDefaultValue() != null && !"rowversion".equalsIgnoreCase(desiredColumn.getDataType()));
          }

          if (defaultChanged || needColumnConversion(dbSchema, currentColumn, desiredColumn))
          {
            alterColumnDefinition(desiredTableDef.getTableName(), dbSchema, currentColumn, desiredColumn);
          }

          boolean dropCkConst = false;
          boolean addCkConst = false;

          // Check constraints fall into four cases. Current only: drop it. Desired only: add it.
          // Both present: drop and re-add when the accepted values differ, or rename when only the
          // name differs. Neither present: nothing is done.
          if (desiredColumn.getCheckValueConstraint() == null && currentColumn.getCheckValueConstraint() != null)
          {
            // check constraint no longer being used
            dropCkConst = true;
          }
          else if (desiredColumn.getCheckValueConstraint() != null && currentColumn.getCheckValueConstraint() == null)
          {
            // new check constraint being used
            addCkConst = true;
          }
          else if (desiredColumn.getCheckValueConstraint() != null && currentColumn.getCheckValueConstraint() != null)
          {
            // A check constraint is in place, so see if the accepted values have changed
            boolean constsDiffer = false;
            // check to see if the number of accepted values is different
            if (desiredColumn.getCheckValueConstraint().getAcceptedValues().size() != currentColumn.getCheckValueConstraint()
                .getAcceptedValues().size())
            {
              constsDiffer = true;
            }
            else
            {
              // number of accepted values are the same, so see if the values are the same
              CheckValueConstraint cvConst = desiredColumn.getCheckValueConstraint();
              // With equal counts, the constraints are treated as different if any desired value
              // is missing from the current ones. For example, {A,B} against {A,C} differs, while
              // {A,B} against {B,A} matches.
              for (CheckValueConstraint.AcceptedValue acceptedValue : cvConst.getAcceptedValues())
              {
                if (!currentColumn.getCheckValueConstraint().getAcceptedValues().contains(acceptedValue))
                {
                  // accepted values are not the same
                  constsDiffer = true;
                }
              }

              // same accepted values but a different name: rename the constraint
              String currentConstName = currentColumn.getCheckValueConstraint().getConstraintName();
              String desiredConstName = desiredColumn.getCheckValueConstraint().getConstraintName();

              // The name comparison ignores case, so "CK_X" and "ck_x" do not trigger a rename.
              if (!constsDiffer && !currentConstName.equalsIgnoreCase(desiredConstName))
              {
                dbSchema.renameConstraint(currentColumn.getCheckValueConstraint(), desiredColumn.getCheckValueConstraint());
              }
            }
            addCkConst = constsDiffer;
            dropCkConst = constsDiffer;
          }

          // based on the previous drop and add flags, drop and add the constraints accordingly
          if (dropCkConst)
          {
            dbSchema.dropConstraint(currentColumn.getCheckValueConstraint());
          }
          if (addCkConst)
          {
            dbSchema.addConstraint(desiredColumn.getCheckValueConstraint());
          }
          
          // A sequence is only altered when the current column has one with the same name and a
          // different cache setting. A missing or differently named current sequence is not
          // changed here.
          SequenceDefinition desiredSequence = desiredColumn.getSequence();
          if (null != desiredSequence)
          {
            SequenceDefinition currentSequence = currentColumn.getSequence();
            if (null != currentSequence && StringUtil.isEqual(currentSequence.getSequenceName(), desiredSequence.getSequenceName()))
            {
              if (!StringUtil.isEqual(currentSequence.getSequenceCache(), desiredSequence.getSequenceCache()))
              {
                dbSchema.alterSequenceDefinition(desiredSequence);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns true when nullability differs. Otherwise it compares implementation types as exact
   * strings, except that columns declared as "id" or "bigid" never count as changed by type.
   */
  protected boolean needColumnConversion(DbSchema dbSchema, ColumnDefinition currentColumn, ColumnDefinition desiredColumn)
  {
    if (desiredColumn.isNullable() != currentColumn.isNullable())
    {
      return true;
    }

    return !"id".equals(desiredColumn.getDataType()) && !"bigid".equals(desiredColumn.getDataType())
        && !dbSchema.getImplDataType(desiredColumn.getDataType()).equals(currentColumn.getImplDataType());
  }

  /**
   * Alters an existing column to match the desired definition. If the database rejects the change with ORA-01440, the
   * column is converted with the cnv_between_numeric stored procedure instead.
   *
   * @param tableName
   * @param dbSchema
   * @param currentColumn
   * @param desiredColumn
   * @throws SQLException
   */
  protected void alterColumnDefinition(String tableName, DbSchema dbSchema, ColumnDefinition currentColumn,
      ColumnDefinition desiredColumn) throws SQLException
  {
    StringBuilder logMessage = new StringBuilder();
    logMessage.append("altering table ");
    logMessage.append(tableName);
    logMessage.append(" altering column ");
    logMessage.append(desiredColumn.getColumnName());
    logMessage.append(" from ");
    logMessage.append(currentColumn.getImplDataType());
    logMessage.append(currentColumn.isNullable() ? " NULL" : " NOT NULL");
    logMessage.append(" DEFAULT ");
    logMessage.append(currentColumn.getDefaultValue());

    logMessage.append(" to ");
    logMessage.append(dbSchema.getImplDataType(desiredColumn.getDataType()));
    logMessage.append(desiredColumn.isNullable() ? " NULL" : " NOT NULL");
    logMessage.append(" DEFAULT ");
    logMessage.append(desiredColumn.getDefaultValue()).append(" (").append(dbSchema.getImplDefaultValue(desiredColumn.getDefaultValue())).append(")");

    startTiming(logMessage.toString());
    try
    {
      // When the database reports ORA-01440, the alter is replaced by a synchronous
      // cnv_between_numeric call on the schema's own connection. It passes table name, column name
      // and the new implementation type. The cached table definition is then cleared, so later
      // steps reread the column. Any other SQLException propagates.
      dbSchema.alterColumn(desiredColumn, currentColumn);
    }
    catch (SQLException sqle)
    {
      if (sqle.getMessage().contains("ORA-01440"))
      {
        // the column holds data, so convert it with a stored procedure
        ConversionProcedureInvocation cpi = new ConversionProcedureInvocation();

        cpi.tableName = desiredColumn.getTableName().toLowerCase();
        cpi.columnName = desiredColumn.getColumnName().toLowerCase();

        cpi.inParameterNames.add("table_name");
        cpi.inParameterNames.add("column_name");
        cpi.inParameterNames.add("new_data_type");

        cpi.inParameterValues.add(tableName);
        cpi.inParameterValues.add(desiredColumn.getColumnName());

        cpi.inParameterValues.add(dbSchema.getImplDataType(desiredColumn.getDataType()));

        cpi.procedureName = "cnv_between_numeric";

        cpi.logMessage = logMessage.toString();

        _dbSchema.executeStoredProcedure(cpi.procedureName, cpi.inParameterNames, cpi.inParameterValues, cpi.outParameterNames);
        _dbSchema.clearTableDefinitionByName(tableName);
      }
      else
      {
        throw sqle;
      }
    }
    stopTiming();
  }

  /**
   * alter columns as necessary to convert to internationalized data types
   *
   * @param dbSchema
   * @param desiredTableDef
   * @throws SQLException
   */
  protected void internationalizeTable(DbSchema dbSchema, TableDefinition desiredTableDef) throws SQLException
  {
    // retrieve table information
    TableDefinition currentTableDef = dbSchema.getTableDefinitionByName(desiredTableDef.getTableName());
    List<ColumnDefinition> currentColumns = currentTableDef.getColumnDefinitions();

    // On a new install there are no current columns, so nothing is queued and the new tables get
    // their final types from updateTableAndColumns.
    if (currentColumns.size() == 0) // if table not found
    {
      // new install - noop
    }
    else // if table already created
    {
      // perform any necessary table changes
      logInfo("checking table " + desiredTableDef.getTableName() + " is internationalized");

      List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();

      for (ColumnDefinition desiredColumn : desiredColumns)
      {
        // only existing columns need a conversion
        ColumnDefinition currentColumn = currentTableDef.getColumnDefinition(desiredColumn.getColumnName());
        // Desired columns missing from the table are skipped here; updateTableAndColumns adds them
        // later with their target type.
        if (currentColumn != null)
        {
          doInternationalizationConversion(dbSchema, currentTableDef, currentColumn, desiredColumn);
        }
      }
    }
  }

  /**
   * Drop existing indexes on the same columns that differ from the desired ones, and create indexes that don't exist.
   *
   * @param schema
   * @param desiredTableDef
   * @throws SQLException
   */
  protected void updateIndexes(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    // Desired indexes are compared against the indexes currently on the table. Current indexes
    // that have no desired counterpart by name or column set are left in place.
    List<IndexDefinition> indexes = desiredTableDef.getIndexDefinitions();
    TableDefinition currentTableDef = schema.getTableDefinitionByName(desiredTableDef.getTableName());

    for (IndexDefinition index : indexes)
    {
      if (!index.isAvailable(schema.getDbType()))
      {
        continue;
      }
      boolean needToCreate = true;
      List<IndexDefinition> matchingIndexes = getIndexesOnSameColumnSet(currentTableDef, index);
      for (IndexDefinition matchingIndex : matchingIndexes)
      {
        // An identical index suppresses creation. Every other match, by name or by columns, is
        // dropped, even when an identical one is also found.
        if (matchingIndex.equals(index))
        {
          // index already exists
          needToCreate = false;
        }
        else
        {
          // the matching index differs from the desired one, so drop it
          logInfo(String.format("index %s differs from matching index %s", safeString(index.toString()),
              safeString(matchingIndex.toString())));
          startTiming(String.format("dropping index [%s] on %s", index.getIndexName(), index.getTableName()));
          schema.dropIndex(matchingIndex);
          // Removing the dropped index from the in-memory definition keeps later desired indexes
          // in this loop from matching it and trying to drop it again.
          currentTableDef.getIndexDefinitions().remove(matchingIndex);
          stopTiming();
        }
      }

      // create index if no equivalent index was found
      if (needToCreate)
      {
        startTiming(String.format("creating index [%s] on %s", safeString(index.getIndexName()), index.getTableName()));
        schema.createIndex(index);
        stopTiming();
      }
    }
  }

  /**
   * Retrieve a list of all indexes on the given table that have the same name as the given index or are on the same
   * columns and include columns.
   *
   * @param tableDef - the TableDefinition that this index belongs to or would belong to
   * @param index - the index to match
   * @return List of matching indexes
   */
  protected List<IndexDefinition> getIndexesOnSameColumnSet(TableDefinition tableDef, IndexDefinition index)
  {
    List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
    for (IndexDefinition currentIndexDef : tableDef.getIndexDefinitions())
    {
      // A case-insensitive name match counts regardless of columns. Otherwise both the key columns
      // and the include columns must match by position, ignoring case. For example, (a,b) matches
      // (A,B) but not (b,a).
      boolean matchFound = true;
      if (index.getIndexName().equalsIgnoreCase(currentIndexDef.getIndexName()))
      {
        matchFound = true;
      }
      else if (index.getColumnReferences().size() != currentIndexDef.getColumnReferences().size())
      {
        matchFound = false;
      }
      else if (index.getIncludeColumnReferences().size() != currentIndexDef.getIncludeColumnReferences().size())
      {
        matchFound = false;
      }
      else
      {
        for (int i = 0; i < index.getColumnReferences().size(); i++)
        {
          if (!index.getColumnReferences().get(i).getName()
              .equalsIgnoreCase(currentIndexDef.getColumnReferences().get(i).getName()))
          {
            matchFound = false;
          }
        }
        for (int i = 0; i < index.getIncludeColumnReferences().size(); i++)
        {
          if (!index.getIncludeColumnReferences().get(i).getName()
              .equalsIgnoreCase(currentIndexDef.getIncludeColumnReferences().get(i).getName()))
          {
            matchFound = false;
          }
        }
      }
      if (matchFound)
      {
        indexes.add(currentIndexDef);
      }
    }
    return indexes;
  }

  /**
   * Finds current constraints whose column references equal the desired ones position by position.
   * Constraint names are not compared. For two foreign keys, the on-delete settings must also be
   * the same, so changing only that setting makes the constraint count as new.
   */
  protected List<? extends Constraint> getConstraintsOnSameColumnSet(List<? extends Constraint> currentConstraints,
      Constraint constToMatch)
  {
    List<Constraint> matchingConstraints = new ArrayList<Constraint>();
    boolean areEqual = true;
    for (Constraint currentConst : currentConstraints)
    {
      // The flag is reset for each candidate, so one mismatch does not carry over to the next
      // constraint.
      areEqual = true;
      if (constToMatch.getColumnReferences().size() != currentConst.getColumnReferences().size())
      {
        areEqual = false;
      }
      else if ((constToMatch instanceof ForeignKeyConstraint) && (currentConst instanceof ForeignKeyConstraint))
      {
        // in addition to comparing the columns references, we need to check for other properties of the foreign key too
        ForeignKeyConstraint fkConstToMatch = (ForeignKeyConstraint) constToMatch;
        ForeignKeyConstraint fkCurrentConst = (ForeignKeyConstraint) currentConst;

        if (fkConstToMatch.getOnDelete() != fkCurrentConst.getOnDelete())
        {
          areEqual = false;
        }
      }

      if (areEqual)
      {
        for (int i = 0; i < constToMatch.getColumnReferences().size(); i++)
        {
          ColumnReference desiredColumnRef = constToMatch.getColumnReferences().get(i);
          ColumnReference currentColumnRef = currentConst.getColumnReferences().get(i);
          if (desiredColumnRef.equals(currentColumnRef) == false)
          {
            areEqual = false;
          }
        }
      }

      if (areEqual)
      {
        matchingConstraints.add(currentConst);
      }
    }
    return matchingConstraints;
  }

  /**
   * Compare constraint names to see if a constraint with the same name already exists on this table.
   *
   * @param currentConstraints the constraints currently on this table
   * @param constToMatch the constraint we wish to add
   * @return true if a constraint with matching name is found, false otherwise
   */
  protected boolean isConstraintNameDuplicated(List<? extends Constraint> currentConstraints, Constraint constToMatch)
  {
    for (Constraint currentConst : currentConstraints)
    {
      // The name comparison is exact and case-sensitive.
      if (currentConst.getConstraintName().equals(constToMatch.getConstraintName()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the text between the first "(" and the first ")", so "nvarchar(255)" gives "255". A
   * type with no parentheses makes indexOf return -1, and substring then throws
   * StringIndexOutOfBoundsException.
   */
  protected String getLengthFromDataType(String dataType)
  {
    return dataType.substring(dataType.indexOf("(") + 1, dataType.indexOf(")"));
  }

  /**
   * Runs the listed install hooks in order. It does nothing when no web application directory was
   * set or the list is empty. Elements unavailable for the database type or not applicable to the
   * configured version are skipped quietly, and every hook is skipped when the updater is not
   * signed. The first hook failure is wrapped in B2DbInstallHookException, and the remaining hooks
   * do not run.
   */
  protected void executeJVMRunnable(List<SchemaElementDefinition> schemaElements) throws B2DbInstallHookException
  {
    if (null == _webappDir || CollectionUtils.isEmpty(schemaElements))
    {
      return;
    }

    String learnVersion = _bbConfigProps.getProperty("bbconfig.version.number");
    for (SchemaElementDefinition element : schemaElements)
    {
      String fullyQualifiedClassName = element.getName();

      if (!element.isAvailable(_dbSchema.getDbType()))
      {
        logDebug("Skip executing JVM runnable (B2DbInstallHook): " + fullyQualifiedClassName
            + " since it is not available for the database type.");
        continue;
      }
      if (!element.isApplicableForVersion(learnVersion))
      {
        logDebug("Skip executing JVM runnable (B2DbInstallHook): " + fullyQualifiedClassName
            + " since it is not applicable to the target Leran version.");
        continue;
      }
      if (!_signed)
      {
        logError("Skip executing JVM runnable (B2DbInstallHook): " + fullyQualifiedClassName + " since it's from an unsigned B2.");
        continue;
      }

      logDebug("Executing JVM runnable (B2DbInstallHook): " + fullyQualifiedClassName);
      try
      {
        startTiming("JVM runnable (B2DbInstallHook): " + fullyQualifiedClassName);
        loadB2DbInstallHook(fullyQualifiedClassName).run(_dbSchema, _webappDir, _bbConfigProps);
        stopTiming();
      }
      catch (Exception e)
      {
        throw new B2DbInstallHookException("Failed to execute JVM runnable (B2DbInstallHook): " + fullyQualifiedClassName, e);
      }
    }
  }

  /**
   * Builds a fresh ExtensionClassLoader for each hook, with this class's loader as parent, and
   * instantiates the class through newInstance. The class therefore needs an accessible
   * no-argument constructor and must implement B2DbInstallHook. Any failure, including a
   * ClassCastException, is wrapped.
   */
  protected B2DbInstallHook loadB2DbInstallHook(String fullyQualifiedClassName) throws Exception
  {
    try
    {
      ExtensionClassLoader extClassLoader = new ExtensionClassLoader(this.getClass().getClassLoader(), _webappDir, _uniqueHandle);
      Class<?> clazz = ReflectionUtil.findClassByName(fullyQualifiedClassName, extClassLoader);
      return (B2DbInstallHook) clazz.newInstance();
    }
    catch (Exception e)
    {
      throw new B2DbInstallHookException("Failed to load JVM runnable (B2DbInstallHook): " + fullyQualifiedClassName, e);
    }
  }

  /**
   * If the schema definition lists scripts for this phase, each applicable script is resolved
   * through getCustomSqlFile and split into statements by MiscUtil.readSqlFromFile. The statements
   * run one by one, each timed as "part N". Here a listed script that does not exist throws
   * IOException. With no listed scripts, manifest.txt files drive execution instead.
   */
  protected void executeCustomSql(String dirName, List<SchemaElementDefinition> schemaElements) throws IOException, SQLException
  {
    if (null == schemaElements || schemaElements.isEmpty())
    {
      executeCustomSql(dirName);
    }
    else
    {
      String learnVersion = _bbConfigProps.getProperty("bbconfig.version.number");
      for (SchemaElementDefinition element : schemaElements)
      {
        if (!element.isAvailable(_dbSchema.getDbType()) || !element.isApplicableForVersion(learnVersion))
        {
          logDebug("Skip executing SQL script: " + dirName + "/" + element.getName() + " since it is not available/applicable");
          continue;
        }

        logDebug("executing SQL script: " + dirName + "/" + element.getName());
        File sqlFile = getCustomSqlFile(element.getDir(), element.getName());
        if (sqlFile.exists())
        {
          List<String> sqlCommands = MiscUtil.readSqlFromFile(this, sqlFile, _bbConfigProps);
          int stmtCount = 0;
          for (String sql : sqlCommands)
          {
            stmtCount++;
            startTiming("script: " + dirName + "/" + sqlFile.getName() + " part " + stmtCount);
            _dbSchema.executeSQL(sql);
            stopTiming();
          }
        }
        else
        {
          throw new IOException("Unable to find SQL file " + sqlFile);
        }
      }
    }
  }

  /**
   * Collects script names from manifest.txt in the named directory under each schema directory, in
   * schema-directory order and then line order. All collected files are executed only afterwards.
   * Directories without a manifest contribute nothing, and named files that do not exist are
   * skipped without error.
   */
  private void executeCustomSql(String dirName) throws IOException, SQLException
  {
    List<File> sqlFiles = new ArrayList<File>();

    for (File schemaDir : _schemaDirs)
    {
      File dir = new File(schemaDir, dirName);

      if (!dir.exists())
      {
        continue;
      }

      File manifest = new File(dir, "manifest.txt");
      if (!manifest.exists())
      {
        continue;
      }

      BufferedReader br = null;
      try
      {
        br = new BufferedReader(new FileReader(manifest));
        String strLine = "";
        while (strLine != null)
        {
          strLine = br.readLine();

          // skip lines starting with a hash character
          if (strLine != null && !strLine.startsWith("#"))
          {
            String sqlFileName = strLine.trim();

            if (!sqlFileName.equals(""))
            {
              File sqlFile = getCustomSqlFile(dir, sqlFileName);
              if (sqlFile.exists())
              {
                sqlFiles.add(sqlFile);
              }
            }
          }
        }
      }
      finally
      {
        IOUtil.silentClose(br);
      }
    }

    for (File sqlFile : sqlFiles)
    {
      logDebug("executing SQL script: " + dirName + "/" + sqlFile.getName());
      List<String> sqlCommands = MiscUtil.readSqlFromFile(this, sqlFile, _bbConfigProps);
      int stmtCount = 0;
      for (String sql : sqlCommands)
      {
        stmtCount++;
        startTiming("script: " + dirName + "/" + sqlFile.getName() + " part " + stmtCount);
        _dbSchema.executeSQL(sql);
        stopTiming();
      }
    }
  }

  /**
   * Locates a custom SQL file, trying in order:
   * <ol>
   * <li>[dir]/[filename][suffix]</li>
   * <li>[dir][suffix]/[filename]</li>
   * <li>[dir]/[filename]</li>
   * </ol>
   *
   * @param dir
   * @param filename
   * @return sqlFile
   */
  protected File getCustomSqlFile(File dir, String filename)
  {
    // For example, with dir "s/pre_update_sql", filename "a.sql" and suffix "_x", the candidates
    // are s/pre_update_sql/a.sql_x, then s/pre_update_sql_x/a.sql, then s/pre_update_sql/a.sql.
    // With an empty suffix, the first and last candidates are the same path.
    File sqlFile = new File(dir, filename + _fileNameSuffix);

    // file name with suffix
    if (sqlFile.exists())
    {
      return sqlFile;
    }

    // directory name with suffix
    sqlFile = new File(dir + _fileNameSuffix, filename);

    if (sqlFile.exists())
    {
      return sqlFile;
    }

    // no suffix
    return new File(dir, filename);
  }

  /**
   * collect conversion procedure invocations by table so that they can be executed by the conversion processors
   *
   * @param dbSchema DbSchema
   * @param currentTableDef current table def
   * @param currentColumn current column
   * @param desiredColumn desired column
   * @throws SQLException If an error
   */
  private void doInternationalizationConversion(DbSchema dbSchema, TableDefinition currentTableDef,
      ColumnDefinition currentColumn, ColumnDefinition desiredColumn) throws SQLException
  {
    // Chooses a conversion procedure by prefix-matching the lower-cased current and desired
    // implementation types against the type names cached in the constructor. The first matching
    // branch wins, and changes that match no branch are ignored. Matching conversions are only
    // queued here; the ConversionProcessor threads execute them later.
    String desiredImplDataType = dbSchema.getImplDataType(desiredColumn.getDataType());
    String currentImplDataType = currentColumn.getImplDataType();

    ConversionProcedureInvocation cpi = new ConversionProcedureInvocation();

    cpi.tableName = desiredColumn.getTableName().toLowerCase();
    cpi.columnName = desiredColumn.getColumnName().toLowerCase();

    cpi.inParameterNames.add("table_name");
    cpi.inParameterNames.add("column_name");

    cpi.inParameterValues.add(desiredColumn.getTableName());
    cpi.inParameterValues.add(desiredColumn.getColumnName());

    if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(IMAGE))
    {
      // text to image
      cpi.procedureName = "cnv_text_to_image";
    }
    else if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(NTEXT))
    {
      // text to ntext
      cpi.procedureName = "cnv_text_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(NVARCHAR))
    {
      // text to nvarchar
      cpi.inParameterNames.add("new_length");
      // Only the text-to-nvarchar and varchar-to-nvarchar procedures take a new length. It is
      // parsed from the declared data type, so "nvarchar(100)" passes "100".
      cpi.inParameterValues.add(getLengthFromDataType(desiredColumn.getDataType()));
      cpi.procedureName = "cnv_text_to_nvarchar";
    }
    else if (currentImplDataType.toLowerCase().startsWith(VARCHAR) && desiredImplDataType.toLowerCase().startsWith(NTEXT))
    {
      // from varchar to ntext
      cpi.procedureName = "cnv_varchar_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(NVARCHAR) && desiredImplDataType.toLowerCase().startsWith(NTEXT)
        && !NTEXT.startsWith(NVARCHAR))
    {
      // from nvarchar to ntext
      cpi.procedureName = "cnv_nvarchar_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(VARCHAR) && desiredImplDataType.toLowerCase().startsWith(NVARCHAR))
    {
      cpi.inParameterNames.add("new_length");
      cpi.inParameterValues.add(getLengthFromDataType(desiredColumn.getDataType()));
      cpi.procedureName = "cnv_varchar_to_nvarchar";
    }

    if (cpi.procedureName == null)
    {
      // no conversion available for this data type change
      return;
    }
    StringBuilder logMessage = new StringBuilder();
    logMessage.append("converting datatype on table ");
    logMessage.append(currentTableDef.getTableName());
    logMessage.append(" column ");
    logMessage.append(desiredColumn.getColumnName());
    logMessage.append(" from ");
    logMessage.append(currentColumn.getImplDataType());
    logMessage.append(" to ");
    logMessage.append(dbSchema.getImplDataType(desiredColumn.getDataType()));

    cpi.logMessage = logMessage.toString();

    // break down the conversion processing by table so that all the conversion procedure invocations for a specific table
    // can be processed by the same conversion processing thread.
    List<ConversionProcedureInvocation> conversions = _conversionsByTable.get(cpi.tableName);
    if (conversions == null)
    {
      conversions = new ArrayList<ConversionProcedureInvocation>();
      _conversionsByTable.put(cpi.tableName, conversions);
    }

    conversions.add(cpi);
    // Indexes and constraints that restrict the column are dropped while the conversion is queued,
    // before any worker thread starts. updateIndexes and the constraint steps later create the
    // definitions they do not find.
    dbSchema.dropRestrictingIndexesAndConstraintsOnColumn(currentTableDef, currentColumn);
  }

  /**
   * Holds one queued stored-procedure call. The name and value lists are kept in step, index by
   * index, and the output names are handed to the call unchanged.
   */
  private static class ConversionProcedureInvocation
  {
    private List<String> inParameterNames = new ArrayList<String>();

    private List<String> inParameterValues = new ArrayList<String>();

    private List<String> outParameterNames = new ArrayList<String>();

    private String procedureName = null;

    private String tableName = null;

    private String columnName = null;

    private String logMessage = null;
  }

  /**
   * Worker that repeatedly takes one table's queued conversions and runs them in order, then
   * clears that table's cached definition. It stops when the queue is empty or any worker has
   * recorded an SQLException.
   */
  private static class ConversionProcessor implements Runnable
  {
    private DbSchemaUpdater _dbSchemaUpdater;

    private int _threadNumber;

    private ConversionProcessor(DbSchemaUpdater dbSchemaUpdater, int threadNumber)
    {
      _dbSchemaUpdater = dbSchemaUpdater;
      _threadNumber = threadNumber;
    }

    public void run()
    {
      DbSchema dbSchema = _dbSchemaUpdater._dbSchema;

      Connection con = null;
      try
      {
        List<ConversionProcedureInvocation> tableConversions = null;
        // Only worker 0 uses the schema's regular connection. Every other worker opens its own
        // through getConnection(true) and is the only one that closes it.
        if (_threadNumber > 0)
        {
          // threads other than the first use a connection of their own
          con = dbSchema.getConnection(true);
        }
        else
        {
          con = dbSchema.getConnection();
        }
        while (_dbSchemaUpdater._conversionException == null && (tableConversions = _dbSchemaUpdater.nextTablesConversions()) != null)
        {
          String tableName = null;
          // conversions for a table are performed in a single thread
          for (ConversionProcedureInvocation cpi : tableConversions)
          {
            tableName = cpi.tableName;
            _dbSchemaUpdater.startTiming("conversion of " + tableName + "." + cpi.columnName + " processed by " + _threadNumber
                + ": " + cpi.logMessage);
            dbSchema.executeStoredProcedure(con, cpi.procedureName, cpi.inParameterNames, cpi.inParameterValues, cpi.outParameterNames);
            _dbSchemaUpdater.stopTiming();
          }

          if (tableName != null)
          {
            // Clearing the cached definition is synchronized on the shared schema, because several
            // workers can finish tables at the same time.
            synchronized (dbSchema)
            {
              dbSchema.clearTableDefinitionByName(tableName);
            }
          }
        }
      }
      catch (SQLException e)
      {
        // The exception is recorded instead of thrown, so convertColumns can rethrow it after
        // joining. Other workers notice it before taking their next table.
        _dbSchemaUpdater._conversionException = e;
      }
      finally
      {
        if (_threadNumber > 0)
        {
          // close the connections opened by threads other than the first
          dbSchema.closeConnection(con);
        }
      }
    }
  }

  /**
   * Adds the desired primary key when the table has none and clears the cached table definition so
   * later steps see it. An existing key is only changed when its reverse-index setting differs,
   * and then only its index is rebuilt. No other property is compared.
   */
  private void updatePrimaryKey(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    PrimaryKeyConstraint pkConst = desiredTableDef.getPrimaryKeyConstraint();

    if (pkConst == null || !pkConst.isAvailable(schema.getDbType()))
    {
      return;
    }

    TableDefinition currentTableDef = schema.getTableDefinitionByName(desiredTableDef.getTableName());
    PrimaryKeyConstraint currentPKConst = currentTableDef.getPrimaryKeyConstraint();

    if (currentPKConst == null)
    {
      // the table does not have the primary key, add it
      startTiming(getConstraintCreationMessage(pkConst));
      schema.addConstraint(pkConst);
      schema.clearTableDefinitionByName(desiredTableDef.getTableName());
      stopTiming();
    }
    else if (pkConst.getUseReverseIndex() != currentPKConst.getUseReverseIndex())
    {
      // rebuild the primary key index (but don't change any constraints!)
      schema.rebuildIndex(pkConst.getConstraintName(), pkConst.getUseReverseIndex());
    }
  }

  /**
   * Builds the timing label for a new constraint. For example, a named unique constraint UQ1 on
   * table t gives "creating unique constraint [UQ1] on t". A generated name is left out of the
   * label.
   */
  private String getConstraintCreationMessage(Constraint constraint)
  {
    Preconditions.checkNotNull(constraint);

    String message = null;

    String constraintName = "constraint";
    if (constraint instanceof PrimaryKeyConstraint)
    {
      constraintName = "primary key";
    }
    else if (constraint instanceof UniqueConstraint)
    {
      constraintName = "unique constraint";
    }
    else if (constraint instanceof ForeignKeyConstraint)
    {
      constraintName = "foreign key";
    }

    if (constraint.isNameGenerated())
    {
      message = String.format("creating %s on %s", constraintName, constraint.getTableName());
    }
    else
    {
      message = String.format("creating %s [%s] on %s", constraintName, safeString(constraint.getConstraintName()),
          constraint.getTableName());
    }

    return message;

  }

  /**
   * Adds each available desired foreign key that has no existing counterpart on the same columns
   * with the same on-delete setting. It tells addConstraint whether the name is already taken by
   * another key on the table. Existing foreign keys are never dropped here.
   */
  private void updateForeignKeys(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    List<ForeignKeyConstraint> fkConsts = desiredTableDef.getForeignKeyConstraints();
    TableDefinition currentTableDef = schema.getTableDefinitionByName(desiredTableDef.getTableName());

    for (ForeignKeyConstraint fkConst : fkConsts) // add the foreign keys
    {
      if (fkConst.isAvailable(schema.getDbType()) == false)
      {
        continue;
      }

      // Candidates are taken from the table definition fetched once before the loop, so keys added
      // in this loop are not among them.
      List<ForeignKeyConstraint> matchingIndexes = (List<ForeignKeyConstraint>) getConstraintsOnSameColumnSet(currentTableDef
          .getForeignKeyConstraints(), fkConst);

      if (matchingIndexes.isEmpty())
      {
        startTiming(getConstraintCreationMessage(fkConst));
        schema.addConstraint(fkConst, isConstraintNameDuplicated(currentTableDef.getForeignKeyConstraints(), fkConst));
        stopTiming();
      }
    }
  }

  /**
   * Adds the desired unique constraints that have no existing constraint on the same column set.
   *
   * @param schema the DbSchema to apply the constraint to
   * @param desiredTableDef definition for the constraint
   * @throws SQLException
   */
  private void updateUniqueConstraints(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    // Existing unique constraints that are not in the desired definition are left in place.
    List<UniqueConstraint> uqConsts = desiredTableDef.getUniqueConstraints();
    TableDefinition currentTableDef = schema.getTableDefinitionByName(desiredTableDef.getTableName());

    for (UniqueConstraint uqConst : uqConsts) // add the unique constraints
    {
      if (uqConst.isAvailable(schema.getDbType()) == false)
      {
        continue;
      }

      List<UniqueConstraint> matchingIndexes = (List<UniqueConstraint>) getConstraintsOnSameColumnSet(currentTableDef
          .getUniqueConstraints(), uqConst);

      if (matchingIndexes.isEmpty())
      {
        startTiming(getConstraintCreationMessage(uqConst));
        schema.addConstraint(uqConst);
        stopTiming();
      }
    }
  }

  public static boolean isSqlTemplate(String fileName)
  {
    // Matches both "x.sql.template" and variants that carry a database tag after it, such as
    // "x.sql.template.db-name". The check is case-sensitive, so callers pass names already
    // lower-cased by getEntityFilename.
    return fileName.endsWith(SQL_TEMPLATE_EXT) || fileName.contains(SQL_TEMPLATE_EXT + ".db-");
  }

  public void setWebappDir(File webappDir)
  {
    _webappDir = webappDir;
  }

  public void setSigned(boolean signed)
  {
    _signed = signed;
  }

  public void setUniqueHandle(String uniqueHandle)
  {
    _uniqueHandle = uniqueHandle;
  }

  /**
   * This field and the eight type names below hold the lower-cased implementation types set by the
   * constructor. They are the prefixes used to pick a conversion procedure.
   */
  protected String ID;

  protected String IMAGE;

  protected String VARCHAR;

  protected String NVARCHAR;

  protected String TEXT;

  protected String NTEXT;

  protected String NUMBER;

  protected String FLOAT;

  protected String INTEGER;

  /**
   * Directories searched in list order for entity directories, manifests and data templates.
   * update() reads the first entry for its timing label.
   */
  private final List<File> _schemaDirs;

  private final DbSchema _dbSchema;

  /**
   * The caller's Properties object, which the constructor changes. Templates, scripts, hooks and
   * the data template updater all read the same instance.
   */
  private final Properties _bbConfigProps;

  private final String _bbuid;

  /**
   * Appended to entity directory names and tried on custom SQL file and directory names.
   * getEntityFilename strips it from file names.
   */
  private final String _fileNameSuffix;
}
