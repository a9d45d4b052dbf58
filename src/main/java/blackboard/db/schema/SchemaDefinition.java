/*
 * Builds an in-memory model of a DOM "schema" element. parse first reads every table definition,
 * adding a derived defaults table where one is declared, and builds the instance from them. It
 * then copies the comment, name and license from the element and fills one list per script or
 * database-object kind. Each of those lists comes from parseSchemaElements, which finds the kind's
 * wrapper element and parses its children against the base directory. The constructor indexes
 * tables by lower-cased name so getTableDefinition is case-insensitive. The sequence list and
 * database definition are not set by parse and keep their defaults unless a caller uses their
 * setters.
 */
package blackboard.db.schema;

import blackboard.db.schema.SchemaElementDefinition.ElementType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Object representation of a schema definition.
 *
 */
public class SchemaDefinition extends AbstractSchemaElement {

  /**
   * Attribute whose value becomes the license component; when it is absent the component stays
   * null.
   */
  protected static final String XML_LICENSE = "license";

  protected static final String XML_NAME = "name";

  protected static final String XML_SCHEMA = "schema";

  /**
   * Creates an instance, all child tables.
   *
   * @param element
   *          Schema element to parse
   * @param dir
   *          Base directory of the schema element files
   * @return Parsed definition
   */
  protected static SchemaDefinition parse(Element element, File dir) {
    // Tables are parsed before the instance exists because the constructor needs them to build the
    // name index.
    List<TableDefinition> tableDefinitions = parseTableDefinitions(element);

    SchemaDefinition schemaDef = new SchemaDefinition(tableDefinitions);
    schemaDef.setComment(element);
    schemaDef.setName(element);
    schemaDef.setLicenseComponent(element);

    // Each of these calls scans the element on its own, and an IllegalArgumentException from any
    // element's minimumVersion handling aborts the whole parse.
    schemaDef.setPreUpdateSQL(element, dir);
    schemaDef.setPreUpdateJVMApps(element, dir);
    schemaDef.setStoredProcedures(element, dir);
    schemaDef.setFunctions(element, dir);
    schemaDef.setTriggers(element, dir);
    schemaDef.setTypes(element, dir);

    schemaDef.setPackages(element, dir);
    schemaDef.setPackagesBodies(element, dir);

    schemaDef.setViews(element, dir);

    schemaDef.setPostSchemaUpdateSQL(element, dir);
    schemaDef.setPostUpdateSQL(element, dir);
    schemaDef.setPostUpdateJVMApps(element, dir);
    return schemaDef;
  }

  /** {@inheritDoc} */
  @Override
  public String getElementName() {
    // Identifies this object as the "schema" element.
    return XML_SCHEMA;
  }

  /** Parses the "schema/table" nodes of the document into a list of objects, including defaults. */
  private static List<TableDefinition> parseTableDefinitions(Element element) {
    List<TableDefinition> tableDefinitions = new ArrayList<TableDefinition>();

    // getElementsByTagName matches descendants at any depth, not only direct children, so nested
    // "table" elements are included in document order.
    NodeList tableDefs = element.getElementsByTagName("table");
    for (int i = 0; i < tableDefs.getLength(); i++) {
      Node tableDefNode = tableDefs.item(i);
      if (tableDefNode instanceof Element) {
        Element tableElement = (Element) tableDefNode;
        // Passing null parses the table itself; the second parse below reuses the same element
        // with the defaults table name to produce a separate definition.
        TableDefinition tableDef = TableDefinition.parse(tableElement, null);
        tableDefinitions.add(tableDef);

        if (tableDef.hasDefaultsTable()) {
          TableDefinition defaultsTable = TableDefinition.parse(tableElement,
              tableDef.getDefaultsTable());
          // The defaults table is added directly after its source table, so the list keeps each
          // pair adjacent.
          tableDefinitions.add(defaultsTable);
        }
      }
    }
    return tableDefinitions;
  }

  private static List<SchemaElementDefinition> parseSchemaElements(Element element, File dir,
      ElementType elementType) {
    List<SchemaElementDefinition> schemaElementDefinitions = new ArrayList<SchemaElementDefinition>();

    // Kinds can share a wrapper name and differ only by child name: PreUpdateSQL and
    // PreUpdateJVMApp both look under "pre-update", one reading "sql-script" and the other
    // "jvm-app" children.
    NodeList parentElements = element.getElementsByTagName(elementType.getParentElement());

    // With no wrapper the kind yields an empty list, so after parse these fields are empty lists
    // rather than null.
    if (parentElements == null || parentElements.getLength() == 0) {
      return schemaElementDefinitions;
    }

    // Only the first matching wrapper is used; any further wrappers with the same name are
    // ignored.
    Element schemaElementWrapper = (Element) parentElements.item(0);
    NodeList schemaElements = schemaElementWrapper.getElementsByTagName(elementType
        .getElementName());

    for (int i = 0; i < schemaElements.getLength(); i++) {
      // The cast holds because getElementsByTagName returns only Element nodes.
      Element schemaElement = (Element) schemaElements.item(i);
      schemaElementDefinitions.add(SchemaElementDefinition.parse(schemaElement, dir, elementType));
    }

    return schemaElementDefinitions;
  }

