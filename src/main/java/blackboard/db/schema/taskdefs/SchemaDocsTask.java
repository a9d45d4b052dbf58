/*
 * An Ant task that parses every schema XML file found by the fileset logic and renders an HTML
 * documentation site from it. execute checks the output directory, creating it if needed, and
 * requires the version attribute. It then parses each file, and processSchema records the schema
 * and appends wrappers for its tables, views, triggers, functions and stored procedures to lists
 * shared across files. Only after every file is parsed are the per-schema and per-item pages
 * written, then the global frames, links.xml and index.html. The renderer is created lazily on
 * first use, and any failure is rethrown as a BuildException.
 */
package blackboard.db.schema.taskdefs;

import blackboard.db.file.PhysicalFileEntry;
import blackboard.db.logging.DbSchemaStringLogger;
import blackboard.db.schema.DatabaseDefinition;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SchemaElementDefinition;
import blackboard.db.schema.SchemaXmlParser;
import blackboard.db.schema.TableDefinition;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class SchemaDocsTask extends AbstractFilesetTask
{
  /**
   * Passed to templates as bodyClass to pick the menu style of a page.
   */
  private static final String SCHEMAS_CSS_CLASS = "menuSchemas";
  private static final String TABLES_CSS_CLASS = "menuTables";

  // prepackaged wrapper for all the table/variable combinations needed at render
  // time.
  private List<TableDefinitionWrapper> _tables = new ArrayList<TableDefinitionWrapper>();
  /**
   * These lists collect items from every parsed schema file, so generation must wait until all
   * files have been processed.
   */
  private List<SchemaElementDefinitionWrapper> _views = new ArrayList<SchemaElementDefinitionWrapper>();
  private List<SchemaElementDefinitionWrapper> _triggers = new ArrayList<SchemaElementDefinitionWrapper>();
  private List<SchemaElementDefinitionWrapper> _functions = new ArrayList<SchemaElementDefinitionWrapper>();
  private List<SchemaElementDefinitionWrapper> _storedProcedures = new ArrayList<SchemaElementDefinitionWrapper>();
  /**
   * Keyed by the page filename "schema-<escaped name>.html"; the TreeMap keeps schemas in filename
   * order, and the key also serves as the duplicate check in processSchema.
   */
  private Map<String, SchemaDefinition> _schemas = new TreeMap<String, SchemaDefinition>();
  /**
   * One entry per table across all schemas; sorted and written to links.xml.
   */
  private List<TypeaheadLinkWrapper> _links = new ArrayList<TypeaheadLinkWrapper>();
  /**
   * Built on first use by getRenderer, after parsing, so a missing Velocity config surfaces only
   * once generation starts.
   */
  private SchemaDocsRenderer _renderer = null;
  private File _outputDir = null;
  /**
   * Required; execute fails if it was never set.
   */
  private String _version = null;

  @Override
  public void execute() throws BuildException
  {
    List<File> schemaFiles = getFiles();
    // hasToExist is false, so a missing output directory is created rather than rejected.
    checkDirParameter("outputDir", _outputDir, false);
    
    if(null == _version)
    {
      throw new BuildException("Missing required parameter \"version\"!");
    }
    
    
    // Closed in the finally block whether parsing and generation succeed or not.
    DbSchemaStringLogger logger = new DbSchemaStringLogger(true);
    try
    {
      SchemaXmlParser parser = new SchemaXmlParser(logger);

      for(File schemaFile : schemaFiles)
      {
        log(schemaFile.toString());
        SchemaDefinition schemaDef = parser.parse(new PhysicalFileEntry(schemaFile));
        processSchema(schemaFile, schemaDef);
      }
      
      // these are structured per schema...
      generateSchemasHtml();
      // Per-item pages come first; the global list pages that follow sort the shared lists in
      // place.
      generateSchemaOverviewHtml();
      generateTablesHtml();
      generateViewsHtml();
      generateTriggersHtml();
      generateFunctionsHtml();
      generateStoredProceduresHtml();
      
      // these are global
      generateSchemaListHtml();
      generateTableListHtml();
      generateLinksXml();
      generateOverviewHtml();
      generateIndexHtml();
    }
    catch(Exception e)
    {
      // The cause is printed, logged at error level and then wrapped, so the Ant build stops.
      e.printStackTrace();
      log(e, Project.MSG_ERR);
      throw new BuildException("Error parsing schema dirs", e); 
    }
    finally
    {
      try
      {
        logger.close();
      }
      catch (IOException e)
      {
        // A failure while closing the logger is only printed, so it cannot replace an exception
        // already in flight.
        e.printStackTrace();
      }
    }
  }
  
  private void processSchema(File schemaFile, SchemaDefinition schemaDef)
  {
    String schemaName = schemaDef.getName();
    if(StringUtil.isEmpty(schemaName))
    {
      // A schema without a name cannot be given a page filename, so processing stops.
      throw new IllegalStateException("Schema " + schemaFile + " is missing <schemadef> name attribute");
    }
    else
    {
      // The escaped name is used in every path built below; for example, a schema named core gives
      // the page schema-core.html.
      schemaName = FileUtil.escapeFileName(schemaName);

      // make sure this is unique
      String schemaFilename = "schema-" + schemaName + ".html";
      if(_schemas.containsKey(schemaFilename))
      {
        throw new IllegalStateException("Duplicate schema name found: " + schemaName);
      }
      
      // db name is stored if one
      schemaDef.setDatabaseDefinition(DatabaseDefinition.fromFilename(schemaFile));
      _schemas.put(schemaFilename, schemaDef);
    }

    boolean showAllDatabaseElements = false;
    
    // Sorting before the loop makes this schema's tables enter _tables in their natural order.
    Collections.sort(schemaDef.getTableDefinitions());
    for(TableDefinition tableDef : schemaDef.getTableDefinitions())
    {
      String name = tableDef.getTableName();
      // For schema core and table users this gives tables/core/users.html, relative to the output
      // directory.
      String filename = getDir("tables/", schemaName) + "/" + name + ".html";
      _tables.add(new TableDefinitionWrapper(filename, tableDef, schemaDef));
      // Only tables get typeahead links; views, triggers, functions and stored procedures do not.
      _links.add(new TypeaheadLinkWrapper(schemaName, "table", name, filename));
    }

    for(SchemaElementDefinition viewDef : schemaDef.getViews())
    {
      String name = viewDef.getName();
      String filename = getDir("views/", schemaName) + "/" + name + ".html";
      _views.add(new SchemaElementDefinitionWrapper(filename, viewDef, schemaDef));
    }
    for(SchemaElementDefinition triggerDef : schemaDef.getTriggers())
    {
      String name = triggerDef.getName();
      String filename = getDir("triggers/", schemaName) + "/" + name + ".html";
      _triggers.add(new SchemaElementDefinitionWrapper(filename, triggerDef, schemaDef));
    }
    
    for(SchemaElementDefinition functionDef : schemaDef.getFunctions())
    {
      String name = functionDef.getName();
      String filename = getDir("functions/", schemaName) + "/" + name + ".html";
      _functions.add(new SchemaElementDefinitionWrapper(filename, functionDef, schemaDef));
    }
    
    for(SchemaElementDefinition storedProcedureDef : schemaDef.getStoredProcedures())
    {
      String name = storedProcedureDef.getName();
      String filename = getDir("stored_procedures/", schemaName) + "/" + name + ".html";
      _storedProcedures.add(new SchemaElementDefinitionWrapper(filename, storedProcedureDef, schemaDef));
    }
  }
  
  /**
   * Plain concatenation, so each folderName passed in ends with a slash.
   */
  private String getDir(String folderName, String schemaName)
  {
    return folderName + schemaName;
  }
 
  /**
   * The first call creates the renderer from the root and output directories; it throws
   * InstantiationException if the Velocity config is missing.
   */
  private SchemaDocsRenderer getRenderer() throws InstantiationException
  {
    if(null == _renderer)
    {
      _renderer = new SchemaDocsRenderer(_rootDir, _outputDir);
    }
    return _renderer;
  }
  
  private void generateSchemasHtml() throws IOException, InstantiationException
  {
    for(Map.Entry<String, SchemaDefinition> schema : _schemas.entrySet())
    {
      // The map key is the page filename chosen in processSchema.
      generateSchemaHtml(schema.getKey(), schema.getValue());
    }
  }
  
  private void generateSchemaOverviewHtml() throws IOException, InstantiationException 
  {
    log("Generating schema overview...");
    for(SchemaDefinition schema : _schemas.values())
    {
      generateSchemaOverviewHtml(schema);
    }
  } 
  
  private void generateTablesHtml() throws IOException, InstantiationException 
  {
    log("Generating tables...");
    for(TableDefinitionWrapper table : _tables)
    {
      generateTableHtml(table);
    }    
  }
  
  private void generateViewsHtml() throws IOException, InstantiationException 
  {
    log("Generating views...");
    for(SchemaElementDefinitionWrapper view : _views)
    {
      generateViewHtml(view);
    }    
  }
  
  private void generateTriggersHtml() throws IOException, InstantiationException 
  {
    log("Generating triggers...");
    for(SchemaElementDefinitionWrapper trigger : _triggers)
    {
      generateTriggerHtml(trigger);
    }    
  }  
  
  private void generateFunctionsHtml() throws IOException, InstantiationException 
  {
    log("Generating functions...");
    for(SchemaElementDefinitionWrapper function : _functions)
    {
      generateFunctionHtml(function);
    }    
  }  
  
  private void generateStoredProceduresHtml() throws IOException, InstantiationException 
  {
    log("Generating stored procedures...");
    for(SchemaElementDefinitionWrapper storedProcedure : _storedProcedures)
    {
      generateStoredProcedureHtml(storedProcedure);
    }    
  }
  
  /**
   * Each directory parameter is relative to the output root, which is why topLevel is "." for this
   * page.
   */
  private void generateSchemaHtml(String schemaFilename, SchemaDefinition schemaDef) throws IOException, InstantiationException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    
    params.put("bodyClass", TABLES_CSS_CLASS);
    params.put("schema", schemaDef);
    params.put("topLevel", ".");
    params.put("tableDir", getDir("tables/", schemaDef.getName()));
    params.put("viewDir", getDir("views/", schemaDef.getName()));
    params.put("packageDir", getDir("packages/", schemaDef.getName()));
    params.put("triggerDir", getDir("triggers/", schemaDef.getName()));
    params.put("functionDir", getDir("functions/", schemaDef.getName()));
    params.put("storedProcedureDir", getDir("stored_procedures/", schemaDef.getName()));
    params.put("preUpdateDir", getDir("pre_update_sql/", schemaDef.getName()));
    params.put("postSchemaUpdateDir", getDir("post_schema_update_sql/", schemaDef.getName()));
    params.put("postUpdateDir", getDir("post_update_sql/", schemaDef.getName()));
    
    getRenderer().generateFile("/schema/schemaDefinition.vm", schemaFilename, params);
  }
  
  private void generateSchemaOverviewHtml(SchemaDefinition schemaDef) throws IOException, InstantiationException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("schema", schemaDef);
    params.put("showSearch", "true");
    params.put("topLevel", ".");
    params.put("version", _version);
   
    // The diagram is optional: if images/<name>.png already exists under the output directory it
    // is linked, otherwise only a log line is written.
    String filename = "images/" + schemaDef.getName() + ".png";
    if(new File(_outputDir, filename).exists())
    {
      params.put("diagram", filename);
    }
    else
    {
      log("No schema diagram found for " + schemaDef.getName());
    }
    String schemaFilename = "overview-schema-" + schemaDef.getName() + ".html";
    getRenderer().generateFile("/schema/schema-overview.vm", schemaFilename, params);
  }  
  
  private void generateTableHtml(TableDefinitionWrapper tableDefWrapper) throws IOException, InstantiationException
  {
    // Maps every table name, from all schemas, to its page path; if two schemas share a table
    // name, the later entry in _tables wins.
    Map<String, String> tables = new HashMap<String, String>();
    for(TableDefinitionWrapper entry : _tables)
    {
      tables.put(entry.getTableDefinition().getTableName(), entry.getFilename());
    }
    
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("showSearch", "true");
    params.put("table", tableDefWrapper);
    params.put("tables", tables);
    // Table pages sit two levels down, in tables/<schema>/, so links back to the root go through
    // "../..".
    params.put("topLevel", "../..");
    params.put("version", _version);
    
    getRenderer().generateFile("/schema/tableDefinition.vm", tableDefWrapper.getFilename(), params);
  }
  
  private void generateViewHtml(SchemaElementDefinitionWrapper viewDefWrapper) throws IOException, InstantiationException
  {
    Map<String, String> views = new HashMap<String, String>();
    for(SchemaElementDefinitionWrapper entry : _views)
    {
      views.put(entry.getSchemaElementDefinition().getName(), entry.getFilename());
    }
    
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("schemaElement", viewDefWrapper);
    params.put("topLevel", "../..");
    params.put("version", _version);
    
    // Views, triggers, functions and stored procedures all render through this one element
    // template.
    getRenderer().generateFile("/schema/schemaElementDefinition.vm", viewDefWrapper.getFilename(), params);
  }
  
  private void generateTriggerHtml(SchemaElementDefinitionWrapper triggerDefWrapper) throws IOException, InstantiationException
  {
    Map<String, String> triggers = new HashMap<String, String>();
    for(SchemaElementDefinitionWrapper entry : _triggers)
    {
      triggers.put(entry.getSchemaElementDefinition().getName(), entry.getFilename());
    }
    
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("schemaElement", triggerDefWrapper);
    params.put("topLevel", "../..");
    params.put("version", _version);
    
    getRenderer().generateFile("/schema/schemaElementDefinition.vm", triggerDefWrapper.getFilename(), params);
  } 
  
  private void generateFunctionHtml(SchemaElementDefinitionWrapper functionDefWrapper) throws IOException, InstantiationException
  {
    Map<String, String> functions = new HashMap<String, String>();
    for(SchemaElementDefinitionWrapper entry : _functions)
    {
      functions.put(entry.getSchemaElementDefinition().getName(), entry.getFilename());
    }
    
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("schemaElement", functionDefWrapper);
    params.put("topLevel", "../..");
    params.put("version", _version);
    
    getRenderer().generateFile("/schema/schemaElementDefinition.vm", functionDefWrapper.getFilename(), params);
  } 
  
  private void generateStoredProcedureHtml(SchemaElementDefinitionWrapper storedProcedureDefWrapper) throws IOException, InstantiationException
  {
    Map<String, String> storedProcedures = new HashMap<String, String>();
    for(SchemaElementDefinitionWrapper entry : _storedProcedures)
    {
      storedProcedures.put(entry.getSchemaElementDefinition().getName(), entry.getFilename());
    }
    
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("schemaElement", storedProcedureDefWrapper);
    params.put("topLevel", "../..");
    params.put("version", _version);
    
    getRenderer().generateFile("/schema/schemaElementDefinition.vm", storedProcedureDefWrapper.getFilename(), params);
  } 

  private void generateSchemaListHtml() throws IOException, InstantiationException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("bodyClass", SCHEMAS_CSS_CLASS);
    // The whole sorted map is passed, so the template sees page filenames as keys.
    params.put("schemas", _schemas);
    params.put("topLevel", ".");
    
    getRenderer().generateFile("/schema/frame-schemas.vm", "frame-schemas.html", params);
  }
  
  private void generateTableListHtml() throws IOException, InstantiationException
  {
    // has to be sorted
    Collections.sort(_tables);
    Collections.sort(_views);
    Collections.sort(_triggers);
    Collections.sort(_functions);
    Collections.sort(_storedProcedures);
       
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("bodyClass", TABLES_CSS_CLASS);
    params.put("tables", _tables);
    params.put("topLevel", ".");
    params.put("views", _views);
    params.put("triggers", _triggers);
    params.put("functions", _functions);
    params.put("storedProcedures", _storedProcedures);
    
    getRenderer().generateFile("/schema/frame-elements.vm", "frame-elements.html", params);
  }
  
  private void generateLinksXml() throws IOException, InstantiationException
  {
    // has to be sorted
    Collections.sort(_links);

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("links", _links);
    params.put("topLevel", ".");
    
    getRenderer().generateFile("/schema/links.vm", "links.xml", params);
  } 
  
  private void generateOverviewHtml() throws IOException, InstantiationException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("topLevel", ".");
    params.put("showSearch", "true");
    params.put("version", _version);
    
    getRenderer().generateFile("/schema/frame-overview.vm", "frame-overview.html", params);
  }

  private void generateIndexHtml() throws IOException, InstantiationException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("topLevel", ".");
    
    getRenderer().generateFile("/schema/index.vm", "index.html", params);
  }
  
  public void setOutputDir(String output)
  {
    // A relative path resolves against the JVM's working directory.
    _outputDir = new File(output);
  }
  
  public void setVersion(String version)
  {
    _version = version;
  }
}
