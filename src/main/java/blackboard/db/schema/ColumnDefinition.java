package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;
import blackboard.util.UuidFactory;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Encapsulates the definition of a database table column.
 */
public class ColumnDefinition extends AbstractTableObjectDefinition
{
  protected static final String XML_COLUMN = "column";
  private static final String XML_DATA_TYPE = "data-type";
  private static final String XML_DEFAULT = "default";
  private static final String XML_FALSE = "false";
  private static final String XML_IDENTITY = "identity";
  private static final String XML_NAME = "name";
  private static final String XML_NULLABLE = "nullable";
  private static final String XML_TRUE = "true";

  /***********************************
   * Public static methods           *
   ***********************************/

  /**
   * @return XML_COLUMN
   */
  @Override
  public String getElementName()
  {
    return XML_COLUMN;
  }

  /**
   * Parses a {@link ColumnDefinition} element. Calls
   * {@link SequenceDefinition#parse(Element, TableDefinition, boolean)} to parse an optional
   * sequence.
   * 
   * @param element
   * @param tableDef
   * @return
   */
  protected static ColumnDefinition parse( Element element,
      TableDefinition tableDef )
  {
    String colName = element.getAttribute( XML_NAME );
    validateIdentifier( colName );

    String dataType = element.getAttribute( XML_DATA_TYPE );
    String defaultValue = null;
    if ( element.hasAttribute( XML_DEFAULT ) )
    {
      defaultValue = element.getAttribute( XML_DEFAULT );
    }
    // Nullable unless the attribute is "false" in any case; missing or other values mean nullable.
    boolean isNullable = !XML_FALSE.equalsIgnoreCase( element.getAttribute( XML_NULLABLE ) );
    // Identity only when the attribute is "true" in any case.
    boolean isIdentity = XML_TRUE.equalsIgnoreCase( element.getAttribute( XML_IDENTITY ) );

    // The sequence is parsed from the same column element and depends on the identity flag.
    SequenceDefinition seqDef = SequenceDefinition.parse( element, tableDef,
        isIdentity );

    // The implementation data type is left null here; it is not known at parse time.
    ColumnDefinition colDefinition = new ColumnDefinition(
        tableDef.getTableName(), colName, dataType, null, isNullable,
        defaultValue, isIdentity, seqDef );
    colDefinition.setComment( element );
    colDefinition.setAvailability( parseTypes( element ) );

    // Takes only the first value-constraint found at any depth; later ones are ignored.
    Element valueConstElement = (Element)element.getElementsByTagName( CheckValueConstraint.XML_VALUE_CONSTRAINT ).item( 0 );
    if ( valueConstElement != null )
    {
      CheckValueConstraint cvConst = CheckValueConstraint.parse(
          valueConstElement, tableDef, new ColumnReference( colName ) );
      colDefinition.setCheckValueConstraint( cvConst );
    }

    return colDefinition;
  }

  /**
   * Determines if a given column is an Identity column.
   * Currently, a column is considered identity if the column is named "pk1", is non-nullable and
   * its table name does not start with "tmp_". The session_id column in the sessions table is also
   * considered an identity column.
   * 
   * @param columnName
   * @param tableName
   * @param isNullable
   * @return
   */
  public static boolean isIdentity( String columnName, String tableName,
      boolean isNullable )
  {
    final boolean isSessionId;
    // The session_id column of the sessions table counts as identity whatever its nullability.
    isSessionId = columnName.equalsIgnoreCase( "session_id" )
        && tableName.equalsIgnoreCase( "sessions" );

    final boolean isPk1;
    // The "tmp_" prefix test is case-sensitive, unlike the name comparisons.
    isPk1 = columnName.equalsIgnoreCase( "pk1" )
        && !isNullable
        && !tableName.startsWith( "tmp_" );

    return isPk1 || isSessionId;
  }


