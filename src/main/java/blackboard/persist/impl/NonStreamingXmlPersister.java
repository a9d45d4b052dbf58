/*
 * Builds XML for business objects directly into one DOM Document held for the object's whole life.
 * XmlUtil creates the elements, and the shared BaseXmlPersister writes dates, ids and mapped ids.
 * Each method returns its element fully built, so end has nothing to finish and the close argument
 * changes nothing. Picker metadata comes from the content system's MetadataManager.
 */
package blackboard.persist.impl;

import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The most straightforward implementation of the {@link blackboard.persist.impl.XmlPersister} interface. Holds pointer to document
 * in class variable.
 */
public class NonStreamingXmlPersister implements XmlPersister<Element>
{
  private final BaseXmlPersister _persister;
  /**
   * Every element is created by this document, so callers should append the returned elements only
   * to nodes of this same document.
   */
  private final Document _doc;

  /**
   * Create a new XmlPersister in order to marshall a business object into XML.
   * @param persister
   * @param doc
   */
  public NonStreamingXmlPersister(BaseXmlPersister persister, Document doc)
  {
    _doc = doc;
    _persister = persister;
  }

  @Override
  public Element start(String root)
  {
    return XmlUtil.buildElement(_doc, root, null);
  }

  @Override
  public void end(Element element)
  {
    // nothing to do here
  }

  @Override
  public Element addAttribute(Element element, String name, String value)
  {
    return addAttribute(element, name, value, true);
  }

  @Override
  public Element addAttribute(Element element, String name, String value, boolean close)
  {
    // Attributes are written as child value elements through XmlUtil, not as DOM attributes set on
    // the element.
    return XmlUtil.buildChildValueElement(_doc, element, name, value);
  }

  @Override
  public Element addChild(Element element, String childName, String value)
  {
    return addChild(element, childName, value, true);
  }

  @Override
  public Element addChild(Element element, String childName, String value, boolean close)
  {
    return XmlUtil.buildChildElement(_doc, element, childName, value);
  }

  @Override
  public void addMetadata(Element element, Id origId)
  {
    MetadataManager mMgr =
        ContentSystemServiceExFactory.getInstance().getMetadataManager();

    Element prefElement = mMgr.marshallPickerUserPreferenceElement(origId, _doc);

    // Attribute values are read only when a preference element exists, so a null preference skips
    // both appends.
    if (prefElement != null)
    {
      element.appendChild(prefElement);

      prefElement = mMgr.marshallPickerAttributeValuesElement(origId, _doc);

      if (prefElement != null)
      {
        element.appendChild(prefElement);
      }
    }
  }

  @Override
  public void persistDates(Element element, BbObject obj)
  {
    // The shared persister writes the dates into this same document.
    _persister.persistDates(obj, _doc, element);
  }

  @Override
  public void persistId(Element element, Identifiable obj)
      throws PersistenceException
  {
    _persister.persistId(obj, element);
  }

  @Override
  public Id persistMappedId(Element element, Id id, String name)
  throws PersistenceException
  {
    return _persister.persistMappedId(id, element, name);
  }
}
