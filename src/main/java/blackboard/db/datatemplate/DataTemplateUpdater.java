package blackboard.db.datatemplate;

import blackboard.base.InitializationException;
import blackboard.db.DbPlatformUtil;
import blackboard.db.DbTypeProperties;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.MiscUtil;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * DataTemplateUpdater reads and inserts or updates data into tables in an RTE-pre-populated database.
 * A uniqueness key of the table is used to check the database if the data has already been inserted.  If
 * so, the data is updated, otherwise it is inserted.
 */
public class DataTemplateUpdater
{
  public static final String DATA_TEMPLATES_DIR = "datatemplates";
  protected static final String SOFTWARE_TITLE = "software_title";
  protected static final String SOFTWARE_TITLE_HTML = "software_title_html";

  private static final String DEFAULT_PRODUCT_NAME = "Blackboard_Learning_System";
  private static final String LICENSE_FILE = "config/license/blackboard-license.xml";
  private static final String MAIN_TEMPLATES_LIST = "main_templates.lst";
  private static final String RUNTIME_DB_NAME = "runtime.db.name";

  // prefixes of <tablename>.lst file entries
  private static final String TABLE_DISALLOWS_REINSERTS = "$";
  /**
   * Rows of read-only tables are inserted when missing but never updated or removed.
   */
  private static final String TABLE_IS_READONLY = "~";
  /**
   * Rows of these tables are inserted through the "<table>_cr" stored procedure instead of an
   * insert statement.
   */
  private static final String TABLE_USES_PROC_TO_INSERT = "*";
  // table lacks a PK1 primary key column but has a single primary key column
  private static final String TABLE_LACKS_PK1_BUT_HAS_SINGLE_COLUMN_PRIMARY_KEY = "%";

  
  private static final String COLUMN_DATA_SRC_PK1 = "data_src_pk1";
  private static final String COLUMN_LABEL = "label";
  // name of the db table's primary key column
  protected static final String COLUMN_PK1 = "pk1"; 
  private static final String QUOTE_CHAR = "\"";
  private static final String ACTION_SUFFIX = "_action";
  private static final String DATA_SOURCE_MPK = "data_source_mpk";
  private static final String MODULE_MPK = "module_mpk";
  private static final String TABLE_LAYOUT_FAMILY = "layout_family";
  private static final String TABLE_DEF_LAYOUT_FAMILY = "def_layout_family";
  private static final String TABLE_DESIGN_TEMPLATE_ITEM = "design_template_item";
  private static final String TABLE_SCORE_PROVIDER = "score_provider";
  private static final String COLON = ":";
  private static final String TAB = "\t";
  private static final String TEMPLATE_VALUE_SEPARATOR = "@@";
  private static final Pattern PATTERN_DOUBLE_QUOTE = Pattern.compile("\"\"");
  private static final Pattern PATTERN_TAB = Pattern.compile(TAB);
  private static final Pattern PATTERN_TEMPLATE_SEPARATOR = Pattern.compile(TEMPLATE_VALUE_SEPARATOR);
  private final List<File> _schemaDirs;
  private final DbSchema _dbSchema;
  // have the license properties been initialized?
  private boolean _licenseInit = false;
  private final Properties _bbConfigProperties;
  private final DbSchemaLogger _dbSchemaLogger;
  // contains a mapping of the mpk to pk1 for all the inserted data.
  private final MpkMap _mpkMap;
  // holds all data templates in schemaDirs, for convenient lookup.  Cleared by
  // resetDataTemplateInfo().
  private List<DataTemplate> _allDataTemplates = new ArrayList<DataTemplate>();

  /**
   * RowStatus denotes what occurred when a particular row was processed.
   */
  enum RowStatus
  {
    /**
     * Unchanged covers rows that match the database, rows skipped because their reference exists
     * only in a defaults table, and rows in tables whose updates are off.
     */
    Unchanged,
    Inserted,
    Updated,
    /**
     * A row whose template disallows reinserts and which the user deleted after an earlier
     * install; it is not re-inserted.
     */
    UserModifiedDefault
  }
  
  /**
   * Constructor
   * 
   * @param bbConfigProperties 
   *            set of properties necessary to complete keys and macro variables
   */
  public DataTemplateUpdater(List<File> schemaDirs, DbSchema dbSchema, Properties bbConfigProperties, DbSchemaLogger dbSchemaLogger)
  {
    _mpkMap = new MpkMap();
    _schemaDirs = schemaDirs;
    _dbSchema = dbSchema;
    _dbSchemaLogger = dbSchemaLogger;
    // The given properties become defaults behind a new Properties object, so the setProperty
    // calls in this class never change the caller's object, though lookups still see its values.
    _bbConfigProperties = new Properties(bbConfigProperties);
    _bbConfigProperties.setProperty(RUNTIME_DB_NAME, _dbSchema.getSchemaName());
  }

  /**
   * Reads the license information into the properties cache.
   * 
   * @throws InitializationException
   */
  protected void initLicenseInfo() throws InitializationException
  {
    if (_licenseInit) {
      return;
    }
    // get file from special ".new" location only if it exists
    File licenseFile = new File(_bbConfigProperties.getProperty("bbconfig.basedir"), LICENSE_FILE.concat(".new"));
    if (!licenseFile.exists()) {
      licenseFile = new File(_bbConfigProperties.getProperty("bbconfig.basedir"), LICENSE_FILE);
    }
    // get the license manager
    LicenseManager license = LicenseManagerFactory.newInstance(licenseFile, true);
    // load the license_info bundle that builds the product names
    String localeDir = _bbConfigProperties.getProperty("bbconfig.basedir") + "/webapps/content/locale/en_US/bundles";
    File file = new File(localeDir, "license_info.properties");
    Properties licenseProps = FileUtil.loadPropertiesFromFile(file);
    // check if our product name is in the list of supported products
    String key = license.getProductName().replace(' ', '_');
    String softwareTitle = licenseProps.getProperty(key + ".product_family_name.tm");
    String softwareTitleHtml = licenseProps.getProperty(key + ".product_family_name_html.tm");
    // Both titles must be found for the product name; if either is missing, both fall back to the
    // default product's keys. Those keys may also be absent, and then setProperty throws
    // NullPointerException on a null value.
    if (null == softwareTitle || null == softwareTitleHtml) {
      // no, so just use the default product name
      _dbSchemaLogger.logError("Could not find product name \"" + key + "\"; using " + DEFAULT_PRODUCT_NAME + " instead!");
      softwareTitle = licenseProps.getProperty(DEFAULT_PRODUCT_NAME + ".product_family_name.tm");
      softwareTitleHtml = licenseProps.getProperty(DEFAULT_PRODUCT_NAME + ".product_family_name_html.tm");
    }
    _bbConfigProperties.setProperty(SOFTWARE_TITLE, softwareTitle);
    _bbConfigProperties.setProperty(SOFTWARE_TITLE_HTML, softwareTitleHtml);
    // The flag is set only after both properties are stored, so a failure part way through leaves
    // it false and the next call retries.
    _licenseInit = true;
  }   
  
