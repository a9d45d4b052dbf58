/*
 * Models a check constraint that limits one column to a list of accepted values, built from a
 * value-constraint XML element. The static parse reads the constraint name and the nested
 * accepted-value elements, renames the constraint for defaults tables, and binds it to a single
 * column reference. Attaching it to a table later stores it on the matching column definition.
 */
package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckValueConstraint extends Constraint
{
  protected static final String XML_VALUE_CONSTRAINT = "value-constraint";
  private static final String XML_VALUE_CONSTRAINT_NAME = "name";

  /***********************************
   * Public static methods           *
   ***********************************/

  /**
   * @return XML_VALUE_CONSTRAINT
   */
  @Override
  public String getElementName()
  {
    return XML_VALUE_CONSTRAINT;
  }

  /**
   * Parses a {@link CheckValueConstraint} element.
   * 
   * @param element
   * @param tableDef
   * @param columnRef
   * @return
   */
  protected static CheckValueConstraint parse( Element element,
      TableDefinition tableDef, ColumnReference columnRef )
  {
    // A DOM element returns an empty string, not null, for a missing attribute.
    String valueConstName = element.getAttribute( XML_VALUE_CONSTRAINT_NAME );
    validateIdentifier( valueConstName );

    boolean isNameGenerated = StringUtil.isEmpty( valueConstName );
    List<AcceptedValue> acceptedValues = getAcceptedValues( element );

    // For defaults tables, derive the constraint name from the defaults table naming.
    if ( tableDef.isDefaultsTable() )
    {
      // The derived name is validated again because it can exceed the 30-character limit even when
      // the original name passed.
      valueConstName = tableDef.getDefaultsTableName( valueConstName );
      validateIdentifier( valueConstName );
    }

    CheckValueConstraint cvConst = new CheckValueConstraint( valueConstName,
        tableDef.getTableName(), columnRef, isNameGenerated );
    cvConst.setAcceptedValues( acceptedValues );
    cvConst.setComment( element );

    return cvConst;
  }

  /**
   * Parses {link AcceptedValue} elements from the given element.
   * 
   * @param element
   * @return
   */
  protected static List<AcceptedValue> getAcceptedValues( Element element )
  {
    List<AcceptedValue> acceptedValues = new ArrayList<AcceptedValue>();
    // getElementsByTagName matches descendants at any depth in document order, so the list keeps
    // that order and also picks up deeper nested accepted-value elements.
    NodeList nodes = element.getElementsByTagName( AcceptedValue.XML_ACCEPTED_VALUE );
    for ( int i = 0; i < nodes.getLength(); i++ )
    {
      Node node = nodes.item( i );
      if ( node instanceof Element )
        acceptedValues.add( AcceptedValue.parse( (Element)node ) );
    }

    return acceptedValues;
  }

  /***********************************
   * Constructor                     *
   ***********************************/

  public CheckValueConstraint( String constraintName, String tableName,
      ColumnReference columnRef, boolean isNameGenerated )
  {
    // Passing null makes Constraint start with an empty column list, so a constraint built with a
    // null columnRef has no columns.
    super( constraintName, tableName, null, isNameGenerated );

    if ( columnRef != null )
      _columnRefs.add( columnRef );
  }


  /***********************************
   * Public methods                  *
   ***********************************/

  /**
   * @return the columnRef
   */
  public ColumnReference getColumnReference()
  {
    // Throws IndexOutOfBoundsException when no column reference was given to the constructor.
    return _columnRefs.get( 0 );
  }

  public List<AcceptedValue> getAcceptedValues()
  {
    return _acceptedValues;
  }

  /**
   * @param values
   */
  public void setAcceptedValues( List<AcceptedValue> values )
  {
    // Stores the caller's list itself, so the getter and the caller share one list.
    _acceptedValues = values;
  }

  /**
   * Adds the constraint to its column on the given TableDefinition
   */
  @Override
  protected void doAttachToTableDefinition( TableDefinition tableDef )
  {
    // When reached through Constraint.attachToTableDefinition, the table name and every referenced
    // column have already been checked, so colDef is found.
    ColumnDefinition colDef = tableDef.getColumnDefinition( getColumnReference().getName() );
    colDef.setCheckValueConstraint( this );
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "CheckValueConstraint [" );
    sb.append( "constraintName=" ).append( _constraintName );
    sb.append( ", columnRefs=" ).append( _columnRefs );
    sb.append( ", acceptedValues=" ).append( _acceptedValues );
    sb.append( "]" );
    return sb.toString();
  }


  /***********************************
   * Variables                       *
   ***********************************/

  private List<AcceptedValue> _acceptedValues = new ArrayList<AcceptedValue>();


  /**
   * Encapsulates an accepted value of a check value constraint.
   */
  public static class AcceptedValue extends AbstractSchemaElement
  {
    /**
     * Tag name that CheckValueConstraint.getAcceptedValues searches for.
     */
    protected static final String XML_ACCEPTED_VALUE = "accepted-value";
    private static final String XML_ACCEPTED_VALUE_NAME = "value";

    /**
     * @return XML_ACCEPTED_VALUE
     */
    @Override
    public String getElementName()
    {
      return XML_ACCEPTED_VALUE;
    }

    /**
     * Reads the value attribute and copies any XML comment onto the new AcceptedValue.
     */
    protected static AcceptedValue parse( Element element )
    {
      String attribute = element.getAttribute( XML_ACCEPTED_VALUE_NAME );
      AcceptedValue acceptedValue = null;
      if ( attribute != null )
      {
        acceptedValue = new AcceptedValue( attribute );
        acceptedValue.setComment( element );
      }

      return acceptedValue;
    }

    public AcceptedValue( String value )
    {
      _value = value;
    }

    public String getValue()
    {
      return _value;
    }

    /**
     * Overrides Object.hashCode()
     */
    @Override
    public int hashCode()
    {
      // Hashes by value alone, with 0 for null, so values that equals treats as equal share a
      // hash.
      if ( _value == null )
        return 0;

      return _value.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
      if ( obj instanceof AcceptedValue )
      {
        // Only another AcceptedValue can be equal, and subclass instances also pass this test.
        return StringUtil.isEqual( getValue(), ( (AcceptedValue)obj ).getValue() );
      }
      return false;
    }

    /**
     * The value allowed to be stored in the database column.
     */
    private String _value = null;

  }
}
