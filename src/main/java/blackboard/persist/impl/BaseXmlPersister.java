package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.BbObject;
import blackboard.data.ExtendedData;
import blackboard.data.HasExtendedData;
import blackboard.data.Identifiable;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceContext;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.xml.XmlUtil;

import java.util.Calendar;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for XML Persister implementations.
 *
 */
public class BaseXmlPersister implements Persister, CommonXmlDef {

  /**
   * Persistence Manager, for easy access by derived classes.
   */
  protected BbPersistenceManager _pm = null;

  /**
   * AppVersion reference used by this persister and for nested persisting.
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
   * Helper method: retrieve the Persister for the specified data type.
   *
   * @param persisterType
   *
   * @return Persister instance
   *
   * @throws PersistenceException
   */
  protected Persister getPersister(String persisterType) throws PersistenceException
  {
    return _pm.getPersister(persisterType, _appVersion);
  }

  /**
   * Persists an Id. The Identifier will be remapped in the current context and then assigned to the "in" Object. The
   * new Identifier will be set as an attribute ("id") of the "out" parameter.
   *
   * @param obj
   * @param elementOut
   * @throws PersistenceException
   */
  protected final void persistId(Identifiable obj, Element elementOut)
    throws PersistenceException
  {
    Id newId;
    Id oldId = obj.getId();
    // An unset Id is written as an empty attribute, which loadId later turns into a newly
    // generated key.
    if ((oldId == null) || !oldId.isSet())
      elementOut.setAttribute(STR_XML_ATTR_ID, "");
    else
    {
      // Persist the identifier as a new identifier.  Associate the old identifier to the new one
      newId = _pm.generateId(obj.getId().getDataType(), oldId.toExternalString());
      PersistenceContext context = _pm.getContext();

      obj.setId(newId);
      // The old-to-new mapping is recorded only when a context exists, so references to the old Id
      // can be rewritten later in the same context.
      if (oldId.isSet() && (context != null))
      {
        context.registerReference(oldId, newId);
      }
      elementOut.setAttribute(STR_XML_ATTR_ID, newId.toExternalString());
    }
  }

  /**
   * Persists an Id. The Identifier will be remapped in the current context and then assigned to the "in" Object. The
   * new Identifier will be set as an attribute ("id") of the "out" parameter.
   *
   * @param obj
   * @param writer
   * @throws PersistenceException
   */
  protected final void persistId(Identifiable obj, XMLStreamWriter writer)
    throws PersistenceException, XMLStreamException
  {
    Id newId;
    Id oldId = obj.getId();
    // Same rules as the Element overload: an unset Id becomes an empty attribute, and a set one is
    // replaced on the object and registered in the context.
    if ((oldId == null) || !oldId.isSet())
      writer.writeAttribute(CommonXmlDef.STR_XML_ATTR_ID, "");
    else
    {
      // Persist the identifier as a new identifier.  Associate the old identifier to the new one
      newId = _pm.generateId(obj.getId().getDataType(), oldId.toExternalString());
      PersistenceContext context = _pm.getContext();

      obj.setId(newId);
      if (oldId.isSet() && (context != null))
      {
        context.registerReference(oldId, newId);
      }
      writer.writeAttribute(CommonXmlDef.STR_XML_ATTR_ID, newId.toExternalString());
    }
  }

  /**
   * Persists an Id, as a container Id (in most cases), mapping its value to a (potentially) new container. If the
   * mapping returns a null value (i.e. the container does not handle the given DataType), the original Id value is
   * used. The attribute identified by strAttrName of the "out" parameter is set to the given Id.
   *
   * @param id
   * @param elementOut
   * @param strAttrName
   *
   * @return Id assigned to the element attribute
   *
   * @throws PersistenceException
   */
  protected final Id persistMappedId(Id id, Element elementOut, String strAttrName)
    throws PersistenceException
  {
    // An unset Id is written as an empty attribute and returned unchanged, without requiring a
    // context.
    if ((id == null) || !id.isSet())
    {
      elementOut.setAttribute(strAttrName, "");
      return id;
    }

    Id newId = null;
    PersistenceContext context = _pm.getContext();
    if (context != null)
    {
      newId = context.mapId(id, _pm.getContainer());
      // A null mapping means the container does not handle this DataType, so the original Id is
      // kept.
      if (newId == null)
        newId = id;
      elementOut.setAttribute(strAttrName, newId.toExternalString());
      return newId;
    }
    // A set Id with no context is an error instead of writing the unmapped value.
    String msg = "PersistenceContext not provided.  A context is required to properly map container Ids";
    throw new PersistenceException(msg);
  }

