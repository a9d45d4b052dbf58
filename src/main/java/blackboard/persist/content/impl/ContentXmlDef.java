/*
 * Collects, as string constants, the XML element names for content items, their attached files and
 * registry entries, extending the shared names in CommonXmlDef; it declares no methods.
 */
package blackboard.persist.content.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Only string constants are declared here, and any code that implements this interface also gets
 * the constants inherited from CommonXmlDef.
 */
public interface ContentXmlDef extends CommonXmlDef
{  
  /**
   * Interface fields are implicitly public, static and final, so each name is one fixed constant
   * shared by every implementer.
   */
  static final String STR_XML_TITLE = "TITLE";  
  static final String STR_XML_BODY = "BODY";
  static final String STR_XML_START = "START";
  static final String STR_XML_END = "END";  
  static final String STR_XML_ISFOLDER = "ISFOLDER";
  static final String STR_XML_ISLESSON = "ISLESSON";
  static final String STR_XML_FOLDERTYPE = "FOLDERTYPE";  
  static final String STR_XML_ISDESCRIBED = "ISDESCRIBED";  
  static final String STR_XML_ISGROUPCONTENT= "ISGROUPCONTENT";  
  /**
   * The tag text drops the IS prefix the constant name carries, so the element is spelled
   * PARTIALLYVISIBLE.
   */
  static final String STR_XML_ISPARTIALLYVISIBLE= "PARTIALLYVISIBLE";  
  static final String STR_XML_VIEWMODE = "VIEWMODE";  
  static final String STR_XML_TITLECOLOR = "TITLECOLOR";  
  static final String STR_XML_ISSEQUENTIAL = "ISSEQUENTIAL";  
  static final String STR_XML_ISTRACKED = "ISTRACKED";  
  static final String STR_XML_ISFROMCARTRIDGE = "ISFROMCARTRIDGE";  
  static final String STR_XML_CONTENT = "CONTENT";
  static final String STR_XML_ALLOWGUESTS = "ALLOWGUESTS";  
  static final String STR_XML_ALLOWOBSERVERS = "ALLOWOBSERVERS";  
  static final String STR_XML_TYPE = "TYPE";
  static final String STR_XML_CUSTOM = "CUSTOM";  
  static final String STR_XML_CONTENTHANDLER = "CONTENTHANDLER";  
  static final String STR_XML_URL = "URL"; 
  static final String STR_XML_ISSAMPLECONTENT = "ISSAMPLECONTENT";
  static final String STR_XML_SIZE = "SIZE";
  static final String STR_XML_VERSION = "VERSION";
  static final String STR_XML_LINKREF = "LINKREF";
  static final String STR_XML_RENDERTYPE = "RENDERTYPE";
  static final String STR_XML_REGISTRY = "REGISTRY";
  static final String STR_XML_ISREVIEWABLE = "ISREVIEWABLE";
  static final String STR_XML_PARENTID = "PARENTID";
  static final String STR_XML_LAUNCHINNEWWINDOW = "LAUNCHINNEWWINDOW";
  static final String STR_XML_FILE = "FILE";
  static final String STR_XML_REGISTRYENTRY = "REGISTRYENTRY";
  static final String STR_XML_NAME = "NAME";
  static final String STR_XML_FILEACTION = "FILEACTION";
  static final String STR_XML_OFFLINEPATH = "OFFLINEPATH";
  static final String STR_XML_OFFLINENAME = "OFFLINENAME";
  static final String STR_XML_TEXT = "TEXT";  
  static final String STR_XML_FILES = "FILES";  
  static final String STR_XML_LINKNAME = "LINKNAME";    
  static final String STR_XML_STORAGETYPE = "STORAGETYPE";    
  /**
   * The constant is called SHORT_DESCRIPTION but its tag is plain DESCRIPTION, so a search by tag
   * text finds it under that shorter name.
   */
  static final String STR_XML_SHORT_DESCRIPTION = "DESCRIPTION";
}
