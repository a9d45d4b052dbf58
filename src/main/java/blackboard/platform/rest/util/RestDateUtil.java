/*
 * Converts between `Calendar` and ISO-8601 strings using Jackson's `ISO8601Utils`, and turns dates
 * in one older display format into ISO strings. `ISODate` calls the two conversions in both
 * directions.
 */
package blackboard.platform.rest.util;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Class to handles date and time based from displays
 *
 *
 */
public class RestDateUtil {

  //Old date format: sample input= December 28, 2007    1:12 PM
  private static final String DATE_FORMAT = "MMMM dd,yyyy h:mm a";

  public static String isoCalendarToDateString(Calendar isoCalendar)
  {
    // A null calendar gives an empty string, not null. Otherwise the result includes milliseconds.
    if(null == isoCalendar)
      return "";
    return isoCalendarToDateString(isoCalendar, true);
  }

  public static String isoCalendarToDateString(Calendar isoCalendar, boolean millis)
  {
    if(null == isoCalendar)
      return "";
    return ISO8601Utils.format(isoCalendar.getTime(), millis);
  }

  public static final Calendar isoStringToCalendar(String strCal)
  {
    // Null or empty input gives null rather than an error.
    if(StringUtil.isEmpty(strCal))
      return null;
    // The calendar uses the default time zone and locale and is set to the parsed instant.
    Calendar calendar = Calendar.getInstance();
    try {
      // Parsing starts at the first character of the string.
      calendar.setTime(ISO8601Utils.parse(strCal, new ParsePosition(0)));
    } catch (ParseException e) {
      // A `ParseException` is rethrown as an unchecked `IllegalArgumentException` that carries the
      // input text.
      throw new IllegalArgumentException("Invalid date string: " + strCal, e);
    }
    return calendar;
  }

  public static final String simpleDateFormatToIsoString(String strCal)
  {
    // A new formatter is made on each call, using the default locale for month names and AM/PM
    // markers.
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    Calendar cal = new GregorianCalendar();
    try {
      cal.setTime(sdf.parse(strCal));
    } catch (Exception e) {
      // After logging, the calendar still holds the time it was created with, so the current time
      // is formatted and returned.
      LogServiceFactory.getInstance().logError("There was an error parsing the input date");
    }
    return isoCalendarToDateString(cal);
  }
}
