/*
 * Parses XML binding configuration into a map keyed by each binding's kind, where each value
 * collects that kind's bindings in document order. The file and stream entry points each build a
 * DOM through XmlUtil and turn parse or I/O failures into InitializationException before handing
 * the document to addBindingsFromDocument. That method reads the root's app-name once and walks
 * every binding element, and each element must supply kind, types, versions and impl attributes.
 * Comma-separated lists become trimmed string lists, and repeated calls against the same map keep
 * adding to it rather than replacing it.
 */
package blackboard.persist.impl.config;

import blackboard.base.InitializationException;
import blackboard.xml.XmlUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Config parser class.
 */
public class ConfigFileParser implements ConfigXmlDefs
{

    /**
     * Parse the given config file and add its bindings to the given map.
     * 
     * @param filePath to the config file to parse
     * @param dataObjects to insert classes into.
     * @throws InitializationException if the parse fails.
     */
    static void addBindingsFromFile(String filePath, Map<String, DataObjectBindings> dataObjects) throws InitializationException
    {
        Document doc = null;
        try
        {
            doc = XmlUtil.createDocFromFile(filePath);
        }
        catch (FileNotFoundException e)
        {
            // Caught ahead of the IOException branch because FileNotFoundException is a subclass
            // of IOException; with the order reversed this catch would be unreachable and would
            // not compile.
            throw new InitializationException("Can't find config file: " + filePath, e);
        }
        catch (IOException | SAXException e)
        {
            throw new InitializationException("Exception while parsing config file: " + filePath, e);
        }
        // Both failure paths throw, so doc is set whenever this line runs.
        addBindingsFromDocument(doc, dataObjects);
    }

    static void addBindingsFromInputStream(InputStream in, Map<String, DataObjectBindings> dataObjects) throws InitializationException
    {
        Document doc = null;
        try
        {
            doc = XmlUtil.createDocFromInputStream(in);
        }
        catch (IOException | SAXException e)
        {
            throw new InitializationException("Exception while parsing config file stream. ", e);
        }
        addBindingsFromDocument(doc, dataObjects);
    }

    static void addBindingsFromDocument(Document doc, Map<String, DataObjectBindings> dataObjects) throws InitializationException
    {
        // The root's app-name is applied to every binding in this document, so one document
        // describes one application.
        String appName = doc.getDocumentElement().getAttribute("app-name");
        // getElementsByTagName matches binding elements at any depth below the root, in document
        // order, not only direct children.
        NodeList list = doc.getElementsByTagName("binding");
        for (int i = 0; i < list.getLength(); i++)
        {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                addBinding(list.item(i), dataObjects, appName);
            }
        }

    }

    private static void addBinding(Node node, Map<String, DataObjectBindings> dataObjects, String appName) throws InitializationException
    {
        NamedNodeMap attrs = node.getAttributes();
        if (node.getNodeName().equals("binding"))
        {
            String kind = getStringAttr(attrs, "kind");
            String typeList = getStringAttr(attrs, "types");
            String versionList = getStringAttr(attrs, "versions");
            String impl = getStringAttr(attrs, "impl");

            List<String> types = parseList(typeList);
            List<String> versions = parseList(versionList);

            // The per-kind entry is created on first use; a later element or file with the same
            // kind appends to the existing entry.
            DataObjectBindings bindings = dataObjects.get(kind);
            if (bindings == null)
            {
                bindings = new DataObjectBindings();
                dataObjects.put(kind, bindings);
            }
            bindings.addBinding(appName, types, versions, impl);
        }
    }

    private static String getStringAttr(NamedNodeMap map, String attr) throws InitializationException
    {
        Node n = map.getNamedItem(attr);
        if (n == null)
        {
            // One missing attribute aborts the rest of the document, while bindings added from
            // earlier elements stay in the map.
            throw new InitializationException("Undefined attribute in node: " + attr);
        }
        return n.getNodeValue();
    }

    private static List<String> parseList(String list) throws InitializationException
    {
        List<String> items = new ArrayList<String>();
        // StringTokenizer treats runs of commas as one separator, so " 9.1, 9.2 ,,10" yields
        // "9.1", "9.2" and "10" after trimming.
        StringTokenizer t = new StringTokenizer(list, ",");
        while (t.hasMoreTokens())
        {
            items.add(t.nextToken().trim());
        }
        if (items.isEmpty())
        {
            // A value such as ",," gives no tokens and is rejected here, whether it came from the
            // types or the versions attribute.
            throw new InitializationException("Bad version list: " + list);
        }
        return items;
    }

}
