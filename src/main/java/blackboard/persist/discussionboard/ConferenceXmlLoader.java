/*
 * Declares the public contract for reading conferences from XML, taking either a DOM Element or an
 * InputStream. It returns either a single Conference or a BbList of them.
 */
package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.discussionboard.Conference;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.io.InputStream;

import org.w3c.dom.Element;

@PublicAPI
public abstract interface ConferenceXmlLoader extends Loader
{
  public static final String TYPE = "ConferenceXmlLoader";

  /**
   * IllegalArgumentException is unchecked, but it is declared so callers see it alongside
   * PersistenceException.
   */
  public abstract Conference load(Element paramElement)
    throws IllegalArgumentException, PersistenceException;

  public abstract Conference load(InputStream paramInputStream)
    throws IllegalArgumentException, PersistenceException;

  public abstract BbList<Conference> loadList(Element paramElement)
    throws IllegalArgumentException, PersistenceException;

  public abstract BbList<Conference> loadList(InputStream paramInputStream)
    throws IllegalArgumentException, PersistenceException;
}
