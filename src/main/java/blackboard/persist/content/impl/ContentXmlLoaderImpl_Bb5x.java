/*
 * Builds a Content object from a CONTENT or EXTERNALLINK DOM element, given directly or parsed
 * from an input stream. load reads the title, body, flags, dates, offline names and URL in a fixed
 * order, then derives a content handler when none is given, because the handler decides whether
 * attached files are read. loadFiles turns FILEREF entries into ContentFile objects and rewrites
 * embedded references in the already-loaded body through repairEmbeddedFileRefs. It then attaches
 * child files to their parents in a second pass using ChildFileWithParent. Several tags are tried
 * under two spellings, and the first non-empty one wins.
 */
package blackboard.persist.content.impl;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.content.ChildFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.registry.FileRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads content objects from xml
 *
 * @see ContentXmlLoader
 */
public class ContentXmlLoaderImpl_Bb5x extends BaseXmlLoader implements ContentXmlLoader, ContentXmlDef_Bb5x
{
  @Override
  public Content load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // Only these two root names are accepted; anything else fails before any field is read.
    if(!rootElement.getNodeName().equals("CONTENT") && 
       !rootElement.getNodeName().equals("EXTERNALLINK"))
      throw new IllegalArgumentException();
    Content obj = new Content();
    //mark the loaded object with data version 1
    Integer version = 1;
    // Objects from this loader carry DataVersion 1, which the persister writes back as VERSION
    // instead of its default of 3.
    obj.getBbAttributes().setInteger("DataVersion", version);

