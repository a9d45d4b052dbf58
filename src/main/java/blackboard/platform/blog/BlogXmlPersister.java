package blackboard.platform.blog;

import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes blogs and journals, with their entries, as XML.
 */
public interface BlogXmlPersister extends Persister
{
  public Element persist(Blog blog, Document doc, List<BlogEntry> entries) throws PersistenceException;
}
