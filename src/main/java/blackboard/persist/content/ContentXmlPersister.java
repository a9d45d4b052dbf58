/*
 * Persister contract that turns a Content object into a DOM Element made in the given Document,
 * declaring ValidationException beside PersistenceException; TYPE names the implementation for
 * lookup.
 */
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.content.impl.ContentXmlPersisterImpl}.
 */
public interface ContentXmlPersister extends Persister
{
  public static final String TYPE = "ContentXmlPersister";

  public Element persist(Content obj, Document doc) throws ValidationException, PersistenceException;
}
