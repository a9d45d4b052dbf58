package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.BbObject;
import blackboard.data.ExtendedData;
import blackboard.data.HasExtendedData;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generic base class for XML Loader implementations.
 *
 */
public class BaseXmlLoader implements Loader, CommonXmlDef {

  /**
   * Persistence Manager, for easy access by derived classes.
   */
  protected BbPersistenceManager _pm = null;

  /**
   * AppVersion reference used by this loader and for nested loading.
   */
  protected AppVersion _appVersion = null;

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    _pm = pm;
    _appVersion = appVersion;
  }

  @Override
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  /**
   * Helper method: retrieve the Loader for the specified data type.
   *
   * @param loaderType
   *
   * @return Loader instance
   *
   * @throws PersistenceException
   */
  protected Loader getLoader(String loaderType) throws PersistenceException
  {
    return _pm.getLoader(loaderType, _appVersion);
  }

  /**
   * Helper method for loading "id" attributes.
   *
   * @param dataType
   * @param element XML element node
   *
   * @return Identifier; a newly generated one if no identifier is present.
   *
   * @throws blackboard.persist.PersistenceException
   */
  protected final Id loadId(DataType dataType, Element element)
    throws PersistenceException
  {
    // A missing or empty id attribute yields a freshly generated key rather than an error, so
    // every loaded object gets an Id.
    String strId = element.getAttribute(STR_XML_ATTR_ID);
    if ((strId == null) || (strId.length() == 0))
      return XmlUtil.parseId(_pm.getContainer(), dataType, XmlUtil.createKey());

    return XmlUtil.parseId(_pm.getContainer(), dataType, strId);
  }

  /**
   * Helper method for loading "Dates" element.
   *
   * @param obj derived BbObject instance
   * @param element XML element node
   *
   * @return the DATES element, otherwise null.
   */
  protected final Element loadDates(BbObject obj, Element element)
  {
    // Only a DATES element that is the root itself or its direct child counts; a deeper one is
    // ignored and nothing is set.
    Element datesElement = getDatesElement(element);
    if (datesElement == null)
      return null;

    obj.setCreatedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(
          datesElement, STR_XML_CREATED)));
    // An absent UPDATED value falls back to the created date, so the created date must be set
    // first.
    obj.setModifiedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(
          datesElement, STR_XML_UPDATED), obj.getCreatedDate()));

    return datesElement;
  }

  /**
   * Helper method for loading "Extended Data" element.
   *
   * @param obj derived BbObject instance
   * @param element XML element node
   * @return the extended data element, otherwise null.
   */
  protected final Element loadExtendedData(HasExtendedData obj,
    Element element)
  {
    // Extended data is replaced only when an EXTENDEDDATA element exists; otherwise the object's
    // current data is left untouched.
    ExtendedData ed = new ExtendedData();
    Element extElement = XmlUtil.getFirstNamedElement(element,
      STR_XML_EXTDATA, false);
    if (extElement != null)
    {
      int i = 0;
      Element entry;
      NodeList entryList = extElement.getElementsByTagName(STR_XML_ENTRY);
      // item() returns null past the end of the list, which ends the loop; getElementsByTagName
      // matches descendants at any depth, not only direct children.
      while ((entry = (Element) entryList.item(i++)) != null)
        ed.setValue(entry.getAttribute(STR_XML_ATTR_KEY),
          XmlUtil.getElementValue(entry));
      obj.setExtendedData(ed);
    }
    return extElement;
  }

  /**
   * Helper method for determining the last modified date from a Loader's serialized content.
   *
   * @param element XML element node
   * @return the modified date, otherwise null.
   */
  protected Calendar getModifiedDate(Element element)
  {
    Element datesElement = getDatesElement(element);
    if (datesElement == null)
      return null;

    // Unlike loadDates, there is no fallback to the created date here, so a missing UPDATED value
    // is passed to parseDate as is.
    return XmlUtil.parseDate(XmlUtil.getValueElementValue(
      datesElement, STR_XML_UPDATED));
  }

  /**
   * A loader will persist a DATES element either at the root of the serialized content or as a child of that root. The
   * root condition is checked by looking for a DATES element, while the child condition is checked by looking for a
   * DATES element and then testing to see if the parent of the DATES element instance is the root. The root and
   * returned DATES element instance are the same object when the root condition is satisfied.
   *
   * @param element a given content root
   * @return the DATES element, otherwise null.
   */
  private Element getDatesElement(Element element)
  {
    Element datesElement = element;
    if (!datesElement.getNodeName().equals(STR_XML_DATES))
      datesElement = XmlUtil.getFirstNamedElement(element, STR_XML_DATES, false);

    // Rejects a DATES element found deeper than one level below the root, so a nested object's
    // dates are never mistaken for this one's.
    if (datesElement == null || (datesElement != element && datesElement.getParentNode() != element))
      return null;

    return datesElement;
  }
}
