/*
 * Keeps a host name and its configuration properties as named attributes of the inherited
 * attribute set, and registers both in the constructor.
 */
package blackboard.data.registry;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * The configuration properties of one application host (table {@code bb_config_registry}).
 */
public class SystemConfigRegistry extends BbObject
{
  private static final long serialVersionUID = 7728151985374621519L;

  public static final DataType DATA_TYPE = new DataType( SystemConfigRegistry.class );

  /**
   * Both attributes are set to null up front, so they exist in the attribute set before any setter
   * runs.
   */
  public SystemConfigRegistry()
  {
    _bbAttributes.setString( "HostName", null );
    _bbAttributes.setString( "BbConfigProps", null );
  }

  public String getHostName()
  {
    return _bbAttributes.getSafeString( "HostName" );
  }

  public void setHostName( String hostName )
  {
    _bbAttributes.setString( "HostName", hostName );
  }

  public void setBbConfigProps( String props )
  {
    _bbAttributes.setString( "BbConfigProps", props );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