  /**
   * Cleans up the data from the template file by stripping out unwanted quotes and
   * converting quoted quotes into single ones.
   * 
   * @param strings
   *          List of strings with enclosing quotes needing to be stripped.
   *          "" is replaced with "
   * @return The list of strings with double quotes removed
   */
  protected List<String> cleanQuotes(List<String> strings)
  {
    List<String> results = new ArrayList<String>(strings.size());
    for (String str : strings)
    {
      str = StringUtil.stripEnclosingQuotes(str).trim();
      // After the enclosing quotes are stripped and the value trimmed, "" collapses to ", so the
      // field "a""b" becomes a"b.
      results.add(PATTERN_DOUBLE_QUOTE.matcher(str).replaceAll(QUOTE_CHAR));
    }
    return results;
  }
  
  /**
   * Performs the data template updates.
   * 
   * @throws IOException
   *          If a template file cannot be read.
   * @throws SQLException
   *          If a bad sql statement is used.
   * @throws InitializationException
   *          Thrown when initializing the license information.
   */
  public void update() throws IOException, SQLException, InitializationException
  {
    initLicenseInfo();
    // The mpk map and template list are cleared once per update, so mpk mappings carry across
    // schema dirs in the order given. removeAllData instead clears them before each dir.
    resetDataTemplateInfo();
    for (File schemaDir:_schemaDirs) {
      List<DataTemplate> dataTemplates = readDataTemplates(schemaDir);
      for (DataTemplate dataTemplate : dataTemplates)
      {
        updateFromDataTemplate(dataTemplate, schemaDir);
      }
    }
  }

  /**
   * Reads one template file and updates the database based on the template.
   * 
   * @param dataTemplate
   *          The template info corresponding to one data template.
   * @param schemaDir
   *          The file reference to the schema directory to read from.
   * @throws IOException
   *          If a template file cannot be read.
   * @throws SQLException
   *          If a bad sql statement is used.
   */
  protected void updateFromDataTemplate( DataTemplate dataTemplate, File schemaDir)
    throws IOException, SQLException
  {
    long startTime = System.currentTimeMillis();
    int insertCount = 0;
    int updateCount = 0;
    int userModifiedCount = 0;
    int unchangedCount = 0;
    for (List<String> dataList : parseDataTemplate(dataTemplate, schemaDir))
    {
      try
      {
        switch (updateOrInsertDataRow(dataTemplate, dataList)) {
          case Inserted:
            ++insertCount;
            break;
          case Updated:
            ++updateCount;
            break;
          case Unchanged:
            ++unchangedCount;
            break;
          case UserModifiedDefault:
            ++userModifiedCount;
            break;
        }
      }
      catch (SQLException e)
      {
        _dbSchemaLogger.logError("Failed to process row " + dataList + "");
        // The row is logged, then the exception is rethrown; one bad row stops the whole update.
        throw e;
      }
    }
    if (insertCount > 0 || updateCount > 0 || userModifiedCount > 0 || unchangedCount > 0)
    {
      StringBuilder sb = new StringBuilder("Updating datatemplate for ");
      sb.append(dataTemplate.getTableName());
      sb.append(": ");
      sb.append(insertCount);
      sb.append(" row(s) inserted, ");
      sb.append(updateCount);
      sb.append(" row(s) updated");
      if (userModifiedCount > 0)
      {
        sb.append(", ");
        sb.append(userModifiedCount);
        sb.append(" row(s) not re-inserted after user modifications");
      }
      if (unchangedCount > 0)
      {
        sb.append(", ");
        sb.append(unchangedCount);
        sb.append(" row(s) unchanged");
      }
      long endTime = System.currentTimeMillis();
      long duration = endTime - startTime;
      sb.append(" after " + duration + "ms");
      _dbSchemaLogger.logDebug(sb.toString());
    }
  }

  /**
   * @return Returns the directory in which to find DataTemplates
   */
  protected File getDataTemplateDir(File schemaDir)
  {
    return new File(schemaDir, DATA_TEMPLATES_DIR);
  }

  /**
   * Reads the given schema directory for DataTemplate input.  Returns an empty
   * list if the contents of the input directory indicate that no data templates
   * are expected (or if there is currently no input directory).
   *
   * @param schemaDir
   *          The directory where the schema upgrade scripts are located
   * @return
   *          The list of parsed data templates (empty list, not null
   *          if no data templates could be found)
   * @throws IOException
   */
  protected List<DataTemplate> readDataTemplates(File schemaDir)
    throws IOException
  {
    // The data templates dir should be in the schema dir
    File dataTemplateDir = getDataTemplateDir(schemaDir);
    if (dataTemplateDir.exists() == false)
    {
      return Collections.emptyList();
    }
    // Search for the "main" file that indicates which tables should be updated and in which order
    File mainTemplatesFile = new File(dataTemplateDir, MAIN_TEMPLATES_LIST);
    if (mainTemplatesFile.exists() == false)
    {
      return Collections.emptyList();
    }
    return parseMainTemplateList(mainTemplatesFile);
  }

