/*
 * Gives subclasses typed access to an authentication provider's extended data. Values are stored
 * as strings: booleans and ints are written with toString and read back by parsing, and an empty
 * stored value yields the caller's default.
 */
package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.util.StringUtil;

public class AuthProviderSettingsWrapper
{
  private final AuthenticationProvider _authProvider;


  public AuthProviderSettingsWrapper( AuthenticationProvider p_authProvider )
  {
    if ( null == p_authProvider )
    {
      throw new IllegalArgumentException( "authProvider is missing" );
    }

    // Both checks here let every accessor call getExtendedData without a null test.
    if ( null == p_authProvider.getExtendedData() )
    {
      throw new IllegalArgumentException( "authProvider.extendedData is missing" );
    }

    _authProvider = p_authProvider;
  }

  protected String getString( String p_key, String p_default )
  {
    String value = _authProvider.getExtendedData().getValue( p_key );

    if ( StringUtil.isEmpty( value ) )
    {
      return p_default;
    }

    return value;
  }

  protected void setString( String p_key, String p_value )
  {
    _authProvider.getExtendedData().setValue( p_key, p_value );
    // Any write marks the provider configured, even one that stores an unchanged value.
    _authProvider.setConfigured( true );
  }

  protected boolean getBool( String p_key, boolean p_default )
  {
    return Boolean.parseBoolean( getString( p_key, Boolean.toString( p_default ) ) );
  }

  protected void setBool( String p_key, boolean p_value )
  {
    setString( p_key, Boolean.toString( p_value ) );
  }

  protected int getInt( String p_key, int p_default )
  {
    // A stored non-numeric value such as "abc" throws NumberFormatException, because the default
    // only replaces empty values.
    return Integer.parseInt( getString( p_key, Integer.toString( p_default ) ) );
  }

  protected void setInt( String p_key, int p_value )
  {
    setString( p_key, Integer.toString( p_value ) );
  }
}