  /***********************************
   * Constructor                     *
   ***********************************/
  /**
   * Constructs a ColumnDefinition available for all database types. This constructor is able to
   * set all properties, including the ability to assign a SequenceDefinition.
   * 
   * @param tableName
   * @param columnName
   * @param dataType
   * @param implDataType
   * @param isNullable
   * @param defaultValue
   * @param isIdentity
   * @param sequence
   */
  public ColumnDefinition( String tableName, String columnName,
      String dataType, String implDataType, boolean isNullable,
      String defaultValue, boolean isIdentity, SequenceDefinition sequence )
  {
    // Uses every DbType as the availability list.
    this( tableName, columnName, dataType, implDataType, isNullable,
        defaultValue, isIdentity, sequence, DbTypeFactory.values() );
  }

  public ColumnDefinition( String tableName, String columnName,
      String dataType, String implDataType, boolean isNullable,
      String defaultValue, boolean isIdentity, SequenceDefinition sequence,
      List<DbType> availableTypes )
  {
    setTableName( tableName );
    _columnName = columnName;
    _dataType = dataType;
    _implDataType = implDataType;
    _isNullable = isNullable;
    _defaultValue = defaultValue;
    _isIdentity = isIdentity;
    _sequence = sequence;
    // setAvailability copies the list, so a null availableTypes throws here.
    setAvailability( availableTypes );
  }


  /***********************************
   * Public methods                  *
   ***********************************/

  public String getColumnName()
  {
    return _columnName;
  }

  public String getDataType()
  {
    return _dataType;
  }
  
  public String getImplDataType()
  {
    return _implDataType;
  }

  public boolean isNullable()
  {
    return _isNullable;
  }

  public String getDefaultValue()
  {
    if ( null == _defaultValue )
      return null;

    // If expression, e.g. "(sysdate)", then strip parentheses
    if ( _defaultValue.startsWith( "(" ) && _defaultValue.endsWith( ")" ) )
    {
      // "(sysdate)" becomes "sysdate"; only one outer pair is removed, so "((1))" becomes "(1)".
      return _defaultValue.substring( 1, _defaultValue.length() - 1 );
    }
    else
    {
      return _defaultValue;
    }
  }

  /**
   * Gets the name to be or already given to the default constraint.
   * 
   * @return
   */
  public String getDefaultConstraintName()
  {
    return _defaultConstraintName;
  }

  /**
   * Sets the name of the default constraint. Used once the default constraint is known to exist.
   * 
   * @param defaultConstraintName
   */
  public void setDefaultConstraintName( String defaultConstraintName )
  {
    _defaultConstraintName = defaultConstraintName;
  }

  public boolean isIdentity()
  {
    return _isIdentity;
  }

  /**
   * Generates a new, unique default constraint name.
   * @return
   */
  public String generateDefaultConstraintName()
  {
    // Returns a fresh name on every call; callers must store it with setDefaultConstraintName to
    // reuse it.
    return "def_" + UuidFactory.createUuid();
  }

  /**
   * @return the checkValueConstraint
   */
  public CheckValueConstraint getCheckValueConstraint()
  {
    return _checkValueConstraint;
  }


  /**
   * @param valueConstraint
   */
  public void setCheckValueConstraint( CheckValueConstraint valueConstraint )
  {
    _checkValueConstraint = valueConstraint;
  }

  public void setSequence( SequenceDefinition sequence )
  {
    _sequence = sequence;
  }

  public SequenceDefinition getSequence()
  {
    return _sequence;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "ColumnDefinition [" );
    sb.append( "columnName=" ).append( _columnName );
    sb.append( ", tableName=" ).append( getTableName() );
    sb.append( "]" );
    return sb.toString();
  }



  /***********************************
   * Local variables                 *
   ***********************************/

  private final String _columnName;
  private final String _dataType;
  private final String _implDataType;
  /**
   * The initial values here are always replaced by the constructor.
   */
  private boolean _isNullable = true;

  /** Default value is a raw SQL snippet representing a constant or expression */
  private final String _defaultValue;
  private String _defaultConstraintName;

  private boolean _isIdentity = false;
  private SequenceDefinition _sequence;
  private CheckValueConstraint _checkValueConstraint = null;

}
