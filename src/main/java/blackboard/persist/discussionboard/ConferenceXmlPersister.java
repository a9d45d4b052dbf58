/*
 * Declares the public contract for writing one conference, or a list of them, into a DOM Document.
 * Each method returns the Element it produces.
 */
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Conference;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@PublicAPI
public abstract interface ConferenceXmlPersister extends Persister
{
  public static final String TYPE = "ConferenceXmlPersister";

  public abstract Element persist(Conference paramConference, Document paramDocument)
    throws ValidationException, PersistenceException;

  /**
   * A whole list yields a single returned Element.
   */
  public abstract Element persistList(List<Conference> paramList, Document paramDocument)
    throws ValidationException, PersistenceException;
}
