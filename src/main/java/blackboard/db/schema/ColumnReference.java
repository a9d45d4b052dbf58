package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reference to a {@link ColumnDefinition}.
 */
public class ColumnReference extends AbstractSchemaElement
{
  protected static final String XML_COLUMNREF = "columnref";

  /***********************************
   * Public static methods           *
   ***********************************/

  /**
   * @return XML_COLUMNREF
   */
  @Override
  public String getElementName()
  {
    return XML_COLUMNREF;
  }

  /**
   * Parses {@link ColumnReference} elements from the given parent element.
   * 
   * @param element
   *          element containing one or more &lt;tt&gt;&lt;columnref&gt;&lt;/tt&gt; elements.
   * @param tagName
   *          name of the tag that identifies a column reference.
   * @param attrName
   *          name of the attribute that holds the column name.
   * @return
   */
  protected static List<ColumnReference> parse( Element element, String tagName,
      String attrName )
  {
    List<ColumnReference> columnRefs = new ArrayList<ColumnReference>();
    NodeList nodes = element.getElementsByTagName( tagName );
    // Descendants at any depth that match tagName are included, in document order.
    for ( int i = 0; i < nodes.getLength(); i++ )
    {
      Node node = nodes.item( i );
      if ( node instanceof Element )
        columnRefs.add( parse( (Element)node, attrName ) );
    }

    return columnRefs;
  }

  protected static ColumnReference parse( Element element, String attrName )
  {
    String attribute = element.getAttribute( attrName );
    ColumnReference columnRef = null;
    // Always true, since getAttribute returns "" for a missing attribute; a missing name gives a
    // reference with an empty name.
    if ( attribute != null )
    {
      columnRef = new ColumnReference( attribute );
      columnRef.setComment( element );
    }

    return columnRef;
  }

  /***********************************
   * Constructor                     *
   ***********************************/

  public ColumnReference( String name )
  {
    _name = name;
  }


  /***********************************
   * Public methods                  *
   ***********************************/

  /**
   * @return the name
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Overrides Object.hashCode()
   */
  @Override
  public int hashCode()
  {
    // Null-safe to match equals, where two null names are equal.
    if ( null == _name )
    {
      return 0;
    }
    else
    {
      return _name.hashCode();
    }
  }

  @Override
  public boolean equals( Object obj )
  {
    // Equality is by name only and is case-sensitive to the extent that StringUtil.isEqual is.
    return ( obj instanceof ColumnReference ) &&
        StringUtil.isEqual( _name, ( (ColumnReference)obj ).getName() );
  }

  /**
   * Helper method for converting a list of names to a list of ColumnReferences.
   * 
   * @param names
   * @return
   */
  protected static List<ColumnReference> asList( String... names )
  {
    List<ColumnReference> columnRefs = new ArrayList<ColumnReference>();
    // Keeps the order and duplicates of the names given.
    for ( String name : names )
    {
      columnRefs.add( new ColumnReference( name ) );
    }

    return columnRefs;
  }

  @Override
  public String toString()
  {
    return "ColumnReference [name=" + _name + "]";
  }

  /***********************************
   * Variables                       *
   ***********************************/

  private String _name;

}
