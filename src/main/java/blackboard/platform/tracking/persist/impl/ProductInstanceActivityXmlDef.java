package blackboard.platform.tracking.persist.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * XML names of product instance activity summaries; the element and attribute names are written
 * by ProductInstanceActivityXmlPersisterImpl itself.
 */
public interface ProductInstanceActivityXmlDef extends CommonXmlDef
{
}
