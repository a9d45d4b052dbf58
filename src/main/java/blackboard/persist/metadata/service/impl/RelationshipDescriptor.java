/*
 * Holds relationship configuration read from XML. Each relationship-set element becomes one
 * descriptor: its datatype-classname attribute is the parent data type, and each impl element
 * beneath it becomes one item. An item carries the impl element's name, label, description and
 * classname attributes. The public static entry points hand off to a nested parser.
 * parseConfigFile builds a DOM document from a file, turns any load failure into
 * InitializationException, and then walks the document through parseConfigDocument.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.base.InitializationException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RelationshipDescriptor
{
    /**
     * Empty when the source element has no datatype-classname attribute, because DOM getAttribute
     * returns an empty string for a missing attribute.
     */
    private String _parentDataType;

    /**
     * Items are kept in the order they were added, which is document order when the parser fills
     * the list.
     */
    private final List<DescriptorItem> _implList = new ArrayList<DescriptorItem>();

    //
    // setters
    //

    public void setParentDataType(final String parentDataType)
    {
        this._parentDataType = parentDataType;
    }

    public void addItem(final DescriptorItem item)
    {
        this._implList.add(item);
    }

    //
    // getters
    //

    public List<DescriptorItem> getDescriptorItemList()
    {
        // Returns the descriptor's own list, not a copy, so changes made by callers change the
        // descriptor.
        return _implList;
    }

    public String getParentDataType()
    {
        return _parentDataType;
    }
    
    public static Vector<RelationshipDescriptor> parseConfigFile(final File configFilePath) throws InitializationException
    {
        return RelationshipConfigFileParser.parseConfigFile(configFilePath);
    }

    public static Vector<RelationshipDescriptor> parseConfigDocument(final Document cfgDocument) throws InitializationException
    {
        return RelationshipConfigFileParser.parseConfigDocument(cfgDocument);
    }

    /**
     * Attribute and element names used when reading the configuration XML.
     */
    static class RelationshipConfigFileParser
    {
        // <relationship-set>
        static final String RELATIONSHIP = "relationship-set";
        // <relationship-set datatype-classname="blackboard.persist.Id">
        static final String DATATYPE_CLASS_ATTR = "datatype-classname";
        // <impl>
        static final String RELATIONSHIP_IMPL_NODE = "impl";
        // <impl name="..." label="...">
        static final String RELATIONSHIP_NAME_ATTR = "name";
        static final String RELATIONSHIP_LABEL_ATTR = "label";
        //<impl description="the description of the relationship">
        static final String RELATIONSHIP_DESC_ATTR = "description";
        //<impl classname="classname">
        static final String RELATIONSHIP_IMPL_ATTR = "classname";


        static Vector<RelationshipDescriptor> parseConfigFile(final File filePath) throws InitializationException
        {
            Document doc = null;

            // Logged at info level before parsing, so the file path is recorded even if parsing
            // then fails.
            LogServiceFactory.getInstance().logInfo("RelationshipConfigFileParser: Parsing configuration file " + filePath);

            try
            {
                doc = XmlUtil.createDocFromFile(filePath.getAbsolutePath());
            }
            catch (FileNotFoundException e)
            {
                throw new InitializationException("Can't find config file: " + filePath, e);
            }
            catch (Exception e)
            {
                throw new InitializationException("Exception while parsing config file: " + filePath, e);
            }

            // A null document from the XML helper is treated as a failure too, so
            // parseConfigDocument never gets null from this path.
            if (doc == null)
            {
                throw new InitializationException("Unable to create doc from config file: " + filePath);
            }
            return parseConfigDocument(doc);
        }

        static Vector<RelationshipDescriptor> parseConfigDocument(final Document cfgDocument) throws InitializationException 
        {
            Document doc = cfgDocument;

            if (doc == null)
            {
                throw new InitializationException("Unable to locate doc from arguments.");
            }

            Vector<RelationshipDescriptor> vec = new Vector<RelationshipDescriptor>();

            Element e;
            RelationshipDescriptor rDesc;
            // DOM getElementsByTagName searches all descendants in document order, so
            // relationship-set elements at any depth are found. The returned vector keeps that
            // order.
            NodeList list = doc.getElementsByTagName(RELATIONSHIP);

            for (int i = 0; i < list.getLength(); i++)
            {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    e = (Element) list.item(i);
                    rDesc = elementToRelationshipDescriptor(e);
                    vec.addElement(rDesc);
                }
            }
            return vec;
        }

        private static RelationshipDescriptor elementToRelationshipDescriptor(final Element element)
        {
            NodeList list;
            RelationshipDescriptor rDesc = new RelationshipDescriptor();
            DescriptorItem item;

            rDesc.setParentDataType(element.getAttribute(DATATYPE_CLASS_ATTR));

            // This also searches all descendants. If relationship-set elements are nested, the
            // outer descriptor gets the inner set's impl items as well.
            list = element.getElementsByTagName(RELATIONSHIP_IMPL_NODE);
            for (int i = 0; i < list.getLength(); i++)
            {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    item = new DescriptorItem();
                    // Each missing attribute becomes an empty string, not null.
                    item.setName(((Element) list.item(i)).getAttribute(RELATIONSHIP_NAME_ATTR));
                    item.setLabel(((Element) list.item(i)).getAttribute(RELATIONSHIP_LABEL_ATTR));
                    item.setDescription(((Element) list.item(i)).getAttribute(RELATIONSHIP_DESC_ATTR));
                    item.setClassName(((Element) list.item(i)).getAttribute(RELATIONSHIP_IMPL_ATTR));

                    rDesc.addItem(item);
                }
            }

            return rDesc;
        }
    }

    /**
     * Plain holder for one impl entry. Its fields stay null until set, and the parser sets all
     * four.
     */
    public static class DescriptorItem
    {
        private String _name;

        private String _desc;

        private String _label;

        private String _className;

        public void setName(final String name)
        {
            this._name = name;
        }

        public String getName()
        {
            return _name;
        }

        public void setClassName(final String name)
        {
            this._className = name;
        }

        public String getClassName()
        {
            return _className;
        }

        public void setDescription(final String desc)
        {
            this._desc = desc;
        }

        public String getDescription()
        {
            return _desc;
        }
        
        public void setLabel(final String label)
        {
            this._label = label;
        }

        public String getLabel()
        {
            return _label;
        }
    }
}
