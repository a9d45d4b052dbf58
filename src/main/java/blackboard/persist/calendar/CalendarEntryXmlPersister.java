/*
 * Declares a Persister that takes one CalendarEntry and the owning DOM Document and returns an
 * Element for it; TYPE holds its key string.
 */
package blackboard.persist.calendar;

import blackboard.data.calendar.CalendarEntry;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes calendar entries as XML.
 */
public interface CalendarEntryXmlPersister extends Persister
{
  public Element persist(CalendarEntry entry, Document document) throws PersistenceException;

  public static final String TYPE = "CalendarEntryXmlPersister";
}
