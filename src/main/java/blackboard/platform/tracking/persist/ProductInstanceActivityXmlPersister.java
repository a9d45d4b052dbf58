/*
 * Declares the XML writer for activity summaries, for one summary or for a list, each built in the
 * Document given. Default holds an instance of ProductInstanceActivityXmlPersisterImpl obtained
 * through XmlAccessFactory. Unlike the product and instance persisters, neither method declares a
 * checked exception.
 */
package blackboard.platform.tracking.persist;

import blackboard.persist.Persister;
import blackboard.persist.XmlAccessFactory;
import blackboard.platform.tracking.data.ProductInstanceActivity;
import blackboard.platform.tracking.persist.impl.ProductInstanceActivityXmlPersisterImpl;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes activity summaries of a product instance as XML.
 */
public interface ProductInstanceActivityXmlPersister extends Persister
{
  public static final XmlAccessFactory.InstanceHolder<ProductInstanceActivityXmlPersister> Default =
      XmlAccessFactory.newPersisterInstance(ProductInstanceActivityXmlPersisterImpl.class);

  public Element persist(ProductInstanceActivity obj, Document doc);

  public Element persistList(List<ProductInstanceActivity> list, Document doc);
}
