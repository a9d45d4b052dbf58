/*
 * Element and attribute names for ProductInstance XML: PRODUCT_INSTANCE elements with BBUID and
 * HOSTNAME attributes, wrapped in PRODUCT_INSTANCES.
 */
package blackboard.platform.tracking.persist.impl;

import blackboard.persist.impl.CommonXmlDef;

public interface ProductInstanceXmlDef extends CommonXmlDef {
    public static final String STR_XML_BBUID = "BBUID";
    public static final String STR_XML_HOSTNAME = "HOSTNAME";
    public static final String STR_XML_PRODUCT_INSTANCE = "PRODUCT_INSTANCE";
    public static final String STR_XML_PRODUCT_INSTANCES = "PRODUCT_INSTANCES";
}
