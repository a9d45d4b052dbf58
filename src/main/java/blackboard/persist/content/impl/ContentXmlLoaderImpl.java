/*
 * Rebuilds a Content object, together with its files, metadata and custom values, from XML
 * marshalled under a CONTENT root element. The stream overload parses a DOM document and passes
 * its root element to the element overload. That overload reads the simple values, body, dates,
 * flags, enums, version and parent id, then calls helpers in a fixed order for extended data, file
 * entries, metadata and the CUSTOM map. Most optional elements, when absent, leave the new
 * object's own defaults in place. The inherited _pm supplies generated ids and the metadata
 * loader.
 */
package blackboard.persist.content.impl;

import blackboard.base.FormattedText;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.ChildFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.metadata.Metadata;
import blackboard.data.registry.FileRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentXmlLoader;
import blackboard.persist.content.metadata.MetadataXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ContentXmlLoader implementation.
 */
public class ContentXmlLoaderImpl extends BaseXmlLoader
  implements ContentXmlLoader, ContentXmlDef
{
  public ContentXmlLoaderImpl()
  {
  }

  /**
   * This method will load an object that was generated using a ContentXmlLoader
   * from the stream passed in.
   * 
   * @param is
   *          the stream containing the ContentXmlLoader marshalled data
   * @return the loaded object
   * @exception PersistenceException
   *              if the stream cannot be parsed or loaded
   */
  @Override
  public Content load(InputStream is)
    throws IllegalArgumentException, PersistenceException
  {
    // Any exception from parsing or loading is wrapped in a PersistenceException carrying a
    // localized message from the common bundle. This includes the IllegalArgumentException thrown
    // for a root that is not CONTENT, so callers of this overload do not receive it directly.
    try
    {
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
          "common");
      throw new PersistenceException(bundle
          .getString("common.error.parse.input.stream"), e);
    }
  }

  /**
   * This method will load an object that was generated using a ContentXmlLoader
   * from the Element passed in.
   * 
   * @param rootElement
   *          the <CONTENT> element containing the XML data for the Content
   *          object
   * @return the loaded object
   * @exception IllegalArgumentException
   *              if the Element data is not a ContentXmlLoaderImpl marshalled
   *              object
   * @exception PersistenceException
   *              if an error occurs
   */
  @Override
  public Content load(Element rootElement)
    throws IllegalArgumentException, PersistenceException
  {
    // The root name must match CONTENT exactly, case included, and it is checked before any object
    // is built.
    if (!rootElement.getNodeName().equals("CONTENT"))
      throw new IllegalArgumentException();

    Content obj = new Content();

    // The inherited loadId reads the id for this object's data type, so the Content must exist
    // before its id can be loaded.
    obj.setId(loadId(obj.getDataType(), rootElement));
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));
    obj.setTitleColor(XmlUtil.getValueElementValue(rootElement,
        "TITLECOLOR"));
    obj.setShortDescription(XmlUtil.getValueElementValue(rootElement,
        "DESCRIPTION"));

    Element bodyElement = XmlUtil.getFirstNamedElement(rootElement,
        "BODY", false);

    // BODY is optional; without it no body is set. TEXT and TYPE are read by different XmlUtil
    // calls, and the TYPE string is mapped to a formatted text type by FormattedTextMapping.
    if (bodyElement != null)
    {
      FormattedText fmtText = new FormattedText(XmlUtil.getElementValue(
          bodyElement, "TEXT"), FormattedTextMapping
          .stringToType(XmlUtil.getValueElementValue(bodyElement, "TYPE")));

      obj.setBody(fmtText);
    }

    // The inherited loadDates returns the dates element it found. START and END are parsed only
    // when that element exists, and each is passed null as its fallback.
    Element datesElement = loadDates(obj, rootElement);

    if (datesElement != null)
    {
      obj.setStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(
          datesElement, "START"), null));

      obj.setEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(
          datesElement, "END"), null));
    }

    Element flagsElement = XmlUtil.getFirstNamedElement(rootElement,
        "FLAGS", false);

    // if flags don't exist, the object's defaults are kept
    if (flagsElement != null)
    {
      // Each flag passes the object's current getter value as the fallback, so a missing or
      // unparsable flag keeps the value a new Content already has.
      obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ISAVAILABLE"), obj.getIsAvailable()));
      obj.setIsFromCartridge(XmlUtil.parseBoolean(XmlUtil
          .getValueElementValue(flagsElement, "ISFROMCARTRIDGE"), obj
          .getIsFromCartridge()));
      obj.setIsFolder(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ISFOLDER"), obj.getIsFolder()));
      obj.setIsDescribed(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ISDESCRIBED"), obj.getIsDescribed()));
      obj.setIsTracked(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ISTRACKED"), obj.getIsTracked()));
      obj.setIsLesson(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ISLESSON"), obj.getIsLesson()));
      obj.setIsSequential(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ISSEQUENTIAL"), obj.getIsSequential()));
      obj.setAllowGuests(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ALLOWGUESTS"), obj.getAllowGuests()));
      obj.setAllowObservers(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ALLOWOBSERVERS"), obj.getAllowObservers()));
      obj.setLaunchInNewWindow(XmlUtil.parseBoolean(XmlUtil
          .getValueElementValue(flagsElement, "LAUNCHINNEWWINDOW"), obj
          .getLaunchInNewWindow()));
      obj.setIsReviewable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ISREVIEWABLE"), obj.getIsReviewable()));
      obj.setIsGroupContent(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ISGROUPCONTENT"), obj.getIsGroupContent()));
      obj.setIsSampleContent(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
          flagsElement, "ISSAMPLECONTENT"), obj.getIsSampleContent()));
      obj.setIsPartiallyVisible(XmlUtil.parseBoolean(XmlUtil
          .getValueElementValue(flagsElement, "PARTIALLYVISIBLE"), obj
          .getIsPartiallyVisible()));
    }

    obj.setContentHandler(XmlUtil.getValueElementValue(rootElement,
        "CONTENTHANDLER"));

    String strTemp = XmlUtil.getValueElementValue(rootElement,
        "RENDERTYPE");

    // A missing or unrecognized RENDERTYPE falls back to RenderType.DEFAULT.
    obj.setRenderType((Content.RenderType) XmlUtil.parseBbEnum(strTemp,
        Content.RenderType.class, Content.RenderType.DEFAULT));

    String strFolder = XmlUtil.getValueElementValue(rootElement,
        "FOLDERTYPE");
    // FolderType is set to null when the element is absent. The parse also passes null as its
    // fallback.
    if (strFolder != null)
    {
      obj.setFolderType((Content.FolderType) XmlUtil.parseBbEnum(strFolder,
          Content.FolderType.class, null));
    }
    else
    {
      obj.setFolderType(null);
    }

    strTemp = XmlUtil.getValueElementValue(rootElement, "VERSION");

    // A missing or empty VERSION counts as "1", so a document without it is stored as DataVersion
    // 1. A non-numeric value makes Integer.valueOf throw NumberFormatException, which the stream
    // overload turns into a PersistenceException.
    if (strTemp == null || strTemp.length() == 0)
      strTemp = "1"; // set it to the default string version
    Integer version = Integer.valueOf(strTemp);
    obj.getBbAttributes().setInteger("DataVersion",
        version);

    obj.setUrl(XmlUtil.getValueElementValue(rootElement, "URL"));

    String strViewMode = XmlUtil
        .getValueElementValue(rootElement, "VIEWMODE");

    // View mode is applied only for a non-empty value; otherwise the new object's view mode is
    // kept.
    if (StringUtil.notEmpty(strViewMode))
    {
      obj.setViewMode((Content.ContentView) XmlUtil.parseBbEnum(strViewMode,
          Content.ContentView.class, Content.ContentView.DEFAULT));
    }

    obj.setOfflineName(XmlUtil
        .getValueElementValue(rootElement, "OFFLINENAME"));
    obj.setOfflinePath(XmlUtil
        .getValueElementValue(rootElement, "OFFLINEPATH"));

    String linkRef = XmlUtil.getValueElementValue(rootElement, "LINKREF");
    // LINKREF is set only when non-empty, so an empty element leaves the link reference of a new
    // Content untouched.
    if (StringUtil.notEmpty(linkRef))
      obj.setLinkRef(linkRef);

    String strparentId = XmlUtil.getValueElementValue(rootElement,
        "PARENTID");
    // A parent id is created only when the string is non-empty and does not contain the external
    // form of the unset id, so that marker never becomes a parent reference.
    if (StringUtil.notEmpty(strparentId)
        && (!strparentId.contains(Id.UNSET_ID.toExternalString())))
    {
      Id parentId = Id.generateId(Content.DATA_TYPE, strparentId);
      obj.setParentId(parentId);

    }

    // Extended data, files, metadata and custom values are loaded after all scalar fields, and in
    // this order.
    loadExtendedData(obj, rootElement);

    loadFiles(rootElement, obj);

    loadMetadata(rootElement, obj);

    loadCustomData(rootElement, obj);

    return obj;
  }

  /**
   * Turns each FILE element directly under FILES into a ContentFile, with its registry, picker
   * preferences and nested child files, and adds it to the content.
   */
  private void loadFiles(Element rootElement, Content content)
      throws PersistenceException
  {
    Element filesElement = XmlUtil.getFirstNamedElement(rootElement,
        "FILES", false);
    if (filesElement == null)
      return;

    NodeList childList = filesElement.getChildNodes();

    // Only direct children are visited, and text nodes and other element names are skipped. A FILE
    // nested deeper is therefore never added as a ContentFile of its own.
    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      if ((childNode instanceof Element)
          && (childNode.getNodeName().equals("FILE")))
      {
        Element fileElement = (Element) childNode;
        ContentFile obj = new ContentFile();
        // The file id is loaded first because the registry entries below copy it as their file id.
        obj.setId(loadId(obj.getDataType(), fileElement));
        obj.setName(XmlUtil.getElementValue(fileElement, "NAME"));
        obj.setSize(XmlUtil.parseLong(XmlUtil.getValueElementValue(
            fileElement, "SIZE"), obj.getSize()));
        String strTemp = XmlUtil.getValueElementValue(fileElement,
            "FILEACTION");

        obj.setAction((ContentFile.Action) XmlUtil.parseBbEnum(strTemp,
            ContentFile.Action.class, ContentFile.Action.DEFAULT));

        obj.setLinkName(XmlUtil.getValueElementValue(fileElement,
            "LINKNAME"));
        strTemp = XmlUtil.getValueElementValue(fileElement,
            "STORAGETYPE");
        obj.setStorageType((AbstractContentFile.StorageType) XmlUtil
            .parseBbEnum(strTemp, AbstractContentFile.StorageType.class,
                AbstractContentFile.StorageType.DEFAULT));

        // The returned dates element is not used here; loadDates fills the file's dates itself.
        loadDates(obj, fileElement);

        Element regElement = XmlUtil.getFirstNamedElement(fileElement,
            "REGISTRY", false);
        if (regElement != null)
        {
          Registry reg = new Registry();
          FileRegistryEntry regEntry = null;

          int i = 0;
          Element entry = null;

          NodeList entryList = regElement
              .getElementsByTagName("REGISTRYENTRY");

          // NodeList.item returns null past the last index, which ends the loop.
          // getElementsByTagName matches REGISTRYENTRY at any depth under REGISTRY.
          while ((entry = (Element) entryList.item(i++)) != null)
          {
            regEntry = new FileRegistryEntry(entry.getAttribute("key"), entry
                .getAttribute("value"));
            // Each entry gets a freshly generated id from XmlUtil.createKey rather than an id read
            // from the XML, and it is linked to the ContentFile loaded above.
            regEntry.setId(_pm.generateId(FileRegistryEntry.DATA_TYPE,
                XmlUtil.createKey()));
            regEntry.setFileId(obj.getId());
            reg.addEntry(regEntry);
          }
          obj.setRegistry(reg);
        }

        MetadataManager mMgr = ContentSystemServiceExFactory.getInstance()
            .getMetadataManager();
        // The picker preference is stored under user.preferences. Attribute values are read only
        // when a preference was found, so they are dropped if the preference is missing.
        Object pref = mMgr.unmarshallPickerUserPreferenceElement(fileElement);
        if (pref != null)
        {
          obj.getBbAttributes().setObject("user.preferences", pref);
          pref = mMgr.unmarshallPickerAttributeValuesElement(fileElement);
          if (pref != null)
          {
            obj.getBbAttributes().setObject("user.attributesvalues",
                pref);
          }
        }

        int i = 0;
        Element childFileElement = null;

        // getElementsByTagName returns descendant FILE elements at any depth below this file, and
        // each becomes a flat ChildFile of it. A ChildFile reads the same fields as a ContentFile
        // except storage type and registry.
        NodeList childFileList = fileElement
            .getElementsByTagName("FILE");

        while ((childFileElement = (Element) childFileList.item(i++)) != null)
        {
          ChildFile childFile = new ChildFile();
          childFile.setId(loadId(childFile.getDataType(), childFileElement));
          childFile.setName(XmlUtil.getElementValue(childFileElement,
              "NAME"));
          childFile.setSize(XmlUtil.parseLong(XmlUtil.getValueElementValue(
              childFileElement, "SIZE"), childFile.getSize()));

          strTemp = XmlUtil.getValueElementValue(childFileElement,
              "FILEACTION");

          childFile.setAction((ChildFile.Action) XmlUtil.parseBbEnum(strTemp,
              ChildFile.Action.class, ChildFile.Action.DEFAULT));

          childFile.setLinkName(XmlUtil.getValueElementValue(childFileElement,
              "LINKNAME"));

          loadDates(childFile, childFileElement);

          obj.addChildFile(childFile);
        }
        // The file is added to the content only after all of its child files are attached.
        content.addContentFile(obj);
      }
    }
  }

  /**
   * Loads the METADATA element, if present, and stores the result as the Metadata attribute of the
   * content.
   */
  private void loadMetadata(Element rootElement, Content content)
      throws PersistenceException
  {
    // Metadata
    MetadataXmlLoader metadataLoader = (MetadataXmlLoader) _pm.getLoader(
        "MetadataXmlLoader", this.getAppVersion());
    Element metadataElem = XmlUtil.getFirstNamedElement(rootElement,
        "METADATA", false);
    if (metadataElem == null)
      return;
    Metadata metadata = metadataLoader.load(metadataElem);
    // The attribute is set only when the loader returns an object; otherwise the Metadata
    // attribute is left untouched.
    if (metadata != null)
    {
      content.getBbAttributes().setBbObject("Metadata",
          metadata);
    }
  }

  /**
   * Collects each ENTRY under CUSTOM into a string map keyed by its key attribute, with the
   * element's value as the map value.
   */
  private void loadCustomData(Element rootElement, Content content)
  {
    Element customElement = XmlUtil.getFirstNamedElement(rootElement,
        "CUSTOM", false);
    if (customElement == null)
      return;

    Map<String, String> custom = new HashMap<String, String>();
    // The map is attached before it is filled, and it is the same instance the loop writes to. A
    // CUSTOM element with no entries still leaves an empty map.
    content.getBbAttributes().setObject("Custom", custom);
    int i = 0;
    Element entry = null;
    NodeList entryList = customElement.getElementsByTagName("ENTRY");
    while ((entry = (Element) entryList.item(i++)) != null)
    {
      // ENTRY elements are matched at any depth, and a repeated key keeps the value of the last
      // entry in document order.
      custom.put(entry.getAttribute("key"), XmlUtil.getElementValue(entry));
    }
  }

}
