package blackboard.platform.intl;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.text.Collator;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Shortcuts to the bundles and the formats of the current user's locale.
 */
@PublicAPI
public class LocalizationUtil
{
  /** Separates bundle, key and arguments in an embedded bundle string: <code>bundle|key|arg...</code> */
  private static final String EMBEDDED_SEPARATOR = "|";

  public static BbResourceBundle getBundle( String bundleName )
  {
    return BundleManagerFactory.getInstance().getBundle( bundleName );
  }

  /**
   * @return the string of the key in the current locale, en_US when missing there, else the key
   */
  public static String getBundleString( String bundleName, String key )
  {
    return getBundle( bundleName ).getString( key );
  }

  public static String getBundleString( String bundleName, String key, String locale )
  {
    return BundleManagerFactory.getInstance().getBundle( bundleName, locale ).getString( key );
  }

  /**
   * Looks the key up in the plug-in's bundle first, then in the named bundle.
   */
  public static String getBundleString( String bundleName, String key, Id pluginId )
  {
    // A null from the plug-in bundle means the key is missing there, and only then is the named
    // bundle asked.
    String value = BundleManagerFactory.getInstance().getPluginBundle( pluginId ).getStringWithFallbackLocale( key, true, true );
    return ( value != null ) ? value : getBundleString( bundleName, key );
  }

  /**
   * @return the key's string in the plug-in's bundle, or null when the plug-in has none
   */
  public static String getBundleString( String key, Id pluginId )
  {
    return BundleManagerFactory.getInstance().getPluginBundle( pluginId ).getStringWithFallbackLocale( key, true, true );
  }

  /**
   * The locale to show a page in: the one a <code>locale=</code> parameter of the referring URL
   * names when the system has it, else the current user's.
   */
  public static BbLocale negotiateLocale( String referer )
  {
    LocaleManager lm = LocaleManagerFactory.getInstance();
    // A null referer has no locale parameter, so the user's locale applies.
    int i = referer == null ? -1 : referer.indexOf( "locale=" );
    if ( i >= 0 )
    {
      // Takes the text up to the next & or #: from ...?locale=fr_FR&tab=2 the name is fr_FR.
      String name = referer.substring( i + "locale=".length() ).split( "[&#]" )[ 0 ];
      try
      {
        return lm.getLocale( name );
      }
      catch ( BbLocaleNotFoundException e )
      {
        // not a locale of this system: the user's locale applies
      }
    }
    return lm.getLocale();
  }

  /**
   * Like getBundleString, but never throws: a failed lookup gives the key.
   */
  public static String getSafeBundleString( String bundleName, String key )
  {
    try
    {
      return getBundleString( bundleName, key );
    }
    catch ( RuntimeException e )
    {
      // Only runtime failures are caught; the key is returned in their place so a page can still
      // render.
      return key;
    }
  }

  /**
   * A string stored for translation (service data such as tool names): its translation when the
   * bundle has the key, otherwise the string itself.
   */
  public static String getServiceBundleString( String bundleName, String key )
  {
    if ( key == null )
    {
      return null;
    }
    String value = getBundle( bundleName ).getStringWithFallbackLocale( key, true, true );
    // A null value means the bundle lacks the key, so the stored string itself is shown.
    return ( value != null ) ? value : key;
  }

  public static String getEmbeddedBundleString( String embedded )
  {
    return getEmbeddedBundleString( embedded, null );
  }

  /**
   * Resolves <code>bundle|key|arg...</code> in the given locale (the current one when null); any
   * other text is returned as it is.
   */
  public static String getEmbeddedBundleString( String embedded, String locale )
  {
    // Text without a | is plain text, not a bundle reference, and is returned unchanged.
    if ( embedded == null || !embedded.contains( EMBEDDED_SEPARATOR ) )
    {
      return embedded;
    }
    // split drops trailing empty parts: b|k|1|2 gives arguments 1 and 2, and b|k| gives none.
    String[] parts = embedded.split( "\\|" );
    BbResourceBundle bundle = ( locale == null ) ? getBundle( parts[ 0 ] )
                                                 : BundleManagerFactory.getInstance().getBundle( parts[ 0 ], locale );
    String[] args = new String[ parts.length - 2 ];
    System.arraycopy( parts, 2, args, 0, args.length );
    return bundle.getString( parts[ 1 ], args );
  }

  public static NumberFormat getNumberFormat()
  {
    return currentLocale().getNumberFormat();
  }

  public static NumberFormat getPercentFormat()
  {
    return currentLocale().getPercentFormat();
  }

  public static float parseNumberAsFloat( String number ) throws NumberFormatException
  {
    return currentLocale().parseNumberAsFloat( number );
  }

  public static String formatDateTime( Date date, BbLocale.Date dateStyle, BbLocale.Time timeStyle )
  {
    return currentLocale().formatDateTime( date, dateStyle, timeStyle );
  }

  public static String toLowerCase( String s )
  {
    // Lower-cases by the current locale's rules, not the JVM default, since case mapping differs
    // between locales.
    return ( s == null ) ? null : s.toLowerCase( currentLocale().getLocaleObject() );
  }

  /**
   * Compares by the collation of the current locale; nulls sort first.
   *
   * @param caseSensitive whether case differences count
   */
  public static int compareStrings( String a, String b, boolean caseSensitive )
  {
    return compare( a, b, currentLocale().getLocaleObject(), caseSensitive );
  }

  /**
   * @param locale the collation locale; the current locale's when null
   */
  public static int compareStringsIgnoreCase( String a, String b, Locale locale )
  {
    return compare( a, b, ( locale != null ) ? locale : currentLocale().getLocaleObject(), false );
  }

  private static int compare( String a, String b, Locale locale, boolean caseSensitive )
  {
    // Two nulls are equal; the collator never sees a null.
    if ( a == null || b == null )
    {
      return ( a == null ) ? ( b == null ? 0 : -1 ) : 1;
    }
    // getInstance gives a fresh collator, so setting its strength does not change the collators of
    // other callers.
    Collator collator = Collator.getInstance( locale );
    // SECONDARY ignores case but still tells accents apart; TERTIARY also counts case.
    collator.setStrength( caseSensitive ? Collator.TERTIARY : Collator.SECONDARY );
    return collator.compare( a, b );
  }

  private static BbLocale currentLocale()
  {
    return LocaleManagerFactory.getInstance().getLocale();
  }

  /**
   * Orders objects by a text of them, with the collation of the current locale.
   */
  public abstract static class StringComparator<T> implements Comparator<T>
  {
    private final boolean _caseSensitive;
    private final boolean _ascending;

    protected StringComparator( boolean caseSensitive, boolean ascending )
    {
      _caseSensitive = caseSensitive;
      _ascending = ascending;
    }

    protected abstract String toString( T t );

    public int compare( T a, T b )
    {
      int c = compareStrings( toString( a ), toString( b ), _caseSensitive );
      return _ascending ? c : -c;
    }
  }
}
