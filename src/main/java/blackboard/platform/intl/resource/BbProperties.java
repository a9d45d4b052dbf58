package blackboard.platform.intl.resource;

import java.util.Map;
import java.util.Properties;

/**
 * The strings of one bundle file.
 */
public class BbProperties extends Properties
{
  private static final long serialVersionUID = 1L;

  /**
   * @return the first key whose value is the given text, or null
   */
  public String getKey( String value )
  {
    for ( Map.Entry<Object, Object> e : entrySet() )
    {
      // Properties iterates in hash order, so when several keys share a value, which one is
      // returned is not defined.
      if ( e.getValue().equals( value ) )
      {
        return (String) e.getKey();
      }
    }
    return null;
  }

  /**
   * @return the text with each single quote escaped for a single-quoted JavaScript string
   */
  public static String handleSingleQuotes( String value )
  {
    // Unescaping first keeps escapes from doubling: "it's" and "it\'s" both give "it\'s".
    return ( value == null ) ? null : value.replace( "\\'", "'" ).replace( "'", "\\'" );
  }
}
