/*
 * Wraps a point in time as both an ISO-8601 string and a `Calendar`, and reads and writes as a
 * plain JSON string through its nested serializer and deserializer. Every constructor routes
 * through `RestDateUtil`, either formatting a `Calendar` into the string or parsing the string
 * into a `Calendar`. An absent date is an instance whose two fields are both null. The static
 * helpers test for that state, so callers can pass possibly-null instances without checking them
 * first.
 */
package blackboard.platform.rest.util;

import blackboard.platform.rest.documentation.BaseSelfDocumentingType;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Transfer object
 *
 */
@JsonSerialize(using=ISODate.DateSerialization.class)
@JsonDeserialize(using=ISODate.DateDeSerialization.class)
public class ISODate extends BaseSelfDocumentingType implements Comparable<ISODate> {

  /**
   * Kept alongside `_date`; the string constructor stores the caller's text exactly as given,
   * while the other constructors store the formatted output.
   */
  private String _isoDate;
  private Calendar _date;

  // Default constructor: uses the current time.
  public ISODate() {
    _date = Calendar.getInstance();
    _date.setTimeInMillis(System.currentTimeMillis());
    _isoDate = RestDateUtil.isoCalendarToDateString(_date);
  }

  // Convert ISO String date into ISO date object (if it can be converted)
  public ISODate(String isoDate) {
    // Null, the empty string, or "NULL" in any letter case (so "null" as well) leave both fields
    // null. Any other unparseable text makes `isoStringToCalendar` throw
    // `IllegalArgumentException`.
    if(isoDate != null && !isoDate.equalsIgnoreCase("NULL") && !isoDate.equals("")) {
      _isoDate = isoDate;
      _date = RestDateUtil.isoStringToCalendar(_isoDate);
    }
  }

  // Convert Calendar date into ISO date object (assume the Calendar is correct and valid)
  public ISODate(Calendar date) {
    // The one-argument form always includes milliseconds in the formatted string.
    this(date, true);
  }

  // Convert Calendar date into ISO date object (assume the Calendar is correct and valid)
  public ISODate(Calendar date, boolean millis) {
    init(date, millis);
  }

  // Convert Date into ISO date object
  public ISODate(Date date) {
    if(date != null) {
      // The `Date`'s instant is copied into a `Calendar` in the default time zone, then formatted
      // with milliseconds; a null `Date` leaves both fields null.
      Calendar result = Calendar.getInstance();
      result.setTimeInMillis(date.getTime());
      init(result, true);
    }
  }

  // Initial date using calendar.
  private void init(Calendar date, boolean millis) {
    // A null `Calendar` leaves both fields unset, giving the same empty state as a null string.
    if(date != null) {
      _date = date;
      _isoDate = RestDateUtil.isoCalendarToDateString(_date, millis);
    }
  }

  // Quick check on validity.
  @JsonIgnore
  public static boolean isValid(ISODate date) {
    // Both fields must be present. An instance built from text holds both, because a parse that
    // fails throws instead of leaving `_date` null.
    if(date == null || date.getIsoDate() == null || date.getCalendar() == null)
      return false;
    return true;
  }

  @JsonIgnore
  public static boolean isNULLDate(ISODate isoDate) {
    // Only the string is checked, so an instance with a null string counts as a NULL date whatever
    // `_date` holds.
    return isoDate == null || (isoDate != null && isoDate.getIsoDate() == null);
  }

  public static Calendar safeGetCalendar(ISODate date) {
    // Returns null both for a null argument and for an empty instance, so callers need only one
    // null check.
    if(isValid(date))
      return date.getCalendar();
    return null;
  }

  public static String safeGetIsoDate(ISODate date) {
    if(isValid(date))
      return date.getIsoDate();
    return null;
  }

  @Override
  public ISODate getSampleObject(String selector, Integer templateType) {
    // For documentation samples, only the "full" selector yields a sample: the instance itself.
    if("full".equals(selector))
      return this;
    return null;
  }

  @JsonIgnore
  public String getIsoDate() {
    return _isoDate;
  }

  @JsonIgnore
  public Calendar getCalendar() {
    return _date;
  }

  public static class DateSerialization extends JsonSerializer<ISODate> {

    @Override
    public void serialize(ISODate value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException, JsonProcessingException {
      // Writes the ISO string as stored, so text that came in through deserialization goes back
      // out unchanged.
      jgen.writeString(value.getIsoDate());
    }

    @Override
    public boolean isEmpty(SerializerProvider provider, ISODate value) {
      // Lets Jackson leave out properties holding an empty `ISODate` when non-empty inclusion is
      // configured.
      return (value == null || value._isoDate == null);
    }

  }

  public static class DateDeSerialization extends JsonDeserializer<ISODate> {

    @Override
    public ISODate deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {
      // Goes through the string constructor, so a JSON "NULL" or "" becomes an empty `ISODate`
      // rather than null.
      return new ISODate(jp.getText());
    }

  }

  ////////
  // Compare and hashcode/equals
  ///////

  @Override
  public int compareTo(ISODate o) {
    // Orders a null argument or a null calendar before any set date. For example, an empty date
    // compared with a set one gives -1, and two empty dates give 0.
    Calendar other = (null == o ? null : o.getCalendar());
    if(null == other && null == _date)
      return 0;
    if(null == other)
      return 1;
    if(null == _date)
      return -1;
    // `Calendar.compareTo` compares instants, so two calendars in different zones for the same
    // moment compare as 0.
    return _date.compareTo(other);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes only `_date`, matching `equals`, which also ignores the string; two instances with
    // different string spellings of the same calendar are treated alike.
    result = prime * result + ((_date == null) ? 0 : _date.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      if(null == _date) {
        return true;
      } else {
        return false;
      }
    }

    if (getClass() != obj.getClass()) {
      return false;
    }
    ISODate other = (ISODate) obj;
    if (_date == null) {
      if (other._date != null) {
        return false;
      }
    } else if (!_date.equals(other._date)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "ISODate["+_isoDate+"]";
  }
}
