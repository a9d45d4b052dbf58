package blackboard.platform.gate.service;

/**
 * An object to represent a custom tool that will be displayed in the tools module.
 * 
 */
public class RegisteredToolsModuleTool
{
  /**
   * Values are stored as given; no null or format checks are made.
   */
  private String _url;
  private String _title;
  private String _handle;
  
  /**
   * Constructor
   * 
   * @param title the tool title
   * @param url the tool url
   * @param handle the tool's internal handle
   */
  public RegisteredToolsModuleTool(final String title, final String url, final String handle) 
  {
    // Parameter order is title, url, handle, which differs from field declaration order.
    _title = title;
    _url = url;
    _handle = handle;
  }
  
  /**
   * Get the tool's url
   * @return the url as a string
   */
  public String getUrl()
  {
    return _url;
  }
  
  /**
   * Get the tool's title
   * @return the title as a string
   */
  public String getTitle()
  {
    return _title;
  }
  
  /**
   * Get the tool's internal handle
   * @return the handle as a string
   */
  public String getHandle()
  {
    return _handle;
  }
}