  public List<DataTemplate> getDataTemplates()
  {
    return _allDataTemplates;
  }

  /**
   * Parses a data template file into a List.  Entries correspond to datatemplate
   * data items in datafile column order.  The header line supplies the
   * template's column names and is not part of the returned rows.
   *
   * @param dataTemplate
   *          Table to process
   * @param schemaDir
   *          Schema directory to read from
   * @return the rows of column values in the datatemplate data file
   * @throws IOException
   *            If the data file cannot be read.
   */
  protected List<List<String>> parseDataTemplate(DataTemplate dataTemplate, File schemaDir)
      throws IOException
  {
    File dataTemplateFile = new File(getDataTemplateDir(schemaDir), dataTemplate.getTableName() + ".txt");
    if (dataTemplateFile.exists() == false)
    {
      return Collections.emptyList();
    }

    _dbSchemaLogger.logDebug("Parsing data template: " + dataTemplateFile.toString());

    List<List<String>> templateData = new ArrayList<List<String>>();

    List<String> lines = FileUtilEx.readLinesFromFile(dataTemplateFile, true, false);
    if (lines.isEmpty())
    {
      throw new IOException("Unable to read from " + dataTemplateFile);
    }
    String header = lines.get(0).toLowerCase();
    // Column names come from the lowercased header line. A limit of -1 keeps trailing empty
    // fields, so positions line up with the data rows.
    dataTemplate.setColumnNames(Arrays.asList(PATTERN_TAB.split(header, -1)));
    // strip off the header
    lines.remove(0);
    for (String line : lines)
    {
      // Blank data lines are skipped. An empty file has no header, so it is treated as unreadable.
      if (StringUtil.notEmpty(line))
      {
        // The -1 limit keeps trailing empty fields. Rows that are still short are handled by
        // getDataValue, which returns "" past the end.
        List<String> dataList = cleanQuotes(Arrays.asList(PATTERN_TAB.split(line,
            -1)));
        templateData.add(dataList);
      }
    }

    return templateData;
  }

  private void resetDataTemplateInfo()
  {
    _mpkMap.clear();
    _allDataTemplates.clear();
  }
  
  /**
   * This method removes all the data from all the tables listed in the
   * {@link #MAIN_TEMPLATES_LIST}.
   */
  public void removeAllData() throws IOException
  {
    for (File schemaDir:_schemaDirs) {
      resetDataTemplateInfo();
      List<DataTemplate> dataTemplates = readDataTemplates(schemaDir);
      for (DataTemplate dataTemplate : dataTemplates) {
        int removeCount = 0;
        for (List<String> dataList : parseDataTemplate(dataTemplate, schemaDir)) {
          // Rows are removed in template order. The mpk map is still filled for rows found but not
          // deleted, for example in read-only tables, so later templates can resolve references to
          // them.
          if (removeDataRow(dataTemplate, dataList)) {
            ++removeCount;
          }
        }
        if (removeCount > 0) {
          _dbSchemaLogger.logDebug("Removing data from " + dataTemplate.getTableName() + " : " + removeCount + " row(s) deleted");
        }
      }
    }
  }
  
  /**
   * Parses the {@link #MAIN_TEMPLATES_LIST} file and returns a List of data templates.
   * 
   * @throws IOException
   */
  protected List<DataTemplate> parseMainTemplateList(File mainTemplatesFile) throws IOException
  {
    List<DataTemplate> dataTemplates = new ArrayList<DataTemplate>();
    List<String> lines = FileUtilEx.readLinesFromFile(mainTemplatesFile, true, false);
    for (String line : lines) {
      StringTokenizer tokenizer = new StringTokenizer(line, COLON);
      // Each line has the form "<prefixes><table>:<key cols>:<update cols>". nextToken throws
      // NoSuchElementException on a line made only of colons, since it has no token.
      String tableName = tokenizer.nextToken().toLowerCase().trim();
      boolean useProcToInsert = false;
      // The prefixes are checked in a fixed order: "*", then "~", then "%", then "$". A line must
      // use them in that order, as in "*~%name", or a later prefix stays part of the table name.
      if (tableName.startsWith(TABLE_USES_PROC_TO_INSERT)) {
        tableName = tableName.substring(TABLE_USES_PROC_TO_INSERT.length(), tableName.length());
        useProcToInsert = true;
      }
      boolean readonly = false;
      if (tableName.startsWith(TABLE_IS_READONLY)) {
        tableName = tableName.substring(TABLE_IS_READONLY.length(), tableName.length());
        readonly = true;
      }
      boolean lacksPk1ButHasSingleColumnPk = false;
      if (tableName.startsWith(TABLE_LACKS_PK1_BUT_HAS_SINGLE_COLUMN_PRIMARY_KEY)) {
        lacksPk1ButHasSingleColumnPk = true;
        tableName = tableName.substring(TABLE_LACKS_PK1_BUT_HAS_SINGLE_COLUMN_PRIMARY_KEY.length());
      }
      String defaultsTable = null;
      // With "$" the remaining text must be "<defaultsTable>$<table>". For "def_x$x",
      // defaultsTable is "def_x" and tableName becomes "x".
      if (tableName.startsWith(TABLE_DISALLOWS_REINSERTS)) {
        tableName = tableName.substring(TABLE_DISALLOWS_REINSERTS.length(), tableName.length());
        defaultsTable = getDefaultsTable(tableName);
        if (null != defaultsTable) {
          tableName = tableName.substring(defaultsTable.length() + TABLE_DISALLOWS_REINSERTS.length());
          // The defaults table's template must come on an earlier line of the list (or of an
          // earlier schema dir), because findDataTemplate searches only the templates parsed so
          // far.
          DataTemplate defaultTemplate = findDataTemplate(defaultsTable);
          if (null == defaultTemplate) {
            throw new IOException("Defaults table \"" + defaultsTable + "\" not defined!");
          }
          defaultTemplate.setIsDefaultsTable(true);
        }
      }
      DataTemplate dataTemplate = new DataTemplate(tableName, useProcToInsert, readonly, defaultsTable);
      if (tokenizer.hasMoreTokens()) {
        List<String> keyColumns = getColumns(tokenizer.nextToken());
        if (lacksPk1ButHasSingleColumnPk) {
          // For "%" tables, the first key column names the primary key column and is removed from
          // the key list. The line must therefore supply at least one key column, or remove(0)
          // throws.
          dataTemplate.overrideSingleColumnPkName(keyColumns.remove(0));
        }
        dataTemplate.addKeyColumnNames(keyColumns);
      }
      if (tokenizer.hasMoreTokens()) {
        dataTemplate.addUpdateColumnNames(getColumns(tokenizer.nextToken()));
      }
      dataTemplates.add(dataTemplate);
      _allDataTemplates.add(dataTemplate);
    }
    return dataTemplates;
  }

