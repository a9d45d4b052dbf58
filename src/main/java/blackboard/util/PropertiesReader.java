package blackboard.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties with lookups by wildcard pattern and typed getters.
 */
public class PropertiesReader extends Properties
{
  private static final long serialVersionUID = 1L;

  public PropertiesReader()
  {
  }

  public PropertiesReader( Properties props )
  {
    putAll( props );
  }

  /**
   * Gives the entries whose key matches the pattern, where each <code>*</code> stands for any text.
   *
   * @param pattern e.g. <code>a.logdef.*.logFile</code>
   * @param keyByWildcard when true the keys of the result are the text matched by the first
   *          <code>*</code> (e.g. the log name), otherwise the full keys
   */
  public PropertiesReader listMatches( String pattern, boolean keyByWildcard )
  {
    StringBuilder regex = new StringBuilder();
    // Limit -1 keeps empty trailing parts, so "a.*" splits into "a." and "" and the wildcard still
    // gets its group.
    for ( String part : pattern.split( "\\*", -1 ) )
    {
      // A group goes only between parts, so n wildcards give n groups; a quoted part is never
      // empty text.
      if ( regex.length() > 0 )
      {
        regex.append( "(.*)" );
      }
      // Quoted so dots and other regex characters in keys match literally.
      regex.append( Pattern.quote( part ) );
    }
    Pattern p = Pattern.compile( regex.toString() );

    PropertiesReader result = new PropertiesReader();
    // propertyNames also lists keys from defaults. When keyByWildcard is true, two keys with the
    // same wildcard text give one entry, and the one seen last wins.
    for ( Enumeration<?> e = propertyNames(); e.hasMoreElements(); )
    {
      String key = (String) e.nextElement();
      Matcher m = p.matcher( key );
      if ( m.matches() )
      {
        // A pattern without wildcard has no group, so the full key is kept.
        String newKey = ( keyByWildcard && m.groupCount() > 0 ) ? m.group( 1 ) : key;
        result.setProperty( newKey, getProperty( key ) );
      }
    }
    return result;
  }

  public boolean getBooleanProperty( String key )
  {
    return getBooleanProperty( key, false );
  }

  public boolean getBooleanProperty( String key, boolean defaultValue )
  {
    String value = getProperty( key );
    // Only "true" in any case gives true; any other value that is set, even "yes", gives false.
    return ( value == null ) ? defaultValue : Boolean.parseBoolean( value.trim() );
  }
}
