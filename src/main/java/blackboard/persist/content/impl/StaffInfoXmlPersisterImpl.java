/*
 * Serializes a StaffInfo into a new STAFFINFO element of the given Document and returns it. The
 * tree holds the id, the title, a BIOGRAPHY block with its text, the title color and two format
 * flags, a FLAGS block for availability and folder status, a CONTACT block with name, email, phone
 * and office details, then the homepage, the image path and the dates.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.StaffInfo;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @selfdoc This is the Implementation of the StaffInfoXmlPersister interface.
 * @context Java, Persister
 */
public class StaffInfoXmlPersisterImpl extends BaseXmlPersister implements StaffInfoXmlPersister, StaffInfoXmlDef
{

  /**
   * Returns an XML serialized representation of the specified
   * <CODE>StaffInfo</CODE> object. Errors are
   * detailed using the <code>PersistenceException</code>.
   *
   * @param obj
   * @param doc
   * @return the StaffInfo object serialized as a datastructure/xml Element
   * @throws PersistenceException
   */
  public Element persist(StaffInfo obj, Document doc) throws PersistenceException
  {
     Element rootelement = XmlUtil.buildElement(doc, "STAFFINFO", null);
     persistId(obj, rootelement);

     XmlUtil.buildChildValueElement(doc, rootelement, "TITLE", obj.getTitle());

     Element be = XmlUtil.buildChildElement(doc, rootelement, "BIOGRAPHY", null);
     // getBiography() must be non-null, since its text and type are read here and below.
     XmlUtil.buildChildElement(doc, be, "TEXT", obj.getBiography().getText());
     // The title color is written under BIOGRAPHY with the tag TEXTCOLOR.
     XmlUtil.buildChildValueElement(doc, be, "TEXTCOLOR", obj.getTitleColor());
     Element beFlags = XmlUtil.buildChildElement(doc, be, "FLAGS", null);
     // The biography's format type is split into two boolean flags;
     // FormattedTextMapping.flagsToType recombines such a pair into a type.
     XmlUtil.buildChildValueElement(doc, beFlags, "ISHTML", String.valueOf(FormattedTextMapping.typeToHtmlInd(obj.getBiography().getType())));
     XmlUtil.buildChildValueElement(doc, beFlags, "ISNEWLINELITERAL", String.valueOf(FormattedTextMapping.typeToLineBreakInd(obj.getBiography().getType())));

     // build flags element
     Element flagsElement = XmlUtil.buildChildElement(doc, rootelement, "FLAGS", null);
     // String.valueOf turns the booleans into "true" or "false".
     XmlUtil.buildChildValueElement(doc, flagsElement, "ISAVAILABLE", String.valueOf(obj.getIsAvailable()));
     XmlUtil.buildChildValueElement( doc, flagsElement, "ISFOLDER", String.valueOf(obj.getIsFolder()));

     // build contact info element
     Element contactElement = XmlUtil.buildChildElement(doc, rootelement, "CONTACT", null);
     
     // NAME and OFFICE are written whatever their values, so these wrapper elements are present in
     // every output.
     Element nameElement = XmlUtil.buildChildElement(doc, contactElement, "NAME", null);
     XmlUtil.buildChildValueElement(doc, nameElement, "FORMALTITLE", obj.getSirTitle());
     XmlUtil.buildChildValueElement(doc, nameElement, "GIVEN", obj.getGivenName());
     XmlUtil.buildChildValueElement(doc, nameElement, "FAMILY", obj.getFamilyName());
     
     XmlUtil.buildChildValueElement(doc, contactElement, "EMAIL", obj.getEmail());
     XmlUtil.buildChildValueElement(doc, contactElement, "PHONE", obj.getPhone());
     Element officeElement = XmlUtil.buildChildElement(doc, contactElement, "OFFICE", null);
     XmlUtil.buildChildValueElement(doc, officeElement, "HOURS", obj.getOfficeHours());
     XmlUtil.buildChildValueElement(doc, officeElement, "ADDRESS", obj.getOfficeAddress());

    // The homepage is a direct child of the root, not of CONTACT.
    XmlUtil.buildChildValueElement(doc, rootelement, "HOMEPAGE", obj.getHomePageUrl());


    // image
     if(obj.getImageFile() != null)
       XmlUtil.buildChildValueElement(doc, rootelement, "IMAGE", obj.getImageFile().getPath());
     else
       XmlUtil.buildChildValueElement(doc, rootelement, "IMAGE", "");

    // stamp dates
    persistDates(obj, doc, rootelement);

    // The element is built from doc, and the dates have already been stamped on it.
    return rootelement;
  }

}