  private DataTemplate findDataTemplate(String tableName)
  {
    for (DataTemplate dataTemplate : _allDataTemplates) {
      if (tableName.equals(dataTemplate.getTableName())) {
        return dataTemplate;
      }
    }
    return null;
  }

  /**
   * Returns the name of the default-values table given before the "$" in
   * the table definition; throws a RuntimeException if there is none.
   */
  protected String getDefaultsTable(String tableName)
  {
    int pos = tableName.indexOf(TABLE_DISALLOWS_REINSERTS);
    // Position 0 is rejected as well as -1, so "$x" with an empty defaults name fails here.
    if (pos != -1 && pos > 0) {
      return tableName.substring(0, pos);
    } else {
      throw new RuntimeException("Invalid default-values table definition found: " + tableName );
    }
  }

  /**
   * Parses a list of columns (from the template file) and converts it to a List of Strings.
   * 
   * @param columnList
   *          String that contains table columns separated by commas.
   * @return List containing the table columns in the order they appeared in the array.
   */
  protected List<String> getColumns(String columnList)
  {
    List<String> columns = new ArrayList<String>();
    StringTokenizer columnTok = new StringTokenizer(columnList, ",");
    while (columnTok.hasMoreTokens())
    {
      String column = columnTok.nextToken().toLowerCase().trim();

      if (!column.equals(""))
      {
        columns.add(column);
      }
    }
    return columns;
  }

  /**
   * by default, we allow reinserts.  We check to see if a row of that type
   * has already been inserted and if so, and the row is trying to be re-
   * inserted from an *earlier* version, we won't reinsert it.
   * 
   * @param dataTemplate
   * @param dataList
   */
  protected boolean checkReinsertsAreAllowed(DataTemplate dataTemplate, List<String> dataList) throws SQLException
  {
    if (dataTemplate.isAllowReinserts()) {
      // reinserts allowed
      return true;
    }
    String dbIdentifier = _bbConfigProperties.getProperty("bbconfig.database.identifier");
    // On a fresh install no user can have deleted a default row, so every row is inserted.
    if (MiscUtil.isFreshInstall(_dbSchema, dbIdentifier)) {
      // fresh install; reinserts should be allowed
      return true;
    }
    // The copied template is used to look the row up in the defaults table rather than in the live
    // table.
    DataTemplate defaultDataTemplate = new DataTemplate(dataTemplate);

    // A null pk1 means the defaults table has no record of this row, so it was never inserted
    // before and may be inserted now.
    String pk1 = getRowPK1(defaultDataTemplate, dataList);
    if (null != pk1) {
      // yes, the row exists already, but is it of an earlier version?
      String fromVersion = MiscUtil.getUpgradeFromBbVersion(_dbSchema, dbIdentifier);
      String rowVersion = getRowVersion(defaultDataTemplate,dataList);
      // The row is reinserted only if it comes from a version later than the one being upgraded
      // from. Otherwise it is an older default that the user deleted on purpose.
      return rowIsFromLaterVersion(fromVersion, rowVersion); 
    }
    // reinserts should be allowed
    return true;
  }

  /**
   * compare <code>rowVersion</code> against <code>fromVersion</code>; return
   * true if <code>rowVersion</code> is from a later version
   * 
   * @param fromVersion
   * @param rowVersion
   * @return
   */
  protected boolean rowIsFromLaterVersion(String fromVersion, String rowVersion) {
    // a negative value means rowVersion is later than fromVersion
    int versionRelation = DbPlatformUtil.compareVersions(fromVersion, rowVersion);
    // compareVersions is negative when fromVersion sorts before rowVersion, for example from "9.0"
    // against row "9.1".
    return versionRelation < 0; 
  }

