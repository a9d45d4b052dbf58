/*
 * Writes a Module as a MODULE element created in the given document. The id goes through the base
 * persistId, then each field becomes a value child, and the extra info serialises itself inside a
 * PORTAL_EXTRA_INFO wrapper. The returned element is only created in the document, not appended to
 * it, so the caller must attach it. TITLE, DESCRIPTION and TYPE must keep the element names that
 * ModuleXmlLoaderImpl reads.
 */
package blackboard.portal.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.portal.data.Module;
import blackboard.portal.persist.ModuleXmlPersister;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModuleXmlPersisterImpl
	extends BaseXmlPersister
	implements ModuleXmlPersister, ModuleXmlDef
{

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ModuleXmlPersister#persist(blackboard.portal.data.Module, org.w3c.dom.Document)
   */
  public Element persist(Module obj, Document doc)
      throws PersistenceException
  {
    Element rootElement = doc.createElement("MODULE");
    
    // persistId comes from BaseXmlPersister and runs before the value children are added to the
    // root.
    persistId(obj, rootElement);
    
    XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", obj.getTitle());
    // DESCRIPTION and TYPE are built with buildChildValueElement, like the other fields.
    XmlUtil.buildChildValueElement(doc, rootElement, "DESCRIPTION", obj.getDescriptionFormatted().getText());
    // TYPE keeps the description format beside its text; without it the loader would read the text
    // back as HTML.
    XmlUtil.buildChildValueElement(doc, rootElement, "TYPE", FormattedTextMapping.typeToString(obj.getDescriptionFormatted().getType()));
    XmlUtil.buildChildValueElement(doc, rootElement, "MODULE_TYPE_EXT_REF", obj.getModuleTypeExtRef());
    // Each boolean flag is written as the string DbUtil.booleanToYN returns, not as Java's true or
    // false.
    XmlUtil.buildChildValueElement(doc, rootElement, "ENABLED_IND", DbUtil.booleanToYN(obj.getEnabledInd()));
    XmlUtil.buildChildValueElement(doc, rootElement, "USER_ADDABLE_IND", DbUtil.booleanToYN(obj.getUserAddableInd()));
    XmlUtil.buildChildValueElement(doc, rootElement, "DELETABLE_IND", DbUtil.booleanToYN(obj.getDeletableInd()));
    XmlUtil.buildChildValueElement(doc, rootElement, "ADMIN_IND", DbUtil.booleanToYN(obj.getAdminInd()));
    XmlUtil.buildChildValueElement(doc, rootElement, "AVAILABLE_COURSE_IND", DbUtil.booleanToYN(obj.getAvailableCourseInd()));
    XmlUtil.buildChildValueElement(doc, rootElement, "AVAILABLE_ORG_IND", DbUtil.booleanToYN(obj.getAvailableOrgInd()));
    
    // The portal extra info 
    Element peiEl = doc.createElement("PORTAL_EXTRA_INFO");
    // The extra info builds its own element in this document, which is nested under
    // PORTAL_EXTRA_INFO rather than under the root directly.
    peiEl.appendChild(obj.getPortalExtraInfo().getExtraInfo().toXmlElement(doc));
    rootElement.appendChild(peiEl);
    
    return rootElement;
  }

}
