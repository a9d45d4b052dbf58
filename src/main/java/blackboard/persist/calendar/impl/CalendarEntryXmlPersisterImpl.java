package blackboard.persist.calendar.impl;

import blackboard.data.calendar.CalendarEntry;
import blackboard.persist.PersistenceException;
import blackboard.persist.calendar.CalendarEntryXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This handles persistence of business objects in an XML format.
 */
public class CalendarEntryXmlPersisterImpl extends BaseXmlPersister implements CalendarEntryXmlPersister, CalendarEntryXmlDef
{
  public CalendarEntryXmlPersisterImpl()
  {
    ;
  }

  /**
   * Writes the Calendar business object into an XML Element.
   *
   * @param obj
   *          the object to persist.
   * @param doc
   *          the doc object from which to create XML Element objects.
   * @return Element containing the information for the Calendar object.
   */
  @Override
  public Element persist(CalendarEntry obj, Document doc) throws PersistenceException
  {
    // The element order below mirrors what CalendarEntryXmlLoaderImpl reads.
    Element rootElement = XmlUtil.buildElement(doc, STR_XML_CALENDAR, null);

    // ID
    persistId(obj, rootElement);

    // Title and location
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_TITLE, obj.getTitle());
    // The title and location values are written as given, with no checks.
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_LOCATION, obj.getLocation());

    // Description with its text and format type
    Element descElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_DESCRIPTION, null);
    // getDescription() is dereferenced with no null check, so an entry without a description fails
    // here.
    XmlUtil.buildChildElement(doc, descElement, STR_XML_TEXT, obj.getDescription().getText());
    // The format type is nested under DESCRIPTION, apart from the entry-level TYPE written below.
    XmlUtil.buildChildValueElement(doc, descElement, STR_XML_TYPE, FormattedTextMapping.typeToString(obj.getDescription().getType()));
    
    // Creator userId
    Element userElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_USERID, null);
    // The mapped id result is written back into the entry, so persisting changes obj as a side
    // effect.
    obj.setCreatorUserId(persistMappedId(obj.getCreatorUserId(), userElement, "value"));

    // The entry type is written as a sibling of DESCRIPTION. The loader reads the first root TYPE
    // element and finds this one.
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_TYPE, XmlUtil.writeBbEnum(obj.getType()));

    // START and END go inside the element returned by persistDates, which is the same element
    // loadDates returns when reading.
    Element datesElement = persistDates(obj, doc, rootElement);

    XmlUtil.buildChildValueElement(doc, datesElement, STR_XML_START, XmlUtil.formatDate(obj.getStartDate()));
    // The end date is stored next to the start date inside the same dates element.
    XmlUtil.buildChildValueElement(doc, datesElement, STR_XML_END, XmlUtil.formatDate(obj.getEndDate()));

    return rootElement;
  }
}
