package blackboard.platform.tracking.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.platform.tracking.data.Product;
import blackboard.platform.tracking.persist.ProductInstanceXmlPersister;
import blackboard.platform.tracking.persist.ProductXmlPersister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the product as the root element of the system tracking report, nesting its instances
 * through the registered product instance persister.
 */
public class ProductXmlPersisterImpl extends BaseXmlPersister implements ProductXmlPersister {
    /**
     * Registration name of this persister.
     */
    public static final String TYPE = "ProductXmlPersister";

    @Override
    public Element persist(Product obj, Document doc) throws ValidationException, PersistenceException {
        Element rootElement = doc.createElement("PRODUCT");

        // An unset value gives an empty attribute, so every attribute is always there.
        rootElement.setAttribute("CLIENT_ID", valueOf(obj.getClientId()));
        rootElement.setAttribute("PRODUCT_OWNED_ID", valueOf(obj.getProductOwnedId()));
        rootElement.setAttribute("VERSION", valueOf(obj.getProductVersion()));

        // A null instance list skips the lookup and leaves PRODUCT with no child. An empty list is
        // still passed on.
        if (obj.getInstances() != null) {
            // Looked up by type name, so the registered implementation is used.
            ProductInstanceXmlPersister instancePersister = (ProductInstanceXmlPersister) getPersister(ProductInstanceXmlPersisterImpl.TYPE);
            rootElement.appendChild(instancePersister.persistList(obj.getInstances(), doc));
        }
        return rootElement;
    }

    /**
     * Maps null to ""; other values pass unchanged.
     */
    private static String valueOf(String value) {
        return value != null ? value : "";
    }
}
