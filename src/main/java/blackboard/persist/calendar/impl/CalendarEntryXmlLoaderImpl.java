package blackboard.persist.calendar.impl;

import blackboard.base.FormattedText;
import blackboard.data.calendar.CalendarEntry;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.calendar.CalendarEntryXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads the layout written by CalendarEntryXmlPersisterImpl; tag names come from
 * CalendarEntryXmlDef, so both sides must change together.
 */
public class CalendarEntryXmlLoaderImpl extends BaseXmlLoader implements CalendarEntryXmlLoader, CalendarEntryXmlDef
{
  public CalendarEntryXmlLoaderImpl()
  {
    ;
  }

  /**
   * Parses an XML Element into a CalendarEntry business object.
   * @param rootElement
   *          the XML Element to parse.
   * @return The CalendarEntry object. If the parsing encounters an error, an exception is thrown.
   */
  @Override
  public CalendarEntry load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // Check the root element name
    if (!rootElement.getNodeName().equals(STR_XML_CALENDAR))
    {
      // Rejects any root other than CALENDAR before an object is created.
      throw new IllegalArgumentException();
    }

    // Instantiate the object to return.
    CalendarEntry obj = new CalendarEntry();

    // Get the ID
    obj.setId(loadId(obj.getDataType(), rootElement));

    // Get the title and location
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, STR_XML_TITLE));
    // Each value read here goes straight to its setter with no checks, so whatever the helper
    // returns for a missing child ends up in the object.
    obj.setLocation(XmlUtil.getValueElementValue(rootElement, STR_XML_LOCATION));
    
    // Get the description
    Element descElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_DESCRIPTION, false);
    // The description is optional: without the element, the entry keeps the description the
    // constructor gave it.
    if (descElement != null)
    {
      // The description's TYPE child is read here, within DESCRIPTION, so it does not clash with
      // the entry-level TYPE read further down.
      obj.setDescription(new FormattedText(XmlUtil.getElementValue(descElement, STR_XML_TEXT),
                                            FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(descElement, STR_XML_TYPE))));
    }

    // Get the userId
    String strUserId = XmlUtil.getValueElementValue(rootElement, STR_XML_USERID);
    // The creator id is parsed through the container, so its form has to fit the user data type.
    obj.setCreatorUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUserId));

    // This is the first TYPE element found under the root. Unknown text falls back to DEFAULT, and
    // a missing element leaves the type unchanged.
    Element typeElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_TYPE, false);
    if (typeElement != null)
    {
      String strTemp = XmlUtil.getValueElementValue(typeElement);
      obj.setType((CalendarEntry.Type)XmlUtil.parseBbEnum(strTemp, CalendarEntry.Type.class, CalendarEntry.Type.DEFAULT));
    }

    // loadDates works on obj and returns the element holding the dates. When that is null, the
    // start and end dates are left as they were.
    Element datesElement = loadDates(obj, rootElement);
    if (datesElement != null)
    {
      // Get the start date
      obj.setStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, STR_XML_START), null));
  
      // Get the end date
      obj.setEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, STR_XML_END), null));
    }

    return obj;
  }

  /**
   * Parses an XML InputStream into a CalendarEntry business object.
   * @param inputStream
   *          the InputStream object to parse an XML stream from.
   * @return The CalendarEntry object. If the parsing encounters an error, an exception is thrown.
   */
  @Override
  public CalendarEntry load(InputStream inputStream) throws IllegalArgumentException, PersistenceException
  {
    // Every failure, including a wrong root name, is wrapped here as a PersistenceException.
    try
    {
      // Get the Document from the stream
      return load(XmlUtil.createDocFromInputStream(inputStream).getDocumentElement());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }
}
