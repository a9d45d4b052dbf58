/*
 * Declares reading a Forum from XML, given either an already parsed DOM Element or a raw
 * InputStream.
 */
package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Forum;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * An interface to ForumXmlLoader.
 *
 */
@PublicAPI
public interface ForumXmlLoader extends Loader
{
  public Forum load(Element element) throws IllegalArgumentException, PersistenceException;
  /**
   * Stream form of load; both forms declare IllegalArgumentException alongside
   * PersistenceException.
   */
  public Forum load(InputStream inputStream) throws IllegalArgumentException, PersistenceException;

  public static final String TYPE = "ForumXmlLoader";
}
