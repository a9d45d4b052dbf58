/*
 * Builds ContentHandler objects from XML, either from a single CONTENTHANDLER element or from a
 * CONTENTHANDLERS element that wraps several of them. The InputStream variants parse a DOM and
 * then delegate to the Element variants. Those stream variants wrap any failure, including a wrong
 * root name, in a PersistenceException.
 */
package blackboard.platform.plugin.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerXmlLoader;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentHandlerXmlLoaderImpl extends BaseXmlLoader implements ContentHandlerXmlLoader, ContentHandlerXmlDef
{
  @Override
  public ContentHandler load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // The root name must be exactly CONTENTHANDLER, compared case-sensitively. Anything else is
    // rejected with an IllegalArgumentException that carries no message.
    if (!rootElement.getNodeName().equals("CONTENTHANDLER"))
      throw new IllegalArgumentException();

    ContentHandler obj = new ContentHandler();
    // The Id is read through the base loader, using the new handler's data type.
    obj.setId(this.loadId(obj.getDataType(), rootElement));

    obj.setIconList(XmlUtil.getElementValue(rootElement, "ICONLIST"));
    obj.setName(XmlUtil.getElementValue(rootElement, "NAME"));
    obj.setHandle(XmlUtil.getElementValue(rootElement, "HANDLE"));
    obj.setIconToolbar(XmlUtil.getElementValue(rootElement, "ICONTOOLBAR"));
    obj.setIconList(XmlUtil.getElementValue(rootElement, "ICONLIST"));
    obj.setHttpActionCreate(XmlUtil.getElementValue(rootElement, "HTTPCREATE"));
    obj.setHttpActionModify(XmlUtil.getElementValue(rootElement, "HTTPMODIFY"));
    obj.setHttpActionRemove(XmlUtil.getElementValue(rootElement, "HTTPREMOVE"));
    // The new object's own isAvailable value is passed as the fallback for the AVAILABLEIND text.
    obj.setAvailable(XmlUtil.parseBoolean(XmlUtil.getElementValue(rootElement, "AVAILABLEIND"), obj.isAvailable()));
    obj.setHttpActionView(XmlUtil.getElementValue(rootElement, "HTTPVIEW"));
    obj.setHttpActionCpView(XmlUtil.getElementValue(rootElement, "HTTPCPVIEW"));
    obj.setApplication(XmlUtil.getElementValue(rootElement, "APPLICATION"));
    
    return obj;
  }

  @Override
  public ContentHandler load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try 
    {
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      // This catch also turns an IllegalArgumentException from a wrong root name into a
      // PersistenceException, so stream callers see only PersistenceException.
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }

  @Override
  public List<ContentHandler> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if(!rootElement.getNodeName().equals("CONTENTHANDLERS"))
    {
      throw new IllegalArgumentException();
    }

    List<ContentHandler> list = new ArrayList<ContentHandler>();

    NodeList childList = rootElement.getChildNodes();
    // Only direct children are examined. Whitespace text nodes, comments and elements with other
    // names are skipped, and deeper descendants are never reached.
    for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      if((childNode instanceof Element) && childNode.getNodeName().equals("CONTENTHANDLER"))
      {
        // An exception from any child, such as a failed Id load, stops the whole list, and no
        // partial result is returned.
        list.add(load((Element) childNode));
      }
    }
    return list;
  }

  @Override
  public List<ContentHandler> loadList(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try 
    {
      return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }
}
