/*
 * Builds an Announcement from an XML element named ANNOUNCEMENT, reading the title, body,
 * permanence, creator, optional restriction dates, order number and title color from its child
 * elements. The InputStream overload parses the stream into a document and passes its root element
 * to the element overload. Id and date reading use helpers inherited from BaseXmlLoader.
 */
package blackboard.persist.announcement.impl;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Implementation of the {@link AnnouncementXmlLoader} interface.
 *
 */
public class AnnouncementXmlLoaderImpl extends BaseXmlLoader
  implements AnnouncementXmlLoader, AnnouncementXmlDef
{
  @Override
  public Announcement load(Element rootElement) throws IllegalArgumentException,
                                                       PersistenceException
  {
    // Any other root name is rejected, compared case-sensitively, before anything is built.
    if(!rootElement.getNodeName().equals("ANNOUNCEMENT"))
      throw new IllegalArgumentException();

    Announcement obj = new Announcement();

    obj.setId(loadId(obj.getDataType(), rootElement));
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));
    // The body text comes from TEXT, and its format comes from the ISHTML and ISNEWLINELITERAL
    // flags, combined by FormattedTextMapping.flagsToType.
    obj.setBody(new FormattedText(XmlUtil.getElementValue(rootElement,
                                                          "TEXT"),
                                  FormattedTextMapping.flagsToType(
                                    XmlUtil.parseBoolean(
                                      XmlUtil.getValueElementValue(rootElement,
                                                                   "ISHTML")),
                                    XmlUtil.parseBoolean(
                                      XmlUtil.getValueElementValue(rootElement,
                                                                   "ISNEWLINELITERAL")))));

    // The new object's current value is passed as the fallback, so it stays when ISPERMANENT gives
    // no usable value.
    obj.setIsPermanent(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, "ISPERMANENT"),
        obj.getIsPermanent()));

    String strUserId = XmlUtil.getValueElementValue(rootElement, "USERID");
    obj.setCreatorUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUserId));

    // If loadDates returns null, both restriction dates stay as constructed. Otherwise each is
    // parsed with null as its fallback.
    Element datesElement = loadDates(obj, rootElement);
    if (datesElement != null)
    {
      obj.setRestrictionStartDate(XmlUtil.parseDate(
          XmlUtil.getValueElementValue(datesElement, "RESTRICTSTART"), null));
      obj.setRestrictionEndDate(XmlUtil.parseDate(
          XmlUtil.getValueElementValue(datesElement, "RESTRICTEND"), null));
    }
    // When ORDERNUM gives no usable integer, the position is set to -1.
    obj.setPosition(XmlUtil.parseInteger(XmlUtil.getValueElementValue(rootElement, "ORDERNUM"), -1));
    obj.setTitleColor(XmlUtil.getValueElementValue(rootElement, "TITLECOLOR"));

    return obj;
  }

  @Override
  public Announcement load(InputStream is) throws IllegalArgumentException,
                                                  PersistenceException
  {
    try
    {
      // Any failure is caught here and rethrown as PersistenceException with the original as its
      // cause, including the IllegalArgumentException for a wrong root name.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch(Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }
}
