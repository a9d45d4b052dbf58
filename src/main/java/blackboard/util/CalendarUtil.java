package blackboard.util;

import blackboard.platform.intl.BbLocale;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Calendar and date helpers.
 */
public class CalendarUtil
{
  /**
   * @throws IllegalArgumentException if the text does not match the pattern
   */
  public static Calendar stringToCalendar( String text, String pattern )
  {
    try
    {
      Calendar cal = Calendar.getInstance();
      // Parses in the default time zone and locale. The format is lenient, so day 30 of February
      // rolls into March instead of failing, and text after a match is ignored.
      cal.setTime( new SimpleDateFormat( pattern ).parse( text ) );
      return cal;
    }
    catch ( ParseException e )
    {
      throw new IllegalArgumentException( "Date '" + text + "' does not match " + pattern, e );
    }
  }

  public static Calendar timestampToCalendar( Timestamp ts )
  {
    Calendar cal = Calendar.getInstance();
    // A null timestamp throws NullPointerException.
    cal.setTimeInMillis( ts.getTime() );
    return cal;
  }

  /**
   * @return the start of the day after the given time
   */
  public static Calendar getNextMidnight( Calendar from )
  {
    // Works on a clone, so the caller's calendar is unchanged. Adding to DAY_OF_YEAR carries over
    // the end of the year.
    Calendar cal = startOfDay( from );
    cal.add( Calendar.DAY_OF_YEAR, 1 );
    return cal;
  }

  /**
   * @return a time picked at random between min (inclusive) and max (exclusive); min when the range is empty
   */
  public static Calendar getRandomDateInRange( Calendar min, Calendar max )
  {
    long from = min.getTimeInMillis();
    long to = max.getTimeInMillis();
    Calendar cal = Calendar.getInstance();
    // The upper bound of nextLong is exclusive. Equal or reversed bounds return min, since
    // nextLong would throw on them.
    cal.setTimeInMillis( to > from ? ThreadLocalRandom.current().nextLong( from, to ) : from );
    return cal;
  }

  /**
   * @return the date in the given format, or "" for no date
   */
  public static String displayDate( Date date, DateFormat format )
  {
    return date == null ? "" : format.format( date );
  }

  /**
   * @return a file name of the time and name, e.g. <code>2026-12-12_13-05-09_client.log</code>
   */
  public static String getTimestampFileName( Calendar time, String name, String extension )
  {
    // Creates a new SimpleDateFormat on each call, because instances are not thread-safe. When
    // StringUtil.isEmpty holds for the name, the underscore is dropped too.
    String stamp = new SimpleDateFormat( "yyyy-MM-dd_HH-mm-ss" ).format( time.getTime() );
    return stamp + ( StringUtil.isEmpty( name ) ? "" : "_" + name ) + "." + extension;
  }

  public static boolean isToday( Calendar cal )
  {
    // Compares year and day of year, each in its calendar's own zone.
    return isSameDay( cal, Calendar.getInstance() );
  }

  public static boolean isYesterday( Calendar cal )
  {
    Calendar yesterday = Calendar.getInstance();
    yesterday.add( Calendar.DAY_OF_YEAR, -1 );
    return isSameDay( cal, yesterday );
  }

  /**
   * @return whether the date lies between start and end; a null bound is open
   */
  public static boolean isDateInDateRange( Calendar date, Calendar start, Calendar end )
  {
    // Both bounds are inclusive, so a date equal to start or end is in range.
    return ( start == null || !date.before( start ) ) && ( end == null || !date.after( end ) );
  }

  public static boolean isCurrentInDateRange( Calendar start, Calendar end )
  {
    return isDateInDateRange( Calendar.getInstance(), start, end );
  }

  /**
   * Formats the date in the Hijri (Islamic) calendar, with the pattern of the given format.
   */
  public static String formatToIslamicDate( Date date, DateFormat format, BbLocale locale )
  {
    // Formats that are not a SimpleDateFormat fall back to the yyyy-MM-dd pattern.
    String pattern = ( format instanceof SimpleDateFormat ) ? ( (SimpleDateFormat) format ).toPattern() : "yyyy-MM-dd";
    com.ibm.icu.util.ULocale uLocale = com.ibm.icu.util.ULocale.forLocale( locale.getLocaleObject() );
    com.ibm.icu.text.SimpleDateFormat islamic = new com.ibm.icu.text.SimpleDateFormat( pattern, uLocale );
    // Swapping in the Islamic calendar makes the same pattern print the Hijri year, month and day.
    islamic.setCalendar( new com.ibm.icu.util.IslamicCalendar( uLocale ) );
    return islamic.format( date );
  }

  /**
   * Replaces each digit 0-9 of the text by the entry of the same index.
   */
  public static String convertNumbers( String text, String[] digits )
  {
    StringBuilder sb = new StringBuilder( text.length() );
    for ( char c : text.toCharArray() )
    {
      // Only ASCII 0-9 are replaced; digits of other scripts pass through. The array needs at
      // least ten entries, or a high digit throws ArrayIndexOutOfBoundsException.
      if ( c >= '0' && c <= '9' )
      {
        sb.append( digits[ c - '0' ] );
      }
      else
      {
        sb.append( c );
      }
    }
    return sb.toString();
  }

  private static boolean isSameDay( Calendar a, Calendar b )
  {
    // Only year and day of year are compared, so calendars in different zones can disagree about
    // the same instant.
    return a.get( Calendar.YEAR ) == b.get( Calendar.YEAR ) && a.get( Calendar.DAY_OF_YEAR ) == b.get( Calendar.DAY_OF_YEAR );
  }

  private static Calendar startOfDay( Calendar from )
  {
    Calendar cal = (Calendar) from.clone();
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );
    cal.set( Calendar.MILLISECOND, 0 );
    return cal;
  }

  /**
   * The current time shifted by a relative offset: a signed number followed by a unit, d (days,
   * the default), w (weeks), h (hours) or m (minutes), as in "-2d" or "+3h".
   *
   * @throws IllegalArgumentException if the offset is not in that form
   */
  public static Calendar parseRelativeDate( String offset )
  {
    // Lower-casing makes "3H" read the same as "3h".
    String text = offset.trim().toLowerCase();
    // An empty offset takes unit d, but then fails in parseInt with NumberFormatException, which
    // is itself an IllegalArgumentException.
    char unit = text.isEmpty() ? 'd' : text.charAt( text.length() - 1 );
    // A trailing digit is kept. For "5" the unit is '5', and the default branch adds five days.
    if ( Character.isLetter( unit ) )
    {
      text = text.substring( 0, text.length() - 1 );
    }
    // "+3h" leaves the text "+3", parsed as 3, and "-2d" is parsed as -2.
    int amount = Integer.parseInt( text.startsWith( "+" ) ? text.substring( 1 ) : text );
    Calendar cal = Calendar.getInstance();
    switch ( unit )
    {
      case 'w':
        cal.add( Calendar.WEEK_OF_YEAR, amount );
        break;
      case 'h':
        cal.add( Calendar.HOUR_OF_DAY, amount );
        break;
      case 'm':
        cal.add( Calendar.MINUTE, amount );
        break;
      case 'd':
      default:
        // This branch is reached by d, by a trailing digit and by any unknown letter. Only an
        // unknown letter throws, as with "4y".
        if ( Character.isLetter( unit ) && unit != 'd' )
        {
          throw new IllegalArgumentException( "Unknown unit in relative date: " + offset );
        }
        cal.add( Calendar.DAY_OF_YEAR, amount );
        break;
    }
    return cal;
  }
}
