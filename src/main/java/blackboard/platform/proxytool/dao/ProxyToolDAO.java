package blackboard.platform.proxytool.dao;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.navigation.impl.NavigationApplicationDbMap;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.proxytool.ProxyToolDef;
import blackboard.platform.proxytool.ProxyToolManager;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.impl.WsClientDAO;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DAO for proxy tools. Loads ProxyTool instances and exports/imports them as proxy tool locator XML
 * (ProxyToolExportVO).
 *
 */
public class ProxyToolDAO
    extends SimpleDAO<ProxyTool>
{
  private static final String UPDATE_CONTENT_AVAILABILITY = "UPDATE course_contents SET available_ind =? "
      + " WHERE cnthndlr_handle =?";
  private static final String PROXY_TOOL_ALIAS = "pt";
  private static final String STR_XML_PROXYTOOLS = "PROXYTOOLS";

  public static ProxyToolDAO get()
  {
    return new ProxyToolDAO();
  }

  /**
   * Default constructor
   */
  public ProxyToolDAO()
  {
    super(ProxyTool.class, "ProxyTool");
  }

  /**
   * Generate and return mapping file for this DAO.
   *
   * @return the mapping file for this DAO
   */
  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(ProxyTool.class);

    return map;
  }

  /**
   * Load the object for a particular Web Service Client
   *
   * @param wsClientId the Id of the ws client
   * @return the Proxy Tool object for that Web Service Client
   * @throws PersistenceException
   */
  public ProxyTool loadByWsClientId(Id wsClientId)
      throws PersistenceException
  {

    ExternalSelectQuery query = ExternalQueryFactory.getInstance()
        .loadSelect("webservice/proxytool/load.by.wsclient.id", getMap());
    query.setValue("ws_client_pk1", wsClientId);
    query.run();
    // A null result means no proxy tool is linked to the client, and it is returned as null rather
    // than thrown.
    if (null == query.getResult())
    {
      return null;
    }
    else
    {
      return (ProxyTool) query.getResult();
    }
  }


  /**
   * Load the object for a particular navigation application
   *
   * @param application the navigation application
   * @return the Proxy Tool object for that application
   * @throws PersistenceException
   */
  public ProxyTool loadByApplication(String application)
      throws PersistenceException
  {

    ExternalSelectQuery query = ExternalQueryFactory.getInstance()
        .loadSelect("webservice/proxytool/load.by.application", getMap());

    String applTablename = NavigationApplicationDbMap.MAP.getTableName();
    query.addMap(NavigationApplicationDbMap.MAP);
    // The application name is bound against the navigation application table added to the query
    // just above, so that map must be added before the value is set.
    query.setValue(applTablename, new StringWrapper(application, false));
    query.run();
    if (null == query.getResult())
    {
      return null;
    }
    else
    {
      return (ProxyTool) query.getResult();
    }
  }

  /**
   * Load the object with a particular GUID
   *
   * @param guid the GUID of the proxy tool
   * @return the Proxy Tool object with that GUID
   * @throws PersistenceException
   */
  public ProxyTool loadByGUID(String guid)
      throws PersistenceException
  {
    // The select uses the "pt" alias and filters on our_guid.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(),
        PROXY_TOOL_ALIAS);
    query.addWhere("our_guid", guid);
    return getDAOSupport().load(query);
  }


  /**
   * Updates the content availability flag of all content items with the given content handler handle
   *
   * @param handle    the content handler handle to update
   * @param available the boolean value for availability flag
   * @throws PersistenceRuntimeException
   */
  public void updateContentAvailabilityForHandle(String handle, boolean available)
      throws PersistenceRuntimeException
  {
    try
    {
      JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_CONTENT_AVAILABILITY);
      // available_ind is stored as the character flag "Y" or "N". Every course_contents row with
      // this handler handle is updated, and zero matching rows is not an error.
      query.setString(1, available ? "Y" : "N");
      query.setString(2, handle);
      query.executeUpdate();
    }
    catch (RuntimeException re)
    {
      throw new PersistenceRuntimeException(re);
    }
  }

  /**
   * Generates an XML document representation of the Tool Proxy and adds it to the XML document.
   *
   * @param pt  The ProxyTool that is being saved into the XML document.
   * @param doc The location where the ProxyTool will be added as XML.
   * @return The Element that was added to the XML document.
   * @throws PersistenceException
   */
  public Element saveAsXML(ProxyTool pt, Document doc)
      throws PersistenceException
  {
    // The vendor and program codes come only from the WsClient, so a tool whose client cannot be
    // loaded fails the whole export instead of producing a locator without codes.
    WsClient cl = WsClientDAO.get().loadById(pt.getWsClientId());
    if (cl == null)
    {
      throw new PersistenceException("Failed to load WsClient for " + pt);
    }
    String registrationUrl = null;
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    // The registration URL comes from the tool's "tool-provision" link; with no such link, null is
    // passed to the export and the registration-url child is built from null.
    ProxyLink link = ptManager.loadLinkByType(pt.getId(), "tool-provision", null);
    if (link != null)
    {
      registrationUrl = link.getUrl();
    }
    ProxyToolExportVO exp = new ProxyToolExportVO();
    exp.setBaseUrl(pt.getBaseurl());
    exp.setProgram(cl.getProgramId());
    exp.setVendor(cl.getVendorId());
    exp.setRegistrationUrl(registrationUrl);
    exp.setVersion(pt.getVersion());

    ProxyToolDef ptDef = ProxyToolUtil.getInstance().loadDefFromTool(pt);
    List<ContentHandler> contentHandlers = ptDef.getContentHandlers();
    // The handle list is set only when the definition returns one, so a null list leaves the
    // export without content-handles.
    if (contentHandlers != null)
    {
      List<String> handles = new ArrayList<String>();
      for (ContentHandler ch : contentHandlers)
      {
        handles.add(ch.getHandle());
      }
      exp.setContentHandles(handles);
    }

    Element rootElement = buildProxyServerLocatorXML(doc, exp);
    return rootElement;
  }

  /**
   * Generates the proxy tool definition XML as a Document Element
   *
   * @param doc An instance of the Document that will contain the new subtree
   * @param exp An instance of ProxyToolExportVO that will be rendered as a subtree of XML
   * @return The generated XML for this potential Tool Provider
   */
  public Element buildProxyServerLocatorXML(Document doc, ProxyToolExportVO exp)
  {
    Element rootElement = doc.createElement("proxy-tool-locator");
    XmlUtil.buildChildValueElement(doc, rootElement, "base-url", exp.getBaseUrl());
    XmlUtil.buildChildValueElement(doc, rootElement, "registration-url", exp.getRegistrationUrl());
    XmlUtil.buildChildValueElement(doc, rootElement, "tool-version", exp.getVersion());
    XmlUtil.buildChildValueElement(doc, rootElement, "vendor-code", exp.getVendor());
    XmlUtil.buildChildValueElement(doc, rootElement, "tool-code", exp.getProgram());
    List<String> handles = exp.getContentHandles();
    // The content-handles element is written only for a non-empty list, so null and empty both
    // round-trip through parseProxyServerLocator as an unset handle list.
    if (handles != null && handles.size() > 0)
    {
      Element contentHandles = XmlUtil.buildElement(doc, "content-handles", null);
      for (String handle : handles)
      {
        XmlUtil.buildChildElement(doc, contentHandles, "content-handle", handle);
      }
      rootElement.appendChild(contentHandles);
    }
    return rootElement;
  }

  /**
   * Exports a set of proxy tools as xml
   *
   * @param pts A set of proxy tools to export
   * @param doc An instance of the Document that will contain the new subtree
   * @return The generated XML for the set of ProxyTools
   * @throws PersistenceException
   */
  public Element saveAsXML(Set<ProxyTool> pts, Document doc)
      throws PersistenceException
  {
    Element rootElement = doc.createElement(STR_XML_PROXYTOOLS);
    Iterator<ProxyTool> i = pts.iterator();
    while (i.hasNext())
    {
      ProxyTool pt = i.next();
      // Each tool is loaded and rendered in turn, so one tool whose WsClient is missing aborts the
      // whole set with a PersistenceException and no partial element is returned.
      rootElement.appendChild(saveAsXML(pt, doc));
    }
    return rootElement;
  }

  /**
   * Given an InputStream, load a collection of proxy tool locators from the xml.
   *
   * @param inStream An input stream (eg. a file) that contains Proxy Tool information
   * @return A Set<ProxyToolExportVO> containing all proxy tool locators from the xml
   * @throws PersistenceException
   */
  public Set<ProxyToolExportVO> loadListFromXMLStream(InputStream inStream)
      throws PersistenceException
  {
    try
    {
      // Any failure, whether stream reading, XML parsing or a wrong root element, is reported as a
      // single PersistenceException carrying the cause.
      return loadListFromXML(XmlUtil.createDocFromInputStream(inStream).getDocumentElement());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }

  /**
   * Given the root element, load the proxy tool locators it contains.
   *
   * @param rootElement A PROXYTOOLS element whose child elements are proxy tool locators
   * @return The Set<ProxyToolExportVO> of populated objects with values derived from the provided XML definition(s).
   */
  private Set<ProxyToolExportVO> loadListFromXML(Element rootElement)
  {
    // Only a root element named exactly PROXYTOOLS is accepted, the name that saveAsXML(Set,
    // Document) writes; any other root throws IllegalArgumentException, which
    // loadListFromXMLStream rewraps as a PersistenceException.
    if (!rootElement.getNodeName()
        .equals(STR_XML_PROXYTOOLS))
    {
      throw new IllegalArgumentException();
    }
    HashSet<ProxyToolExportVO> tools = new HashSet<ProxyToolExportVO>();
    NodeList childList = rootElement.getChildNodes();
    // Only element children become locators, so whitespace text nodes and comments between
    // locators are skipped. Results go into a HashSet, so locators the VO treats as equal are kept
    // only once.
    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      if (childNode instanceof Element)
      {
        tools.add(parseProxyServerLocator((Element) childNode));
      }
    }
    return tools;
  }

  public ProxyToolExportVO parseProxyServerLocator(Element el)
  {
    ProxyToolExportVO pt = new ProxyToolExportVO();

    pt.setBaseUrl(XmlUtil.getValueElementValue(el, "base-url"));
    pt.setRegistrationUrl(XmlUtil.getValueElementValue(el, "registration-url"));
    pt.setProgram(XmlUtil.getValueElementValue(el, "tool-code"));
    pt.setVendor(XmlUtil.getValueElementValue(el, "vendor-code"));
    pt.setVersion(XmlUtil.getValueElementValue(el, "tool-version"));

    Element handles = XmlUtil.getFirstNamedElement(el, "content-handles");
    // With no content-handles element, the handle list is left unset rather than set to an empty
    // list, matching the export side, which omits the element when there are no handles.
    if (handles != null)
    {
      List<String> content_handles = new ArrayList<String>();
      // getElementsByTagName searches all descendants, not only direct children, so a
      // content-handle nested deeper inside content-handles is also picked up.
      NodeList childList = handles.getElementsByTagName("content-handle");
      for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
      {
        Node childNode = childList.item(nLoop);
        if (childNode instanceof Element)
        {
          content_handles.add(XmlUtil.getElementValue((Element) childNode));
        }
      }
      pt.setContentHandles(content_handles);
    }

    return pt;
  }
}
