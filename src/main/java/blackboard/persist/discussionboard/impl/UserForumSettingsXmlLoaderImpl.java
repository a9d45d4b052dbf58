/*
 * Reads user forum settings from exported XML, from either one USERFORUMSETTING element or a
 * USERFORUMSETTINGS list of them, given as a DOM element or a raw stream. The stream forms parse a
 * document, pass its root to the element forms, and turn any failure into a PersistenceException
 * with a localized parse message. Each setting is built field by field. Ids are resolved through
 * the persistence manager's container, and the forum role is derived from older flags when it is
 * absent.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserForumSettingsXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserForumSettingsXmlLoaderImpl extends BaseXmlLoader implements UserForumSettingsXmlLoader, UserForumSettingsXmlDef
{
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserForumSettingsXmlLoader#load(org.w3c.dom.Element)
   */
  public UserForumSettings load(Element rootElement)
    throws IllegalArgumentException, PersistenceException
  {
    // A wrong root name is rejected with a bare IllegalArgumentException before any object is
    // created.
    if (!rootElement.getNodeName().equals("USERFORUMSETTING"))
    {
      throw new IllegalArgumentException();
    }

    UserForumSettings obj = new UserForumSettings();

    obj.setId(loadId(obj.getDataType(), rootElement));

    obj.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, "USERID")));

    obj.setForumId(XmlUtil.parseId(_pm.getContainer(), Forum.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, "FORUMID")));

    // The new object's own admin flag is passed to parseBoolean as the default, used when ADMININD
    // is absent or not parseable.
    obj.setAdminInd(XmlUtil.parseBoolean(XmlUtil.getElementValue(rootElement, "ADMININD"),obj.getAdminInd()));

    obj.setSearchSort(XmlUtil.getElementValue(rootElement, "SEARCHSORT"));
    
    obj.setMessageSort(XmlUtil.getElementValue(rootElement, "MSGSORT"));
    
    obj.setAlias(XmlUtil.getValueElementValue(rootElement, "ALIAS"));
	
    // Older exports carry no forum role; derive it from the admin and locked-out flags
    String forumRoleText = XmlUtil.getElementValue(rootElement, "FORUMROLE");
    String forumMangerRole = null;
    String forumReaderRole = null;
    // This runs only when FORUMROLE is empty. ADMININD "true" gives MANAGER, and then ISLOCKEDOUT
    // "true" gives READER, so a setting with both flags true ends as READER. With neither flag
    // set, the text stays empty.
    if(StringUtil.isEmpty(forumRoleText))
    {
    	forumMangerRole = XmlUtil.getElementValue(rootElement, "ADMININD");
    	if((forumMangerRole != null) && (forumMangerRole.equals("true"))){
    		forumRoleText = "MANAGER";
    	}
    
    	forumReaderRole = XmlUtil.getElementValue(rootElement, "ISLOCKEDOUT");
    	if((forumReaderRole != null) && (forumReaderRole.equals("true"))){
    		forumRoleText = "READER";
    	}
    }
    // The role text is matched against the ForumRole enum, with null passed as the default value.
    obj.setForumRole( (UserForumSettings.ForumRole) XmlUtil.parseBbEnum(forumRoleText, UserForumSettings.ForumRole.class, null));
	
    
    return obj;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserForumSettingsXmlLoader#load(java.io.InputStream)
   */
  public UserForumSettings load(InputStream is)
    throws IllegalArgumentException, PersistenceException
  {
    try
    {
      // Any exception, including the IllegalArgumentException from a wrong root name, is caught
      // below and rethrown as a PersistenceException.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch(Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }

  public BbList <UserForumSettings> loadList(Element rootElement)
    throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals("USERFORUMSETTINGS"))
    {
      throw new IllegalArgumentException();
    }

    BbList <UserForumSettings> list = new BbList <UserForumSettings> ();

    NodeList childList = rootElement.getChildNodes();

    for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);

      // Text nodes, comments and elements with other names are skipped. One bad child aborts the
      // whole list, because load's exceptions are not caught in this loop.
      if ((childNode instanceof Element) && (childNode.getNodeName().equals("USERFORUMSETTING")))
      {
        list.add(load((Element)childNode));
      }
    }

    return list;
  }

  public BbList <UserForumSettings> loadList(InputStream is)
    throws IllegalArgumentException, PersistenceException
  {
    try
    {
      return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch(Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }
}
