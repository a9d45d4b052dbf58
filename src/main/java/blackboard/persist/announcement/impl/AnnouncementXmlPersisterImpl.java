/*
 * Serializes an Announcement into an ANNOUNCEMENT DOM element holding its id, title, formatted
 * body, permanence flag, creator, dates, order number and title colour. The shared
 * BaseXmlPersister helpers write the id, the mapped creator id and the common date block, and this
 * class adds the announcement-specific children around them. Besides building XML, persist writes
 * the creator id returned by the mapping helper back into the Announcement, so the passed object
 * can change.
 */
package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML persister for Announcement instances.
 *
 */
public class AnnouncementXmlPersisterImpl extends BaseXmlPersister implements AnnouncementXmlPersister, AnnouncementXmlDef
{

  /**
   * Create XML description of an Announcement.
   *
   * @param obj The Announcement
   * @param doc The XML document that will contain the result.
   * @return Element that represents the XML description of an Announcement.
   * @throws PersistenceException
   */
  @Override
  public Element persist(Announcement obj, Document doc) throws PersistenceException
  {
    Element el = XmlUtil.buildElement(doc, "ANNOUNCEMENT", null);
    persistId(obj, el);

    XmlUtil.buildChildValueElement(doc, el, "TITLE", obj.getTitle());

    // Body
    Element bodyEl = XmlUtil.buildChildElement(doc, el, "DESCRIPTION", null);
    // The body is split into a DESCRIPTION holding the raw TEXT plus a FLAGS child, so a reader
    // needs both parts to rebuild the formatted text.
    XmlUtil.buildChildElement(doc, bodyEl, "TEXT", obj.getBody().getText());
    Element flagsEl = XmlUtil.buildChildElement(doc, bodyEl, "FLAGS", null);
    // ISHTML and ISNEWLINELITERAL are both derived from the single body type by
    // FormattedTextMapping and written as their String.valueOf form.
    XmlUtil.buildChildValueElement(doc, flagsEl, "ISHTML", String
        .valueOf(FormattedTextMapping.typeToHtmlInd(obj.getBody().getType())));
    XmlUtil.buildChildValueElement(doc, flagsEl, "ISNEWLINELITERAL", String
        .valueOf(FormattedTextMapping.typeToLineBreakInd(obj.getBody().getType())));

    XmlUtil.buildChildValueElement(doc, el, "ISPERMANENT", String.valueOf(obj.getIsPermanent()));

    // User Id
    Element userEl = XmlUtil.buildChildElement(doc, el, "USERID", null);
    // The Id returned by persistMappedId replaces the announcement's creator id, so calling
    // persist changes the passed object as well as the document.
    obj.setCreatorUserId(persistMappedId(obj.getCreatorUserId(), userEl, "value"));

    // All of the dates
    Element datesEl = persistDates(obj, doc, el);

    // The restriction dates go into the element returned by persistDates, so they sit beside the
    // common dates rather than directly under ANNOUNCEMENT.
    XmlUtil.buildChildValueElement(doc, datesEl, "RESTRICTSTART", XmlUtil.formatDate(obj.getRestrictionStartDate()));
    XmlUtil.buildChildValueElement(doc, datesEl, "RESTRICTEND", XmlUtil.formatDate(obj.getRestrictionEndDate()));

    XmlUtil.buildChildValueElement(doc, el, "ORDERNUM", String.valueOf(obj.getPosition()));

    XmlUtil.buildChildValueElement(doc, el, "TITLECOLOR", obj.getTitleColor());

    return el;
  }
}
