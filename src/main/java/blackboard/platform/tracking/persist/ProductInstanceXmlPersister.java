/*
 * Declares the writer that ProductXmlPersisterImpl fetches by
 * ProductInstanceXmlPersisterImpl.TYPE. That class calls persistList only when the product has an
 * instance list, and appends the returned element under PRODUCT.
 */
package blackboard.platform.tracking.persist;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.tracking.data.ProductInstance;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes product instances, with their activity summaries, as XML.
 */
public interface ProductInstanceXmlPersister extends Persister
{
  public Element persist(ProductInstance obj, Document doc) throws ValidationException, PersistenceException;

  public Element persistList(List<ProductInstance> list, Document doc) throws ValidationException, PersistenceException;
}
