package blackboard.util;

/**
 * Bytes and their hexadecimal text (two lower-case digits a byte).
 */
public class Hex
{
  private final byte[] _bytes;

  public Hex( byte[] bytes )
  {
    // Copied so later changes to the caller's array do not show here.
    _bytes = bytes.clone();
  }

  /**
   * @throws IllegalArgumentException if the text is not an even number of hex digits
   */
  public Hex( String hex )
  {
    if ( hex.length() % 2 != 0 )
    {
      throw new IllegalArgumentException( "Odd number of hex digits" );
    }
    _bytes = new byte[ hex.length() / 2 ];
    for ( int i = 0; i < _bytes.length; i++ )
    {
      // Character.digit gives -1 for a non-hex character, caught below; upper case digits are
      // accepted too.
      int hi = Character.digit( hex.charAt( 2 * i ), 16 );
      int lo = Character.digit( hex.charAt( 2 * i + 1 ), 16 );
      if ( hi < 0 || lo < 0 )
      {
        throw new IllegalArgumentException( "Not a hex digit in " + hex );
      }
      // Example: "4f" gives (4 << 4) | 15 = 79.
      _bytes[ i ] = (byte) ( ( hi << 4 ) | lo );
    }
  }

  public byte[] toByteArray()
  {
    return _bytes.clone();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder( _bytes.length * 2 );
    for ( byte b : _bytes )
    {
      // The mask follows the shift because a negative byte sign-extends: -1 >> 4 is -1, & 0xf
      // makes 15, so 0xff prints "ff".
      sb.append( Character.forDigit( ( b >> 4 ) & 0xf, 16 ) ).append( Character.forDigit( b & 0xf, 16 ) );
    }
    return sb.toString();
  }
}
