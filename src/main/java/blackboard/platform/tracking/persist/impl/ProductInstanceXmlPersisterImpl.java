/*
 * Serializes ProductInstance objects to DOM: persist writes one PRODUCT_INSTANCE element with
 * BBUID and HOSTNAME attributes and nests one activity element per summary, handing each summary
 * to the ProductInstanceActivityXmlPersister from its Default factory; persistList wraps several
 * instances under PRODUCT_INSTANCES.
 */
package blackboard.platform.tracking.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.platform.tracking.data.ProductInstance;
import blackboard.platform.tracking.data.ProductInstanceActivity;
import blackboard.platform.tracking.persist.ProductInstanceActivityXmlPersister;
import blackboard.platform.tracking.persist.ProductInstanceXmlPersister;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProductInstanceXmlPersisterImpl extends BaseXmlPersister
        implements ProductInstanceXmlPersister, ProductInstanceXmlDef {
    public static final String TYPE = "ProductInstanceXmlPersister";

    @Override
    public Element persist(ProductInstance obj, Document doc)
            throws ValidationException, PersistenceException {
        Element rootElement = doc.createElement(STR_XML_PRODUCT_INSTANCE);

        // getVirtualInstallation() and getDefaultVirtualHost() are dereferenced without checks, so
        // each must return non-null or persist throws NullPointerException.
        rootElement.setAttribute(STR_XML_BBUID, obj.getVirtualInstallation()
                .getBbUid());
        rootElement
                .setAttribute(STR_XML_HOSTNAME, obj.getDefaultVirtualHost()
                        .getHostname());

        List<ProductInstanceActivity> summaries = obj.getActivitySummaries();
        // A null summaries list leaves iterator null, so the element gets only its two attributes;
        // an empty list gives the same result.
        Iterator<ProductInstanceActivity> iterator = summaries != null ? summaries
                .iterator() : null;

        if (iterator != null) {
            Element childElement = null;
            ProductInstanceActivity activity = null;
            // Fetched once per persist call, outside the loop, and reused for every summary.
            ProductInstanceActivityXmlPersister activityXmlPersister = ProductInstanceActivityXmlPersister.Default
                    .getInstance();

            while (iterator.hasNext()) {
                activity = iterator.next();
                childElement = activityXmlPersister.persist(activity, doc);

                rootElement.appendChild(childElement);
            }
        }
        return rootElement;
    }

    @Override
    public Element persistList(List<ProductInstance> list, Document doc)
            throws ValidationException, PersistenceException {
        Element rootElement = doc.createElement(STR_XML_PRODUCT_INSTANCES);

        // Children keep list order; a null list throws at list.iterator(), and an exception from
        // any persist call stops the whole list.
        Iterator<ProductInstance> i = list.iterator();
        while (i.hasNext()) {
            rootElement.appendChild(persist(i.next(), doc));
        }
        return rootElement;
    }
}
