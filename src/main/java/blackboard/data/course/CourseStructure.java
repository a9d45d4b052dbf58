package blackboard.data.course;

import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A course structure is a template course package described by an xml file. It can be used to copy into new courses.
 * 
 */
public class CourseStructure implements Comparable<CourseStructure>
{

  public static class MenuItem
  {

    private String _label;
    private boolean _header;
    private boolean _divider;
    private boolean _enabled;
    private String _description;

    public MenuItem(String label, boolean header, boolean divider, boolean enabled, String description)
    {
      _label = label;
      _header = header;
      _divider = divider;
      _enabled = enabled;
      _description = description;
    }

    public DesignTemplateCourseToc getTocItem()
    {
      DesignTemplateCourseToc toc = new DesignTemplateCourseToc();
      toc.setLabel(_label);
      toc.setUrl(_description);
      if (_header)
        toc.setTargetType(DesignTemplateCourseToc.Target.SUBHEADER);
      if (_divider)
        toc.setTargetType(DesignTemplateCourseToc.Target.DIVIDER);
      toc.setIsEnabled(_enabled);
      return toc;
    }
  }

  private String _xmlFileName;
  private String _id;
  private String _name;
  private String _categoryKey;
  private SoftReference<String> _description;
  private SoftReference<List<MenuItem>> _menuPreview;
  private String _packageName;
  private String _packageWithSampleName;

  private boolean _valid = false;

  /**
   * Also called again to reload when a soft reference has been cleared, so it reassigns every
   * field; failures are logged and leave _valid unchanged.
   */
  private void parseStructure()
  {
    try
    {
      // load the structure xml and parse

      Document meta = XmlUtil.createDocFromFile(_xmlFileName);
      Element doc = meta.getDocumentElement();
      _id = XmlUtil.getElementValue(doc, "id");
      _name = XmlUtil.getElementValue(doc, "name");
      _categoryKey = XmlUtil.getElementValue(doc, "category_key");
      String descriptionStr = XmlUtil.getElementValue(doc, "description");
      String descUrl = BundleUtil.getMessage("documentation", "documentation.href.help_structures");
      // The description is a format string whose placeholder receives the resolved help link.
      descriptionStr = String.format(descriptionStr, Resolver.getDefaultResolver().resolve(descUrl));
      _description = new SoftReference<String>(descriptionStr);
      _packageName = XmlUtil.getElementValue(doc, "package");
      _packageWithSampleName = XmlUtil.getElementValue(doc, "package_sample");

      // A sample package identical to the main package is treated as having no sample.
      if (_packageName != null && _packageName.equals(_packageWithSampleName))
      {
        _packageWithSampleName = null;
      }

      // load menu

      List<MenuItem> menu = new ArrayList<MenuItem>();
      Element menuXml = XmlUtil.getFirstNamedElement(doc, "menu");
      if (menuXml != null)
      {
        NodeList menuElements = menuXml.getChildNodes();
        for (int i = 0; i < menuElements.getLength(); i++)
        {
          Node node = menuElements.item(i);
          String nodeName = node.getNodeName();

          if (nodeName.equals("divider"))
          {
            // Dividers have no label or URL and are always enabled.
            menu.add(new MenuItem(null, false, true, true, null));
          }
          else if (nodeName.equals("item"))
          {
            String description = XmlUtil.getElementValue((Element) node);

            Node enabledAttribute = node.getAttributes().getNamedItem("enabled");
            boolean enabled = true;
            if (enabledAttribute != null)
            {
              // Boolean.valueOf gives false for any value other than "true" in any case.
              enabled = Boolean.valueOf(enabledAttribute.getNodeValue());
            }

            Node labelAttribute = node.getAttributes().getNamedItem("name");
            String label = null;
            if (labelAttribute != null)
            {
              label = labelAttribute.getNodeValue();
            }
            // An item without a name abandons the whole parse: the menu reference and _valid are
            // not updated.
            if (label == null)
            {
              LogServiceFactory.getInstance().logError("Ignoring structure " + _xmlFileName + " (missing label on menu item)");
              return;
            }

            // The element text of an item becomes the TOC URL in getTocItem.
            menu.add(new MenuItem(label, false, false, enabled, description));
          }
          else if (nodeName.equals("heading"))
          {
            String label = XmlUtil.getElementValue((Element) node);
            menu.add(new MenuItem(label, true, false, true, null));
          }
        }
      }
      _menuPreview = new SoftReference<List<MenuItem>>(menu);

      // test for existing packages and valid id and name
      _valid = validateContents();
    }
    catch (InternalError ex)
    {
      LogServiceFactory.getInstance().logError("Failed to parse structure " + _xmlFileName, ex);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to parse structure " + _xmlFileName, e);
    }
  }

