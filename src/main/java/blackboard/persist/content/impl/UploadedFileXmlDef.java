/*
 * Names the XML elements that make up an uploaded file, with FILE as the root; implementing
 * classes use the constants unqualified.
 */
package blackboard.persist.content.impl;

/**
 * XML element names for uploaded files.
 *
 */
public interface UploadedFileXmlDef
{
  public static final String STR_XML_FILE = "FILE";
  public static final String STR_XML_NAME = "NAME";
  public static final String STR_XML_SIZE = "SIZE";
  public static final String STR_XML_FILEACTION = "FILEACTION";
  public static final String STR_XML_LINKNAME = "LINKNAME";
  public static final String STR_XML_REGISTRY = "REGISTRY";
  public static final String STR_XML_BB_UUID = "BBUUID";
}
