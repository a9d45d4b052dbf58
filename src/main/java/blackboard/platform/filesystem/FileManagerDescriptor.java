package blackboard.platform.filesystem;

import blackboard.xml.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A group of file managers of the file system service's configuration file:
 *
 * <pre>
 * &lt;file-managers&gt;
 *   &lt;file-manager data-type="blackboard.data.course.Course" class="blackboard.platform.filesystem.manager.CourseFileManager"/&gt;
 * &lt;/file-managers&gt;
 * </pre>
 */
public class FileManagerDescriptor
{
  private final List<DescriptorItem> _items = new ArrayList<DescriptorItem>();

  /**
   * @return one descriptor per <code>file-managers</code> element of the file
   */
  public static List<FileManagerDescriptor> parseConfigFile( File configFile ) throws Exception
  {
    Document doc = XmlUtil.createDocFromFile( configFile.getAbsolutePath() );
    List<FileManagerDescriptor> descriptors = new ArrayList<FileManagerDescriptor>();
    // This matches file-managers elements at any depth, in document order. A file with none gives
    // an empty list.
    NodeList groups = doc.getElementsByTagName( "file-managers" );
    for ( int i = 0; i < groups.getLength(); i++ )
    {
      FileManagerDescriptor descriptor = new FileManagerDescriptor();
      // This searches all descendants, so a nested file-managers group would also list its
      // managers under the enclosing group.
      NodeList managers = ( (Element) groups.item( i ) ).getElementsByTagName( "file-manager" );
      for ( int j = 0; j < managers.getLength(); j++ )
      {
        Element el = (Element) managers.item( j );
        // A missing attribute yields an empty string, not null, so an item can carry "" as its
        // data type or class name.
        descriptor._items.add( new DescriptorItem( el.getAttribute( "data-type" ), el.getAttribute( "class" ) ) );
      }
      // A group without file-manager elements still adds a descriptor with no items.
      descriptors.add( descriptor );
    }
    return descriptors;
  }

  public List<DescriptorItem> getDescriptorItemList()
  {
    // This is the live list, so changes made by a caller alter this descriptor.
    return _items;
  }

  /**
   * One file manager: the data type it serves and its class.
   */
  public static class DescriptorItem
  {
    private final String _dataType;
    private final String _className;

    DescriptorItem( String dataType, String className )
    {
      _dataType = dataType;
      _className = className;
    }

    public String getDataType()
    {
      return _dataType;
    }

    public String getClassName()
    {
      return _className;
    }
  }
}
