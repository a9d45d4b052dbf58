package blackboard.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes DOM nodes to a streaming XML writer, so a large document can be written a piece at a time.
 */
public class XmlStreamWriteUtil
{
  /**
   * Writes the node and everything under it: elements with their attributes, text, CDATA and comments.
   */
  public static void visitNode( Node node, XMLStreamWriter writer ) throws XMLStreamException
  {
    switch ( node.getNodeType() )
    {
      case Node.ELEMENT_NODE:
        // Written by qualified name only, so namespace declarations reach the output only as the
        // xmlns attributes copied below.
        writer.writeStartElement( node.getNodeName() );
        NamedNodeMap attributes = node.getAttributes();
        for ( int i = 0; i < attributes.getLength(); i++ )
        {
          Attr a = (Attr) attributes.item( i );
          writer.writeAttribute( a.getName(), a.getValue() );
        }
        NodeList children = node.getChildNodes();
        // Children are written in document order, one recursion level per tree level.
        for ( int i = 0; i < children.getLength(); i++ )
        {
          visitNode( children.item( i ), writer );
        }
        writer.writeEndElement();
        break;
      case Node.TEXT_NODE:
        writer.writeCharacters( node.getNodeValue() );
        break;
      case Node.CDATA_SECTION_NODE:
        writer.writeCData( node.getNodeValue() );
        break;
      case Node.COMMENT_NODE:
        writer.writeComment( node.getNodeValue() );
        break;
      // Processing instructions, entity references and other node types are dropped. A Document
      // node writes nothing, so pass its document element.
      default:
        break;
    }
  }
}
