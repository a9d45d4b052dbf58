/*
 * Reads module XML into lists of ModuleTemplate and wraps them in SimpleExtensionSource objects
 * that carry this parser's class loader and no source info. Input can be a single stream or file,
 * every readable "-module.xml" file in a directory, or a webapp folder's manifest plus its modules
 * directory. Each "module" or manifest "definition" element becomes one template, with its
 * extension points and extensions read from nested elements. The register variants also hand the
 * built source to the ExtensionSourceManager singleton, while the parse variants only build it and
 * return it.
 */
package blackboard.platform.extension.source;

import blackboard.platform.plugin.Constants;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ModuleXmlParser
{

  /**
   * With no loader given, sources built by this parser use the loader that loaded this parser
   * class.
   */
  public ModuleXmlParser()
  {
    this(ModuleXmlParser.class.getClassLoader());
  }

  public ModuleXmlParser(ClassLoader classLoader)
  {
    _classLoader = classLoader;
  }

  /**
   * The stream is closed quietly even when parsing or registration throws; a parse exception
   * propagates and then nothing is registered.
   */
  public ExtensionSource register(File moduleFile) throws SAXException, IOException
  {
    InputStream is = null;

    try
    {
      is = new FileInputStream(moduleFile);

      return register(is);
    }
    finally
    {
      IOUtil.silentClose(is);
    }
  }

  public ExtensionSource register(InputStream is) throws SAXException, IOException
  {
    ExtensionSource source = parse(is);

    // Registration runs only after parsing succeeded, so a document that fails to parse never
    // reaches the manager.
    ExtensionSourceManager.Factory.getInstance().addExtensionSource(source);

    return source;
  }

  /**
   * All module files in the directory are merged into one source. An unreadable directory yields a
   * source with an empty module list, and that source is still registered.
   */
  public ExtensionSource registerDirectory(File dir) throws SAXException, IOException
  {
    ExtensionSource source =
        new SimpleExtensionSource(parseModulesDirectory(dir), _classLoader, null);

    ExtensionSourceManager.Factory.getInstance().addExtensionSource(source);

    return source;
  }

  public ExtensionSource parseDirectory(File dir) throws SAXException, IOException
  {
    return new SimpleExtensionSource(parseModulesDirectory(dir), _classLoader, null);
  }

  public ExtensionSource parse(File moduleFile) throws SAXException, IOException
  {
    InputStream is = null;

    try
    {
      is = new FileInputStream(moduleFile);

      return parse(is);
    }
    finally
    {
      IOUtil.silentClose(is);
    }
  }

  public ExtensionSource parse(InputStream is) throws SAXException, IOException
  {
    return new SimpleExtensionSource(parseModules(is), _classLoader, null);
  }

  /**
   * Templates from the manifest come first in the returned list, followed by those from the
   * modules directory. A missing or unreadable manifest is skipped without error.
   */
  public List<ModuleTemplate> parsePluginModules(File webappDir) throws SAXException, IOException
  {
    List<ModuleTemplate> templates = new ArrayList<ModuleTemplate>();

    File manifest = new File(webappDir, "WEB-INF/bb-manifest.xml");

    if(manifest.canRead())
    {
      InputStream is = null;

      try
      {
        is = new FileInputStream(manifest);

        Document doc = XmlUtil.createDocFromInputStream(is);

        // getElementsByTagName searches all descendants, so "definition" elements count at any
        // depth. Each one is parsed with the same rules as a "module" element, including its
        // namespace attribute.
        NodeList extElements = doc.getElementsByTagName("definition");

        for(int i = 0; i < extElements.getLength(); i++)
        {
          Element element = (Element) extElements.item(i);

          templates.add(parseModule(element));
        }
      }
      finally
      {
        IOUtil.silentClose(is);
      }
    }

    File modulesDir = new File(webappDir, Constants.STR_MODULES_DIR);

    templates.addAll(parseModulesDirectory(modulesDir));

    return templates;
  }

  public List<ModuleTemplate> parseModules(File moduleFile) throws SAXException, IOException
  {
    InputStream is = null;

    try
    {
      is = new FileInputStream(moduleFile);

      return parseModules(is);
    }
    finally
    {
      IOUtil.silentClose(is);
    }
  }

  /**
   * The order of templates follows the order in which listFiles returns the files, and Java does
   * not specify that order. listFiles returns null on an I/O error, which is why the null check
   * follows.
   */
  public List<ModuleTemplate> parseModulesDirectory(File dir) throws IOException, SAXException
  {
    List<ModuleTemplate> templates = new LinkedList<ModuleTemplate>();

    if(dir.canRead())
    {
      File[] moduleFiles = dir.listFiles(new FileFilter() {

        @Override
        public boolean accept(File pathname)
        {
          // For example, "grades-module.xml" is accepted, but "module.xml" is not, because it
          // lacks the "-module.xml" suffix.
          return pathname.isFile() && pathname.canRead() && pathname.getName().endsWith("-module.xml");
        }
      });

      if(moduleFiles != null)
      {
        for(File moduleFile : moduleFiles)
        {
          templates.addAll(parseModules(moduleFile));
        }
      }
    }

    return templates;
  }

  public List<ModuleTemplate> parseModules(InputStream is) throws SAXException, IOException
  {
    Document doc = XmlUtil.createDocFromInputStream(is);

    NodeList modules = doc.getElementsByTagName("module");

    // The list is presized to the number of matched module elements, since each element adds
    // exactly one template.
    List<ModuleTemplate> templates = new ArrayList<ModuleTemplate>(modules.getLength());

    for(int i = 0; i < modules.getLength(); i++)
    {
      Element module = (Element) modules.item(i);

      ModuleTemplate template = parseModule(module);

      templates.add(template);
    }

    return templates;
  }

  /**
   * Extension points are added before extensions, and both go into the same getExtensions list.
   * Both lookups search all descendants of the element, not only its direct children. A missing
   * namespace attribute reads as the empty string under DOM getAttribute.
   */
  public ModuleTemplate parseModule(Element el)
  {
    ModuleTemplate template = new ModuleTemplate(el.getAttribute("namespace"));

    NodeList extensionPoints = el.getElementsByTagName("extension-point");

    for(int i = 0; i < extensionPoints.getLength(); i++)
    {
      Element extensionPoint = (Element) extensionPoints.item(i);

      template.getExtensions().add(handleExtensionPoint(template, extensionPoint));
    }

    NodeList extensions = el.getElementsByTagName("extension");

    for(int i = 0; i < extensions.getLength(); i++)
    {
      Element extension = (Element) extensions.item(i);

      template.getExtensions().add(handleExtension(template, extension));
    }

    return template;
  }

  /**
   * Boolean.valueOf is true only for "true" in any letter case, so a missing "only-trusted"
   * attribute (read as "") gives false.
   */
  private ExtensionPointTemplate handleExtensionPoint(ModuleTemplate template, Element el)
  {
    return new ExtensionPointTemplate(template.getNamespace(), el.getAttribute("id"), el
        .getAttribute("type"), Boolean.valueOf(el.getAttribute("only-trusted")).booleanValue());
  }

  /**
   * "factory" takes precedence over "class". For example, factory="a.F" with class="a.C" yields
   * className "a.F" and useFactory true. Without a factory attribute, className is taken from
   * "class" and useFactory is false.
   */
  private ExtensionImplTemplate handleExtension(ModuleTemplate template, Element el)
  {
    String id = el.getAttribute("id");

    String className = el.getAttribute("factory");

    boolean useFactory = StringUtil.notEmpty(className);

    if(!useFactory)
    {
      className = el.getAttribute("class");
    }

    boolean isSingleton = Boolean.valueOf(el.getAttribute("singleton")).booleanValue();

    ExtensionImplTemplate extTemplate =
        new ExtensionImplTemplate(template.getNamespace(), id, className,
            el.getAttribute("point"), isSingleton, useFactory);

    // Every attribute of the element, including id, class, factory and point, is copied into the
    // config properties under its own attribute name.
    Properties config = extTemplate.getConfig();

    NamedNodeMap attributes = el.getAttributes();

    for(int i = 0; i < attributes.getLength(); i++)
    {
      Node item = attributes.item(i);

      config.setProperty(item.getNodeName(), item.getNodeValue());
    }

    return extTemplate;
  }

  /**
   * This loader is passed to every SimpleExtensionSource built here; SimpleExtensionSource
   * replaces a null loader with its own class's loader.
   */
  private final ClassLoader _classLoader;
}
