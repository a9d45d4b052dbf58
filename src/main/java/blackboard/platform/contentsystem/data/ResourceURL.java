package blackboard.platform.contentsystem.data;

import blackboard.persist.Id;

public interface ResourceURL
{
  public static final int NON_VERSIONED = -1; // indicates that the file's version is irrelevant
  public static final String CONTENT_SYSTEM_UID_KEY = "xid-";  // the string preceding the xid part of an xyurl path
  /**
   * Used by the request cache to recognize xid keys that may carry a leading path.
   */
  public static final String CONTENT_SYSTEM_UID_SERVLET_PATH = "/xid-";
  
  public static final String CONTENT_SYSTEM_XY_SERVLET_PATH = "/_xy-";                                 // the servlet path portion of the xyurl
  public static final String CONTENT_SYSTEM_WEBUI_PATH = "/webapps/cmsmain/webui";                    // the webui portion of the xyurl
  public static final String INTERNAL_ROOT = "/internal";
  
  /**
   * Whether the current user can reach the resource; Undefined when this cannot be determined.
   */
  public enum Availability {Accessible, Protected, Undefined};   
  
  public String getDocstoreId();          // Xythos id of the document, if the file is internal
  public String getLocation();            // URL representing the external location of the file 
  public int getVersion();                // relative version number
  public String getPermanentId();         // the location of the file's permanent URL
  
  public int getLinkResourceVersion();
  public String getLinkResourceId(); 
  public String getLinkResourceToken();
  public Id getParentId();
  
  public Availability getUserAvailability();
}
