/*
 * Rebuilds a Module from a MODULE DOM element, reading only its TITLE, DESCRIPTION and TYPE
 * children. The other elements that ModuleXmlPersisterImpl writes, such as the flags and the extra
 * info, are not read back here.
 */
package blackboard.portal.persist.impl;

import blackboard.base.FormattedText;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.portal.data.Module;
import blackboard.portal.persist.ModuleXmlLoader;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Element;

/**
 * Class to load objects from their persisted XML form
 *
 */
public class ModuleXmlLoaderImpl
	extends BaseXmlLoader
	implements ModuleXmlLoader, ModuleXmlDef
{

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ModuleXmlLoader#load(org.w3c.dom.Element)
   */
  public Module load(Element rootElement)
      throws IllegalArgumentException
  {    
    // Any other root element name is rejected with an IllegalArgumentException that carries no
    // message.
    if (!rootElement.getNodeName().equals("MODULE"))
      throw new IllegalArgumentException();
    
    Module obj = new Module();
    
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));
    
    // HTML is the fallback when TYPE is missing or empty. Otherwise stringToType reverses the
    // typeToString conversion that the persister writes.
    FormattedText.Type type = FormattedText.Type.HTML;
    String strType = XmlUtil.getValueElementValue(rootElement, "TYPE");
    if (StringUtil.notEmpty(strType))
      type = FormattedTextMapping.stringToType(strType);
    
    obj.setDescription(new FormattedText(XmlUtil.getValueElementValue(rootElement, "DESCRIPTION"), type));
    
    return obj;
  }
}