  private boolean validateContents()
  {
    // check that the files exist

    String filename = getFullPackagePath(false);

    File file = new File(filename);

    // The main package must exist; the sample package is checked only when one is named.
    if (!file.exists())
    {
      LogServiceFactory.getInstance().logError("Ignoring structure " + _xmlFileName + " (package file " + filename + " does not exist)");
      return false;
    }

    filename = getFullPackagePath(true);
    if (filename != null)
    {
      file = new File(filename);
      if (!file.exists())
      {
        LogServiceFactory.getInstance().logError("Ignoring structure " + _xmlFileName + " (sample package file " + filename + " does not exist)");
        return false;
      }
    }

    boolean result = StringUtil.notEmpty(_id) && StringUtil.notEmpty(_name);
    if (!result)
    {
      LogServiceFactory.getInstance().logError("Ignoring structure " + _xmlFileName + " (id: " + _id + ", name: " + _name + ")");
    }
    return result;
  }

  /**
   * Create a course structure from an xml file
   * 
   * @param xmlFile
   *          the metadata about the structure
   */
  public CourseStructure(String xmlFile)
  {
    _xmlFileName = xmlFile;

    parseStructure();
  }

  /**
   * @return the xmlFileName
   */
  public String getXmlFileName()
  {
    return _xmlFileName;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @return the id
   */
  public String getId()
  {
    return _id;
  }

  /**
   * @return the categoryKey
   */
  public String getCategoryKey()
  {
    return _categoryKey;
  }

  /**
   * @return the description
   */
  public String getDescription()
  {
    // The description and menu are held softly and can be cleared under memory pressure; a reparse
    // rebuilds them, and the result may still be null if that parse fails.
    String res = _description.get();
    if (res == null)
    {
      // it's not cached any more, reload
      parseStructure();
      res = _description.get();
    }
    return res;
  }

  /**
   * @return the menuPreview
   */
  public List<MenuItem> getMenuPreview()
  {
    List<MenuItem> res = _menuPreview.get();
    if (res == null)
    {
      // it's not cached any more, reload
      parseStructure();
      res = _menuPreview.get();
    }
    return res;
  }

  /**
   * @return the packageName
   */
  public String getPackageName()
  {
    return _packageName;
  }

  public String getPackageWithSampleName()
  {
    return _packageWithSampleName;
  }

  public boolean isHasSampleContent()
  {
    return StringUtil.notEmpty(_packageWithSampleName);
  }

  /**
   * Get the full path to the content package in the filesystem
   * 
   * @param includeSampleContent
   *          true if the returned path should include sample content, false if not. If sample content is requested, but not available,
   *          null is returned.
   * @return the full local path to the package
   */
  public String getFullPackagePath(boolean includeSampleContent)
  {
    File f = new File(_xmlFileName);

    // The package name is resolved relative to the directory that holds the XML file.
    File basePath = new File(f.getParent());

    String zipToUse;

    if (includeSampleContent)
    {
      zipToUse = getPackageWithSampleName();

      if (StringUtil.isEmpty(zipToUse))
      {
        // sample content was requested, but none is available
        return null;
      }
    }
    else
    {
      zipToUse = getPackageName();
    }

    return new File(basePath, zipToUse).getAbsolutePath();
  }

  /**
   * @return the valid
   */
  public boolean isValid()
  {
    return _valid;
  }

  /**
   * Compare two course structure objects based on their name
   * 
   */
  public int compareTo(CourseStructure cs)
  {
    // Ordering and equality both use only the localized comparison of names, so two structures
    // with the same name but different ids are equal.
    return LocalizationUtil.compareStrings(getName(), cs.getName(), true);
  }

  /**
   * Equality test based on the course structure name
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof CourseStructure)
    {
      return 0 == this.compareTo((CourseStructure) o);
    }

    return false;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashes the name only, to match equals; names that compare equal but differ in their exact
    // string would hash differently.
    result = prime * result + ((_name == null) ? 0 : _name.hashCode());
    return result;
  }

}
