package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Message;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * The loader interface for {@link Message}
 *
 */
@PublicAPI
public interface MessageXmlLoader extends Loader
{
  /**
   * Type is used by the persistence framework to identify the implementation
   */
  public static final String TYPE = "MessageXmlLoader";

  /**
   * Loads a Message based on xmlData
   *
   * @param xmlData Message XML Data
   * @return Message data object
   *
   * @throws IllegalArgumentException if xmlData invalid
   * @throws PersistenceException Thrown in the event of database error
   */
  public Message load(Element xmlData) throws IllegalArgumentException, PersistenceException;

  /**
   * Loads a Message based on xmlData
   *
   * @param iStream Message XML Data
   * @return Message data object
   *
   * @throws IllegalArgumentException if xmlData invalid
   * @throws PersistenceException Thrown in the event of database error
   */
  public Message load(InputStream iStream) throws IllegalArgumentException, PersistenceException;
}