  /**
   * Persists an Id, as a container Id (in most cases), mapping its value to a (potentially) new container. If the
   * mapping returns a null value (i.e. the container does not handle the given DataType), the original Id value is
   * used. The attribute identified by strAttrName of the "out" parameter is set to the given Id.
   *
   * @param id
   * @param writer
   * @param strAttrName
   *
   * @return Id assigned to the element attribute
   *
   * @throws PersistenceException
   */
  protected final Id persistMappedId(Id id, XMLStreamWriter writer, String strAttrName)
    throws PersistenceException, XMLStreamException
  {
    // Same rules as the Element overload, writing to the stream instead.
    if ((id == null) || !id.isSet())
    {
      writer.writeAttribute(strAttrName, "");
      return id;
    }

    Id newId = null;
    PersistenceContext context = _pm.getContext();
    if (context != null)
    {
      newId = context.mapId(id, _pm.getContainer());
      if (newId == null)
        newId = id;
      writer.writeAttribute(strAttrName, newId.toExternalString());
      return newId;
    }
    String msg = "PersistenceContext not provided.  A context is required to properly map container Ids";
    throw new PersistenceException(msg);
  }

  /**
   * Persists a BbObject instance's create and modified data. A new "DATES" element is created as a child node of the
   * "out" parameter, and populated with the data from the "in" parameter.
   *
   * @param obj
   * @param doc
   * @param elementOut
   *
   * @return the new DATES element
   */
  protected Element persistDates(BbObject obj, Document doc, Element elementOut)
  {
    Element datesElement = XmlUtil.buildChildElement(doc, elementOut, STR_XML_DATES, null);
    XmlUtil.buildChildValueElement(doc, datesElement, STR_XML_CREATED, XmlUtil.formatDate(obj.getCreatedDate()));
    XmlUtil.buildChildValueElement(doc, datesElement, STR_XML_UPDATED, XmlUtil.formatDate(obj.getModifiedDate()));

    return datesElement;
  }

  /**
   * Persists a BbObject instance's create and modified data. A new "DATES" element is written to the writer and
   * populated with the data from the "in" parameter.
   *
   * @param obj
   * @param writer
   */
  protected final void persistDates(BbObject obj, XMLStreamWriter writer) throws XMLStreamException {
    // Element nesting must stay balanced: one end call for each of CREATED and UPDATED, then one
    // for DATES.
    writer.writeStartElement(STR_XML_DATES);
    writer.writeStartElement(STR_XML_CREATED);
    Calendar createdDate = obj.getCreatedDate();
    writer.writeAttribute(STR_XML_ATTR_VALUE, XmlUtil.formatDate(createdDate));
    writer.writeEndElement();
    writer.writeStartElement(STR_XML_UPDATED);
    writer.writeAttribute(STR_XML_ATTR_VALUE, XmlUtil.formatDate(obj.getModifiedDate()));
    writer.writeEndElement();
    writer.writeEndElement();
  }

  /**
   * Persists the Modification date. A new "DATES" element is created as a child node of the "out" parameter, and
   * populated with the data from the "in" parameter.
   *
   * @param modifiedDate
   * @param doc
   * @param elementOut
   *
   * @return the new DATES element
   */
  protected Element persistModifiedDate(Calendar modifiedDate, Document doc, Element elementOut)
  {
    // Only UPDATED is written, so loadDates will leave the created date to parseDate's handling of
    // a missing value.
    Element datesElement = XmlUtil.buildChildElement(doc, elementOut, STR_XML_DATES, null);
    XmlUtil.buildChildValueElement(doc, datesElement, STR_XML_UPDATED, XmlUtil.formatDate(modifiedDate));

    return datesElement;
  }

  /**
   * Persist an object's Extended Data. When the "in" parameter is a null reference an empty node is created.
   *
   * @param obj
   * @param doc
   * @param elementOut
   *
   * @return the new element
   */
  protected Element persistExtendedData(HasExtendedData obj, Document doc, Element elementOut)
  {
    Element extElement = XmlUtil.buildChildElement(doc, elementOut, STR_XML_EXTDATA, null);
    if (obj != null)
    {
      ExtendedData ed = obj.getExtendedData();
      // Each key becomes an ENTRY element whose key attribute loadExtendedData reads back.
      for (String key : ed.keys())
      {
        Element entryElement = XmlUtil.buildChildElement(doc, extElement, STR_XML_ENTRY, ed.getValue(key));
        entryElement.setAttribute(STR_XML_ATTR_KEY, key);
      }
    }

    return extElement;
  }
}
