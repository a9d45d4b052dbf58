package blackboard.platform.tagging;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A tag: a text value that reports and discussion board messages are labelled with.
 */
public class Tag extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Tag.class );

  public Tag()
  {
    // The no-argument form still sets the Value attribute, as null, so every tag carries that
    // attribute.
    _bbAttributes.setString( "Value", null );
  }

  public Tag( String value )
  {
    _bbAttributes.setString( "Value", value );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getValue()
  {
    return _bbAttributes.getSafeString( "Value" );
  }

  public void setValue( String value )
  {
    _bbAttributes.setString( "Value", value );
  }
}
