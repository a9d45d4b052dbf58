/*
 * Declares a Loader that builds one CalendarEntry from either a DOM element or an input stream,
 * declaring IllegalArgumentException and PersistenceException for both; TYPE holds its key string.
 */
package blackboard.persist.calendar;

import blackboard.data.calendar.CalendarEntry;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads calendar entries from XML.
 */
public interface CalendarEntryXmlLoader extends Loader
{
  public CalendarEntry load(Element element) throws IllegalArgumentException, PersistenceException;
  public CalendarEntry load(InputStream inputStream) throws IllegalArgumentException, PersistenceException;

  public static final String TYPE = "CalendarEntryXmlLoader";
}
