/*
 * Adds a user id, a required flag and a long value to a registry key and value, all kept as named
 * attributes.
 */
package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A setting of one user (table {@code user_registry}).
 */
public class UserRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = -5195735123092283151L;

  public static final DataType DATA_TYPE = new DataType( UserRegistryEntry.class );

  public UserRegistryEntry()
  {
    this( null, null );
  }

  /**
   * Gives every added attribute a starting value: UserId is Id.UNSET_ID until setUserId, RowStatus
   * is 0, isRequired is false and longValue is null. The no-argument constructor also leaves the
   * key and value null.
   */
  public UserRegistryEntry( String strKey, String strValue )
  {
    super( strKey, strValue );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    // RowStatus has no accessor here; it only gets this starting value.
    _bbAttributes.setInteger( "RowStatus", 0 );
    _bbAttributes.setBoolean( "isRequired", false );
    _bbAttributes.setString( "longValue", null );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "UserId", userId );
  }

  public boolean getIsRequired()
  {
    return _bbAttributes.getSafeBoolean( "isRequired" );
  }

  public void setIsRequired( boolean isRequired )
  {
    _bbAttributes.setBoolean( "isRequired", isRequired );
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