  RowStatus updateOrInsertDataRow(DataTemplate dataTemplate, List<String> dataList)
    throws SQLException
  {
    RowStatus status = RowStatus.Unchanged;
    String pk1;
    Map<String, String> existingRow = getRow(dataTemplate, dataList);
    if (null == existingRow) {
      // The row is absent. Whether to insert depends on the template's reinsert rule, the
      // fresh-install state and the row version recorded in the defaults table.
      if (checkReinsertsAreAllowed(dataTemplate,dataList)) {
        try {
          if (dataTemplate.getInsertViaStoredProcedure()) {
            pk1 = insertViaProc(dataTemplate, dataList);
          } else {
            pk1 = insertViaSQL(dataTemplate, dataList);
          }
          status = RowStatus.Inserted;
        } catch (DefaultsTableKeyMappingException e) {
          // the referenced row only exists in a defaults table; treat the row as unchanged
          status = RowStatus.Unchanged;
          pk1=null;
        }
      } else {
        // Reaching here means the row is absent and checkReinsertsAreAllowed refused; for a
        // template that disallows reinserts, this is a default row the user removed.
        if (!dataTemplate.isAllowReinserts()) {
          // Signal that the user changed data which would have caused re-insertion
          status = RowStatus.UserModifiedDefault;
        }
        pk1 = null;
      }
    } else {
      // do we need to update the row?
      if (!dataTemplate.isReadonly() && !dataTemplate.getUpdateColumnNames().isEmpty())
      {
        try {
          status = updateDataRow(dataTemplate, dataList, existingRow);
        } catch (DefaultsTableKeyMappingException e) {
          // the referenced row only exists in a defaults table; treat the row as unchanged
          status = RowStatus.Unchanged;
        }
      }
      // The primary key is read from the map returned by getRow, whose keys are the selected
      // column names with the pk column first, so the key must match getSingleColumnPkName
      // exactly.
      pk1 = existingRow.get(dataTemplate.getSingleColumnPkName());
    }
    String tableName = dataTemplate.getTableName();
    // Records mpk to pk1 for every row that has an mpk column, whether inserted, updated or
    // unchanged, so later templates in the same run can resolve references to it. Rows whose
    // insert was skipped leave pk1 null and are not recorded.
    int mpkPosition = dataTemplate.getColumnPosition(MpkMap.getMpkColumnName(tableName));
    if (mpkPosition >= 0 && pk1 != null) {
      String mpkValue = dataList.get(mpkPosition);
      String mpkKey = _mpkMap.getFullMpkKey(tableName, mpkValue);
      addMpkValue(mpkKey, pk1);
    }
    if (status != RowStatus.Unchanged && !dataTemplate.isAllowReinserts()) {
      // this is one of the table types that must not have the data updated
      // if it is changed by the user, but must be re-inserted if deleted.
      // 
      // Store a version of the data to the defaults table if it had been
      // inserted, updated or if the user modified the change
      DataTemplate defaultDataTemplate = new DataTemplate(dataTemplate);
      // Mirrors the row into the defaults table through a copied template, so a later run can tell
      // a row the user deleted from one that was never inserted. This recursion runs only when
      // status is not Unchanged and reinserts are disallowed, so the defaults copy is written
      // after an insert, an update or a user-modified skip.
      updateOrInsertDataRow(defaultDataTemplate, dataList);
    }
    return status;
  }

  /**
   * Updates a row of data in the database if the given row does not contain the same values in 
   * the database.  This method chooses which fields to modify based on the update column
   * names. 
   */
  RowStatus updateDataRow(DataTemplate dataTemplate, List<String> dataList, Map<String, String> existingRow)
    throws DefaultsTableKeyMappingException,
      UnknownKeyMappingException,
      SQLException
  {

    // process the update-columns
    Map<String, String> modifiedFields = getModifiedFields(dataTemplate, dataList, existingRow);
    if (modifiedFields.isEmpty())
    {
      return RowStatus.Unchanged;
    }
    String pk1 = existingRow.get(dataTemplate.getSingleColumnPkName());
    saveModifiedFields(dataTemplate, pk1, modifiedFields);
    return RowStatus.Updated;
  }

  /**
   * Returns the db column names and desired values of the update columns whose
   * values differ from the given existing row.
   */
  protected Map<String, String> getModifiedFields(DataTemplate dataTemplate, List<String> dataList, Map<String, String> existingRow)
  {
    Map<String, String> result = new HashMap<String, String>(); // only modified columns will be added here
    String tableName = dataTemplate.getTableName();
    for (String updateColumnName : dataTemplate.getUpdateColumnNames())
    {
      String dbColumnName = getColumnName (dataTemplate, tableName,updateColumnName);
      String desiredValue = getDataValue(dataTemplate, dataList, updateColumnName);
      // A column that is absent from the existing row is always written. A null value in the
      // database counts as equal to an empty template value, so null versus "" is no change.
      if (null != existingRow && existingRow.containsKey(dbColumnName))
      {
        // skip columns whose existing value already matches the desired value
        String existingValue = existingRow.get(dbColumnName);
        if (StringUtil.isEqual(existingValue, desiredValue)
            || (null == existingValue && StringUtil.isEmpty(desiredValue)))
        {
          continue;
        }
      }
      // the column is missing from the row or its value differs, so update it.
      result.put(dbColumnName,desiredValue);
    }
    return result;
  }