  /**
   * Stays Standard until setDatabaseDefinition is called.
   */
  private DatabaseDefinition _databaseDefinition = DatabaseDefinition.Standard;

  /** Table definitions. */
  private List<TableDefinition> _tableDefinitions = new ArrayList<TableDefinition>();
  /** Sequence definitions. */
  private List<SequenceDefinition> _sequenceDefinitions = new ArrayList<SequenceDefinition>();
  /**
   * These lists stay null when the instance is built through the constructor alone; parse replaces
   * each one with a non-null list.
   */
  private List<SchemaElementDefinition> _preUpdateSQL;
  private List<SchemaElementDefinition> _preUpdateJVMApps;
  private List<SchemaElementDefinition> _storedProcedures;
  private List<SchemaElementDefinition> _types;
  private List<SchemaElementDefinition> _functions;
  private List<SchemaElementDefinition> _triggers;
  private List<SchemaElementDefinition> _packages;
  private List<SchemaElementDefinition> _packagesBodies;
  private List<SchemaElementDefinition> _views;
  private List<SchemaElementDefinition> _postSchemaUpdateSQL;
  private List<SchemaElementDefinition> _postUpdateSQL;
  private List<SchemaElementDefinition> _postUpdateJVMApps;
  // Name of the schema.
  private String _name = null;

  /**
   * Null unless the schema element carries the license attribute.
   */
  private String _licenseComponent = null;
  /** Definitions mapped by (lower-case) name. */
  private Map<String, TableDefinition> _tableDefinitionByName = new HashMap<String, TableDefinition>();

  /**
   * If two tables differ only in case, for example "Users" and "USERS", both stay in the list but
   * the index key "users" maps to the later one.
   */
  public SchemaDefinition(List<TableDefinition> tableDefinitions) {
    _tableDefinitions = tableDefinitions;
    _tableDefinitionByName = new HashMap<String, TableDefinition>();
    for (TableDefinition tableDef : _tableDefinitions) {
      _tableDefinitionByName.put(tableDef.getTableName().toLowerCase(), tableDef);
    }
  }

  /**
   * Gets the table definitions.
   *
   * @return Table definition list.
   */
  public List<TableDefinition> getTableDefinitions() {
    // Returns the same list given to the constructor; changing it does not update the name index
    // used by getTableDefinition.
    return _tableDefinitions;
  }

  /**
   * Returns a table definition, <code>null</code> if not found.
   *
   * @param tableName
   *          Table to get
   * @return Definition
   */
  public TableDefinition getTableDefinition(String tableName) {
    // Lookup lower-cases the argument, so "Users" and "USERS" both find the entry stored under
    // "users"; a null name throws NullPointerException.
    return _tableDefinitionByName.get(tableName.toLowerCase());
  }

  /**
   * Gets the sequence definitions.
   *
   * @return Sequence definition list.
   */
  public List<SequenceDefinition> getSequenceDefinitions() {
    return _sequenceDefinitions;
  }

  /**
   * Sets the sequence definitions.
   *
   * @param sequenceDefinitions
   *          definitions
   */
  public void setSequenceDefinitions(List<SequenceDefinition> sequenceDefinitions) {
    // Replaces the list reference wholesale; nothing is merged with earlier definitions.
    _sequenceDefinitions = sequenceDefinitions;
  }

  /**
   * Sets the schema license component.
   *
   * @param e
   *          Element being parsed
   */
  public void setLicenseComponent(Element e) {
    // A missing attribute leaves any previously set license component unchanged.
    if (e.hasAttribute(XML_LICENSE)) {
      _licenseComponent = e.getAttribute(XML_LICENSE);
    }
  }

  public void setName(Element e) {
    // DOM getAttribute returns an empty string, not null, when the attribute is absent, so a
    // nameless schema gets an empty name.
    _name = e.getAttribute(XML_NAME);
  }

  /** Gets the license component. May be <code>null</code>. */
  public String getLicenseComponent() {
    return _licenseComponent;
  }

  public void setDatabaseDefinition(DatabaseDefinition databaseDefinition) {
    _databaseDefinition = databaseDefinition;
  }

  public DatabaseDefinition getDatabaseDefinition() {
    return _databaseDefinition;
  }

  public String getName() {
    return _name;
  }

  public List<SchemaElementDefinition> getPreUpdateSQL() {
    return _preUpdateSQL;
  }

  /**
   * The protected list setters let callers replace a list directly, while the private overloads
   * with the same name derive the list from the DOM during parse.
   */
  protected void setPreUpdateSQL(List<SchemaElementDefinition> preUpdateSQL) {
    this._preUpdateSQL = preUpdateSQL;
  }

