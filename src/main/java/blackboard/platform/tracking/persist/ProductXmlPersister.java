package blackboard.platform.tracking.persist;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.tracking.data.Product;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the product, with its instances, as the XML of the system tracking report.
 */
public interface ProductXmlPersister extends Persister
{
  /**
   * Returns the PRODUCT element without attaching it; the caller adds it to doc.
   */
  public Element persist(Product obj, Document doc) throws ValidationException, PersistenceException;
}
