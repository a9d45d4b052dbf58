/*
 * Writes a list of terms as DOM nodes and returns one Element holding them. The Document is passed
 * in so the nodes are created from it. TYPE holds "TermXmlPersister".
 */
package blackboard.platform.term;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.platform.term.impl.TermXmlPersisterImpl}.
 */
public interface TermXmlPersister extends Persister
{
  public static final String TYPE = "TermXmlPersister";

  public Element persistList(List<Term> list, Document doc) throws ValidationException, PersistenceException;
}
