/*
 * Models one named script or database-object entry from a schema wrapper. parse takes the name
 * attribute, comment, availability and optional minimumVersion from the DOM element, and the
 * ElementType enum links each kind to its wrapper element, its child element and a subdirectory
 * under the base directory. Equality and hashing use the directory, name and element name
 * together. isApplicableForVersion compares a supplied version string with the parsed minimum.
 */
package blackboard.db.schema;

import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;

import java.io.File;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Element;

/**
 * A named schema element (script, procedure, view, etc.) located in a type-specific directory.
 */
public class SchemaElementDefinition extends AbstractAvailableSchemaElement {

  private static final String XML_NAME = "name";

  private static final String XML_MINIMUM_VERSION = "minimumVersion";

  protected static SchemaElementDefinition parse(Element element, File dir, ElementType type) {
    // An absent name attribute yields an empty string from getAttribute, not null.
    String filename = element.getAttribute(XML_NAME);
    SchemaElementDefinition schemaElement = new SchemaElementDefinition(filename, dir, type);
    schemaElement.setComment(element);
    schemaElement.setAvailability(parseTypes(element));
    // Runs last and can throw IllegalArgumentException for an unparseable value or an unsupported
    // kind.
    schemaElement.setMinimumVersion(element, type);
    return schemaElement;
  }

  private String _name;

  private File _dir;

  private ElementType _type;

  /**
   * The minimum version of Learn on which this Schema Element should be applied. This is provided
   * using attribute <code>minimumVersion</code>
   */
  private Version _minimumVersion;

  public SchemaElementDefinition(String name, File dir, ElementType type) {
    super();
    _name = name;
    _type = type;
    if (null != dir) {
      // The directory is the base directory joined with the kind's subdirectory; with a null base
      // directory _dir stays null.
      this._dir = new File(dir, type.getDirName());
    }
  }

  /** {@inheritDoc} */
  @Override
  public String getElementName() {
    return _type.getElementName();
  }

  public String getName() {
    return _name;
  }

  public File getDir() {
    return _dir;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(Object o) {
    if (o instanceof SchemaElementDefinition) {
      SchemaElementDefinition that = (SchemaElementDefinition) o;
      // PreUpdateSQL and PostUpdateSQL entries both have element name "sql-script", so two with
      // the same name are told apart only by their directories.
      return getDir().equals(that.getDir()) && getName().equals(that.getName())
          && getElementName().equals(that.getElementName());
    }
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode() {
    // Hashes the same three values that equals compares, keeping the two consistent.
    return new HashCodeBuilder().append(getDir()).append(getName()).append(getElementName())
        .hashCode();
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SchemaElementDefinition [");
    sb.append("dir=").append(_dir.getPath());
    sb.append(", name=").append(_name);
    sb.append("]");
    return sb.toString();
  }

  /** Types of sub-elements of the &lt;schema&gt; element. */
  public static enum ElementType {

    /**
     * Constructor arguments are wrapper element, child element and subdirectory, so this kind
     * reads "sql-script" children under "pre-update" and resolves its files in pre_update_sql.
     */
    PreUpdateSQL("pre-update", "sql-script", "/pre_update_sql"),

    PreUpdateJVMApp("pre-update", "jvm-app", "/pre_update_jvm_apps"),

    StoredProcedure("stored-procedures", "stored-procedure", "/stored_procedures"),

    Function("functions", "function", "/functions"),

    Trigger("triggers", "trigger", "/triggers"),

    Type("types", "type", "/types"),

    Package("packages", "package", "/packages"),

    PackageBodies("package-bodies", "packagebody", "/package_bodies"),

    View("views", "view", "/views"),

    PostSchemaUpdateSQL("post-schema-update", "sql-script", "/post_schema_update_sql"),

    PostUpdateSQL("post-update", "sql-script", "/post_update_sql"),

    PostUpdateJVMApp("post-update", "jvm-app", "/post_update_jvm_apps");

    // Directory name:
    private String _dirName;

    // XML element name:
    private String _elementName;

    private String _parentElement;

    private ElementType(String parentElement, String elementName, String dirName) {
      _parentElement = parentElement;
      _elementName = elementName;
      _dirName = dirName;
    }

    public String getDirName() {
      return _dirName;
    }

    public String getElementName() {
      return _elementName;
    }

    public String getParentElement() {
      return _parentElement;
    }

  }

  /**
   * Only the five SQL-script and JVM-app kinds accept minimumVersion; for the other seven kinds
   * the attribute throws, and without the attribute _minimumVersion stays null.
   */
  private final void setMinimumVersion(Element element, ElementType type) {
    if (element.hasAttribute(XML_MINIMUM_VERSION)) {
      switch (type) {
        case PreUpdateSQL:
        case PostUpdateSQL:
        case PostSchemaUpdateSQL:
        case PreUpdateJVMApp:
        case PostUpdateJVMApp: {
          String minimumVersion = element.getAttribute(XML_MINIMUM_VERSION);
          try {
            // Parse failures are rethrown as IllegalArgumentException, keeping the
            // VersionException as the cause.
            _minimumVersion = Version.getSemanticMin(minimumVersion);
          } catch (VersionException ve) {
            throw new IllegalArgumentException(String.format(
                "Invalid minimumVersion %s provided", minimumVersion), ve);
          }
          break;
        }
        case StoredProcedure:
        case Function:
        case Trigger:
        case Type:
        case Package:
        case View:
        case PackageBodies: {
          throw new IllegalArgumentException(String.format(
              "Attribute minimumVersion is not supported for type %s", type));
        }
      }
    }
  }

  /**
   * Checks whether this schema element should run for the provided version. If no
   * <code>minimumVersion</code> is specified, the method returns <code>true</code>
   * 
   * @param version
   *          Learn version to check
   * @return boolean <code>true</code> if this schema element is applicable to the version,
   *         <code>false</code> otherwise.
   */
  public final boolean isApplicableForVersion(String version) {
    // No minimum means the element applies to every version, and the argument is not parsed at
    // all.
    if (null == _minimumVersion) {
      return true;
    }
    try {
      // Parses the argument with the same method as the minimum so both compare in the same form;
      // an equal version counts as applicable.
      Version learnVersion = Version.getSemanticMin(version);
      return learnVersion.greaterOrEqualTo(_minimumVersion);
    } catch (VersionException ve) {
      throw new IllegalArgumentException(String.format("Invalid Learn version %s provided", version),
          ve);
    }
  }
}
