package blackboard.platform.proxytool;

/**
 * Fixed values of the proxy tool links.
 */
public class ProxyToolConstants
{
  /**
   * Where a tool's "return to my institution" link leads: the portal tabs.
   */
  public static final String RETURN_TO_MY_INSTITUTION_URL = "/webapps/portal/execute/tabs/tabAction";

  /**
   * Holds only constants and is never instantiated.
   */
  private ProxyToolConstants()
  {
  }
}