  /**
   * Updates the database with the specified data (based on PK1)
   */
  protected void saveModifiedFields(DataTemplate dataTemplate, String pk1, Map<String, String> modifiedFields) throws SQLException
  {

    List<String> sqlParams = new ArrayList<String>();
    StringBuilder sql = new StringBuilder();
    sql.append("update ").append( dataTemplate.getTableName());
    sql.append(" set ");
    boolean first = true;
    
    Iterator<Map.Entry<String,String>> iter = modifiedFields.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String,String> entry = iter.next();
      String dbColumnName = entry.getKey();
      String desiredValue = entry.getValue();
      if (!first)
      {
        sql.append(" , ");
      }
      first = false;
      sql.append( dbColumnName).append("= ? ");
      sqlParams.add(desiredValue);
    }
    // Values are bound as parameters, but the column and table names are concatenated into the SQL
    // as written in the template files.
    sql.append(" where ").append(dataTemplate.getSingleColumnPkName()).append(" = ? ");
    sqlParams.add(pk1);
    _dbSchema.executeUpdate(sql.toString(), sqlParams);
  }
  
  /**
   * Removes the row from the database if it exists.
   */
  boolean removeDataRow(DataTemplate dataTemplate, List<String> dataList) 
  {
    boolean dataRemoved = false;
    try {
      String tableName = dataTemplate.getTableName();
      String pk1 = getRowPK1(dataTemplate, dataList);
      if (pk1 != null && !dataTemplate.isReadonly()) {
        removeRow(tableName, pk1);
        dataRemoved = true;
      }
      int mpkPosition = dataTemplate.getColumnPosition(MpkMap.getMpkColumnName(tableName));
      if (mpkPosition >= 0 && pk1 != null) {
        String mpkValue = dataList.get(mpkPosition);
        String mpkKey = _mpkMap.getFullMpkKey(tableName, mpkValue);
        addMpkValue(mpkKey, pk1);
      }
    } catch (SQLException e) {
      // ignore exception
    } catch (UnknownKeyMappingException e) {
      // ignore exception
    }
    return dataRemoved;
  }

  /**
   * Returns the primary key for the specified row of data or null if the row does not exist.
   * 
   * @return the primary key, or null if the specified row does not exist in the database.
   */
  String getRowPK1(DataTemplate dataTemplate, List<String> dataList) throws SQLException
  {
    return getColumnValue(dataTemplate.getSingleColumnPkName(),
        dataTemplate, dataList);
  }

  /**
   * Returns the row (as a Map or null if the row does not exist) from the database
   * based on the given data in the order the columns appear in the data file.
   *
   * @param dataTemplate
   *            table data
   * @param dataList
   *            data values corresponding to columns
   * @return a key (table column name)->value map of the row from the database
   *            matching the key columns of the given table, holding the primary
   *            key column and the update columns; returns null if no
   *            matching row is found
   * @throws SQLException
   *            database error
   */
  protected Map<String, String> getRow(DataTemplate dataTemplate, List<String> dataList) throws SQLException
  {
    String tableName = dataTemplate.getTableName();
    // Build a list of column names, pk1 first:
    List<String> columnNames = new ArrayList<String>();
    columnNames.add(dataTemplate.getSingleColumnPkName());
    for (String columnName : dataTemplate.getUpdateColumnNames() )
    {
      columnNames.add(getColumnName(dataTemplate, tableName, columnName));
    }
    
    StringBuilder sql = new StringBuilder();
    sql.append("select ").append(StringUtil.join(columnNames, ", "));
    sql.append(" from ").append(tableName);
    sql.append(" where ");

    // A null result means a key column's mpk reference could not be resolved yet, and the row is
    // then treated as not found.
    List<String> sqlParams = addKeyColumnBindings(dataTemplate, dataList, tableName, sql);
    if (null == sqlParams)
    {
      return null;
    }
    return _dbSchema.executeMultipleValueQuery(sql.toString(), sqlParams, columnNames);
  }

  /**
   * Returns the value of the def_table_orig_version column for the specified row
   * of data, or null if the specified row is not found in the database.
   * 
   * @param dataTemplate the data template for the table the row is in
   * @param dataList the row of data for which to search
   * @return the def_table_orig_version value for the row being searched or null
   *           if the specified row is not found in the database
   */
  String getRowVersion(DataTemplate dataTemplate, List<String> dataList) throws SQLException
  {
    return getColumnValue("def_table_orig_version", dataTemplate, dataList);
  }
  
  /**
   * Returns the value from the specified column for the row with the specified 
   * column data according to the specified dataTemplate, or null if the specified
   * row is not found in the database.
   * 
   * @param columnName the column whose value needs to be retrieved
   * @param dataTemplate the data template for the table being searched
   * @param dataList the row of column data according to the dataTemplate
   * @return the value from the specified columnName in the row with the specified
   *           column values according to the specified dataTemplate or null if
   *           the specified row is not found in the database
   * @throws SQLException
   */
  private String getColumnValue(String columnName, DataTemplate dataTemplate,
      List<String> dataList) 
      throws SQLException
  {
    String tableName = dataTemplate.getTableName();
    StringBuilder sql = new StringBuilder();
    sql.append("select "); 
    sql.append(columnName);
    sql.append(" from ");
    sql.append(tableName);
    sql.append(" where ");
    List<String> sqlParams = addKeyColumnBindings(dataTemplate, dataList, tableName, sql);
    if (null == sqlParams)
    {
      return null;
    }
    return _dbSchema.executeSingleValueQuery(sql.toString(), sqlParams);
  }

  /**
   * Adds the key column bindings and key column data to the given StringBuilder
   * and returns a list of query parameter Strings if successful, otherwise null.
   * 
   * @param dataTemplate
   * @param dataList
   * @param tableName
   * @param sql
   * @return
   */
  private List<String> addKeyColumnBindings(DataTemplate dataTemplate,
      List<String> dataList, String tableName, StringBuilder sql)
  {
    List<String> sqlParams = new ArrayList<String>();
    boolean first = true;
    try
    {
      for (String keyColumnName : dataTemplate.getKeyColumnNames())
      {
        if (!first)
        {
          sql.append(" and ");
        }
        first = false;
        String param = getDataValue(dataTemplate, dataList, keyColumnName);
        // An empty template value matches SQL NULL. "= ''" would not match NULL, and some
        // databases store '' as NULL.
        if ("".equals(param))
        {
          // A null-matched key column gets no bound parameter, so sqlParams can be shorter than
          // the number of key columns.
          sql.append(getColumnName(dataTemplate, tableName, keyColumnName));
          sql.append(" is null ");
        }
        else
        {
          sqlParams.add(param);
          sql.append(getColumnName(dataTemplate, tableName, keyColumnName));
          sql.append("= ? ");
        }
      }
    }
    catch (UnknownKeyMappingException e)
    {
      return null;
    }
    return sqlParams;
  }

  /**
   * Removes a single table row via the table's removal procedure.
   *
   * @param tableName
   *          table being processed
   * @param pk1
   *          the row's primary key
   * @throws SQLException
   */
  void removeRow(String tableName, String pk1)
      throws SQLException
  {
    List<String> inParams = Arrays.asList(new String[] { "p1" });
    List<String> inValues = Arrays.asList(new String[] { pk1 });
    List<String> outParams = new ArrayList<String>();
    // Rows are deleted by calling the "<table>_rm" stored procedure with the primary key as its
    // only input.
    _dbSchema.executeStoredProcedure(tableName + "_rm", inParams, inValues, outParams);
  }

  /**
   * replaces colName with the value of this datatemplate's corresponding db-column's name
   *
   * @param dataTemplate
   * @param tableName
   * @param colName
   * @return
   */
  protected String getColumnName(DataTemplate dataTemplate,String tableName, String colName)
  {
    // Maps template column names to database column names. data_source_mpk maps to data_src_pk1;
    // the table's own mpk column maps to its primary key; "<db>|<mpk>" maps to the part before the
    // '|'; other mpk columns go through changeToPK1.
    if (!_mpkMap.isMpkColumn(colName)) {
      return colName;
    }
    
    if (colName.equals(DATA_SOURCE_MPK)) {
      return COLUMN_DATA_SRC_PK1;
    }
    
    if (colName.equalsIgnoreCase(MpkMap.getMpkColumnName(tableName)))
    {
      return dataTemplate.getSingleColumnPkName();
    }
    
    // a column name of the form <db column>|<mpk column> names its db column before the '|'
    int pos = colName.indexOf('|');
    if (pos != -1) {
      return colName.substring(0, pos);
    }
    
    return _mpkMap.changeToPK1(colName);
  }

  /**
   * find colName in dataList using dataTemplate column ordering, then
   * translate to an equivalent value in _mpkMap.
   * 
   * @param dataTemplate
   * @param dataList
   * @param colName
   * @return
   * @throws DefaultsTableKeyMappingException if the referenced row only exists in
   *           the defaults table of the referring table
   */
  protected String getDataValue(DataTemplate dataTemplate, List<String> dataList, String colName)
    throws DefaultsTableKeyMappingException, UnknownKeyMappingException
  {
    String tableName = dataTemplate.getTableName();
    int position = dataTemplate.getColumnPosition(colName);
    if (position < 0) {
      throw new RuntimeException("Column " + colName + " not found in datatemplate " + tableName + ".");
    }
    // smartly handle a datafile that's sometimes trailing a number of fields
    if (position >= dataList.size()) {
      // no value specified, so no value returned
      return "";
    }
    String value = dataList.get(position);
    if ("".equals(value)) {
      // simple case; no value supplied
      return "";
    }
    // These checks are exclusive and run in order. The layout_family special case runs before the
    // general mpk lookup, so its module_mpk columns are always resolved against the module_mpk
    // mapping.
    if((tableName.equals(TABLE_LAYOUT_FAMILY) || 
        tableName.equals(TABLE_DEF_LAYOUT_FAMILY)) && 
        colName.endsWith(MODULE_MPK)) {
      // special case: module_mpk columns of the layout_family tables are
      // always resolved against the module_mpk mapping.
      value = _mpkMap.getExistingMpkValue(MODULE_MPK, value);
    }
    else if (_mpkMap.isMpkColumn(colName)) {
      // the mpk column name follows the '|' if present
      int pos = colName.indexOf('|');
      String mpkColName;
      if (pos != -1) {
        mpkColName = colName.substring(pos + 1);
      } else {
        mpkColName = colName;
      }
      try {
        value = _mpkMap.getExistingMpkValue(mpkColName, value);
      } catch (UnknownKeyMappingException e) {
          // if there is no template for the referring table, rethrow the exception,
          // otherwise look the value up in the referring table's defaults table
          String referringTable = _mpkMap.changeMpkTo(colName, "");
          DataTemplate referringDataTemplate = findDataTemplate(referringTable);
          if (null == referringDataTemplate) {
            throw e;
          }
          String defColumnName = MpkMap.getMpkColumnName(referringDataTemplate.getDefaultsTableName());
          String referenceValue = value;
          value = _mpkMap.getExistingMpkValue(defColumnName, referenceValue);
          // Only a defaults table may refer to a row that exists only in another defaults table.
          // Any other table raises DefaultsTableKeyMappingException, and the caller skips the row.
          if (!dataTemplate.isDefaultsTable()) {
            // fail if the referenced row only exists in the defaults table
        	  String errorMsg = "Requested data from " + dataTemplate.getTableName() + " table, " 
            		+ colName + ":" + referenceValue 
            		+ ", was not found in the referring table, but exists in the default table of the referring table.";
            throw new DefaultsTableKeyMappingException(errorMsg, e);
          }
      }
    } else if (tableName.equals(TABLE_DESIGN_TEMPLATE_ITEM) && colName.equals(COLUMN_LABEL)) {
      // handle the one data-template (design_template_item) that has labels which contain mpk values.
      String[] splitValues = PATTERN_TEMPLATE_SEPARATOR.split(value);
      StringBuilder newValue = new StringBuilder();
      for (String splitValue : splitValues) {
        String mpkValue = _mpkMap.get(splitValue);
        if (mpkValue != null) {
          newValue.append(mpkValue);
        } else {
          newValue.append(splitValue);
        }
      }
      value = newValue.toString();
    } else if (tableName.equals(TABLE_SCORE_PROVIDER) && colName.endsWith(ACTION_SUFFIX)) {
      // substitute config properties in the score provider action columns
      StringBuilder newValue = new StringBuilder();
      String[] splitValues = PATTERN_TEMPLATE_SEPARATOR.split(value);
      for (String splitValue : splitValues) {
        String tmp = _bbConfigProperties.getProperty(splitValue, null);
        if (tmp != null) {
          newValue.append(tmp);
        } else {
          newValue.append(splitValue);
        }
      }
      value = newValue.toString();
    } else if (value.startsWith(TEMPLATE_VALUE_SEPARATOR)){
      String keyName = value.substring(2, value.length()-2);
      // default to old value if substitution wasn't found.
      value = _bbConfigProperties.getProperty(keyName, value);
    }
    // The mpk lookups can return null. In that case it is passed on as null rather than trimmed.
    if (value != null)
    {
      value = value.trim();
    }
    return value;
  }

  /**
   * inserts data into the database using a proc; returns the new primary key
   *
   * @param dataTemplate
   * @param dataList
   * @return
   * @throws DefaultsTableKeyMappingException if the referenced row only exists in
   *           the defaults table of the referring table
   */
  protected String insertViaProc(DataTemplate dataTemplate, List<String> dataList)
    throws DefaultsTableKeyMappingException, UnknownKeyMappingException, SQLException
  {
    String tableName = dataTemplate.getTableName();
    String selfMpkName = MpkMap.getMpkColumnName(tableName);
    List<String> inParams = new ArrayList<String>();
    List<String> inValues = new ArrayList<String>();
    for (String columnName : dataTemplate.getColumnNames())
    {
      // The table's own mpk column is never passed to the insert; it exists only to key the
      // in-memory map of mpk to pk1.
      if (columnName.equalsIgnoreCase(selfMpkName)) {
        // self mpk columns are not passed to the proc
        continue;
      }
      inParams.add(getColumnName(dataTemplate, tableName,columnName));
      inValues.add(getDataValue(dataTemplate, dataList, columnName));
    }
    // The "<table>_cr" procedure returns the new primary key through an output parameter named
    // after the pk column.
    List<String> outParams = Arrays.asList(new String[] { dataTemplate.getSingleColumnPkName() });
    List<String> outValues = _dbSchema.executeStoredProcedure(tableName + "_cr", inParams, inValues, outParams);
    return outValues.get(0);
  }

  /**
   * Inserting data into the database using SQL.
   *
   * @return Returns the new primary key, or null for self-sequencing tables
   */
  protected String insertViaSQL(DataTemplate dataTemplate, List<String> dataList)
    throws DefaultsTableKeyMappingException, UnknownKeyMappingException, SQLException
  {
    String tableName = dataTemplate.getTableName();
    List<String> sqlParams = new ArrayList<String>();
    StringBuilder colNames = new StringBuilder();
    StringBuilder colValues = new StringBuilder();
    String pk1 =null;  // if self-sequencing, pk1 is null
    final DbTypeProperties dbTypeProperties =
        _dbSchema.getDbType().getProperties();
    // On databases without auto-increment keys, pk1 is fetched from the table's sequence before
    // the insert unless the template supplies the key. The column name is the fixed "pk1" even for
    // tables flagged with "%".
    if (!dbTypeProperties.usesAutoIncrementPrimaryKeys() &&
        (dataTemplate.getColumnPosition(dataTemplate.getSingleColumnPkName()) < 0)) {
      // platforms without auto-increment keys look up the next sequence value
      // unless the data contains the primary key column
      String sql = _dbSchema.getDbType().getDML().selectSequenceNextVal(tableName);
      pk1 = _dbSchema.executeSingleValueQuery(sql, new ArrayList<String>());
      colNames.append(COLUMN_PK1).append(", ");
      colValues.append("?, ");
      sqlParams.add(pk1);
    }
    boolean needsPreceedingComma = false;
    String selfMpkName = MpkMap.getMpkColumnName(tableName);
    for (String columnName : dataTemplate.getColumnNames()) {
      if (columnName.equalsIgnoreCase(selfMpkName)) {
        // self mpk columns are not inserted
        continue;
      }
      if (needsPreceedingComma) {
        colNames.append(", ");
        colValues.append(", ");
      }
      sqlParams.add(getDataValue(dataTemplate, dataList, columnName));
      colNames.append(getColumnName(dataTemplate, tableName,columnName));
      colValues.append("?");
      needsPreceedingComma = true;
    }
    String sql = getInsertSQL(dataTemplate, colNames.toString(), colValues.toString());
    _dbSchema.executeUpdate(sql, sqlParams);
    // On SQL Server the generated key is read back with @@identity right after the insert. If the
    // insert fires triggers that insert into identity tables, @@identity reflects the last one.
    if (_dbSchema.isSqlServer()) {
      return _dbSchema.executeSingleValueQuery("select @@identity", new ArrayList<String>());
    }
    return pk1;
  }

  /**
   * Gets the insert sql.
   *
   * @param dataTemplate
   * @param columnNames
   * @param columnValues
   * @return
   */
  private String getInsertSQL(DataTemplate dataTemplate,
      String columnNames, String columnValues) {
    String tableName = dataTemplate.getTableName();

    StringBuilder sql = new StringBuilder();

    // When the template supplies an identity key column explicitly, the insert is wrapped in
    // IDENTITY_INSERT ON/OFF in the same batch so the explicit value is accepted.
    boolean shouldForceIdentityInsert = shouldForceIdentityInsert(dataTemplate);

    if (shouldForceIdentityInsert) {
      sql.append("SET IDENTITY_INSERT ");
      sql.append(tableName);
      sql.append(" ON;");
    }
    sql.append("insert into ");
    sql.append(tableName);
    sql.append("(");
    sql.append(columnNames);
    sql.append(") values (");
    sql.append(columnValues);
    sql.append(")");
    if (shouldForceIdentityInsert) {
      sql.append("; SET IDENTITY_INSERT ");
      sql.append(tableName);
      sql.append(" OFF;");
    }
    return sql.toString();
  }

  /**
   * Should we force the identity for tables identity? This should be done ONLY if
   *  1. The database type requires the identity column be set manually
   *  2. The data template contains the primary key column
   * @param dataTemplate
   * @return
   */
  private boolean shouldForceIdentityInsert(DataTemplate dataTemplate) {
    String pkColumnName = dataTemplate.getSingleColumnPkName();
    // Both conditions must hold: the template has a value for the pk column, and the database type
    // requires identity insert for that column.
    return dataTemplate.getColumnPosition(pkColumnName) >= 0 && _dbSchema.getDbType().requiresIdentityInsert(pkColumnName);
  }

  void addMpkValue(String key, String value)
  {
    _mpkMap.put(key, value);
  }

  String getMpkValue(String key)
  {
    return _mpkMap.get(key);
  }
  
  String getBbConfigProperty(String key)
  {
    return _bbConfigProperties.getProperty(key);
  }

  /**
   * Problem finding a row by it's internal foreign key
   */
  protected static class UnknownKeyMappingException extends RuntimeException
  {
    private static final long serialVersionUID = 0L;

    public UnknownKeyMappingException(String message)
    {
      super(message);
    }

    public UnknownKeyMappingException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  /**
   * Problem finding a row by it's internal foreign key and the referenced row is in a
   *  dbschema defaults-table
   */
  protected static class DefaultsTableKeyMappingException extends UnknownKeyMappingException
  {
    private static final long serialVersionUID = 5286999457728991055L;

    public DefaultsTableKeyMappingException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }
}
