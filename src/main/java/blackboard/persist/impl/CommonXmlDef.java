package blackboard.persist.impl;

/**
 * Common XML constants used by both Persister and Loader implementations
 */
public interface CommonXmlDef
{
  /**
   * Value is {@value} 
   */
  public static final String STR_XML_CREATED = "CREATED";
  
  /**
   * Value is {@value} 
   */
  public static final String STR_XML_FIRST_GRADED = "DATEFIRSTGRADEDED";

  /**
   * Value is {@value} 
   */
  public static final String STR_XML_LAST_GRADED = "DATELASTGRADED";

  /**
   * Value is {@value} 
   */
  public static final String STR_XML_DATES = "DATES";
  
  /**
   * Value is {@value} 
   */
  public static final String STR_XML_ENTRY = "ENTRY";
  
  /**
   * Value is {@value} 
   */
  public static final String STR_XML_EXTDATA = "EXTENDEDDATA";
  
  /**
   * Value is {@value} 
   */
  public static final String STR_XML_FLAGS = "FLAGS";
  
  /**
   * Value is {@value} 
   */
  public static final String STR_XML_ISAVAILABLE = "ISAVAILABLE";
  
  /**
   * Value is {@value} 
   */
  public static final String STR_XML_UPDATED = "UPDATED";
  
  /**
   * Value is {@value} 
   */
  public static final String STR_XML_ATTR_ID = "id";
  
  /**
   * Value is {@value} 
   */
  public static final String STR_XML_ATTR_KEY = "key";
  
  /**
   * Value is {@value}
   */
  public static final String STR_XML_ATTR_VALUE = "value";
}