    obj.setId(loadId(obj.getDataType(), rootElement));
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));
    // If the value form of TITLE is null or empty, the element text of TITLE is used instead.
    if(obj.getTitle() == null || obj.getTitle().length() == 0)
    {
      obj.setTitle(XmlUtil.getElementValue(rootElement, "TITLE"));
    }
    

    //restore description/body
    Element descElement = XmlUtil.getFirstNamedElement(rootElement, "DESCRIPTION", false);
    // DESCRIPTION is preferred and MAINDATA is read only when DESCRIPTION is absent; if neither
    // exists, the body and title color stay unset.
    if(descElement == null)
      descElement = XmlUtil.getFirstNamedElement(rootElement, "MAINDATA", false);
    if(descElement != null)
    {
      obj.setTitleColor(XmlUtil.getValueElementValue(descElement, "TEXTCOLOR"));
      // Boolean.valueOf gives false for anything but "true" in any letter case, including a
      // missing tag, so ISHTML=true with no ISNEWLINELITERAL gives the HTML type.
      obj.setBody(new FormattedText(XmlUtil.getElementValue(descElement, "TEXT"),
                        flagsToFormatType(
                          Boolean.valueOf(XmlUtil.getValueElementValue(descElement, "ISHTML")).booleanValue(),
                          Boolean.valueOf(XmlUtil.getValueElementValue(descElement, "ISNEWLINELITERAL")).booleanValue())));
    }

    //restore flags data
    Element flagsElement = XmlUtil.getFirstNamedElement(rootElement, "FLAGS", false);
    if(flagsElement != null)
    {
      // Each flag passes its current value as parseBoolean's second argument. Without a FLAGS
      // element none of these setters runs, and neither do setIsLesson and setRenderType.
      obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISAVAILABLE"), obj.getIsAvailable()));
      obj.setIsFolder(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISFOLDER"), obj.getIsFolder()));
      obj.setIsTracked(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISTRACKED"), obj.getIsTracked()));
      obj.setIsDescribed(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISDESCRIBED"), obj.getIsDescribed()));
      obj.setIsSequential(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISSEQUENTIAL"), obj.getIsSequential()));
      obj.setLaunchInNewWindow(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "LAUNCHINNEWWINDOW"), obj.getLaunchInNewWindow()));
      String fromCartridge = XmlUtil.getValueElementValue(flagsElement, "ISFROMCARTRIDGE");
      // ISFROMCARTRIDGE wins, and FROMCARTRIDGE is read only when it is null or empty.
      if(fromCartridge == null || fromCartridge.length() == 0)
      {
        fromCartridge = XmlUtil.getValueElementValue(flagsElement, "FROMCARTRIDGE");  
      }
      obj.setIsFromCartridge(XmlUtil.parseBoolean(fromCartridge, obj.getIsFromCartridge()));
      //set IsLesson and RenderType based on lessonType
      boolean bIsLesson = false;
      Content.RenderType rType = Content.RenderType.REGULAR;
      String lessonType = XmlUtil.getValueElementValue(flagsElement, "LESSONTYPE");
      if(lessonType != null && lessonType.length() != 0)
      {
        // The check ignores case: "y" marks a lesson rendered REGULAR, "f" a lesson rendered as
        // FILE, and any other value leaves isLesson false and REGULAR.
        if(lessonType.equalsIgnoreCase("Y") || lessonType.equalsIgnoreCase("F"))
          bIsLesson = true;
        if(lessonType.equalsIgnoreCase("F"))
          rType = Content.RenderType.FILE;
      }
      obj.setIsLesson(bIsLesson);
      obj.setRenderType(rType);
    }//end flags

    //start and end dates
    Element datesElement = loadDates(obj, rootElement);
    // When loadDates returns an element, RESTRICTSTART and RESTRICTEND are read, each falling back
    // to its underscored spelling, and parseDate gets null as its second argument.
    if(datesElement != null)
    {
      String dateText = XmlUtil.getValueElementValue(datesElement, "RESTRICTSTART");
      if(dateText == null || dateText.length() == 0)
        dateText = XmlUtil.getValueElementValue(datesElement, "RESTRICT_START");
      obj.setStartDate(XmlUtil.parseDate(dateText, null));
      dateText = XmlUtil.getValueElementValue(datesElement, "RESTRICTEND");
      if(dateText == null || dateText.length() == 0)
        dateText = XmlUtil.getValueElementValue(datesElement, "RESTRICT_END");
      obj.setEndDate(XmlUtil.parseDate(dateText, null));
    }

    //restore offline data
    Element offlineElement = XmlUtil.getFirstNamedElement(rootElement, "OFFLINE", false);
    // A nested OFFLINE element takes precedence; only without it are the root-level OFFLINENAME
    // and OFFLINEPATH read, so the two sources are never mixed.
    if(offlineElement != null)
    {
      obj.setOfflineName(XmlUtil.getValueElementValue(offlineElement, "NAME"));
      obj.setOfflinePath(XmlUtil.getValueElementValue(offlineElement, "PATH"));
    }
    else
    {
      obj.setOfflineName(XmlUtil.getValueElementValue(rootElement, "OFFLINENAME"));
      obj.setOfflinePath(XmlUtil.getValueElementValue(rootElement, "OFFLINEPATH"));
    }

    //restore URL data -> a URL overrides the render type
    obj.setUrl(XmlUtil.getValueElementValue(rootElement, "URL"));
    // This runs after the flags, so a URL replaces FILE or REGULAR: LESSONTYPE F plus a non-empty
    // URL ends with the URL render type.
    if(obj.getUrl() != null && obj.getUrl().length() != 0)
      obj.setRenderType(Content.RenderType.URL);

    //restore contenthandler...if it's not there, use the renderType 
    //information
    String contentHandlerName = XmlUtil.getValueElementValue(rootElement, "CONTENTHANDLER");
    if(contentHandlerName != null && contentHandlerName.length() != 0)
    {
      obj.setContentHandler(contentHandlerName);
    }
    else//no handler given...derive it from render type and flags
    {
      // Order matters: URL, then FILE, then lesson folder, then plain folder, otherwise item. For
      // example, ISFOLDER true with LESSONTYPE Y selects LearningUnit, while ISFOLDER true alone
      // selects Folder.
      if(obj.getRenderType() == Content.RenderType.URL)
        obj.setContentHandler(ContentHandlerInfo.ExternalLink.getHandle());
      else if(obj.getRenderType() == Content.RenderType.FILE)
        obj.setContentHandler(ContentHandlerInfo.ContentFile.getHandle());
      else if(obj.getIsLesson() && obj.getIsFolder())
        obj.setContentHandler(ContentHandlerInfo.LearningUnit.getHandle());
      else if(obj.getIsFolder())
        obj.setContentHandler(ContentHandlerInfo.Folder.getHandle());
      else
        obj.setContentHandler(ContentHandlerInfo.Item.getHandle());
    }
    // Files are read only for handlers with this prefix, and last, so the body is already set when
    // embedded references are replaced.
    if(obj.getContentHandler().startsWith("resource/x-bb-"))
      loadFiles(rootElement, obj);
    return obj;
  }

  /**
   * Parses the stream into a DOM document and loads its root element. Any failure, including the
   * IllegalArgumentException for a wrong root name, is thrown as a PersistenceException with a
   * message from the common bundle and the original exception as cause.
   */
  @Override
  public Content load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch(Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }

  /**
   * Load the ContentFile objects and associate them with the Content object
   * @param rootElement
   * @param content
   * @throws PersistenceException
   */
  private void loadFiles(Element rootElement, Content content) throws PersistenceException
  {
    // Without a FILES element the content gets no files.
    Element filesElement = XmlUtil.getFirstNamedElement(rootElement, "FILES", false);
    if(filesElement != null)
    {
      // parentMap holds, keyed by RELFILE name, only top-level files that have PATHOFFSETS.
      // Children are buffered in childFiles, so a child listed before its parent is still matched.
      // A repeated name replaces the earlier map entry.
      Map<String, ContentFile> parentMap = new HashMap<String, ContentFile>();
      ArrayList<ChildFileWithParent> childFiles = new ArrayList<ChildFileWithParent>();
      NodeList childList = filesElement.getChildNodes();
      for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)//for each FILEREF tag
      {
        Node childNode = childList.item(nLoop);
        // Only direct FILEREF element children are handled; text nodes and other tags are skipped.
        if(childNode instanceof Element && childNode.getNodeName().equals("FILEREF"))
        {
          Element fileElement = (Element)childNode;
          //If the file has a PACKAGEPARENT reference then it is a child file
          Element parentElement = null;
          parentElement = XmlUtil.getFirstNamedElement(fileElement, "PACKAGEPARENT", false);
          if(parentElement == null)//not a child
          {
            ContentFile obj = new ContentFile();
            // The id is set first because registry entries below copy it through setFileId, and
            // embedded references use its external form.
            obj.setId(_pm.generateId(ContentFile.DATA_TYPE, XmlUtil.createKey()));
            obj.setName(XmlUtil.getValueElementValue(fileElement, "RELFILE"));
            obj.setLinkName(XmlUtil.getValueElementValue(fileElement, "LINKNAME"));
            obj.setSize(XmlUtil.parseLong(XmlUtil.getValueElementValue(fileElement, "FILESIZE"), obj.getSize()));
            String strAction = XmlUtil.getValueElementValue(fileElement, "FILEACTION");
            // A FILEREF with no FILEACTION is dropped entirely and never added to the content.
            if(strAction == null || strAction.length() == 0)
              continue;//skip it if it's invalid
            try
            {
              // The action name is upper-cased before the lookup, so "embed" matches EMBED. An
              // unknown name is swallowed, and the file is still added with whatever action
              // ContentFile already holds.
              obj.setAction((ContentFile.Action)BbEnum.fromFieldName(strAction.toUpperCase(), ContentFile.Action.class));
            }
            catch(IllegalArgumentException e)
            {
              //it's an invalid value -->continue
            }
            //if this is a file association of type embed, get the value of the
            // RefText field to check for a replacement
            if(obj.getAction() == ContentFile.Action.EMBED)
            {
              // The element text of REFTEXT is tried first, then its value form.
              String strRefText = XmlUtil.getElementValue(fileElement, "REFTEXT");
              if(strRefText == null || strRefText.length() == 0)
                strRefText = XmlUtil.getValueElementValue(fileElement, "REFTEXT");
              if(strRefText != null && strRefText.length() != 0)
                repairEmbeddedFileRefs(content, obj, strRefText);
            }
            Element regElement = XmlUtil.getFirstNamedElement(fileElement, "REGISTRY", false);
            if(regElement != null)
            {
              Registry reg = new Registry();
              FileRegistryEntry regEntry = null;
              int i = 0;
              Element entry = null;
              // getElementsByTagName finds REGISTRYENTRY at any depth under REGISTRY, and item
              // returns null past the end, which ends the loop.
              NodeList entryList = regElement.getElementsByTagName("REGISTRYENTRY");
              while((entry = (Element)entryList.item(i++)) != null)
              {
                regEntry = new FileRegistryEntry(entry.getAttribute("key"),
                          entry.getAttribute("value"));
                regEntry.setId(_pm.generateId(FileRegistryEntry.DATA_TYPE, XmlUtil.createKey()));
                regEntry.setFileId(obj.getId());
                reg.addEntry(regEntry);
              }
              obj.setRegistry(reg);
            }

            // Only files with PATHOFFSETS can later receive child files.
            if(XmlUtil.getFirstNamedElement(fileElement, "PATHOFFSETS", false) != null)
              parentMap.put(obj.getName(), obj);//now we need to associate children with this file when they are loaded
            content.addContentFile(obj);
          }
          else//handle child files
          {
            //remember the child with its parent's name; it is attached once all files are read
            String strParent = XmlUtil.getValueElementValue(parentElement);
            // A PACKAGEPARENT with no value drops the child file.
            if(strParent != null && strParent.length() != 0)
            {
              ChildFile childFile = new ChildFile();
              childFile.setId(_pm.generateId(ChildFile.DATA_TYPE, XmlUtil.createKey()));
              childFile.setName(XmlUtil.getValueElementValue(fileElement, "RELFILE"));
              // Child files use their RELFILE name as link name; size, action and registry are not
              // read for them here.
              childFile.setLinkName(childFile.getName());
              childFiles.add(new ChildFileWithParent(strParent, childFile));
            }
          }
        }
      }//end FILEREF processing

      //process child files now
      if(childFiles.size() > 0)
      {
        ContentFile parentFile = null;
        ChildFileWithParent childFileWP = null;
        Iterator<ChildFileWithParent> itr = childFiles.iterator();
        while(itr.hasNext())
        {
          childFileWP = itr.next();
          // A child whose parent name is not in parentMap, because that parent lacks PATHOFFSETS
          // or is not listed, is discarded without error.
          parentFile = parentMap.get(childFileWP.getParent());
          if(parentFile != null)
            parentFile.addChildFile(childFileWP.getChildFile());
        }
      }
    }
  }

  /**
   * Replaces the given reference text in the body of the content with an embedded
   * file reference tag for the file
   * @param content the Content whose body is updated
   * @param file the ContentFile to reference
   * @param strReplaceText the string to search for to replace
   */
  private void repairEmbeddedFileRefs(Content content, ContentFile file, String strReplaceText)
  {
    // This relies on load having set the body before loadFiles runs. The format type is kept and
    // only the text changes: with reference text "pic.gif", the body "<img src=pic.gif>" becomes
    // "<img src=@X@file_id(ID)@X@>", where ID is the file's external id string.
    FormattedText ftBody = content.getBody();
    //create the replacement text
    String strAtXAtFile = "@X@file_id(" + file.getId().toExternalString() + ")@X@";
    String strNewBody = StringUtil.replace(ftBody.getText(), strReplaceText, strAtXAtFile);
    content.setBody(new FormattedText(strNewBody, ftBody.getType()));
  }

  /**
   * Holds a child file together with the name of its parent file
   */
  private static class ChildFileWithParent
  {
    /**
     * Parent name, matched against the RELFILE keys of parentMap.
     */
    private String _strParent = null;
    private ChildFile _childFile = null;

    public ChildFileWithParent(String strParent, ChildFile childFile)
    {
      _strParent = strParent;
      _childFile = childFile;
    }

    public String getParent()
    {
      return _strParent;
    }

    public ChildFile getChildFile()
    {
      return _childFile;
    }
  }

  /**
   * maps the html/newline flags to a FormattedText type
   * @param isHtml
   * @param isNewLineLiteral
   * @return the Format Type 
   */
  private static final FormattedText.Type flagsToFormatType(boolean isHtml, boolean isNewLineLiteral)
  {
    // Both true gives SMART_TEXT, HTML only gives HTML, newline-literal only gives PLAIN_TEXT, and
    // neither gives DEFAULT.
    if(isHtml && isNewLineLiteral)//true/true
      return FormattedText.Type.SMART_TEXT;
    else if(isHtml && !isNewLineLiteral)//true/false
      return FormattedText.Type.HTML;
    else if(!isHtml && isNewLineLiteral)//false/true
      return FormattedText.Type.PLAIN_TEXT;
    //false/false
    return FormattedText.Type.DEFAULT;
  }
}
