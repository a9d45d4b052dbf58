/*
 * Declares a Persister that takes one Announcement and the owning DOM Document and returns an
 * Element for it; TYPE holds its key string.
 */
package blackboard.persist.announcement;

import blackboard.data.announcement.Announcement;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes announcements as XML.
 */
public interface AnnouncementXmlPersister extends Persister
{
  public Element persist(Announcement announcement, Document document) throws PersistenceException;

  public static final String TYPE = "AnnouncementXmlPersister";
}
