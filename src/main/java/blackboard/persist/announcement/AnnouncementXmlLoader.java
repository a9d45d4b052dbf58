/*
 * Declares a Loader that builds one Announcement from either a DOM element or an input stream,
 * declaring IllegalArgumentException and PersistenceException for both; TYPE holds its key string.
 */
package blackboard.persist.announcement;

import blackboard.data.announcement.Announcement;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads announcements from XML.
 */
public interface AnnouncementXmlLoader extends Loader
{
  public Announcement load(Element element) throws IllegalArgumentException, PersistenceException;
  public Announcement load(InputStream inputStream) throws IllegalArgumentException, PersistenceException;

  public static final String TYPE = "AnnouncementXmlLoader";
}
