/*
 * Base for mappings of one field to a single column. Subclasses supply the JDBC reading and
 * writing and the text conversion, and this class keeps the column name and builds the XML form.
 * XML reading takes the text of the mapping's root element and passes it to convertToObject. XML
 * writing builds an element named after the mapping from convertToString.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A mapping of one field to one column; its XML form is the value as text.
 */
public abstract class OneColumnMapping extends AbstractMapping
{
  /**
   * Not final: setColumnName changes what getColumns and getFullColumnName return from then on.
   */
  private String _columnName;

  public OneColumnMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, eInsertUse, eUpdateUse, bPrimaryKey );
    _columnName = strColumnName;
  }

  public String getColumnName()
  {
    return _columnName;
  }

  public void setColumnName( String columnName )
  {
    _columnName = columnName;
  }

  /** The result column label of this mapping's column under the given table alias. */
  public String getFullColumnName( String strTableAlias )
  {
    return buildColumnName( strTableAlias, _columnName );
  }

  public String[] getColumns()
  {
    return new String[] { _columnName };
  }

  protected abstract Object convertToObject( String value );

  protected abstract String convertToString( Object value );

  @Override
  public Object unmarshall( Element e ) throws PersistenceException
  {
    Element target = getRootElement( e );
    if ( target == null )
    {
      // With no element, or an element without text, the result is null and convertToObject is not
      // called.
      return null;
    }
    String value = XmlUtil.getElementValue( target );
    return value == null ? null : convertToObject( value );
  }

  @Override
  public Element marshall( Document doc, Object val ) throws PersistenceException
  {
    // A null value gives no element at all.
    return val == null ? null : XmlUtil.buildElement( doc, getName(), convertToString( val ) );
  }
}
