/*
 * Writes a Content object as a CONTENT DOM element, appending its id, title, body, dates, flags,
 * handler and type enums, offline and link data, version, extended data, files, metadata and
 * custom attributes in that order. persist drives the sequence. persistFiles emits one FILE per
 * content file, with nested FILE elements for its child files, and persistCustomData adds the
 * Custom attribute map. Files also pull picker data from the content system's metadata manager.
 * The layout is not the one ContentXmlLoaderImpl_Bb5x reads: for example, the body goes under BODY
 * with a TYPE string rather than DESCRIPTION with ISHTML and ISNEWLINELITERAL.
 */
package blackboard.persist.content.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.ChildFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.metadata.Metadata;
import blackboard.data.registry.RegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentXmlPersister;
import blackboard.persist.content.metadata.MetadataXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.xml.XmlUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentXmlPersisterImpl extends BaseXmlPersister implements ContentXmlPersister, ContentXmlDef
{
  /**
   * Child elements are emitted in call order, so reordering these calls changes the output layout.
   */
  @Override
  public Element persist(Content obj, Document doc) throws ValidationException, PersistenceException
  {
    Element rootElement = XmlUtil.buildElement(doc, "CONTENT", null);
    persistId(obj, rootElement);

    XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", obj.getPersistentTitle());
    XmlUtil.buildChildValueElement(doc, rootElement, "TITLECOLOR", obj.getTitleColor());
    XmlUtil.buildChildValueElement(doc, rootElement, "DESCRIPTION", obj.getShortDescription());
    Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "BODY", null);
    // TEXT is written with buildChildElement while most scalar fields use buildChildValueElement.
    // The body type is stored as the string from FormattedTextMapping.typeToString.
    XmlUtil.buildChildElement(doc, bodyElement, "TEXT", obj.getBody().getText());
    XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE", FormattedTextMapping.typeToString(obj.getBody().getType()));

    Element datesElement = persistDates(obj, doc, rootElement);
    // START and END go inside the element returned by persistDates, after whatever that call
    // writes there.
    XmlUtil.buildChildValueElement(doc, datesElement, "START", XmlUtil.formatDate(obj.getStartDate()));
    XmlUtil.buildChildValueElement(doc, datesElement, "END", XmlUtil.formatDate(obj.getEndDate()));

    Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);
    // Booleans are written with String.valueOf, so every flag is the text "true" or "false".
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISAVAILABLE", String.valueOf(obj.getIsAvailable()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISFROMCARTRIDGE", String.valueOf(obj.getIsFromCartridge()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISFOLDER", String.valueOf(obj.getIsFolder()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISDESCRIBED", String.valueOf(obj.getIsDescribed()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISTRACKED", String.valueOf(obj.getIsTracked()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISLESSON", String.valueOf(obj.getIsLesson()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISSEQUENTIAL", String.valueOf(obj.getIsSequential()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ALLOWGUESTS", String.valueOf(obj.getAllowGuests()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ALLOWOBSERVERS", String.valueOf(obj.getAllowObservers()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "LAUNCHINNEWWINDOW", String.valueOf(obj.getLaunchInNewWindow()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISREVIEWABLE", String.valueOf(obj.getIsReviewable()));
    //Content in Groups
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISGROUPCONTENT", String.valueOf(obj.getIsGroupContent()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISSAMPLECONTENT", String.valueOf(obj.getIsSampleContent()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "PARTIALLYVISIBLE", String.valueOf(obj.getIsPartiallyVisible()));

    XmlUtil.buildChildValueElement(doc, rootElement, "CONTENTHANDLER", obj.getContentHandler());
    XmlUtil.buildChildValueElement(doc, rootElement, "RENDERTYPE", XmlUtil.writeBbEnum(obj.getRenderType()));
    XmlUtil.buildChildValueElement(doc, rootElement, "FOLDERTYPE", XmlUtil.writeBbEnum(obj.getFolderType()));
    XmlUtil.buildChildValueElement(doc, rootElement, "URL", obj.getUrl());
    XmlUtil.buildChildValueElement(doc, rootElement, "VIEWMODE", XmlUtil.writeBbEnum(obj.getViewMode()));

    XmlUtil.buildChildValueElement(doc, rootElement, "OFFLINENAME", obj.getOfflineName());
    XmlUtil.buildChildValueElement(doc, rootElement, "OFFLINEPATH", obj.getOfflinePath());
    XmlUtil.buildChildValueElement(doc, rootElement, "LINKREF", obj.getLinkRef());
    // getParentId must not return null here, since toExternalString is called on it directly.
    XmlUtil.buildChildValueElement(doc, rootElement, "PARENTID", obj.getParentId().toExternalString());
    //write version number
    Integer version = null;
    // An existing DataVersion is kept, so content loaded by ContentXmlLoaderImpl_Bb5x writes
    // VERSION 1, while content without the attribute writes 3.
    version = obj.getBbAttributes().getInteger("DataVersion");//we do not update the version number as it exists
    if(version == null)
      version = 3;//no number found, use version 3
    XmlUtil.buildChildValueElement(doc, rootElement, "VERSION", String.valueOf(version.intValue()));

    persistExtendedData(obj, doc, rootElement);

    //------------------------------------------------------------
    //file information
    persistFiles(doc, rootElement, obj);

    // Metadata is written only when the Metadata attribute is present, using the persister looked
    // up by name, and it lands after FILES.
    Metadata metadata = (Metadata)obj.getBbAttributes().getBbObject("Metadata");
    if(metadata != null)
    {
      MetadataXmlPersister persister = (MetadataXmlPersister)getPersister("MetadataXmlPersister");
      rootElement.appendChild(persister.persist(metadata, doc));
    }

    persistCustomData(obj, doc, rootElement);
    return rootElement;
  }//end persist

  private void persistFiles(Document doc, Element rootElement, Content obj) throws PersistenceException
  {
    // FILES is always written, even for content with no files.
    Element filesElement = XmlUtil.buildChildElement(doc, rootElement, "FILES", null);
    ContentFile file = null;
    List<ContentFile> list = obj.getContentFiles();
    for(int i = 0; i < list.size(); i++)
    {
      file = list.get(i);
      // Each file writes NAME, SIZE, FILEACTION, LINKNAME and STORAGETYPE, then its dates, then
      // one REGISTRYENTRY with key and value attributes per entry when a registry exists.
      Element fileElement = XmlUtil.buildChildElement(doc, filesElement, "FILE", null);
      // The id is captured before persistId runs, and this captured value is the one the metadata
      // manager is queried with below.
      Id origId = file.getId();
      persistId(file, fileElement);
      XmlUtil.buildChildElement(doc, fileElement, "NAME", file.getName());
      XmlUtil.buildChildValueElement(doc, fileElement, "SIZE", Long.toString(file.getSize()));
      XmlUtil.buildChildValueElement(doc, fileElement, "FILEACTION", XmlUtil.writeBbEnum(file.getAction()));
      XmlUtil.buildChildValueElement(doc, fileElement, "LINKNAME", file.getLinkName());
      XmlUtil.buildChildValueElement(doc, fileElement, "STORAGETYPE", XmlUtil.writeBbEnum(file.getStorageType()));
      //persist the dates information
      persistDates(file, doc, fileElement);
      //set the registry data
      if(file.getRegistry() != null)
      {
        Element regElement = XmlUtil.buildChildElement(doc, fileElement, "REGISTRY", null);
        Collection<RegistryEntry> entries = file.getRegistry().entries();//RegistryEntry
        for(RegistryEntry entry : entries)
        {
          Element entryElement = XmlUtil.buildChildElement(doc, regElement, "REGISTRYENTRY", null);
          entryElement.setAttribute("key", entry.getKey());
          entryElement.setAttribute("value", entry.getValue());
        }
      }
      MetadataManager mMgr = ContentSystemServiceExFactory.getInstance().getMetadataManager();
      Element prefElement = mMgr.marshallPickerUserPreferenceElement(origId, doc);
      // Picker attribute values are queried and appended only when a picker user preference
      // element exists; without one, neither is written.
      if(prefElement != null)
      {
        fileElement.appendChild(prefElement);
        prefElement = mMgr.marshallPickerAttributeValuesElement(origId, doc);
        if(prefElement != null)
          fileElement.appendChild(prefElement);
      }

      //persist any child files that may be associated with this file
      List<ChildFile> childFiles = file.getChildFiles();
      // Child files nest as FILE elements inside their parent's FILE, with the same fields minus
      // STORAGETYPE and registry. A file with two children yields one FILE holding two nested FILE
      // elements.
      if(childFiles != null && childFiles.size() != 0)
      {
        ChildFile childFile = null;
        for(int j = 0; j < childFiles.size(); j++)
        {
          childFile = childFiles.get(j);
          Element childFileElement = XmlUtil.buildChildElement(doc, fileElement, "FILE", null);
          persistId(childFile, childFileElement);
          XmlUtil.buildChildElement(doc, childFileElement, "NAME", childFile.getName());
          XmlUtil.buildChildValueElement(doc, childFileElement, "SIZE", Long.toString(childFile.getSize()));
          XmlUtil.buildChildValueElement(doc, childFileElement, "FILEACTION", XmlUtil.writeBbEnum(childFile.getAction()));
          XmlUtil.buildChildValueElement(doc, childFileElement, "LINKNAME", childFile.getLinkName());
          //persist the dates information
          persistDates(childFile, doc, childFileElement);
        }
      }
    }
  }

  /**
   * Writes nothing when the Custom attribute is absent. Otherwise one CUSTOM element holds an
   * ENTRY per map entry, with the value as text and the key as an attribute, in the map's
   * iteration order.
   */
  private void persistCustomData(Content content, Document doc, Element docElement)
  {
    // Persist the custom attribute map, if there is one
    final Map<String, String> custom = (Map<String, String>) content.getBbAttributes().getObject("Custom");
    if (custom == null) 
    { 
        return; 
    }
    
    final Element customElement = XmlUtil.buildChildElement(doc, docElement, "CUSTOM", null);
    custom.forEach((key, value) ->
    {
      final Element entryElement = XmlUtil.buildChildElement(doc, customElement, "ENTRY", value);
      entryElement.setAttribute("key", key);
    });
  }
}
