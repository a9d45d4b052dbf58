package blackboard.data.registry;

import blackboard.persist.DataType;

/**
 * A system-wide setting (table {@code system_registry}): a key, a short value, and a long value for text that does not
 * fit the short one.
 */
public class SystemRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = 3140713578493652617L;

  public static final DataType DATA_TYPE = new DataType( SystemRegistryEntry.class );

  public SystemRegistryEntry()
  {
    // Key and value both start null.
    this( null, null );
  }

  public SystemRegistryEntry( String strKey, String strValue )
  {
    super( strKey, strValue );
    // New entries default to modifiable, with no description and no long value.
    _bbAttributes.setBoolean( "CanBeModified", true );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "longValue", null );
  }

  public String getLongValue()
  {
    return _bbAttributes.getSafeString( "longValue" );
  }

  public void setLongValue( String longValue )
  {
    _bbAttributes.setString( "longValue", longValue );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