  /**
   * Reads "sql-script" children of the first "pre-update" wrapper.
   */
  private void setPreUpdateSQL(Element element, File dir) {
    setPreUpdateSQL(parseSchemaElements(element, dir, ElementType.PreUpdateSQL));
  }

  public List<SchemaElementDefinition> getPreUpdateJVMApps() {
    return _preUpdateJVMApps;
  }

  protected void setPreUpdateJVMApps(List<SchemaElementDefinition> preUpdateJVMApps) {
    this._preUpdateJVMApps = preUpdateJVMApps;
  }

  private void setPreUpdateJVMApps(Element element, File dir) {
    // Reads "jvm-app" children of the first "pre-update" wrapper.
    setPreUpdateJVMApps(parseSchemaElements(element, dir, ElementType.PreUpdateJVMApp));
  }

  public List<SchemaElementDefinition> getStoredProcedures() {
    return _storedProcedures;
  }

  protected void setStoredProcedures(List<SchemaElementDefinition> storedProcedures) {
    this._storedProcedures = storedProcedures;
  }

  private void setStoredProcedures(Element element, File dir) {
    setStoredProcedures(parseSchemaElements(element, dir, ElementType.StoredProcedure));
  }

  public List<SchemaElementDefinition> getTypes() {
    return _types;
  }

  protected void setTypes(List<SchemaElementDefinition> types) {
    this._types = types;
  }

  private void setTypes(Element element, File dir) {
    setTypes(parseSchemaElements(element, dir, ElementType.Type));
  }

  public List<SchemaElementDefinition> getFunctions() {
    return _functions;
  }

  protected void setFunctions(List<SchemaElementDefinition> functions) {
    this._functions = functions;
  }

  private void setFunctions(Element element, File dir) {
    setFunctions(parseSchemaElements(element, dir, ElementType.Function));
  }

  public List<SchemaElementDefinition> getTriggers() {
    return _triggers;
  }

  protected void setTriggers(List<SchemaElementDefinition> triggers) {
    this._triggers = triggers;
  }

  private void setTriggers(Element element, File dir) {
    setTriggers(parseSchemaElements(element, dir, ElementType.Trigger));
  }

  public List<SchemaElementDefinition> getPackages() {
    return _packages;
  }

  protected void setPackages(List<SchemaElementDefinition> packages) {
    this._packages = packages;
  }

  private void setPackages(Element element, File dir) {
    setPackages(parseSchemaElements(element, dir, ElementType.Package));
  }

  public List<SchemaElementDefinition> getViews() {
    return _views;
  }

  protected void setViews(List<SchemaElementDefinition> views) {
    this._views = views;
  }

  private void setViews(Element element, File dir) {
    setViews(parseSchemaElements(element, dir, ElementType.View));
  }

  public List<SchemaElementDefinition> getPostSchemaUpdateSQL() {
    return _postSchemaUpdateSQL;
  }

  protected void setPostSchemaUpdateSQL(List<SchemaElementDefinition> postSchemaUpdateSQL) {
    this._postSchemaUpdateSQL = postSchemaUpdateSQL;
  }

  private void setPostSchemaUpdateSQL(Element element, File dir) {
    // Reads "sql-script" children of the first "post-schema-update" wrapper, kept separate from
    // the "post-update" scripts below.
    setPostSchemaUpdateSQL(parseSchemaElements(element, dir, ElementType.PostSchemaUpdateSQL));
  }

  public List<SchemaElementDefinition> getPostUpdateSQL() {
    return _postUpdateSQL;
  }

  protected void setPostUpdateSQL(List<SchemaElementDefinition> postUpdateSQL) {
    this._postUpdateSQL = postUpdateSQL;
  }

  private void setPostUpdateSQL(Element element, File dir) {
    setPostUpdateSQL(parseSchemaElements(element, dir, ElementType.PostUpdateSQL));
  }

  public List<SchemaElementDefinition> getPostUpdateJVMApps() {
    return _postUpdateJVMApps;
  }

  protected void setPostUpdateJVMApps(List<SchemaElementDefinition> postUpdateJVMApps) {
    this._postUpdateJVMApps = postUpdateJVMApps;
  }

  private void setPostUpdateJVMApps(Element element, File dir) {
    setPostUpdateJVMApps(parseSchemaElements(element, dir, ElementType.PostUpdateJVMApp));
  }

  public List<SchemaElementDefinition> getPackagesBodies() {
    return _packagesBodies;
  }

  /**
   * The setter for package bodies is public, so code outside the package can also replace this
   * list.
   */
  public void setPackagesBodies(List<SchemaElementDefinition> packagesBodies) {
    this._packagesBodies = packagesBodies;
  }

  private void setPackagesBodies(Element element, File dir) {
    // Reads "packagebody" children of the first "package-bodies" wrapper.
    setPackagesBodies(parseSchemaElements(element, dir, ElementType.PackageBodies));
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Only the name is shown, so two definitions with the same name print identically.
    sb.append("SchemaDefinition [name=").append(_name).append("]");
    return sb.toString();
  }

}
