/*
 * Names the XML elements and attributes that the message loader matches exactly, on top of the
 * shared names inherited from CommonXmlDef.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.persist.impl.CommonXmlDef;

/**************************************
* This interface defines the static Strings used internally
* by the Message Xml loader and saver.
**************************************
*/

public interface MessageXmlDef extends CommonXmlDef
{
  public static final String STR_XML_DEANONYMIZE_THREADS = "DEANONYMIZE_THREADS";
  /**
   * The loader recognises EMAIL and POSTEDEMAIL elements but ignores their content.
   */
  public static final String STR_XML_EMAIL = "EMAIL";
  public static final String STR_XML_FILELIST = "FILELIST";
  /**
   * Read by the loader only when ISFROMCARTRIDGE is missing or empty.
   */
  public static final String STR_XML_FROMCARTRIDGE = "FROMCARTRIDGE";
  public static final String STR_XML_HITCOUNT = "HITCOUNT";
  public static final String STR_XML_IMAGE = "IMAGE";

  /**
   * Optional child of IMAGE whose value becomes the attachment file's link name.
   */
  public static final String STR_XML_IMAGE_LINK_NAME = "LINK_NAME";
  public static final String STR_XML_ISANONYMOUS = "ISANONYMOUS";
  public static final String STR_XML_ISFROMCARTRIDGE = "ISFROMCARTRIDGE";
  public static final String STR_XML_ISHTML = "ISHTML";
  /**
   * Read only when ISTHREADLOCKED is missing or empty.
   */
  public static final String STR_XML_ISLOCKEDEXPLICITLY = "ISLOCKEDEXPLICITY";
  public static final String STR_XML_ISNEWLINELITERAL = "ISNEWLINELITERAL";
  public static final String STR_XML_ISTHREADLOCKED = "ISTHREADLOCKED";
  
  public static final String STR_XML_LINKREFID = "LINKREFID";
  
  public static final String STR_XML_MESSAGETEXT = "MESSAGETEXT";
  /**
   * Root element of a message; MSG elements nested inside it are loaded as responses.
   */
  public static final String STR_XML_MSG = "MSG";
  public static final String STR_XML_POSTEDEMAIL = "POSTEDEMAIL";
  public static final String STR_XML_POSTEDNAME = "POSTEDNAME";
  /**
   * The loader reads this into the hit count, exactly as it reads HITCOUNT.
   */
  public static final String STR_XML_READCOUNT = "READCOUNT";
  public static final String STR_XML_TAGS = "TAGS";
  public static final String STR_XML_TAG = "TAG";
  public static final String STR_XML_TEXT = "TEXT";
  public static final String STR_XML_TITLE = "TITLE";
  public static final String STR_XML_USER = "USER";
  public static final String STR_XML_USERID = "USERID";
  public static final String STR_XML_USERNAME = "USERNAME";
  public static final String STR_XML_LIFECYCLE = "LIFECYCLE";
  public static final String STR_XML_FORUMID = "FORUMID";
  public static final String STR_XML_LASTEDITDATE = "LASTEDITDATE";
  public static final String STR_XML_LASTPOSTDATE = "LASTPOSTDATE";
  public static final String STR_XML_POSTFIRST = "POSTFIRST";

  /**
   * Attribute on IMAGE naming the attachment file; when it is present, the IMAGE value is read as
   * a path instead of a file name.
   */
  public static final String STR_XML_ATTR_SOURCE = "source";
  
  /**
   * The style.
   */
  public static final String STR_XML_ATTR_STYLE = "style";
}
